/*
 * Main screen: a map of nearby events above a tab pager with four fixed pages plus any admin
 * pages, and an options menu that opens the other screens. onCreate copies the user's credentials
 * and last position into static companion fields, routes notification extras to fragments as their
 * views are created, and sets up the map. HomeViewModel supplies map events, which are drawn as
 * markers once the map is ready. EventBus carries message pushes and Tor status.
 */
package com.evriria.app.home

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.evriria.BaseActivity
import com.evriria.ObserverUtils
import com.evriria.R
import com.evriria.app.about.LegalNoticesActivity
import com.evriria.app.about.PrivacyActivity
import com.evriria.app.settings.SettingsActivity
import com.evriria.app.discuss.EventDetailActivity
import com.evriria.app.event.create.CreateEventActivity
import com.evriria.app.event.list.EventListFragment
import com.evriria.app.me.MeFragment
import com.evriria.app.messages.TabMessageFragment
import com.evriria.app.profile.ProfileActivity
import com.evriria.app.trending.TabTrendingFragment
import com.evriria.app.wallet.ManageWalletActivity
import com.evriria.app.admin.tabs.AdminPagerAdapter
import com.evriria.shared.data.Database
import com.evriria.shared.data.LocalData
import com.evriria.shared.data.Prefs
import com.evriria.shared.base.BaseViewModel
import com.evriria.shared.tor.TorStatus
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.tabs.TabLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.compat.ViewModelCompat

/**
 * The hub: the map of nearby events above the tabs 0 events, 1 trending, 2 messages, 3 me (and the
 * admin tabs for admins), and the menu to the other screens.
 */
class HomeActivity : BaseActivity() {

    companion object {
        @JvmField
        var userId: String = ""
        @JvmField
        var securityKey: String = ""
        @JvmField
        var userType: String = ""
        @JvmField
        var userLat: Double = 0.0
        @JvmField
        var userLon: Double = 0.0
        @JvmField
        var eventCreated = false
        @JvmField
        var STREET_ERROR_COLOR = 0
        @JvmField
        var isAppAlive = false
    }

    private lateinit var viewModel: HomeViewModel
    private lateinit var viewPager: ViewPager
    private var map: GoogleMap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        isAppAlive = true
        // Missing values become empty strings so that the non-null fields can hold them. The
        // position defaults to 0.0, 0.0 when none was stored.
        Companion.userId = LocalData.User.getUserId() ?: ""
        securityKey = LocalData.User.getUserSecKey() ?: ""
        userType = LocalData.User.getUserType() ?: ""
        userLat = Prefs.getInstance().getDouble("CURRENT_LAT", 0.0)
        userLon = Prefs.getInstance().getDouble("CURRENT_LNG", 0.0)
        STREET_ERROR_COLOR = ContextCompat.getColor(this, R.color.street_view_error_color)
        viewModel = ViewModelCompat.getViewModel(this, HomeViewModel::class.java)

