/*
 * Stores email templates in Room and fills their {{...}} placeholders for a given sender and
 * recipients. The companion turns API responses into templates, mapping label names to label ids,
 * and groups lists of templates into categories, with shared templates first. insertVariableIn
 * finds each placeholder and resolves it through generateVariableValue, which checks custom values
 * first and then date and person fields. Placeholders it cannot fill go into customVariables. When
 * isSequence is set, the variables map also tracks sequence values, and getVariablesFilled later
 * asks the user for any that are still empty through one dialog. The @Ignore fields are not
 * stored, so a template read back from Room starts with their initial values.
 */
package com.teltador.app.apis.model.compose

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import androidx.fragment.app.FragmentManager
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.labels.LabelRepository
import com.teltador.app.ui.dialog.compose.SelectCustomVariablesDialog
import java.util.Calendar
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The key is id plus user_id, so the same template id can exist once per user. Deleting the User
 * row whose email equals user_id also deletes that user's templates.
 */
@Entity(tableName = "template", primaryKeys = ["id", "user_id"],
    foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["user_id"], name = "idx_template_fk")])
/**
 * to, cc and bcc hold raw recipient strings. The ignored fields below derive Person lists from
 * them.
 */
class Template(
    val id: String,
    @ColumnInfo(name = "user_id") val userId: String,
    val name: String,
    @ColumnInfo(name = "is_shared") val isShared: Boolean,
    val category: String,
    val hashtag: String,
    val body: String,
    val from: String,
    val send: Boolean,
    val signature: Boolean,
    val subject: String,
    @ColumnInfo(name = "label_ids") val labelIds: List<String>,
    val to: List<String>,
    val cc: List<String>,
    val bcc: List<String>,
    @ColumnInfo(name = "owner_picture") val ownerPicture: String? = null) {

    companion object {
        private const val TAG = "[Template]"

        /**
         * Runs on the Default dispatcher. Returns null when there is no current user or when
         * anything thrown while building is caught and logged. Null label names, and names that
         * LabelRepository cannot resolve, are dropped, so labelIds can be shorter than the
         * payload's label list. A missing category becomes "Category", a missing sender becomes
         * "", and missing recipient lists become empty.
         */
        suspend fun buildFromPayload(payload: Response.TemplateResponse, isShared: Boolean = false): Template? {
            return withContext(Dispatchers.Default) {
                // The current user id fills the user_id half of the key, so nothing is built
                // without one.
                val userId = Gapi.currentUserId() ?: return@withContext null
                return@withContext try {
                    val labelIds = arrayListOf<String>()
                    for (label in payload.message.labels?.value ?: listOf()) {
                        if (label != null) {
                            val l = LabelRepository.instance.getLabelFromName(label)?.labelId
                            if (l != null) labelIds.add(l)
                        }
                    }
                    Template(payload.id,
                        userId,
                        payload.name,
                        isShared,
                        payload.category ?: "Category",
                        payload.hashtag,
                        payload.message.body,
                        payload.message.from ?: "",
                        payload.message.send,
                        payload.message.signature,
                        payload.message.subject,
                        labelIds.toList(),
                        payload.message.recipients?.to?.value ?: listOf(),
                        payload.message.recipients?.cc?.value ?: listOf(),
                        payload.message.recipients?.bcc?.value ?: listOf(),
                        payload?.owner?.picture)
                } catch (e: Throwable) {
                    // Catching Throwable means errors as well as exceptions end in a logged null,
                    // not a crash of the caller.
                    Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${e.localizedMessage}", e)
                    null
                }
            }
        }

        /**
         * Keeps payload order but skips every payload that built to null, so the result can be
         * shorter than the input.
         */
        suspend fun buildFromPayloads(payloads: List<Response.TemplateResponse>, isShared: Boolean = false): List<Template> {
            return withContext(Dispatchers.Default) {
                val templates = arrayListOf<Template>()
                for (payload in payloads) {
                    buildFromPayload(payload, isShared)?.let { template ->
                        templates.add(template)
                    }
                }
                templates
            }
        }

        /**
         * templates is a var so arrayToCategory can swap in a new, longer list each time it adds a
         * template.
         */
        data class TemplateCategory(val name: String, var templates: List<Template>, val isSharedCategory: Boolean = false)

        /**
         * Sorts by category and name joined together, then looks up categories by name rather than
         * by position. Example: ("Work","Intro", shared) and ("Home","Bye") sort as "HomeBye" then
         * "WorkIntro". The result is [shared [Intro], Home [Bye], Work [Intro]]. A shared template
         * therefore appears in both its own category and the shared one.
         */
        fun arrayToCategory(templates: List<Template>): List<TemplateCategory> {
            val categories = mutableListOf<TemplateCategory>()

            /**
             * The shared category is added first so it heads the list when it is kept.
             */
            val sharedCategory = TemplateCategory("", listOf(), true)
            categories.add(sharedCategory)

            for (template in templates.sortedBy { it.category + it.name }) {
                val category = categories.firstOrNull { it.name == template.category }
                if (category == null) {
                    categories.add(TemplateCategory(template.category, listOf(template)))
                }
                else {
                    val mutableTemplates = category.templates.toMutableList()
                    mutableTemplates.add(template)
                    category.templates = mutableTemplates.toList()
                }
                if (template.isShared) {
                    val mutableTemplates = sharedCategory.templates.toMutableList()
                    mutableTemplates.add(template)
                    sharedCategory.templates = mutableTemplates.toList()
                }
            }

            /**
             * When no template is shared, the shared entry is removed and only named categories
             * remain.
             */
            if (sharedCategory.templates.isEmpty()) {
                categories.remove(sharedCategory)
            }

            return categories
        }
    }
    /**
     * Built once from the constructor lists. Since to, cc and bcc are vals, these never go out of
     * step with them.
     */
    @Ignore val toRecipients = Person.arrayToPerson(to)
    @Ignore val ccRecipients = Person.arrayToPerson(cc)
    @Ignore val bccRecipients = Person.arrayToPerson(bcc)
    @Ignore var isTracked: Boolean? = null
    @Ignore var isSequence = false
    @Ignore var isInserted = false
    /**
     * Maps a sequence variable name to its value. An empty string marks a value still to be
     * filled, which both insertVariableIn and getVariablesFilled rely on.
     */
    @Ignore var variables = mutableMapOf<String, String>()
    /**
     * Holds placeholders that could not be resolved, with a null value until one is supplied.
     * generateVariableValue reads back entries whose value is non-empty.
     */
    @Ignore var customVariables: MutableList<SelectCustomVariablesDialog.Companion.TemplateCustomVariable> = arrayListOf()

    /**
     * In sequence mode, only names already in variables are updated; new keys are never added
     * here. Every occurrence of fullVariable is replaced, and an empty fullVariable leaves the
     * message unchanged.
     */
    fun replaceVariableWith(message: String, fullVariable: String, name: String, value: String): String {
        if (isSequence && variables.containsKey(name)) {
            variables[name] = value
        }
        return if (fullVariable.isNotEmpty()) message.replace(fullVariable, value) else message
    }

    suspend fun insertVariableIn(
        context: Context,
        message: String,
        from: Person?,
        to: Person?,
        cc: Person?,
        bcc: Person?,
        fillAllVariables: Boolean
    ): String  {
        // Returns the message with every resolvable placeholder replaced; unresolved ones stay as
        // written. As a side effect, unresolved names are added to customVariables, at most once
        // per name.
        return withContext(Dispatchers.Default) {
            var filledMessage = message

            // Matches "{{", then 1 to 100 characters that contain no brace, then "}}". For "{{
            // to.name }}", group 0 is the whole text and group 1 trimmed is "to.name".
            val regex = """\{\{([^{}]{1,100})\}\}""".toRegex()
            // Matching runs over the original message, so earlier replacements cannot create or
            // hide matches. A repeated placeholder is replaced in full on its first match.
            for (match in regex.findAll(message)) {
                val fullVariable = match.groupValues.getOrNull(0)
                val variable = match.groupValues.getOrNull(1)?.trim()

                if (fullVariable != null && variable != null) {
                    val value = generateVariableValue(context, fullVariable, variable, from, to, cc, bcc)

                    // If value is available, use it
                    if (!value.isNullOrEmpty() && value != fullVariable) {
                        filledMessage = replaceVariableWith(filledMessage, fullVariable, variable, value)
                    }
                    else if (value.isNullOrEmpty() || fillAllVariables) {
                        val existingCustomVariable =
                            customVariables.toList()
                                .firstOrNull { it.name == variable }
                        if (existingCustomVariable == null) {
                            customVariables.add(
                                SelectCustomVariablesDialog.Companion.TemplateCustomVariable(
                                    fullVariable,
                                    variable,
                                    null
                                )
                            )
                        }
                    }
                }
            }

            // Sequence variables that are still empty get one more resolution attempt, using
            // "{{name}}" without spaces as their placeholder text.
            if (isSequence) {
                // Check if all variables of sequence have been filled
                for ((name, value) in variables.toMap()) {
                    if (value.isEmpty()) {
                        val fullVariable = "{{$name}}"
                        val value = generateVariableValue(context, fullVariable, name, from, to, cc, bcc)

                        // If value is available, use it
                        if (!value.isNullOrEmpty() && value != fullVariable) {
                            // Sequence values found here are stored in the map; the message text
                            // is not changed.
                            variables[name] = value
                        }
                        else if (value.isNullOrEmpty() || fillAllVariables) {
                            val existingCustomVariable =
                                customVariables.toList()
                                    .firstOrNull { it.name == name }
                            if (existingCustomVariable == null) {
                                customVariables.add(
                                    SelectCustomVariablesDialog.Companion.TemplateCustomVariable(
                                        fullVariable,
                                        name,
                                        null
                                    )
                                )
                            }
                        }
                    }
                }
            }

            filledMessage
        }
    }

    /**
     * A custom variable with a non-empty value wins over the built-ins. Otherwise, the lowercased
     * text before the first dot picks the source and the second dot-separated part picks the
     * field. For example, "date.tomorrow" formats tomorrow, and "cc.x" asks the cc Person for
     * field "x". A missing second part or an unknown prefix gives null.
     */
    private suspend fun generateVariableValue(
        context: Context,
        fullVariable: String,
        variable: String,
        from: Person?,
        to: Person?,
        cc: Person?,
        bcc: Person?): String? {
        return withContext(Dispatchers.Default) {
            // Searches a copy of the list, so adding to customVariables elsewhere during the
            // search does not disturb it.
            val customVariable = customVariables.toList()
                .firstOrNull { it.name == variable && !it.value.isNullOrEmpty() }

            if (customVariable != null) {
                customVariable.value
            }
            else {
                val splitVariable = variable.split(".")

                when (splitVariable.getOrNull(0)?.lowercase(Locale.getDefault())?.trim()) {
                    "date" -> splitVariable.getOrNull(1)?.lowercase(Locale.getDefault())?.let { generateDateFromField(context, it) }
                    "datemonth" -> splitVariable.getOrNull(1)?.lowercase(Locale.getDefault())?.let { generateDateMonthFromField(context, it) }
                    "dateshort" -> splitVariable.getOrNull(1)?.lowercase(Locale.getDefault())?.let { generateDateShortFromField(it) }
                    "from" -> splitVariable.getOrNull(1)?.lowercase(Locale.getDefault())?.let { from?.getVariableField(fullVariable, it) ?: fullVariable }
                    "to" -> splitVariable.getOrNull(1)?.lowercase(Locale.getDefault())?.let { to?.getVariableField(fullVariable, it) ?: fullVariable }
                    "cc" -> splitVariable.getOrNull(1)?.lowercase(Locale.getDefault())?.let { cc?.getVariableField(fullVariable, it) ?: fullVariable }
                    "bcc" -> splitVariable.getOrNull(1)?.lowercase(Locale.getDefault())?.let { bcc?.getVariableField(fullVariable, it) ?: fullVariable }
                    else -> null
                }
            }
        }
    }

    /**
     * Flags of 0 let DateUtils use its default date format for the current locale. An unknown
     * field gives null.
     */
    private fun generateDateFromField(context: Context, field: String): String? {
        val timestampValue = getTimestampFromField(field)

        return if (timestampValue != null) {
            DateUtils.formatDateTime(
                context,
                timestampValue,
                0
            )
        }
        else {
            null
        }
    }

    /**
     * FORMAT_NO_MONTH_DAY leaves out the day of the month from the formatted date.
     */
    private fun generateDateMonthFromField(context: Context, field: String): String? {
        val timestampValue = getTimestampFromField(field)

        return if (timestampValue != null) {
            DateUtils.formatDateTime(
                context,
                timestampValue,
                DateUtils.FORMAT_NO_MONTH_DAY
            )
        }
        else {
            null
        }
    }

    /**
     * Uses a fixed day/month/four-digit-year pattern with slashes, whatever the device locale.
     */
    private fun generateDateShortFromField(field: String): String? {
        val timestampValue = getTimestampFromField(field)

        return if (timestampValue != null) {
            DateFormat.format(
                "dd/MM/yyyy",
                timestampValue
            ).toString()
        }
        else {
            null
        }
    }

    private fun getTimestampFromField(field: String): Long? {
        // The caller has already lowercased the field. Each result keeps the current time of day,
        // shifted only by the calendar step.
        return when (field.trim()) {
            "today" -> System.currentTimeMillis()
            "tomorrow" -> Calendar.getInstance().apply {
                add(Calendar.DAY_OF_MONTH, 1)
            }.timeInMillis
            "nextweek" -> Calendar.getInstance().apply {
                add(Calendar.WEEK_OF_YEAR, 1)
            }.timeInMillis
            "nextmonth" -> Calendar.getInstance().apply {
                add(Calendar.MONTH, 1)
            }.timeInMillis
            "nextmonday" -> Calendar.getInstance().apply {
                set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                add(Calendar.WEEK_OF_YEAR, 1)
            }.timeInMillis
            "lastweek" -> Calendar.getInstance().apply {
                add(Calendar.WEEK_OF_YEAR, -1)
            }.timeInMillis
            "lastmonth" -> Calendar.getInstance().apply {
                add(Calendar.MONTH, -1)
            }.timeInMillis
            else -> null
        }
    }

    /**
     * Suspends until exactly one resume call runs. Templates that are not sequences give null.
     * Variables that already have values go straight into the result. Empty ones are asked for
     * together in one dialog.
     */
    suspend fun getVariablesFilled(fragmentManager: FragmentManager): List<Sequence.Companion.VariableFilled>? {
        return suspendCancellableCoroutine { continuation ->
            GlobalScope.launch(Dispatchers.Default) {
                if (isSequence) {
                    // Check if all variables of sequence have been filled
                    val sequenceVariables = arrayListOf<Sequence.Companion.VariableFilled>()
                    val customSequenceVariables = arrayListOf<SelectCustomVariablesDialog.Companion.TemplateCustomVariable>()
                    for ((name, value) in variables) {
                        if (value.isEmpty()) {
                            customSequenceVariables.add(SelectCustomVariablesDialog.Companion.TemplateCustomVariable("", name, null))
                        }
                        else {
                            sequenceVariables.add(Sequence.Companion.VariableFilled(name, value))
                        }
                    }

                    // Ask all variables at the same time
                    if (customSequenceVariables.isNotEmpty()) {
                        val dialogSelectCustomVariables = SelectCustomVariablesDialog()
                        dialogSelectCustomVariables.variables = customSequenceVariables.distinct()
                        dialogSelectCustomVariables.onVariablesSelected {
                            // A null reply from the dialog makes the whole call return null,
                            // discarding values that were already filled.
                            if (it == null) {
                                continuation.resume(null)
                            } else {
                                for (customSequenceVariable in it.filterNotNull()) {
                                    // Entries the user left without a value are dropped, so the
                                    // result can miss some sequence variables.
                                    customSequenceVariable.value?.let { customValue ->
                                        sequenceVariables.add(
                                            Sequence.Companion.VariableFilled(
                                                customSequenceVariable.name,
                                                customValue
                                            )
                                        )
                                    }
                                }
                                continuation.resume(sequenceVariables)
                            }
                        }
                        // The continuation is resumed only from the dialog callback above, so the
                        // caller stays suspended until the dialog replies.
                        dialogSelectCustomVariables.show(fragmentManager.beginTransaction(), "dialog_select_custom_variables")
                    } else {
                        continuation.resume(sequenceVariables)
                    }
                } else {
                    continuation.resume(null)
                }
            }
        }
    }
}
