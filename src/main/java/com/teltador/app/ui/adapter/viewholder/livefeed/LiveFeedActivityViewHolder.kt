package com.teltador.app.ui.adapter.viewholder.livefeed

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.apis.model.livefeed.BaseLiveFeedActivity
import com.teltador.app.apis.model.livefeed.LiveFeedActivity
import com.teltador.app.apis.model.user.User
import com.teltador.app.databinding.RowLivefeedActivityBinding
import com.teltador.app.helpers.Avatar
import com.teltador.app.helpers.Helper
import com.teltador.app.repository.LiveFeedRepository.LiveFeedActivityType

/**
 * Row for one live feed entry. The click listener is optional and receives the bound activity.
 */
class LiveFeedActivityViewHolder(
    parent: ViewGroup,
    private val mBinding: RowLivefeedActivityBinding = RowLivefeedActivityBinding.inflate(
        LayoutInflater.from(parent.context),
        parent,
        false
    ),
    private val mOnClickListener: ((LiveFeedActivity) -> Unit)?
) : RecyclerView.ViewHolder(mBinding.root) {
    private var mActivity: LiveFeedActivity? = null

    init {
        mBinding.root.setOnClickListener {
            // Clicks before the first bind do nothing, since mActivity is still null.
            mActivity?.let { activity -> mOnClickListener?.invoke(activity) }
        }
    }

    private fun loadPictureUrl(
        context: Context,
        email: String?,
        name: String?,
        pictureUrl: String?
    ) {
        // The stock logo image is dropped so the avatar generated from email and name shows
        // instead.
        val placeholderUrl = if (pictureUrl?.contains("/acme.example/assets/logo/color_100.png") == true) {
            null
        } else pictureUrl

        Helper.loadImage(
            context,
            placeholderUrl,
            BitmapDrawable(context.resources, Avatar(email, name).build()),
            mBinding.imagePictureUrl
        )
    }

    fun bindData(activity: LiveFeedActivity, currentUser: User) {
        // An activity equal to the one already bound is skipped entirely, so the unread badge and
        // date keep their earlier values.
        if (mActivity == activity) return
        mActivity = activity

        mBinding.root.context?.let { context ->
            var data: BaseLiveFeedActivity? = when (activity.type) {
                LiveFeedActivityType.ASSIGNMENT.type -> {
                    // Assignment entries fall back to ticket status data when no assignment data
                    // is present.
                    if (activity.assignmentData != null) activity.assignmentData
                    else activity.ticketStatusData
                }
                LiveFeedActivityType.MEETING.type -> activity.meetingData
                LiveFeedActivityType.NOTE.type -> activity.noteData
                LiveFeedActivityType.SEQUENCE.type -> {
                    // Sequence text depends on the viewing user. This sets it on the activity's
                    // own sequence data object.
                    activity.sequenceData?.currentUser = currentUser
                    activity.sequenceData
                }
                LiveFeedActivityType.EMAIL_ASSIGNMENT.type -> activity.sharedEmailData
                LiveFeedActivityType.SHARED_LABELS.type -> activity.sharedLabelData
                LiveFeedActivityType.TRACKED.type -> activity.trackingData
                else -> {
                    // Unknown types bind no picture, text or icon, so a recycled row keeps what it
                    // showed before.
                    null
                }
            }

            data?.let { bindActivityData(context, it) }
        }

        mBinding.cardUnRead.visibility = if (activity.isRead) View.GONE else View.VISIBLE
        mBinding.textDate.text = activity.getFormattedDate()
    }

    private fun bindActivityData(
        context: Context,
        data: BaseLiveFeedActivity
    ) {
        // The triple holds email, name and picture URL, in that order.
        data.pictureUrlData.let { loadPictureUrl(context, it.first, it.second, it.third) }

        val text = Helper.fromHtml(data.buildText(context))

        mBinding.textDescription.text = text

        mBinding.imageType.setImageResource(data.icon)
        // SRC_IN paints the whole icon shape in the type's color.
        mBinding.imageType.setColorFilter(
            ContextCompat.getColor(context, data.iconColor),
            PorterDuff.Mode.SRC_IN
        );
    }
}
