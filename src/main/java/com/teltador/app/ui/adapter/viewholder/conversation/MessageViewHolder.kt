/*
 * Binds one message row of a conversation. It shows the sender, date, snippet and attachments,
 * then either a collapsed snippet or an expanded body with web views for the body, replies and
 * signature, plus a recipient detail panel. bind stores the message and thread ids. The click
 * listeners set up once in init, and the overflow menu, read those ids later, so they do nothing
 * until the first bind. Header fields and attachments are rewritten only when the bound message id
 * changes, while expansion, detail and header clickability are refreshed on every bind. The
 * overflow menu opens ComposeActivity with reply or forward flags through the hosting
 * ConversationActivity.
 */
package com.teltador.app.ui.adapter.viewholder.conversation

import android.annotation.SuppressLint
import android.content.Intent
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.model.thread.message.Message
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.RecyclerViewLinearLayout
import com.teltador.app.helpers.extension.ifGone
import com.teltador.app.helpers.extension.ifVisible
import com.teltador.app.helpers.extension.setVisibilityState
import com.teltador.app.helpers.extension.startAnimatedActivity
import com.teltador.app.ui.activity.ConversationActivity
import com.teltador.app.ui.activity.compose.ComposeActivity
import com.teltador.app.ui.adapter.conversation.ConversationAdapter
import com.teltador.app.ui.adapter.conversation.DetailAdapter
import com.teltador.app.ui.adapter.viewholder.BaseViewHolder
import com.teltador.app.ui.components.AttachmentList
import com.teltador.app.ui.components.Icon
import com.teltador.app.ui.components.MessageWebView

/**
 * Taps are forwarded to the optional listener; when it is null, the header and receiver taps have
 * no effect.
 */
class MessageViewHolder(parent: ViewGroup, private val mListener: ConversationAdapter.ConversationMessageViewListener? = null) : BaseViewHolder(parent, R.layout.row_message) {
  //region properties
  private var mMessageId: String? = null
  /**
   * Only read by the overflow menu, which needs it for the compose intent.
   */
  private var mThreadId: String? = null
  //endregion

  init {
    //region listeners
    itemView.findViewById<LinearLayout>(R.id.llReceiver)?.apply {
      // Tapping the receiver line asks the listener to show details for the bound message.
      setOnClickListener {
        mMessageId?.let { mListener?.onDetailClicked(it) }
      }
    }
    itemView.findViewById<LinearLayout>(R.id.llMessageHeader)?.apply {
      // bind later turns this header's clickability off for the last message, so this listener
      // only fires for earlier messages.
      setOnClickListener {
        mMessageId?.let { mListener?.onMessageClicked(it) }
      }
    }
    itemView.findViewById<Icon>(R.id.iMore)?.apply {
      setOnClickListener { clickOnMore() }
    }
    //endregion
  }

  fun bind(message: Message) {
    // True on the first bind, when mMessageId is still null, and when a recycled holder gets a
    // different message; rebinding the same message, for example after expanding it, skips
    // reloading the image and text below.
    val isNewMessage = mMessageId != message.id
    mMessageId = message.id
    mThreadId = message.threadId

    itemView.findViewById<View>(R.id.vHeaderDivider)?.setVisibilityState(message.showUpperDivider)
    // A null isLastMessage counts as not last.
    displayDetailAndBody(message, (message.isLastMessage == true))

    // The existing comment under this line explains the check on the attachment list.
    if (isNewMessage) {
      itemView.findViewById<AttachmentList>(R.id.alAttachments)
        ?.setVisibilityState(message.attachments.orEmpty().isNotEmpty())?.apply {
        // Do not set the list when this view not needed
        ifVisible { itemView.findViewById<AttachmentList>(R.id.alAttachments)?.attachments = message.attachments }
      }


      // A null or empty image url sets the computed drawable directly; otherwise the url and that
      // drawable are both handed to Helper.loadImage.
      if (message.imageUrl.isNullOrEmpty()) {
        itemView.findViewById<ImageView>(R.id.ivSenderImage)?.setImageDrawable(message.computedSenderDrawable)
      } else {
        Helper.loadImage(
          itemView.context,
          message.imageUrl,
          message.computedSenderDrawable,
          itemView.findViewById(R.id.ivSenderImage)
        )
      }
      // Falls back to the email when the display name is null.
      message.getSender().let { person ->
        itemView.findViewById<TextView>(R.id.tvSenderName)?.text = person.displayName ?: person.email
      }
      itemView.findViewById<TextView>(R.id.tvReceivedDate)?.text = message.computedFormattedReceivedDate
      itemView.findViewById<TextView>(R.id.tvSnippet)?.text = message.getFormattedSnippet()
      itemView.findViewById<TextView>(R.id.tvReceiver)?.text = message.computedReceiver
    }

    // The last message is always shown expanded, so its header is made unclickable; a null
    // isLastMessage still counts as clickable. The check on the next line only writes the flag
    // when it differs.
    val clickableHeader = (message.isLastMessage != true)
    if (itemView.findViewById<LinearLayout>(R.id.llMessageHeader)?.isClickable != clickableHeader) {
      itemView.findViewById<LinearLayout>(R.id.llMessageHeader)?.isClickable = clickableHeader
    }
  }

