/*
 * Drives the home screen where the user picks sending or receiving. Each send or receive request,
 * whether from a tap or from a one-shot should_open_send argument, goes through checkAndNavigate,
 * which requests storage and fine location permission and runs the given action only once both are
 * granted. That action checks hotspot state before Wi-Fi state and shows a settings dialog for the
 * first condition that holds. Otherwise it asks the host activity, which must implement
 * IUiHandlingService, to open the send or receive screen with the device name read in onCreate.
 * The screen also offers a share chooser, a drawer toggle and an ad banner whose clicks and
 * impressions are tracked with one shared attribute map.
 */
package com.ralnotor.connection.taskselection

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.ralnotor.R
import com.ralnotor.analytics.Analytics
import com.ralnotor.analytics.EventNames
import com.ralnotor.connection.IUiHandlingService
import com.ralnotor.connection.Utility
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.tbruyelle.rxpermissions2.RxPermissions

import java.lang.reflect.Method

class TaskSelectionFragment : Fragment() {
    companion object {
        /**
         * Attaches no arguments bundle, so a caller wanting the auto-open send behaviour must set
         * should_open_send, and optionally isContentUri, on the returned fragment itself.
         */
        @JvmStatic
        fun newInstance() =
            TaskSelectionFragment()
    }

    /**
     * Set in onCreateView and nullable, so the click hookup in onViewCreated is skipped silently
     * if the layout lacks the toggle.
     */
    private var drawerToggle: ImageButton? = null
    private lateinit var uiHandlingService: IUiHandlingService
    /**
     * Read once in onCreate from saved preferences and stays null when there is no activity or no
     * preference store. It is passed as is to openSendFragment and openReceiveFragment.
     */
    var deviceName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The unchecked cast throws ClassCastException if the host activity does not implement
        // IUiHandlingService; later code such as the status bar update relies on this field being
        // set.
        uiHandlingService = activity as IUiHandlingService
        deviceName = activity?.let {
            Utility.getSharedPreference(it)?.let { it1 ->
                Utility.getSavedDeviceName(it1)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_task_selection, container, false)
        drawerToggle = view.findViewById(R.id.main_drawer_toggle)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        val currentActivity = activity
        if (currentActivity is IUiHandlingService) {
            Utility.getSharedPreference(currentActivity)
            requireView()
                .findViewById<ConstraintLayout>(R.id.sendContainer)
                .setOnClickListener {
                    // Ignores clicks that arrive after the fragment is detached, when getString
                    // and requireContext inside the navigation path would throw.
                    if (isAdded) {
                        Analytics.trackEvent(EventNames.EVENT_HOME_SEND_CLICK)
                        checkAndNavigate {
                            when {
                                // Hotspot is checked before Wi-Fi, so with the hotspot on and
                                // Wi-Fi off the user first sees only the hotspot dialog and must
                                // tap again after turning it off.
                                hotspotIsActive() -> openHotspotDialog()
                                wifiIsDisabled() -> openWifiSettings()
                                else -> currentActivity.openSendFragment(deviceName, null)
                            }
                        }
                    }
                }
            requireView()
                .findViewById<ConstraintLayout>(R.id.receiveContainer)
                .setOnClickListener {
                    if (isAdded) {
                        Analytics.trackEvent(EventNames.EVENT_HOME_RECEIVE_CLICK)
                        checkAndNavigate {
                            when {
                                hotspotIsActive() -> openHotspotDialog()
                                wifiIsDisabled() -> openWifiSettings()
                                else -> currentActivity.openReceiveFragment(deviceName)
                            }
                        }
                    }
                }
            drawerToggle?.setOnClickListener {
                uiHandlingService.navToggleClicked()
            }
            requireView().findViewById<LinearLayout>(R.id.heart).setOnClickListener {
                if (isAdded) {
                    // Builds a plain-text ACTION_SEND with title and body extras and wraps it in a
                    // chooser, so the user picks the target app instead of a default handler being
                    // used.
                    val shareIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TITLE, "India ka apna file sharing app")
                        putExtra(
                            Intent.EXTRA_TEXT, "Say YES to Indian Apps.\n\n" +
                                "#AtmanirbharBharat \uD83C\uDDEE\uD83C\uDDF3 \n\n" +
                                "Download FileHop - India ka apna " +
                                "file sharing app\n https://filehop.example/app"
                        )
                        type = "text/plain"
                    }
                    startActivity(
                        Intent.createChooser(
                            shareIntent, "Please share on your " +
                                "whatsapp and insta stories"
                        )
                    )
                    // Recorded after startActivity returns, so the event marks that the chooser
                    // was launched, not that anything was shared.
                    Analytics.trackEvent(EventNames.EVENT_HOME_SHARE_CLICKED)
                }
            }

