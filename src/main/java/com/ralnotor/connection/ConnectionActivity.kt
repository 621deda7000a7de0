/*
 * Hosts the device-to-device transfer screens in one container and serves as their
 * IUiHandlingService. The Nearby Connections callbacks it exposes rebroadcast each discovery and
 * connection change as an EventWrapper on the default EventBus. Fragments call back into the open*
 * methods to swap what fills R.id.container. Connection info is cached per endpoint between
 * initiation and result, so the connected event can carry the device name. Files picked before
 * launch arrive in the intent and go on to the send screens. A back press goes first to the
 * drawer, then to the current fragment, then to the back stack, and only then to the exit review.
 */
package com.ralnotor.connection

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.ralnotor.BaseActivity
import com.ralnotor.R
import com.ralnotor.analytics.Analytics
import com.ralnotor.analytics.EventNames
import com.ralnotor.connection.connectionchecklist.ConnectionCheckListFragment
import com.ralnotor.connection.event.EventWrapper
import com.ralnotor.connection.receiver.ReceiverFragment
import com.ralnotor.connection.sender.SearchFragment
import com.ralnotor.connection.sender.data.DeviceDetailData
import com.ralnotor.connection.sendreceive.SendReceiveFragment
import com.ralnotor.connection.taskselection.TaskSelectionFragment
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.history.HistoryActivity
import com.ralnotor.internet_send.InternetSendActivity
import com.ralnotor.internet_send.InternetSendFragment
import com.ralnotor.pro.ProFragment
import com.ralnotor.review.Review
import com.ralnotor.review.Type
import com.ralnotor.rewards.RewardsFragment
import com.ralnotor.web_share.WebShareActivity
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.material.navigation.NavigationView

import org.greenrobot.eventbus.EventBus

/**
 * The IUiHandlingService overrides supply the Nearby callbacks, the payload callback and the
 * screen-opening methods; drawer menu clicks are routed to onNavigationItemSelected.
 */
