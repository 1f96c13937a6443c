/*
 * Shows one event's details and its public discussion thread, taking the event either as a
 * parcelable extra or by id through EventViewModel. onCreate sets up LiveData observers on
 * PublicMessagesViewModel and EventViewModel before loadEvent starts any fetch. Those observers
 * fill the header views, build or patch the PublicMessagesAdapter and keep the favorite icon in
 * step. The event and eventId fields are shared by the observers, click handlers and adapter
 * callbacks, and an event id of -1 marks a placeholder event that gets no message fetch and no
 * message form. While started, the screen listens on EventBus for new-message events and fetches
 * the thread again.
 */
package com.evriria.app.discuss

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.evriria.BaseActivity
import com.evriria.R
import com.evriria.app.discuss.model.DiscussionData
import com.evriria.app.event.EventViewModel
import com.evriria.app.home.HomeActivity
import com.evriria.app.reward.release.ImpromptuRewardActivity
import com.evriria.app.trending.placeholder.TrendingPlaceholderFragment
import com.evriria.app.unused.EventData
import com.evriria.app.unused.PrivateMessageRequestModel
import com.evriria.app.wallet.SyncState
import com.evriria.shared.data.LocalData
import com.evriria.shared.utils.Util

import java.util.Date

import kotlinx.android.synthetic.main.activity_event_details.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.compat.ViewModelCompat

class EventDetailActivity : BaseActivity(), OnDiscussFragmentListener {

    private var publicMessagesViewModel: PublicMessagesViewModel? = null
    private var eventViewModel: EventViewModel? = null