        // Registered before the pager builds its fragments, so the first ones are seen as well.
        // Only an EventListFragment or a TabMessageFragment takes an extra. The extra is removed
        // once used, so a recreated fragment does not handle the same notification twice. Passing
        // false limits this to this manager's own fragments.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) {
                if (f is EventListFragment) f.checkInternet() else if (f is MeFragment) f.getMeItems()
                val key = if (f is EventListFragment) "EVRIRIA_EVENT_ID" else if (f is TabMessageFragment) "SENDER_ID" else return
                val id = intent.getStringExtra(key) ?: return
                intent.removeExtra(key)
                if (f is EventListFragment) f.handleNotificationIntent(id) else (f as TabMessageFragment).handleNotificationIntent(id)
            }
        }, false)
        viewPager = findViewById(R.id.home_view_pager)
        // Pages up to four positions from the current one keep their fragments, so swiping never
        // destroys any of the four fixed tabs.
        viewPager.offscreenPageLimit = 4
        viewPager.adapter = HomePagerAdapter(supportFragmentManager)
        findViewById<TabLayout>(R.id.home_tabs).setupWithViewPager(viewPager)
        // HOME_TAB_INDEX lets a caller open a chosen tab; when it is absent, tab 0 is shown.
        viewPager.currentItem = intent.getIntExtra("HOME_TAB_INDEX", 0)

        initMap()
        // Tor is started here when nothing has started it yet (a returning user comes straight here).
        if (ObserverUtils.torObserver.torStatus == TorStatus.DISCONNECTED) startTorService()
    }

    private fun initMap() {
        // When map events arrive, the marker list is rebuilt from the keys of
        // Database.allMapEventsDict, and markersAdded then triggers a full redraw. The redraw is
        // skipped while the map is still null.
        viewModel.mapEventsFetched.observe(this, Observer {
            viewModel.clearMarkerList()
            viewModel.addMarkers(Database.allMapEventsDict.keys)
        })
        viewModel.markersAdded.observe(this, Observer {
            val map = map ?: return@Observer
            map.clear()
            for (options in viewModel.markerList) map.addMarker(options.visible(true))
        })
        val mapFragment = SupportMapFragment.newInstance()
        // commitNow attaches the map fragment synchronously, before getMapAsync is called on it.
        supportFragmentManager.beginTransaction().replace(R.id.home_map, mapFragment).commitNow()
        mapFragment.getMapAsync { googleMap ->
            map = googleMap
            // A marker's title is compared with each event's id to find the event to open.
            // Returning true consumes the click, so the map neither centers on the marker nor
            // shows its info window.
            googleMap.setOnMarkerClickListener { marker ->
                Database.allMapEventsDict.keys.firstOrNull { it.id.toString() == marker.title }?.let {
                    startActivity(Intent(this, EventDetailActivity::class.java).putExtra("event", it))
                }
                true
            }
            googleMap.setOnMapLongClickListener {
                startActivity(Intent(this, CreateEventActivity::class.java).putExtra("lat", it.latitude).putExtra("lng", it.longitude))
            }
            val position = viewModel.getLatLng(googleMap)
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, viewModel.zoomLevel))
            // The first load waits until the map exists and uses the stored user position rather
            // than the camera's.
            loadMapEvents()
        }
    }

    private fun loadMapEvents() {
        viewModel.getMapEvents(userLat, userLon, viewModel.radius)
    }

    override fun onResume() {
        super.onResume()
        // Reset before reloading so that one created event triggers only one refresh.
        if (eventCreated) {
            eventCreated = false
            loadMapEvents()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop. Sticky events posted while the activity was
        // stopped are delivered when it registers again.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /** A private message push (posted sticky) tells the Messages tab through the shared view model. */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onMessageEvent(event: BaseActivity.MessageEvent) {
        ViewModelCompat.getViewModel(this, BaseViewModel::class.java).newChatRequest.value = event.newChatRequest
    }

    override fun onTorStatus(status: TorStatus) {
        EventBus.getDefault().post(status)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_feedback -> showFeedbackDialog()
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.action_legal -> startActivity(Intent(this, LegalNoticesActivity::class.java))
            R.id.action_privacy -> startActivity(Intent(this, PrivacyActivity::class.java))
            R.id.action_profile -> startActivity(Intent(this, ProfileActivity::class.java))
            R.id.action_manage_wallet -> startActivity(Intent(this, ManageWalletActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun showFeedbackDialog() {
        val input = EditText(this)
        // Blank input is dropped; feedback is sent only when it holds at least one non-space
        // character.
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setTitle(R.string.send_feedback)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ ->
                if (input.text.isNotBlank()) viewModel.sendFeedback(input.text.toString())
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onPause() {
        // Events are stored on every pause, the last callback guaranteed before the process can be
        // killed in the background.
        viewModel.storeEvents()
        super.onPause()
    }

    override fun onDestroy() {
        isAppAlive = false
        super.onDestroy()
    }

    private inner class HomePagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val titles = intArrayOf(R.string.tab_events, R.string.tab_trending, R.string.tab_messages, R.string.tab_me)
        /**
         * Admin pages exist only when userType contains "admin"; userType was already set in
         * onCreate before this adapter is built.
         */
        private val admin = if (userType.contains("admin")) AdminPagerAdapter(this@HomeActivity, fm) else null

        override fun getCount() = titles.size + (admin?.count ?: 0)

        /**
         * Positions past the fixed four map into the admin adapter; for example, position 5
         * becomes admin item 1. admin is never null there, because getCount exceeds four only when
         * admin exists.
         */
        override fun getItem(position: Int): Fragment = when (position) {
            0 -> EventListFragment()
            1 -> TabTrendingFragment()
            2 -> TabMessageFragment()
            3 -> MeFragment()
            else -> admin!!.getItem(position - titles.size)
        }

        override fun getPageTitle(position: Int): CharSequence? =
            if (position >= titles.size) admin!!.getPageTitle(position - titles.size) else getString(titles[position])
    }
}