class ConnectionActivity : BaseActivity(),
    IUiHandlingService,
    NavigationView.OnNavigationItemSelectedListener {


    companion object {
        /**
         * Intent extra key under which the chosen Sendable list arrives; it is read once, in
         * onCreate.
         */
        const val KEY_SELECTED_FILES = "SelectedFiles"

        /**
         * Argument key telling TaskSelectionFragment that it was opened on the Nearby send path.
         */
        const val SHOULD_OPEN_SEND = "should_open_send"
    }

    /**
     * Assigned in onCreate with this activity, and reading it before then throws; the send/receive
     * screen's speed tracking is started and stopped through it.
     */
    override lateinit var payloadCallback: ReceiveWithProgressCallback
    /**
     * Null when the activity was launched without the KEY_SELECTED_FILES extra; it is forwarded to
     * the send screens as it is.
     */
    private var selectedFiles: ArrayList<Sendable>? = null
    /**
     * Held so onActivityResult can hand viewer results to the live screen instance.
     */
    private var sendReceiveFragment: SendReceiveFragment? = null
    private var searchFragment: SearchFragment? = null
    private var internetSendFragment: InternetSendFragment? = null
    private var navView: NavigationView? = null
    private var drawerLayout: DrawerLayout? = null
    private var availableDeviceCount = 0
    /**
     * Keyed by endpoint id, filled on initiation and cleared on disconnect; the result callback
     * reads the endpoint name from here because ConnectionResolution carries none. A repeated
     * initiation for the same id replaces the entry.
     */
    private val endpointIdConnectionInfoMap = HashMap<String, ConnectionInfo>()

    /**
     * Becomes true only on a Nearby launch; while it is false, openSendFragment gives
     * SearchFragment no file list.
     */
    private var shouldOpenSend = false

    private var INTERNET_OPTION_SHOW_DELAY = 0L

    private var review: Review? = null

    override val connectionLifecycleCallback: ConnectionLifecycleCallback = object : ConnectionLifecycleCallback() {

        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            // The ConnectionInfo travels inside the event itself, so subscribers do not depend on
            // the map being filled yet.
            EventBus.getDefault()
                .post(
                    EventWrapper(
                        EventWrapper.EVENT_TYPE_CONNECTIONS_INIT,
                        Pair(endpointId, info)
                    )
                )
            // Cached so that onConnectionResult can later attach the endpoint name to the
            // connected event.
            endpointIdConnectionInfoMap[endpointId] = info
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            // Status codes other than these three post nothing.
            when (result.status.statusCode) {
                ConnectionsStatusCodes.STATUS_OK -> {

                    // If no initiation was seen for this endpoint, or its name is null, no
                    // connected event is posted.
                    endpointIdConnectionInfoMap[endpointId]?.endpointName?.run {
                        EventBus.getDefault()
                            .post(
                                EventWrapper(
                                    EventWrapper.EVENT_TYPE_CONNECTIONS_CONNECTED,
                                    DeviceDetailData(this, endpointId)
                                )
                            )
                    }
                }
                // Error and rejection events carry only the endpoint id, and the cached info is
                // kept until onDisconnected removes it.
                ConnectionsStatusCodes.STATUS_ERROR -> {
                    EventBus.getDefault()
                        .post(EventWrapper(EventWrapper.EVENT_TYPE_CONNECTIONS_ERROR, endpointId))
                }
                ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED -> {
                    EventBus.getDefault().post(EventWrapper(EventWrapper.EVENT_TYPE_CONNECTIONS_REJECTED, endpointId))
                }
            }
        }

        override fun onDisconnected(endpointId: String) {
            EventBus.getDefault().post(EventWrapper(EventWrapper.EVENT_TYPE_CONNECTIONS_DISCONNECTED, endpointId))
            // Removal follows the event, so a subscriber reacting to the disconnect never finds a
            // stale entry after this callback returns.
            endpointIdConnectionInfoMap.remove(endpointId)
        }
    }

    override val endpointDiscoveryCallback: EndpointDiscoveryCallback = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            EventBus.getDefault().post(EventWrapper(EventWrapper.EVENT_TYPE_ENDPOINT_FOUND, Pair(endpointId, info)))
            availableDeviceCount++
        }

        override fun onEndpointLost(endpointId: String) {
            EventBus.getDefault().post(EventWrapper(EventWrapper.EVENT_TYPE_ENDPOINT_LOST, endpointId))
            availableDeviceCount--
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setupNavDrawer, which looks up the drawer views inside it.
        setContentView(R.layout.activity_connection)
        hideActionBar()
        setupNavDrawer()

        review = Review.getInstance(this, supportFragmentManager, 1000)

        // Assigned before openTaskSelectionFragment commits the first screen.
        payloadCallback = ReceiveWithProgressCallback(this)

        // Only the value "Nearby" changes behaviour in this class.
        val path = intent?.extras?.getString("path")
        selectedFiles = intent?.extras?.getParcelableArrayList<Sendable>(KEY_SELECTED_FILES)

        // A recreated activity (after rotation, say) keeps the screens it restored, and the send
        // request it was opened with.
        if (savedInstanceState == null) {
            // Path can only be "Nearby" when extras exist, and then getBoolean with a default
            // gives a non-null value, so the Nearby launch always reaches the argument-setting
            // branch of openTaskSelectionFragment.
            openTaskSelectionFragment(path, intent?.extras?.getBoolean("isContentUri", false))
        } else {
            shouldOpenSend = path == "Nearby"
        }
        // The empty lambda ignores the initialization status.
        MobileAds.initialize(this) {}
    }


    /**
     * The return value tells NavigationView whether to mark the item as selected. Both history
     * items return false, and so do unknown ids.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        var isClicked = false
        when (item.itemId) {
            R.id.rewards -> {
                // The drawer closes without animation before the page is replaced, whereas the
                // history items use the animated close().
                drawerLayout?.closeDrawer(GravityCompat.START, false)
                openRewardsPage()
                Analytics.trackEvent(EventNames.EVENT_NAV_DRAWER_REWARDS_CLICK)
                isClicked = true
            }

            R.id.pro_version -> {
                drawerLayout?.close()
                openProPage()
                Analytics.trackEvent(EventNames.EVENT_NAV_DRAWER_PRO_VERSION)
                isClicked = true
            }

            R.id.instagram -> {
                // The social items leave the drawer open while the external app or browser starts.
                openInstagram()
                isClicked = true
                Analytics.trackEvent(EventNames.EVENT_NAV_DRAWER_INSTAGRAM_CLICK)
            }
            R.id.facebook -> {
                openFacebook()
                isClicked = true
                Analytics.trackEvent(EventNames.EVENT_NAV_DRAWER_FACEBOOK_CLICK)
            }
            R.id.twitter -> {
                openTwitter()
                isClicked = true
                Analytics.trackEvent(EventNames.EVENT_NAV_DRAWER_TWITTER_CLICK)
            }
            R.id.whatsapp -> {
                openWhatsapp()
                isClicked = true
                Analytics.trackEvent(EventNames.EVENT_NAV_DRAWER_WHATSAPP_CLICK)
            }

            R.id.nav_history -> {
                drawerLayout?.close()
                openHistory()
            }

            R.id.nav_receive_history -> {
                drawerLayout?.close()
                openReceiveHistory()
            }

            R.id.nav_internet_share -> {
                drawerLayout?.closeDrawer(GravityCompat.START, false)
                openInternetSendActivity()
                isClicked = true
                Analytics.trackEvent(EventNames.EVENT_NAV_DRAWER_INTERNET_SHARE_CLICK)
            }

            R.id.nav_web_share -> {
                drawerLayout?.closeDrawer(GravityCompat.START, false)
                openWebShare()
                isClicked = true
                Analytics.trackEvent(EventNames.EVENT_NAV_DRAWER_WEB_SHARE_CLICK)
            }
        }
        return isClicked
    }

    /**
     * Pro and rewards pages are stacked, so a back press returns to the previous screen through
     * handleBackStackRemoval.
     */
    private fun openProPage() {
         supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, ProFragment.newInstance(), "ProFragment")
                .addToBackStack("ProFragment")
                .commit()
    }

    private fun openRewardsPage() {
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, RewardsFragment.newInstance(), "RewardsFragment")
            .addToBackStack("RewardsFragment")
            .commit()
    }

    override fun onResume() {
        super.onResume()
        hideActionBar()
    }

    private fun hideActionBar() {
        supportActionBar?.hide()
    }

    private fun openWhatsapp() {
        val uri = Uri.parse("https://chat.whatsapp.com/INVITE_CODE")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun openInstagram() {
        var url = "https://www.instagram.com/sampleapp"
        val myIntent = Intent(Intent.ACTION_VIEW)
        try {
            // getPackageInfo throws NameNotFoundException when the app is absent; the catch then
            // skips the app-specific setup and keeps a plain view intent.
            if (packageManager.getPackageInfo("com.instagram.android", 0) != null) {
                // The trailing slash is trimmed so that the text after the last slash is the
                // account name: a URL ending in /name/ yields name.
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length - 1)
                }
                val lastIndex = url.lastIndexOf("/") + 1
                val userName = url.substring(lastIndex)
                myIntent.data = Uri.parse("http://instagram.com/_u/$userName")
                myIntent.setPackage("com.instagram.android")
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        myIntent.data = Uri.parse(url)
        startActivity(myIntent)
    }

    private fun openFacebook() {
        try {
            // Used only as a presence test: a missing app throws, and the catch opens the web page
            // instead. Because the catch takes any Exception, a failure to start the app link also
            // falls back to the browser.
            packageManager.getPackageInfo("com.facebook.katana", 0)
            //Trys to make intent with FB's URI
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/sampleapp"))
            startActivity(intent)
        } catch (e: Exception) {
            //catches and opens a url to the desired page
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampleapp"))
            startActivity(intent)
        }
    }

    private fun openTwitter() {
        try {
            // Same presence test as openFacebook: if the app is absent or its link cannot start,
            // the web profile opens instead.
            packageManager.getPackageInfo("com.twitter.android", 0)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=0000000000000000000"))
            startActivity(intent)
        } catch (e: Exception) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/sampleapp"))
            startActivity(intent)
        }
    }

    private fun openHistory() {
        startActivity(Intent(this, HistoryActivity::class.java))
    }

    private fun openReceiveHistory() {
        val intent = Intent(this, HistoryActivity::class.java)
        // Same screen as openHistory; the only difference is the "receive" extra set to true.
        startActivity(intent.putExtra("receive", true))
    }

    /**
     * Both internet and web sharing run in their own activities, outside this container and its
     * back stack.
     */
    override fun openInternetSendActivity() {
        startActivity(Intent(this, InternetSendActivity::class.java))
    }

    override fun openWebShare() {
        startActivity(Intent(this, WebShareActivity::class.java))
    }

    /**
     * Toggles the drawer for a fragment's menu button; open() and close() animate.
     */
    override fun navToggleClicked() {
        try {
            drawerLayout!!.apply {
                if (isOpen) close() else open()
            }
        } catch (e: KotlinNullPointerException) {
            e.printStackTrace()
        }
    }

    /**
     * Requires setContentView to have run first; drawer menu clicks then arrive in
     * onNavigationItemSelected.
     */
    private fun setupNavDrawer() {
        drawerLayout = findViewById(R.id.main_drawer_layout)
        navView = findViewById(R.id.main_nav_view)
        navView?.setNavigationItemSelectedListener(this)
    }


    /**
     * Arguments are set only for the "Nearby" path with a non-null isFilePath. shouldOpenSend
     * stays true afterwards and decides whether openSendFragment passes selectedFiles.
     */
    fun openTaskSelectionFragment(fromPath: String?, isFilePath: Boolean?) {
        val fragment = TaskSelectionFragment.newInstance()

        // Any other path, or a null isFilePath, opens the task screen with no arguments and leaves
        // shouldOpenSend as it was.
        if (fromPath == "Nearby") {
            if (isFilePath != null) {
                val args = Bundle()
                shouldOpenSend = true
                args.putBoolean("isContentUri", isFilePath)
                args.putBoolean(SHOULD_OPEN_SEND, shouldOpenSend)

                fragment.arguments = args
            }
        }

        // Adds no back-stack entry of its own, so back from this screen does not pop to the screen
        // it replaced.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, fragment)
            .commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are dropped. The request code picks which held fragment gets
        // the data, and a null reference drops it as well.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                SendReceiveFragment.sendReceiveViewerId -> sendReceiveFragment?.activityResult(data)
                InternetSendFragment.internetSendViewerId -> internetSendFragment?.activityResult(data)
            }
        }
    }


    override fun openSendReceiveFragment(endpointID: String?, connectedDeviceName: String?, flowType: String, isFilePath: Boolean?) {
        // A missing id or name makes this call a no-op: no screen change and no speed tracking.
        if (endpointID != null && connectedDeviceName != null) {

            // selectedFiles is passed whatever shouldOpenSend holds, unlike in openSendFragment.
            sendReceiveFragment = SendReceiveFragment.newInstance(
                endpointID,
                connectedDeviceName,
                flowType,
                selectedFiles,
                isFilePath
            )

            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, sendReceiveFragment!!, "SendReceiveFragment")
                .addToBackStack("SendReceiveFragment")
                .commit()

            // Speed tracking starts here and stops in isBackPressHandled when this screen is on
            // top at a back press.
            payloadCallback.startSpeed()
        }
    }


    override fun openSendFragment(deviceName: String?, isFilePath: Boolean?, keepStack: Boolean) {
        // Without a saved device name the checklist is shown instead, and this call stops.
        if (openCheckListIfNoName(ConnectionCheckListFragment.FLOW_TYPE_SEND)) return
        // When the caller gives no name, deviceName ?: savedName() reads the stored preference at
        // call time.
        searchFragment = if (shouldOpenSend) {
            SearchFragment.newInstance(deviceName ?: savedName(), selectedFiles, isFilePath)
        } else {
            SearchFragment.newInstance(deviceName ?: savedName(), null, isFilePath)
        }
        try {
            // keepStack adds a tagged back-stack entry so that back returns to the previous
            // screen; otherwise the current screen is replaced outright.
            if (keepStack) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, searchFragment!!, "SearchFragment")
                    .addToBackStack("SearchFragment").commit()
            } else {
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, searchFragment!!)
                    .commit()
            }
        } catch (e: KotlinNullPointerException) {
            e.printStackTrace()
        }

    }

    override fun openReceiveFragment(deviceName: String?, keepStack: Boolean) {
        if (openCheckListIfNoName(ConnectionCheckListFragment.FLOW_TYPE_RECEIVE)) return
        val receiverFragment = ReceiverFragment.newInstance(deviceName ?: savedName())
        // Same keepStack rule as openSendFragment.
        if (keepStack) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, receiverFragment, "ReceiveFragment")
                .addToBackStack("ReceiveFragment")
                .commit()
        } else {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, receiverFragment)
                .commit()
        }
    }

    /** With no saved name, the checklist asks for one first and then continues the flow. */
    private fun openCheckListIfNoName(flowType: String): Boolean {
        // If a name is already stored, the caller goes on. Otherwise the checklist for this flow
        // type is stacked, and true tells the caller to return.
        if (Utility.checkNameAvailable(Utility.getSharedPreference(this))) return false
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, ConnectionCheckListFragment.newInstance(null, flowType), "ConnectionCheckListFragment")
            .addToBackStack("ConnectionCheckListFragment").commit()
        return true
    }

    /** The home screen reads the name once, so a name saved later is read here. */
    private fun savedName() = Utility.getSavedDeviceName(Utility.getSharedPreference(this))

    /**
     * Does nothing in this activity, so colour requests have no effect here.
     */
    override fun updateStatusBarColor(color: Int) {}

    /**
     * Skips the drawer, fragment and review checks in onBackPressed and runs the default back
     * handling directly.
     */
    override fun forcedBackPress() {
        super.onBackPressed()
    }

    override fun onBackPressed() {
        // The order matters: an open drawer only closes. Next, the top fragment and the back stack
        // get the press, and the review sees AppExit only when neither acts.
        drawerLayout!!.apply {
            when {
                isOpen -> close()
                !isBackPressHandled() -> {
                    // Only an explicit false from the review leads to the default back handling; a
                    // true result or a null review leaves the activity in place.
                    if (review?.event(Type.AppExit) == false){
                        super.onBackPressed()
                    }
                }


            }
        }
    }

    private fun isBackPressHandled(): Boolean {
        // Looks at whatever fragment currently fills the container; if there is none, the press
        // counts as unhandled.
        supportFragmentManager.findFragmentById(R.id.container)?.run {
            // Only openSendReceiveFragment sets this tag. Speed tracking stops even if the press
            // then goes unhandled.
            if (tag == "SendReceiveFragment") {
                payloadCallback.stopSpeed()
            }
            return if (this is IHandlesBackClick) {
                // The fragment gets the first chance. If it declines, the back stack is popped,
                // and the result is false only when both decline.
                handleBackClick() || handleBackStackRemoval()
            } else {
                handleBackStackRemoval()
            }
        }
        return false
    }

    /**
     * Removes top item from stack if stack is not empty
     * @return true if item is removed, false otherwise
     */
    private fun handleBackStackRemoval(): Boolean =
        if (supportFragmentManager.backStackEntryCount >= 1) {
            // popBackStack queues the pop, so the fragment is removed after this returns.
            supportFragmentManager.popBackStack()
            true
        } else {
            false
        }

}
