/*
 * Combines the user's profile strings with their aliases and credits into one value type. Equality
 * checks every field, so two details are equal only when all of these match.
 */
package com.teltador.app.apis.model.user.userDetail

class UserDetail(
    val admin: String,
    val aliases: List<Alias>,
    val credits: Credit,
    val email: String,
    val firstName: String,
    val id: String,
    val lastName: String,
    val name: String,
    val picture: String,
    val plan: String
) {
    /**
     * aliases uses List equality, which is order-sensitive and uses Alias.equals, so the same
     * aliases in another order are not equal.
     */
    override fun equals(other: Any?) = other is UserDetail &&
        admin == other.admin &&
        aliases == other.aliases &&
        credits == other.credits &&
        email == other.email &&
        firstName == other.firstName &&
        id == other.id &&
        lastName == other.lastName &&
        name == other.name &&
        picture == other.picture &&
        plan == other.plan

    /**
     * Adds the list hash and Credit.hashCode, which changes when a counter in credits is changed.
     */
    override fun hashCode() =
        admin.hashCode() +
        aliases.hashCode() +
        credits.hashCode() +
        email.hashCode() +
        firstName.hashCode() +
        id.hashCode() +
        lastName.hashCode() +
        name.hashCode() +
        picture.hashCode() +
        plan.hashCode()
}
