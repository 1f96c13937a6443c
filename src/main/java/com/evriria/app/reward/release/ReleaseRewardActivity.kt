/*
 * Shows an event's details and its discussion replies so that a reward can be released. onCreate
 * gets three view models, registers the observers and only then builds the views; the views read
 * `meData` from the intent and start fetching the public messages. Each observer feeds results
 * into `viewAdapter` and recomputes whether the release button is clickable from
 * `closeRewardEnabled` and the adapter's item count. A button tap sends the adapter's `paymentMap`
 * and the ids stored by `loadEvent` to `rewardViewModel`, whose `rewardReleased` result either
 * closes the screen or restores the button. While the activity is started, EventBus events about
 * new public messages trigger a refetch.
 */
package com.evriria.app.reward.release

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evriria.BaseActivity
import com.evriria.R
import com.evriria.app.discuss.PublicMessagesViewModel
import com.evriria.app.discuss.model.DiscussionData
import com.evriria.app.discuss.model.DiscussionUpdateData
import com.evriria.app.event.EventViewModel
import com.evriria.app.event.interfaces.OnRewardActionListener
import com.evriria.app.me.MeData
import com.evriria.app.unused.PaymentData
import com.evriria.shared.utils.animateButton
import com.evriria.shared.utils.Util

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.compat.ViewModelCompat