    private var event : EventData? = null
    /**
     * -1 means no id was passed; loadEvent then closes the screen unless a parcelable event
     * supplies the id.
     */
    private var eventId : Long = -1
    private var msgsListAdapter : PublicMessagesAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_details)
        eventId = intent.getLongExtra("eventId", -1)

        publicMessagesViewModel = ViewModelCompat.getViewModel(this, PublicMessagesViewModel::class.java)
        eventViewModel = ViewModelCompat.getViewModel(this, EventViewModel::class.java)
        // Observers are attached before loadEvent so the results of the fetches it starts already
        // have a receiver.
        initObserver()
        loadEvent()
    }

    private fun initObserver() {
        // Receives one new message and finds where its parent sits in the current adapter list, so
        // the adapter can place it; parentMsgPos stays -1 when no loaded message has that id. This
        // assumes fetchedMessagesForDiscussion has already created the adapter.
        publicMessagesViewModel?.updateDiscussionDataList?.observe(this, Observer {
            it?.let {
                tvError.visibility = View.GONE
                var parentMsgPos = -1
                msgsListAdapter!!.discussionMessages.forEachIndexed { index, discussionData ->
                    // keep the first message matching the parent id
                    if (parentMsgPos == -1 && discussionData.messageId == it.parentMessageId) {
                        parentMsgPos = index
                        return@forEachIndexed
                    }
                }
                msgsListAdapter!!.updateRecyclerView(msgsListAdapter!!.discussionMessages, it, parentMsgPos)
            }
        })

        publicMessagesViewModel?.updateDiscussionData?.observe(this, Observer {
            tvError.visibility = View.GONE
            it?.let {
                // This value carries its own list and parent position, so no search through the
                // adapter is needed here.
                msgsListAdapter!!.updateRecyclerView(it.discussionMessages, it.message, it.parentMessagePos)
            }
        })

        publicMessagesViewModel?.fetchedMessagesForDiscussion?.observe(this, Observer {
            loadingLayout.visibility = View.GONE
            tvError.visibility = View.GONE
            it?.let {
                setListAdapter(it)
                msgsListAdapter!!.notifyDataSetChanged()
                // An empty fetch keeps any existing adapter (see setListAdapter), so the
                // empty-state text appears only when the adapter also has no rows.
                if (it.isEmpty() && msgsListAdapter?.itemCount == 0) {
                    tvError.visibility = View.VISIBLE
                } else {
                    tvError.visibility = View.GONE
                }
            }
        })

        // Both favorite observers update the cached event's isFavorite, which the like button
        // reads on its next click, and raise the shared TrendingPlaceholderFragment.doRefresh
        // flag.
        eventViewModel?.eventLiked?.observe(this, Observer {
            event?.isFavorite = true
            imgLike.setImageResource(R.drawable.ic_fav)
            TrendingPlaceholderFragment.doRefresh = true
        })

        eventViewModel?.eventUnLiked?.observe(this, Observer {
            event?.isFavorite = false
            imgLike.setImageResource(R.drawable.ic_not_fav)
            TrendingPlaceholderFragment.doRefresh = true
        })

        eventViewModel?.eventDetails?.observe(this, Observer {
            // A null result or an id of -1 means no usable event came back for eventId, so the
            // screen closes instead of showing empty views.
            if (it != null && it.id != -1L) {
                event = it
                populateViews(event!!)
            } else {
                finish()
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BaseActivity.PublicMessageEvent) {
        if (event.newMessage) {
            // Refetches when the event is not loaded yet or is a real one; a placeholder with id
            // -1 never has its thread fetched.
            if (this.event == null || this.event!!.id != -1L) {
                publicMessagesViewModel?.fetchPublicMessages(eventId.toString())
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with onStop, so onMessageEvent is delivered only while the
        // activity is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    private fun loadEvent() {
        // The parcelable "event" extra replaces the "eventId" extra read in onCreate; with neither
        // the screen closes.
        event = intent.getParcelableExtra("event")
        event?.let {
            eventId = it.id
            loadingLayout.visibility = View.VISIBLE
            // A placeholder event (id -1) hides the loading view, error text and message form and
            // skips the message fetch; populateViews still runs and shows the welcome text.
            if(event != null && event!!.id == -1L) {
                loadingLayout.visibility = View.GONE
                tvError.visibility = View.GONE
                form.visibility = View.GONE
            } else {
                publicMessagesViewModel?.fetchPublicMessages(eventId.toString())
            }
            populateViews(event!!)
        } ?: run {
            // With only an id, the event details and messages are fetched separately; the header
            // is filled later by the eventDetails observer.
            if (eventId == -1L) finish() else eventId.toString().let {
                eventViewModel?.getEventById(it)
                publicMessagesViewModel?.fetchPublicMessages(it)
            }
        }
    }

    private fun populateViews(eventData: EventData?) {
        eventData?.let {
            setStreetViewImage(event_street_view)
            imgUserCreated.visibility = Util.getShieldVisibility(eventData)
            imgUserCreated.setImageResource(R.drawable.ic_checked)

            imgLike.let {
                imgLike.setImageResource(if (eventData.isFavorite == true) R.drawable.ic_fav else R.drawable.ic_not_fav)
                imgLike.setOnClickListener {
                    // Reads the event field rather than eventData, so the toggle follows the state
                    // the like/unlike observers last wrote. The icon changes at once, and the
                    // observers set it again when the view model reports back.
                    if (event?.isFavorite!!) {
                        removeFavouriteEvent(eventData.id.toString())
                        imgLike.setImageResource(R.drawable.ic_not_fav)
                    } else {
                        addFavouriteEvent(eventData.id.toString())
                        imgLike.setImageResource(R.drawable.ic_fav)
                    }
                }

                report_event.let {
                    report_event.setOnClickListener{
                        reportEvent(eventData.id.toString())
                    }
                }

            }

            val eventDate = Date(eventData.eventTimestamp)
            tvCreatedByValue.text = eventData.eventCreator
            tvEventType.text = Util.getEventType(eventData.eventType)
            tvEventDateTime.text = Util.getFormattedDate(eventDate)
            eventTime.text = Util.getFormattedTime(eventDate)
            tvEventAddress.text = Util.getAddressString(eventData)
            btn_back.setOnClickListener { finish() }

            if (eventData.id == -1L) {
                tvEventDesc.text = getString(R.string.welcome_create_your_own_event)
            } else if(eventData.eventReported >= 3){
                val msg = "<b>" + getString(R.string.content_moderated) + "</b>"
                tvEventDesc.text = HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_COMPACT)

            } else {
                tvEventDesc.text = Util.getEventDesc(eventData.description, this)
            }
            // The bounty is read from the event field, so it reflects the event as last loaded.
            tvBountyValue.text = String.format("Kudo(mBTC): %d", event?.totalBounty)
            tvExpiry.text = Util.getFutureTime(eventData.eventExpirationTimestamp)

            // The reward button shows only when the current user is not the creator, the creator
            // type is "user", and Util.isRegOrAdmin accepts the user's type; every other case
            // hides it.
            if(HomeActivity.userId != eventData.eventCreator && eventData.eventCreatorType == "user") {
                if(Util.isRegOrAdmin(HomeActivity.userType)) {
                    btnImprmpReward.visibility = View.VISIBLE
                    btnImprmpReward.setOnClickListener {
                        goToImpromptuScreen(eventData, null)
                    }
                } else {
                    btnImprmpReward.visibility = View.GONE
                }
            } else {
                btnImprmpReward.visibility = View.GONE
            }
        }
    }

    private fun goToImpromptuScreen(eventData: EventData, payeeId: String?) {
        // Opens the reward screen only when the wallet sync state is COMPLETED; any other state
        // shows a toast.
        if(LocalData.Wallet.getLocalSyncState() == SyncState.COMPLETED) {
            var intent = Intent(this, ImpromptuRewardActivity::class.java)
            intent.putExtra("event", eventData)
            // payeeId is null from the header button and the message author's id from
            // onImpromptuKudo; an empty id is left out.
            if(!payeeId.isNullOrEmpty()) {
                intent.putExtra("payeeId", payeeId)
            }
            // These extras copy the text already shown in the header, so populateViews must have
            // run before this screen opens.
            intent.putExtra("eventType", tvEventType.text.toString())
            intent.putExtra("address", tvEventAddress.text.toString())
            intent.putExtra("expiry", tvExpiry.text.toString())
            startActivity(intent)
        } else {
            Util.showToast(R.string.wallet_not_synced_wait)
        }
    }

    private fun setStreetViewImage(streetView: ImageView){
        // The street view URL is built from the cached event's coordinates, so event must be
        // loaded before this runs.
        val url = Util.buildStreetViewUrl(event!!.latitude.toString(), event!!.longitude.toString(), this)
        Glide.with(this)
                .asBitmap()
                .load(url)
                .apply(RequestOptions()
                        .placeholder(R.color.colorPrimary)
                        .error(R.color.colorPrimary)
                        .diskCacheStrategy(DiskCacheStrategy.DATA))
                .listener(object: RequestListener<Bitmap> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                        imgError.visibility = View.VISIBLE
                        event_street_view_overlay.visibility = View.GONE
                        event_bottom_overlay.visibility = View.GONE
                        // Returning false lets Glide go on and show the error placeholder after
                        // the overlays are hidden.
                        return false
                    }

                    // Returning true stops Glide from setting the bitmap itself; the bitmap is
                    // shown only after the Palette check below decides the image is real.
                    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        resource?.let {
                            Palette.from(it).generate(object : Palette.PaletteAsyncListener {
                                override fun onGenerated(palette: Palette?) {
                                    val color = palette?.getDominantColor(ContextCompat.getColor(
                                            baseContext, R.color.street_view_error_color))
                                    // A dominant color equal to HomeActivity.STREET_ERROR_COLOR is
                                    // treated as a street view error image: the error icon shows
                                    // and both overlays hide.
                                    if(color != null && color == HomeActivity.STREET_ERROR_COLOR) {
                                        imgError.visibility = View.VISIBLE
                                        event_street_view_overlay.visibility = View.GONE
                                        event_bottom_overlay.visibility = View.GONE
                                    } else {
                                        streetView.setImageBitmap(it)
                                        event_street_view_overlay.visibility = View.VISIBLE
                                        event_bottom_overlay.visibility = View.VISIBLE
                                        imgError.visibility = View.GONE
                                    }
                                }
                            })
                        }

                        return true
                    }
                })
                .into(streetView)
    }

    private fun reportEvent(eventId: String) {
        // The cancel button has no listener, so it only closes the dialog; only the report button
        // sends the id to EventViewModel.
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.report_this_event)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.report, DialogInterface.OnClickListener { di, _ ->
                    eventViewModel?.reportEvent(eventId)
                    di.dismiss()
                })
                .create()
                .show()
    }

    private fun addFavouriteEvent(eventId: String) {
        eventViewModel?.addEventAsFavorite(eventId)
    }

    private fun removeFavouriteEvent(eventId: String){
        eventViewModel?.removeEventAsFavorite(eventId)
    }

    /**
     * Sends the vote to the view model, then updates the first message in the list whose id
     * matches; messageId must parse as a Long.
     */
    override fun upVoteMessage(messageId: String, messagePos: Int, discussionMessages: ArrayList<DiscussionData>) {
        publicMessagesViewModel?.changeMessageVote(messageId, 1)
        val iterator = discussionMessages.iterator()
        while(iterator.hasNext()) {
            val discussion = iterator.next()
            if(discussion.messageId == messageId.toLong()) {
                discussion.userVoteValue = 1
                discussion.numUpVotes = discussion.numUpVotes + 1
                // The stored vote is read before LocalData.Message.upVote records the new one, so
                // switching from a downvote moves one vote; for example, 4 up and 2 down become 5
                // up and 1 down.
                if(LocalData.Message.isDownVoted(messageId)) {
                    discussion.numDownVotes = discussion.numDownVotes - 1
                }
                msgsListAdapter?.updateRecyclerViewItem(discussion, messagePos)
                LocalData.Message.upVote(messageId)
                break
            }
        }
    }

    /**
     * Mirror of upVoteMessage: 4 up and 2 down after an earlier upvote become 3 up and 3 down.
     */
    override fun downVoteMessage(messageId: String, messagePos: Int, discussionMessages: ArrayList<DiscussionData>) {
        publicMessagesViewModel?.changeMessageVote(messageId, -1)
        val iterator = discussionMessages.iterator()
        while(iterator.hasNext()) {
            val discussion = iterator.next()

            if(discussion.messageId == messageId.toLong()) {
                discussion.userVoteValue = -1
                discussion.numDownVotes = discussion.numDownVotes + 1
                if(LocalData.Message.isUpVoted(messageId)) {
                    discussion.numUpVotes = discussion.numUpVotes - 1
                }
                msgsListAdapter?.updateRecyclerViewItem(discussion, messagePos)
                LocalData.Message.downVote(messageId)
                break
            }
        }
    }

    /**
     * These listener callbacks pass their arguments unchanged to PublicMessagesViewModel; its
     * results come back through the observers set up in initObserver.
     */
    override fun reportMessage(messageId: String) {
        publicMessagesViewModel!!.reportMessage(messageId)
    }

    override fun sendPrivateMessage(privateMessage: PrivateMessageRequestModel, eventId: Long, parentMessageId: Long) {
        publicMessagesViewModel!!.sendPrivateMessage(privateMessage, eventId, parentMessageId)
    }

    override fun sendMessage(messageJson: String, discussionMessages: ArrayList<DiscussionData>, parentMessagePos: Int) {
        publicMessagesViewModel!!.sendMessage(messageJson, discussionMessages, parentMessagePos)
    }

    override fun onImpromptuKudo(discussionMessage: DiscussionData) {
        // Uses the loaded event together with the message author's id as the payee.
        goToImpromptuScreen(event!!, discussionMessage.userId)
    }

    private fun setListAdapter(discussionMessages: ArrayList<DiscussionData>) {
        // The layout manager is set on every fetch, even when the existing adapter is kept.
        discussion_recycler_view.setHasFixedSize(true)
        discussion_recycler_view.layoutManager = LinearLayoutManager(this)

        // keep the existing adapter when no messages came back
        if(msgsListAdapter != null && discussionMessages.isEmpty()) {
            return
        }

        // Every non-empty fetch builds a new adapter from that list, and the first fetch creates
        // one even when it is empty, so later observers always find an adapter.
        msgsListAdapter = PublicMessagesAdapter(this, this,
                discussFragmentRootView, this,
            if (discussionMessages.isEmpty()) ArrayList() else discussionMessages, event) // Discussions
        msgsListAdapter!!.setEventId(eventId)
        discussion_recycler_view.adapter = msgsListAdapter
    }

    override fun replyClick() {
      // Nothing in this class makes the header visible again after a reply click.
      detailHeader.visibility = View.GONE
    }
}
