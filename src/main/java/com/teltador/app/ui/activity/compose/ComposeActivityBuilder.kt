/*
 * Builds a reply or forward Draft from a message in a stored thread and manages the signature HTML
 * inside draft bodies. buildReplyOrForward loads the thread and picks the message. It then gets a
 * sender from getDefaultAliasEmail, a quoted body from buildReplyMessageBody or
 * buildForwardMessageBody, and a signature from getSignatureOfEmail, and puts them together into a
 * new Draft that replaces draft. Implementers supply settings and currentUser, which drive alias
 * and signature choice. insertOrUpdateSignatureIn is a separate entry point that swaps the last
 * signature in existing HTML, or appends one.
 */
package com.teltador.app.ui.activity.compose

import android.content.Context
import android.text.format.DateUtils
import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.compose.Draft
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.thread.message.Message
import com.teltador.app.apis.model.user.userDetail.Alias
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.viewModel.compose.ComposeViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.util.Formatter
import java.util.Locale

interface ComposeActivityBuilder {
    /**
     * settings gives the signature placement, enabled flag, "-- " prefix and default alias index;
     * currentUser gives aliases and the primary address. draft is read for its uuid and then
     * overwritten.
     */
    val settings: Settings?
    val currentUser: CurrentUser?
    var draft: Draft