class ReleaseRewardActivity : BaseActivity(), OnRewardActionListener {
    private var eventViewModel: EventViewModel? = null
    private var publicMessagesViewModel: PublicMessagesViewModel? = null
    private var rewardViewModel: ReleaseRewardViewModel? = null
    /**
     * Created in initViews; the observers dereference it with !!, which works because LiveData
     * delivers to this owner only once it is started, after onCreate has finished.
     */
    var viewAdapter: ReleaseRewardListAdapter? = null
    /**
     * Filled by loadEvent from `meData` as strings and turned back to Int in releaseReward; null
     * until loadEvent has run.
     */
    private var hiddenEventId: String? = null
    private var hiddenBountyId: String? = null
    private lateinit var meData: MeData
    /**
     * Read first from the intent extra, then overwritten by `meData.eventId`, which is the value
     * the fetches actually use.
     */
    private var eventId: Long = -1L
    /**
     * Computed once in initViews; every button update ANDs it with a non-empty adapter, so it
     * never turns the button on by itself.
     */
    private var closeRewardEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(this@ReleaseRewardActivity, R.color.bountyred_light)
        }
        eventViewModel = ViewModelCompat.getViewModel(this, EventViewModel::class.java)
        publicMessagesViewModel = ViewModelCompat.getViewModel(this, PublicMessagesViewModel::class.java)
        rewardViewModel = ViewModelCompat.getViewModel(this, ReleaseRewardViewModel::class.java)
        setContentView(R.layout.activity_release_rewards_revamp)
        setupToolbar()
        initObserver()
        initViews()
    }

    private fun initObserver() {

        publicMessagesViewModel?.updateDiscussionDataList?.observe(this, object : Observer<DiscussionData?> {
            override fun onChanged(data: DiscussionData?) {
                data?.let {
                    findViewById<TextView>(R.id.tvError).visibility = View.GONE
                    // Linear search for the loaded message whose id equals the new message's
                    // `parentMessageId`; `pos` stays -1 when none matches, and that -1 is passed
                    // to updateRecyclerView as is.
                    val discussionMessages = viewAdapter?.discussionMessages!!
                    var pos = -1
                    run {
                        var index = 0
                        while (index < discussionMessages.size) {
                            val discussionData = discussionMessages[index]
                            if (discussionData.messageId == data.parentMessageId) {
                                pos = index
                                break
                            }
                            index++
                        }
                    }
                    viewAdapter!!.updateRecyclerView(discussionMessages, data, pos)
                    // Only `isClickable` changes here, not `isEnabled`. Example:
                    // `closeRewardEnabled` true with itemCount 0 gives false, and after one
                    // inserted item it gives true.
                    findViewById<AppCompatButton>(R.id.release_bounty_button).isClickable = closeRewardEnabled && viewAdapter?.itemCount!! > 0

                }
            }
        })
        // Unlike the observer above, this update already carries the list, the message and the
        // parent position, so no search is needed.
        publicMessagesViewModel?.updateDiscussionData?.observe(this, object : Observer<DiscussionUpdateData?> {
            override fun onChanged(data: DiscussionUpdateData?) {
                findViewById<TextView>(R.id.tvError).visibility = View.GONE
                data?.let {
                    viewAdapter!!.updateRecyclerView(data.discussionMessages, data.message, data.parentMessagePos)
                    findViewById<AppCompatButton>(R.id.release_bounty_button).isClickable = closeRewardEnabled && viewAdapter?.itemCount!! > 0
                }
            }
        })
        publicMessagesViewModel?.fetchedMessagesForDiscussion?.observe(this,
                object : Observer<ArrayList<DiscussionData>?> {
                    override fun onChanged(list: ArrayList<DiscussionData>?) {
                        // Runs on every emission, including null, so the loading spinner is hidden
                        // even when no list arrives.
                        findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.GONE
                        findViewById<TextView>(R.id.tvError).visibility = View.GONE
                        list?.let {

                            viewAdapter?.setData(list)
                            findViewById<AppCompatButton>(R.id.release_bounty_button).isClickable = closeRewardEnabled && viewAdapter?.itemCount!! > 0
                            // The error text is shown only when the fetched list is empty and the
                            // adapter also holds zero items after setData.
                            if (list.isEmpty() && (viewAdapter?.itemCount == 0)) {
                                findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                            } else findViewById<TextView>(R.id.tvError).visibility = View.GONE
                        }
                    }
                })

        // A false or null result undoes what releaseReward did to the button and progress bar;
        // only true closes the screen.
        rewardViewModel?.rewardReleased?.observe(this, object : Observer<Boolean?> {
            override fun onChanged(isPaid: Boolean?) {
                if (isPaid == true) {
                    Util.showToast(R.string.bounty_released)
                    finish()
                }else {
                    Util.showToast(R.string.something_wrong)
                    findViewById<AppCompatButton>(R.id.release_bounty_button).apply {
                        text = getString(R.string.pay_bounty)
                        isEnabled = true
                    }
                    findViewById<ProgressBar>(R.id.release_bounty_progress).visibility = View.GONE
                }
            }
        })

    }

    /**
     * Delivered on the main thread; only events flagged as new messages reload the list for the
     * current `eventId`.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BaseActivity.PublicMessageEvent) {
        if (event.newMessage) {
            publicMessagesViewModel?.fetchPublicMessages(eventId.toString())
        }
    }
    /**
     * Registering in onStart and unregistering in onStop limits event delivery to the time the
     * screen is visible, and keeps each register paired with one unregister.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Puts the status bar back to `colorAccent` after onCreate tinted it `bountyred_light`.
     */
    override fun onDestroy() {
        super.onDestroy()

        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(this@ReleaseRewardActivity, R.color.colorAccent)
        }
    }

    private fun initViews() {
        findViewById<AppCompatButton>(R.id.btn_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

        eventId = intent.getLongExtra("eventId", -1L)
        // The intent must carry a `meData` parcelable; a missing extra makes this cast fail and
        // stops the activity from starting.
        meData = intent.getParcelableExtra("meData") as MeData

        findViewById<RecyclerView>(R.id.release_bounty_recycler_view)?.apply{
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@ReleaseRewardActivity)
        }
        // The adapter gets the amount TextView and `totalBounty`, and loadEvent later sets that
        // same TextView to `totalBounty`.
        viewAdapter = ReleaseRewardListAdapter(this, this, findViewById(R.id.release_bounty_amount), meData.totalBounty)
        findViewById<RecyclerView>(R.id.release_bounty_recycler_view).adapter = viewAdapter

        viewAdapter?.initSeekBarChangeListener()

        findViewById<AppCompatButton>(R.id.release_bounty_button)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    releaseReward()
                }
            })
        }
        eventId = meData.eventId
        findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.VISIBLE
        publicMessagesViewModel?.fetchPublicMessages(eventId.toString())

        // Release becomes possible one day after the event was created, unless it is paid, and
        // once there are replies (here and in the observers)
        val oldDate = Date(meData.creationTimestamp)
        val calendar = Calendar.getInstance()
        calendar.time = oldDate
        // Example: an event created at 10:00 on the 31st becomes releasable from 10:00 on the 1st
        // of the next month, because Calendar rolls the date over.
        calendar.add(Calendar.DATE, 1)
        // `meRightDetailsLine1` equal to "Paid" keeps release off no matter how old the event is.
        closeRewardEnabled = meData.meRightDetailsLine1 != "Paid" && System.currentTimeMillis() >= calendar.timeInMillis

        findViewById<AppCompatButton>(R.id.release_bounty_button).apply {
            // This runs right after the adapter is created and before any fetch result arrives;
            // the observers recompute the value once data comes in.
            isClickable = closeRewardEnabled && viewAdapter?.itemCount!! > 0
        }

        // loadEvent must run before any release tap, since releaseReward needs the ids that it
        // stores.
        loadEvent()
    }
    override fun onRewardSubmit(rewardId: Long) {
    }

    override fun onRewardRelease(rewardId: Long) {
    }

    private fun releaseReward() {

        // While the request runs, the button is animated, its label is cleared and it is disabled,
        // and the progress bar is shown; only the failure branch of the `rewardReleased` observer
        // restores them.
        findViewById<AppCompatButton>(R.id.release_bounty_button)?.apply {
            animateButton()
        }
        findViewById<ProgressBar>(R.id.release_bounty_progress).visibility = View.VISIBLE
        findViewById<AppCompatButton>(R.id.release_bounty_button).text = ""
        findViewById<AppCompatButton>(R.id.release_bounty_button).isEnabled = false

        // The stored ids are parsed back with String.toInt, which throws NumberFormatException
        // when a Long id lies outside the Int range.
        rewardViewModel?.releaseRewards(
                viewAdapter?.paymentMap as MutableMap<String, PaymentData>,
                hiddenBountyId!!.toInt(),
                hiddenEventId?.toInt()!!
        )



    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        title = getString(R.string.release_payment)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            // The toolbar's up arrow goes through onBackPressed, while `btn_back` in initViews
            // calls finish directly.
            toolbar.setNavigationOnClickListener(View.OnClickListener { onBackPressed() })
        }

    }
   /**
    * Fills the event header from `meData` (expiry, type, creation date and time, address,
    * description and bounty values) and stores the event and bounty ids as strings for
    * releaseReward.
    */
   private fun loadEvent(){
       findViewById<TextView>(R.id.tvExpiry).text = Util.getFutureTime(meData.expirationTimestamp)
       // The creation timestamp supplies both the date text and the time text below.
       val oldDate = Date(meData.creationTimestamp)
        findViewById<TextView>(R.id.tvEventType).text = Util.getEventType(
                meData.eventType
        )
        findViewById<TextView>(R.id.tvEventDateTime).text = Util.getFormattedDate(oldDate)


        findViewById<TextView>(R.id.eventTime).text = Util.getFormattedTime(oldDate)


        findViewById<TextView>(R.id.tvEventAddress).text = Util.getAddressString(meData)
        findViewById<TextView>(R.id.tvBountyValue).text = meData.totalBounty.toString()
        findViewById<TextView>(R.id.release_bounty_amount).text = meData.totalBounty.toString()

        findViewById<TextView>(R.id.tvEventDesc).text = Util.getEventDesc(
                meData.eventDescription, this@ReleaseRewardActivity
        )
        hiddenEventId = meData.eventId.toString()
        hiddenBountyId = meData.bountyId.toString()
    }
}