  @SuppressLint("CheckResult")
  private fun displayDetailAndBody(message: Message, isLastMessage: Boolean) {
    // Expanded when isExpanded is true or the row is last; for example, isExpanded null on the
    // last message still shows the body.
    if (message.isExpanded == true || isLastMessage) {
      itemView.findViewById<TextView>(R.id.tvSnippet)?.visibility = View.GONE
      itemView.findViewById<LinearLayout>(R.id.llReceiver).visibility = View.VISIBLE

      itemView.findViewById<LinearLayout>(R.id.llMessageBody)?.visibility = View.VISIBLE
      // Prefers htmlWithImages, then html, then an empty string; the replies and signature views
      // below use the same order.
      itemView.findViewById<MessageWebView>(R.id.mwvBody)?.updateContentOfWebView(message.htmlWithImages ?: message.html ?: "")

      // The container is shown when either replies or signature HTML has content.
      itemView.findViewById<LinearLayout>(R.id.llReplies)
        ?.setVisibilityState(message.repliesHtml.isNullOrEmpty().not() || message.signatureHtml.isNullOrEmpty().not())
          ?.apply {
            /// Do not update web view when the container is not visible
            ifVisible {
              // Both views are reset to hidden on each bind, so the toggle below always starts
              // from the collapsed state.
              itemView.findViewById<MessageWebView>(R.id.mwvReplies)?.visibility = View.GONE
              itemView.findViewById<MessageWebView>(R.id.mwvSignature)?.visibility = View.GONE
              itemView.findViewById<MessageWebView>(R.id.mwvReplies)?.updateContentOfWebView(message.repliesHtmlWithImages ?: message.repliesHtml ?: "")
              itemView.findViewById<MessageWebView>(R.id.mwvSignature)?.updateContentOfWebView(message.signatureHtmlWithImages ?: message.signatureHtml ?: "")

              // The listener is set again on each bind, so it reads the currently bound message.
              itemView.findViewById<Icon>(R.id.iMoreHoriz)?.setOnClickListener {
                // Only parts with content are toggled; with empty replies and a signature present,
                // only the signature flips.
                if (!message.repliesHtml.isNullOrEmpty()) {
                  Helper.toggleVisibility(itemView.findViewById<MessageWebView>(R.id.mwvReplies))
                }
                if (!message.signatureHtml.isNullOrEmpty()) {
                  Helper.toggleVisibility(itemView.findViewById<MessageWebView>(R.id.mwvSignature))
                }
              }
            }
          }

      // While the detail panel is shown the arrow points up; the ifGone branch sets it to point
      // down.
      itemView.findViewById<LinearLayout>(R.id.llDetail)?.setVisibilityState(message.showDetail)?.apply {
        ifVisible {
          itemView.findViewById<ImageView>(R.id.ivDetails)?.setImageDrawable(ContextCompat.getDrawable(itemView.context,
              R.drawable.ic_keyboard_arrow_up))
          itemView.findViewById<TextView>(R.id.tvFromDisplayName)?.text = message.sender?.displayName
          itemView.findViewById<TextView>(R.id.tvFromEmail)
            ?.setVisibilityState(message.sender?.email != message.sender?.displayName)?.apply {
              ifVisible { itemView.findViewById<TextView>(R.id.tvFromEmail)?.text = message.sender?.email }
            }


          itemView.findViewById<LinearLayout>(R.id.llDetailTo)?.setVisibilityState(message.computedTo.orEmpty().isNotEmpty())?.apply {
            ifVisible {
              itemView.findViewById<RecyclerView>(R.id.rvDetailTo)?.apply {
                // A new layout manager and DetailAdapter are created on every bind while the panel
                // is visible; the Cc and Bcc lists below do the same.
                layoutManager = RecyclerViewLinearLayout(context)
                itemAnimator = null
                adapter = DetailAdapter(message.computedTo.orEmpty())
              }
            }
          }

          itemView.findViewById<LinearLayout>(R.id.llDetailCc)?.setVisibilityState(message.computedCc.orEmpty().isNotEmpty())?.apply {
            ifVisible {
              itemView.findViewById<RecyclerView>(R.id.rvDetailCc)?.apply {
                layoutManager = RecyclerViewLinearLayout(context)
                itemAnimator = null
                adapter = DetailAdapter(message.computedCc.orEmpty())
              }
            }
          }

          itemView.findViewById<LinearLayout>(R.id.llDetailBcc)?.setVisibilityState(message.computedBcc.orEmpty().isNotEmpty())?.apply {
            ifVisible {
              itemView.findViewById<RecyclerView>(R.id.rvDetailBcc)?.apply {
                layoutManager = RecyclerViewLinearLayout(context)
                itemAnimator = null
                adapter = DetailAdapter(message.computedBcc.orEmpty())
              }
            }
          }
          itemView.findViewById<TextView>(R.id.tvDetailDate)?.apply {
            // formattedReceivedDate is passed to DateUtils.formatDateTime, which reads it as epoch
            // milliseconds.
            text = DateUtils.formatDateTime(itemView.context,
              message.formattedReceivedDate, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_ALL)
          }
        }
      }?.ifGone {
        itemView.findViewById<ImageView>(R.id.ivDetails)?.setImageDrawable(ContextCompat.getDrawable(itemView.context,
            R.drawable.ic_keyboard_arrow_down))
      }
    } else {
      // Collapsed state: only the snippet stays visible, and the body, receiver line and detail
      // panel are hidden.
      itemView.findViewById<LinearLayout>(R.id.llMessageBody)?.visibility = View.GONE
      itemView.findViewById<TextView>(R.id.tvSnippet)?.visibility = View.VISIBLE

      itemView.findViewById<LinearLayout>(R.id.llReceiver).visibility = View.GONE
      itemView.findViewById<LinearLayout>(R.id.llDetail)?.visibility = View.GONE
    }
  }