            // Auto-open send screen if requested in the arguments, once: the request is removed,
            // so coming back here does not open it again.
            arguments?.let { bundle ->
                if (bundle.getBoolean("should_open_send")) {
                    bundle.remove("should_open_send")
                    // Runs the same permission, hotspot and Wi-Fi checks as a tap on send, but
                    // also forwards the isContentUri argument, defaulting to false when absent.
                    checkAndNavigate {
                        when {
                            hotspotIsActive() -> openHotspotDialog()
                            wifiIsDisabled() -> openWifiSettings()
                            else -> currentActivity.openSendFragment(deviceName, arguments?.getBoolean("isContentUri", false))
                        }
                    }
                }
            }
        }

        /** Update with a color that is appropriate for task selection fragment*/
        uiHandlingService.updateStatusBarColor(resources.getColor(R.color.cyan_dark))

        requireView().findViewById<ImageView>(R.id.adView).setOnClickListener {
            // Sends the shared attribute map with the click so click and impression events carry
            // the same container and screen names.
            Analytics.trackEvent(EventNames.EVENT_AD_CLICKED, adEventAttributes)
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://ads.example/banner")
            )
            startActivity(browserIntent)
        }
        // Logged on every onViewCreated, so returning to this screen and recreating its view
        // counts another impression.
        Analytics.trackEvent(EventNames.EVENT_AD_IMPRESSION, adEventAttributes)

    }

    private fun openWifiSettings() {
        val title = getString(R.string.turn_wifi_on)
        val message = getString(R.string.turn_wifi_on_explanation)
        val buttonText = getString(R.string.go_to_settings)
        // The dialog only appears here; the settings screen opens only if the user taps its
        // positive button.
        showDialog(title, message, buttonText) {
            try {
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // A device without a Wi-Fi settings activity gets a short toast instead of a
                // crash; nothing happens if the fragment has no activity at that point.
                activity?.applicationContext
                    ?.let {
                        Toast.makeText(
                            it, resources.getString(R.string
                                .error_opening_tether_settings),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }

            }
        }
    }

    private fun openHotspotDialog() {
        val title = getString(R.string.turn_hotspot_off)
        val message = getString(R.string.turn_hotspot_off_explanation)
        val buttonText = getString(R.string.go_to_settings)
        showDialog(title, message, buttonText) {
            try {
                // Any ActivityNotFoundException raised by the explicit component launch in
                // openHotspotSettings lands in the catch below and becomes a toast.
                openHotspotSettings()
            } catch (e: ActivityNotFoundException) {
                activity?.applicationContext
                    ?.let {
                        Toast.makeText(
                            it, resources.getString(R.string
                                .error_opening_tether_settings),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }

            }
        }
    }

    private fun showDialog(
        title: String,
        message: String,
        buttonText: String,
        buttonClickAction: () -> Unit
    ) {
        // requireContext throws if the fragment is detached, which is why callers in click
        // handlers guard with isAdded. Only a positive button is set, so dismissing the dialog
        // runs nothing.
        val builder =
            MaterialAlertDialogBuilder(requireContext(), R.style.DialogStyleNeutral)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(buttonText) { _, _ ->
            buttonClickAction()
        }
        builder.show()
    }

    private fun openHotspotSettings() {
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // Targets the system settings tether screen by explicit class name; if that activity does
        // not exist on the device, startActivity throws ActivityNotFoundException for the caller
        // to handle.
        val componentName =
            ComponentName("com.android.settings", "com.android.settings.TetherSettings")
        intent.component = componentName
        // Replaces all flags with FLAG_ACTIVITY_NEW_TASK so the settings screen starts in its own
        // task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun hotspotIsActive(): Boolean {
        try {
            val wifiManager =
                (requireActivity().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?)!!

            // Looks up getWifiApState by reflection on the runtime WifiManager class. A missing
            // method, a null service tripping the non-null assertion, or a failed cast all end in
            // the catch, which reports the hotspot as off so navigation continues to the Wi-Fi
            // check.
            val method: Method = wifiManager.javaClass.getMethod("getWifiApState")

            // 13 is WIFI_AP_STATE_ENABLED
            return (method.invoke(wifiManager) as Int) == 13
        } catch (ignore: Exception) {
            return false
        }
    }

    /**
     * Returns true only when a WifiManager is available and reports Wi-Fi off; with no activity or
     * no service it returns false, letting navigation proceed.
     */
    private fun wifiIsDisabled(): Boolean {
        (activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager?)
            ?.let { wifiManager ->
                if (!wifiManager.isWifiEnabled) return true
            }
        return false
    }

    private fun checkAndNavigate(postPermissionAction: () -> Unit) {
        // Does nothing at all when the fragment has no activity, so the action is silently
        // dropped.
        activity?.let { activity ->
            val rxPermissions = RxPermissions(this)
            rxPermissions
                .requestEachCombined(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                .subscribe { permission ->
                    when {
                        permission.granted -> {
                            // Even with both permissions granted, the action runs only if
                            // Utility.checkCommonPermission also passes; otherwise the tap has no
                            // visible effect.
                            if (Utility.checkCommonPermission(activity)) {
                                postPermissionAction()
                            }
                        }
                        // Location rationale is checked before storage, so when both were denied
                        // the location explanation is shown first.
                        shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) -> {
                            val title =
                                getString(R.string.location_permission_name_label)
                            val message =
                                getString(R.string.location_permission_explanation)
                            val buttonText = getString(R.string.give_permission_label)
                            showDialog(title, message, buttonText) {
                                // Retrying calls checkAndNavigate again with the same action,
                                // issuing a fresh permission request rather than running the
                                // action directly.
                                checkAndNavigate(postPermissionAction)
                            }
                        }
                        shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) -> {
                            val title =
                                getString(R.string.storage_permission_name_label)
                            val message =
                                getString(R.string.storage_permission_explanation)
                            val buttonText = getString(R.string.give_permission_label)
                            showDialog(title, message, buttonText) {
                                checkAndNavigate(postPermissionAction)
                            }
                        }

                        else -> {
                            val title =
                                getString(R.string.common_permission_name_label)
                            val message =
                                getString(R.string.common_permission_explanation)
                            val buttonText = getString(R.string.give_permission_label)
                            showDialog(title, message, buttonText) {
                                val uri = Uri.parse("package:" + activity.packageName)
                                val intent = Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri
                                )
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                activity.startActivity(intent)
                            }
                        }
                    }
                }
        }
    }

    /* Handle ad data and analytics */

    private var adEventAttributes: HashMap<String, Any> = hashMapOf(
        EventNames.PARAMETER_AD_CONTAINER_NAME to "landing_page_bottom_banner",
        EventNames.PARAMETER_AD_SCREEN_NAME to "landing_page"
    )

    override fun onResume() {
        super.onResume()
        // Puts back the two ad attributes as first set in the map, so any value changed in this
        // shared map before resume does not leak into later impression or click events.
        adEventAttributes[EventNames.PARAMETER_AD_CONTAINER_NAME] = "landing_page_bottom_banner"
        adEventAttributes[EventNames.PARAMETER_AD_SCREEN_NAME] = "landing_page"
    }

}
