/*
 * Labels a person by display name, falling back to the email when it is null.
 */
package com.teltador.app.apis.model.thread.message

import com.teltador.app.apis.model.Person

object PersonDisplayLabel : (Person) -> CharSequence {
    override fun invoke(to: Person): CharSequence {
        return to.displayName ?: to.email
    }
}