  //region menu
  private fun clickOnMore() {
    // Returns early before any bind, when the thread id or message id is still null.
    val activity = itemView.context ?: return
    val threadId = mThreadId ?: return
    val messageId = mMessageId ?: return
    val popup = PopupMenu(activity, itemView.findViewById<Icon>(R.id.iMore))

    popup.inflate(R.menu.menu_actions_message)
    // Each menu tap builds a new intent carrying both ids; an item id matched by none of the
    // branches still starts compose, with no reply or forward flag.
    popup.setOnMenuItemClickListener { menuItem ->
      val intent = Intent(activity, ComposeActivity::class.java).apply {
        putExtra("threadId", threadId)
        putExtra("messageId", messageId)
      }
      when (menuItem.itemId) {
        R.id.miForward -> {
          // Forward sets only isForward and leaves the reply flags unset.
          intent.putExtra("isForward", true)
        }
        R.id.miReply -> {
          intent.putExtra("isReply", true)
          // isReplyAll is set to false explicitly, so plain reply and reply-all differ only in
          // this flag.
          intent.putExtra("isReplyAll", false)
        }
        R.id.miReplyAll -> {
          intent.putExtra("isReply", true)
          intent.putExtra("isReplyAll", true)
        }
      }
      (activity as? ConversationActivity)?.startAnimatedActivity(intent)
      // Returning true marks the menu click as handled.
      true
    }
    popup.show()
  }
  //endregion

  companion object {
    //region properties
    private const val TAG = "[MessageViewHolder]"
    //endregion
  }
}