    suspend fun buildReplyOrForward(
        context: Context,
        isForward: Boolean,
        threadId: String,
        messageId: String?,
        isReplyAll: Boolean = true,
    ) {
        // Every early return@thread leaves draft unchanged: a missing thread, message, Message-ID
        // or user id means no draft is built.
        withContext(Dispatchers.Default) thread@{
            val fullThread = ThreadRepository.instance.fetchFullThread(threadId, false)
                ?: return@thread

            // A messageId that is given but matches no message in the thread also falls back to
            // the thread's last message.
            val message = if (messageId != null) {
                fullThread.messages.firstOrNull { it.id == messageId }
            } else {
                null
            } ?: fullThread.lastMessage
            ?: return@thread

            // The original Message-ID is needed for inReplyTo and references, so a message without
            // one gets no draft.
            val inReplyTo = message.messageId
                ?: return@thread

            val currentUserId = Gapi.currentUserId()
                ?: return@thread



            var subject =
                message.getSubject()                             // Take the subject message as base
            val subjectIdentifier =
                context.getString(if (isForward) R.string.forward_fwd else R.string.reply_re)
            // The trimmed subject's first identifier-length characters are compared without regard
            // to case. With an identifier "Re:", the subject "  RE: Hi" yields "RE:", which
            // matches, so no second prefix is added.
            val substring = subject.trim().take(subjectIdentifier.length)
            val isReplyForwardSubject =
                substring.lowercase(Locale.ROOT) == subjectIdentifier.lowercase(Locale.ROOT)
            if (!isReplyForwardSubject) {
                subject = "$subjectIdentifier $subject"                       // And add the reply or forward prefix
            }

            val to = message.getTo(false)
            // The sender is a matching or default alias when one resolves, else the current user
            // id.
            val sender = getDefaultAliasEmail(to) ?: currentUserId
            val messageBody = if (isForward) {
                buildForwardMessageBody(context, message)
            } else {
                buildReplyMessageBody(context, message)
            }

            // With insertBefore, four empty lines and the signature come above the quoted text, so
            // the user types above the signature. Otherwise the signature follows the quote.
            val insertBefore = settings?.mobileSettings?.signature?.insertBefore == true
            val body = if (insertBefore) {
                "<div><br></div><div><br></div><div><br></div><div><br></div>${
                    getSignatureOfEmail(
                        sender,
                    )
                }${messageBody}"
            } else {
                val signature =
                    getSignatureOfEmail(sender)
                "$messageBody<div><br></div><div><br></div><div><br></div>$signature"
            }

            val from = Person(sender, sender, false)
            // A reply is addressed only to the original's reply-to person, if any. A forward
            // starts with no To.
            val replyTo = if (!isForward) {
                listOf(message.getReplyTo(false)).filterNotNull()
            } else {
                listOf()
            }

            // Reply-all copies the original To and Cc into cc, minus the user's own address and
            // the sending alias, with duplicates dropped by distinct(). A plain reply or a forward
            // gets no cc.
            val recipients = if (isReplyAll && !isForward) {
                to.toMutableList().apply {
                    addAll(message.getCc(false))
                    // The user's own id and the chosen sender alias are removed so the user is not
                    // cc'd on their own reply.
                    removeAll { person -> person.email == currentUserId || person.email == sender }
                    filterNotNull()
                }.distinct()
            } else {
                listOf()
            }

            // The existing draft's uuid is reused, so the result replaces the current draft rather
            // than starting a new one.
            val newDraft = Draft.fromPayload(
                payload = ComposeViewModel.UpdateDraftPayload(
                    from = from,
                    to = replyTo,
                    cc = recipients,
                    bcc = listOf(),
                    subject = subject,
                    messageHtml = body,
                    attachments = listOf(),
                ),
                draftUuid = this@ComposeActivityBuilder.draft.uuid,
            )
            newDraft.inReplyTo = inReplyTo
            // References get the Message-ID appended after a space. "<a>" plus "<b>" gives "<a>
            // <b>"; with no references the result starts with a space.
            newDraft.references = "${message.references ?: ""} $inReplyTo"
            newDraft.threadId = message.threadId
            if (isForward) {
                // Only forwards carry the original attachments.
                newDraft.attachments = message.attachments ?: listOf()
            }

            // This assignment runs on Dispatchers.Default, so an implementer's draft setter is
            // called off the main thread.
            draft = newDraft
        }
    }

    fun getSignatureOfEmail(email: String?): String {
        // An alias signature is looked up only when email is non-empty and the signature enabled
        // flag is not true. In every other case, or when no alias matches or it has no signature,
        // the built-in default HTML is used.
        val signature = (if (!email.isNullOrEmpty() && settings?.mobileSettings?.signature?.enabled != true) {
            currentUser?.user?.detail?.aliases?.firstOrNull { it.emailAddress == email }?.signature
        } else {
            null
        })
            ?: """<div class="teltador-signature" style="display:inline-block;line-height:24px;color:#999999;font-size:13px;font-family:arial;white-space:nowrap">Sent with <a href="https://mailer.example/?ref=mail" target="_blank">Mailer</a><span class="teltador-signature--remove"></span></div>"""

        // An alias whose signature is the empty string yields no wrapper and no "-- " prefix.
        if (signature.isEmpty()) {
            return ""
        }

        // doubleDots puts the conventional "-- " separator line before the wrapped signature.
        val prefix = if (settings?.mobileSettings?.signature?.doubleDots == true) "-- <br>" else ""
        return "$prefix<div class=\"gmail_signature\" data-smartmail=\"gmail_signature\" dir=\"auto\">$signature</div>"
    }

    /**
     * A null signature returns message as given, not run through Helper.inlineText. Every other
     * path returns inlined HTML.
     */
    suspend fun insertOrUpdateSignatureIn(message: String, signature: String?): String {
        return withContext(Dispatchers.Default) {
            if (signature == null) {
                return@withContext message
            }
            var inlinedText: String = Helper.inlineText(message)
            // The old signature is searched for in the inlined text, so its offset is taken in
            // that same text.
            val oldSignature = Message.findSignatureInHtml(inlinedText)
            val result = if (oldSignature.isNullOrEmpty()) {
                insertSignatureAtEndOf(message, signature)
            } else {
                // lastIndexOf replaces only the last occurrence, which leaves a matching block
                // inside quoted text untouched.
                val sigOffset = inlinedText.lastIndexOf(oldSignature)
                if (sigOffset < 0) {
                    insertSignatureAtEndOf(message, signature)
                } else {
                    try {
                        // The capacity is the final length. For a 100-char text, a 20-char old
                        // signature and a 30-char new one, it is 110.
                        StringBuilder(
                            inlinedText.length + signature.length - oldSignature.length
                        )
                            .append(inlinedText, 0, sigOffset)
                            .append(signature)
                            .append(
                                inlinedText,
                                sigOffset + oldSignature.length,
                                inlinedText.length
                            )
                            .toString()
                    } catch (e: Throwable) {
                        Logger.error(
                            "[ComposeActivity]",
                            "[:insertOrUpdateSignatureIn] Exception: ${e.localizedMessage}",
                            e
                        )
                        // Any failure while splicing falls back to appending the signature to the
                        // un-inlined message.
                        insertSignatureAtEndOf(message, signature)
                    }
                }
            }
            Helper.inlineText(result)
        }
    }

    private suspend fun insertSignatureAtEndOf(message: String, signature: String): String {
        return withContext(Dispatchers.Default) {
            val document: Document = Jsoup.parse(message)

            // An empty body gets three line breaks first, so the caret has room above the
            // signature.
            if (document.body().html().isEmpty()) {
                document.body().prepend("<br><br><br>")
            }
            document.body().append(signature)

            document.body().html()
        }
    }

    private suspend fun buildReplyMessageBody(context: Context, message: Message): String {
        return withContext(Dispatchers.Default) {
            // The received time shows date, year and time, abbreviated. The reply_out_line format
            // then takes three arguments in order: that date, the clickable sender and the quoted
            // HTML in a blockquote.
            val receivedAt = DateUtils.formatDateTime(
                context,
                message.formattedReceivedDate,
                DateUtils.FORMAT_SHOW_TIME
                        or DateUtils.FORMAT_SHOW_YEAR
                        or DateUtils.FORMAT_SHOW_DATE
                        or DateUtils.FORMAT_ABBREV_ALL,
            )
            // Build the message
            "<br><br>" + Formatter(
                StringBuilder(),
                Locale.getDefault()
            ).format(
                context.getString(R.string.reply_out_line),
                receivedAt,
                message.getSender(false).formattedClickable(),
                "<blockquote class=\"gmail_quote\" style=\"margin:0px 0px 0px 0.8ex;border-left:1px solid rgb(204,204,204);padding-left:1ex\">${message.fullHtml}</blockquote>"
            ).toString()
        }
    }

    private suspend fun buildForwardMessageBody(context: Context, message: Message): String {
        return withContext(Dispatchers.Default) {
            val receivedAt = DateUtils.formatDateTime(
                context,
                message.formattedReceivedDate,
                DateUtils.FORMAT_SHOW_TIME
                        or DateUtils.FORMAT_SHOW_YEAR
                        or DateUtils.FORMAT_SHOW_DATE
                        or DateUtils.FORMAT_ABBREV_ALL,
            )

            // Recipient lists come without the flag variant used elsewhere (false), matching the
            // reply path's calls.
            val to = message.getTo(false)
            val cc = message.getCc(false)
            val bcc = message.getBcc(false)

            // Build the message of forward
            val builder = StringBuilder()
            // The forward header carries From, Date, Subject, To, Cc and Bcc lines, with labels
            // from string resources.
            builder.append("<div dir=\"ltr\" class=\"gmail_attr\">")
            builder.append("   ---------- ")
            builder.append(context.getString(R.string.forwarded_message))
            builder.append(" ----------   <br>")
            builder.append("   ")
            builder.append(context.getString(R.string.from))
            builder.append(": <span dir=\"auto\">")
            builder.append(message.getSender(false).formattedClickable(true))
            builder.append("</span>   <br>")
            builder.append("   ")
            builder.append(context.getString(R.string.date))
            builder.append(": ")
            builder.append(receivedAt)
            builder.append("   <br>")
            builder.append("   ")
            builder.append(context.getString(R.string.subject))
            builder.append(": ")
            builder.append(message.getSubject())
            builder.append("   <br>")
            builder.append("   ")
            // An empty list yields "" from buildForwardRecipient, but its "<br>" is still
            // appended, so the header keeps a blank line.
            builder.append(buildForwardRecipient(context.getString(R.string.to), to))
            builder.append("   <br>")
            builder.append("   ")
            builder.append(buildForwardRecipient(context.getString(R.string.cc), cc))
            builder.append("   <br>")
            builder.append("   ")
            builder.append(buildForwardRecipient(context.getString(R.string.bcc), bcc))
            builder.append("   <br></div>")
            "<br><br><div class=\"gmail_quote\">" + builder.toString() +
                    "<br><br><div dir=\"auto\">" + message.fullHtml + "</div></div>"
        }
    }

    private suspend fun buildForwardRecipient(name: String, recipients: List<Person>): String {
        return withContext(Dispatchers.Default) {
            if (recipients.isNotEmpty()) {
                // The label and list are joined as "Label: list". No recipients gives an empty
                // string, not a bare label.
                name + ": " + Person.arrayToStringClickable(recipients)
            } else {
                ""
            }
        }
    }

    /**
     * Returns null when the default alias index, the aliases or the primary address is missing, so
     * the caller falls back to the user id.
     */
    private suspend fun getDefaultAliasEmail(previousTo: List<Person>): String? {
        return withContext(Dispatchers.Default) {
            val defaultAliasIndex = settings?.mobileSettings?.defaultAlias
            val aliases = currentUser?.user?.detail?.aliases
            val primaryAddress = currentUser?.email

            if (defaultAliasIndex == null || aliases == null || primaryAddress == null) {
                return@withContext null
            }

            val sortedAliases = Alias.sort(aliases)

            // The first sorted alias, other than the primary address, that appeared in the
            // original To wins, so replies go out from the address that received the mail.
            val replyToAlias = sortedAliases
                .filter { it.emailAddress != primaryAddress }
                .filter { alias -> previousTo.any { it.email == alias.emailAddress } }
                .firstOrNull()

            // Otherwise the alias at defaultAliasIndex in sorted order is used. An index past the
            // end gives null, so index 5 with three aliases returns null.
            replyToAlias?.emailAddress
                ?: sortedAliases.getOrNull(defaultAliasIndex)?.emailAddress
        }
    }
}
