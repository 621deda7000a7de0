/*
 * Lists nearby devices found through Nearby Connections discovery and runs the sender side of the
 * connection handshake. Discovery starts on every resume, with a loader row at the bottom of the
 * list. Endpoint found and lost events arrive on the EventBus and add or remove device rows in
 * dataList, which the adapter displays. Tapping a row requests a connection and shows a waiting
 * panel. Later bus events then show an accept dialog with the authentication token or a rejection
 * dialog, or they hand off to the send screen. All of this goes through the hosting activity,
 * which must implement IUiHandlingService and supplies every Nearby callback.
 */
package com.ralnotor.connection.sender

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.ralnotor.R
import com.ralnotor.analytics.Analytics
import com.ralnotor.analytics.EventNames
import com.ralnotor.connection.IHandlesBackClick
import com.ralnotor.connection.IUiHandlingService
import com.ralnotor.connection.event.EventWrapper
import com.ralnotor.connection.sender.data.DeviceDetailData
import com.ralnotor.connection.sender.data.LoaderData
import com.ralnotor.connection.sender.data.SearchData
import com.ralnotor.connection.view.NameIcon
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.Strategy
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SearchFragment : Fragment(), IHandlesBackClick {

    /**
     * The local name shown in the header and sent as this side's name in requestConnection; it
     * stays "not-set" when the arguments lack it.
     */
    private var deviceName : String = "not-set"

    private var internetSendOption: LinearLayout? = null
    private var internetSendButton: Button? = null

    companion object {
        const val ARG_DEVICE_NAME = "arg.device.name"
        const val FILE_CHOOSER_REQUEST_CODE = 100011
        @JvmStatic
        fun newInstance(
            deviceName: String?,
            selectedFiles: ArrayList<Sendable>?,
            isFilePath : Boolean?
        ): SearchFragment {
            return SearchFragment().apply {
                // isFilePath is stored under "isContentUri" only when it is non-null; onCreate
                // reads it back from that key.
                arguments = Bundle().apply {
                    putString(ARG_DEVICE_NAME, deviceName)
                    putParcelableArrayList("SelectedFiles", selectedFiles)
                    isFilePath?.let {
                        putBoolean("isContentUri", it)
                    }
                }
            }
        }
    }

    private var isFilePath: Boolean?  = null

    private var connectionDialog : AlertDialog? = null

    /**
     * Holds both DeviceDetailData rows and the shared loader row, and the adapter wraps this same
     * list, so every change here must be followed by a notify call.
     */
    private val dataList : ArrayList<SearchData> = ArrayList()
    val adapter =  SearchResultAdapter(dataList)

    private lateinit var uiHandlingService : IUiHandlingService

    /**
     * A single instance, so the add and the remove in addLoaderToList always refer to the same row
     * object.
     */
    val loaderData : LoaderData by lazy {
        LoaderData()
    }

    private var newsBottomSheet: LinearLayout? = null
    private var newsBottomSheetBehaviour: BottomSheetBehavior<LinearLayout>? = null

    /**
     * Remembered on tap so the rejection dialog can name the device that turned the request down.
     */
    private var connectionDeviceName : String? = null
    var connectedEndpointId : String? = null

    /**
     * Appends the loader at the end; device rows are inserted at index 0, so the loader stays
     * last. notifyDataSetChanged is used because remove gives no index to report.
     */
    private fun addLoaderToList(addLoader : Boolean){
        if(addLoader){
            dataList.add(loaderData)
            adapter.notifyDataSetChanged()
        }else{
            dataList.remove(loaderData)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Uses requireView, so it may only run while the view exists; the failure listener in
     * deviceClickAction checks view first for this reason.
     */
    private fun showWaitingForConnection(show : Boolean){
        if(show){
            val layout = (requireView().findViewById<ConstraintLayout>(R.id.waitingContainer))
            layout.visibility = View.VISIBLE
        }else{
            val layout = (requireView().findViewById<ConstraintLayout>(R.id.waitingContainer))
            layout.visibility = View.GONE
        }
    }

    /**
     * requestConnection is asynchronous, so the steps after it run at once: discovery stops, the
     * waiting panel shows and the loader goes away before any result. On failure the listener
     * undoes this by hiding the panel and restarting discovery, which also clears the list.
     */
    private val deviceClickAction: (DeviceDetailData) -> Unit = {
        Nearby.getConnectionsClient(requireContext())
            .requestConnection(deviceName, it.endPointId, uiHandlingService.connectionLifecycleCallback)
            .addOnSuccessListener {
            }
            .addOnFailureListener {
                // The request did not go out, so the list comes back for another try.
                if (view != null) {
                    showWaitingForConnection(false)
                    startDiscovery()
                }
            }

        Nearby.getConnectionsClient(requireContext()).stopDiscovery()
        connectionDeviceName = it.deviceName
        connectedEndpointId = it.endPointId
        requireView().findViewById<LottieAnimationView>(R.id.animation_view).pauseAnimation()
        showWaitingForConnection(true)
        addLoaderToList(false)
        Analytics.trackEvent(EventNames.EVENT_SENDER_SEARCH_DEVICE_CLICK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            deviceName= it.getString(ARG_DEVICE_NAME) ?: "not-set"
            // getBoolean returns false when the key is absent, so once arguments exist this is
            // never null, even when newInstance was given a null isFilePath.
            isFilePath = it.getBoolean("isContentUri")
        }
        // Throws ClassCastException if the host activity does not implement IUiHandlingService; it
        // is set here so it is ready before the view and the callbacks use it.
        uiHandlingService = (activity as IUiHandlingService)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_search, container, false)
        // Kept as nullable fields and used with safe calls, so a layout without these ids leaves
        // the internet-send button unwired instead of crashing.
        internetSendOption = view.findViewById(R.id.internet_send_option_container)
        internetSendButton = view.findViewById(R.id.goto_internet_send_button)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (requireView().findViewById<RecyclerView>(R.id.searchRecyclerView)).apply {
            layoutManager = LinearLayoutManager(activity)
        }

        (requireView().findViewById<RecyclerView>(R.id.searchRecyclerView)).apply {
            adapter = this@SearchFragment.adapter
        }

        (requireView().findViewById<NameIcon>(R.id.nameIcon)).setNameText(deviceName)
        (requireView().findViewById<TextView>(R.id.senderEndpointNameTextView)).text = deviceName

        uiHandlingService.updateStatusBarColor(resources.getColor(R.color.cyan_dark))

        Analytics.trackEvent(EventNames.EVENT_SENDER_SEARCH_IMPRESSION)

        requireView().findViewById<ImageView>(R.id.backButton).setOnClickListener {
            activity?.onBackPressed()
        }
        // An empty listener makes the root clickable, so taps on blank space are consumed and do
        // not reach views behind this fragment.
        requireView().findViewById<ConstraintLayout>(R.id.rootView).setOnClickListener({})

        internetSendButton?.setOnClickListener {
            uiHandlingService.openInternetSendActivity()
            Analytics.trackEvent(EventNames.EVENT_SENDER_SCREEN_INTERNET_SEND_CLICKED)
        }
    }

    private fun startDiscovery(){
        // Drops every earlier row, including device rows, so the list shows only what this
        // discovery session reports.
        dataList.clear()

        addLoaderToList(true)

        requireView().findViewById<LottieAnimationView>(R.id.animation_view).resumeAnimation()

        // The service id passed below must match the one the advertising side uses, or no
        // endpoints are found. Discovery runs with the point-to-point strategy.
        val mDiscoveryOptions = DiscoveryOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build()
        // When the fragment is detached, discovery is skipped, but the list and the animation have
        // already been updated.
        context?.let {
            val connectionsClient = Nearby.getConnectionsClient(it)
            connectionsClient.startDiscovery(
                "com.ralnotor",
                uiHandlingService.endpointDiscoveryCallback,
                mDiscoveryOptions
            ).addOnSuccessListener { Log.d("listener", "startDiscovery started successfully") }
                .addOnFailureListener { e: Exception? ->
                    Log.d("listener", "startDiscovery failed")
                    e?.printStackTrace()
                }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering is paired with unregistering in onPause; EventBus throws if the same
        // subscriber is registered twice.
        EventBus.getDefault().register(this)
        startDiscovery()
    }

    private fun pauseDiscovery(){
    }

    private fun resumeDiscovery(){
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        // Stops discovery while paused; onResume starts again from an empty list.
        Nearby.getConnectionsClient(requireContext()).stopDiscovery()
    }

    /**
     * MAIN mode lets every branch touch views and the adapter directly. The type of event.data
     * depends on event.name and is cast per branch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event : EventWrapper<*>){
        when(event.name){
            EventWrapper.EVENT_TYPE_ENDPOINT_FOUND -> {
                // Bus events can arrive after the fragment is removed; the isAdded check avoids
                // touching a detached list.
                if(isAdded){
                    val data : Pair<String, DiscoveredEndpointInfo> = event.data as Pair<String, DiscoveredEndpointInfo>
                    val deviceName = data.second.endpointName
                    val endPointId = data.first
                    // New devices go to the top, keeping the loader last. There is no duplicate
                    // check, so an endpoint reported twice gets two rows.
                    dataList.add(0, DeviceDetailData(deviceName, endPointId, deviceClickAction))
                    adapter.notifyItemInserted(0)
                }
            }

            EventWrapper.EVENT_TYPE_ENDPOINT_LOST -> {
                if(isAdded){
                    val endPointId = event.data as String
                    // The type check skips the loader row. Only the first matching row is removed,
                    // and an unknown id gives -1 and changes nothing.
                    val index = dataList.indexOfFirst { it is DeviceDetailData && it.endPointId == endPointId }
                    if (index >= 0 && dataList.size > index) {
                        dataList.removeAt(index)
                        adapter.notifyItemRemoved(index)
                    }
                }
            }

            EventWrapper.EVENT_TYPE_CONNECTIONS_INIT -> {
                // The Pair holds the endpoint id and its ConnectionInfo. The token is shown so the
                // user can compare it with the other device. The dialog cannot be cancelled and
                // has only an accept button, so it closes through accept or through the dismiss in
                // the rejected branch.
                val data = event.data as Pair<String, ConnectionInfo>
                showWaitingForConnection(false)
                connectionDialog = MaterialAlertDialogBuilder(requireContext(), R.style.DialogStyleSender)
                    .setTitle(
                        getString(
                            R.string.accept_connection_dialog_title,
                            data.second.endpointName
                        )
                    )
                    .setMessage(
                        getString(
                            R.string.accept_connection_dialog_subtitle,
                            data.second.authenticationToken
                        )
                    )
                    .setPositiveButton(R.string.accept_lable) { _, _ ->
                        Analytics.trackEvent(EventNames.EVENT_SENDER_CONNECT_DIALOG_ACCEPT_CLICK)
                        // Accepts with the same endpoint id and hands incoming data to the
                        // activity's payloadCallback.
                        Nearby.getConnectionsClient(requireContext())
                            .acceptConnection(data.first, uiHandlingService.payloadCallback)
                    }
                    .setCancelable(false)
                    .show()
            }

            EventWrapper.EVENT_TYPE_CONNECTIONS_REJECTED -> {
                // Closes the pending accept dialog, if any. Continue restarts discovery from an
                // empty list, and cancel leaves the screen through forcedBackPress.
                connectionDialog?.dismiss()
                MaterialAlertDialogBuilder(requireContext(), R.style.DialogStyleSender)
                    .setTitle(getString(R.string.connection_rejected_title))
                    .setMessage(getString(R.string.connection_rejected_message, connectionDeviceName))
                    .setPositiveButton(getString(R.string.connection_rejected_continue_button)) { _,_->
                        startDiscovery()
                    }
                    .setNegativeButton(getString(R.string.connection_rejected_cancel_button)) { _, _ ->
                        uiHandlingService.forcedBackPress()
                    }
                    .show()
            }

            EventWrapper.EVENT_TYPE_CONNECTIONS_CONNECTED -> {
                val data = event.data as DeviceDetailData
                // isFilePath is null here only when the fragment was created without arguments.
                uiHandlingService.openSendReceiveFragment(data.endPointId, data.deviceName, "flow.type.send", isFilePath)
            }

            EventWrapper.EVENT_TYPE_CONNECTIONS_ERROR -> {
                // Restarts discovery, which clears the list and brings the loader back.
                startDiscovery()
            }
        }
    }

    override fun handleBackClick(): Boolean {
        Analytics.trackEvent(EventNames.EVENT_SENDER_SEARCH_BACK_ACTION)
        // Neutral leaves the screen, positive opens internet send, and negative only closes the
        // dialog. The method returns true at once, before the user picks any button.
        MaterialAlertDialogBuilder(requireContext(), R.style.DialogStyleSender)
            .setTitle(getString(R.string.send_screen_backpress_title))
            .setMessage(getString(R.string.send_screen_backpress_message))
            .setNeutralButton(getString(R.string.send_screen_backpress_positive_text)) { _, _ ->
                uiHandlingService.forcedBackPress()
            }
            .setPositiveButton(getString(R.string.send_using_internet_text)) { _, _ ->
                Analytics.trackEvent(EventNames.EVENT_SENDER_SCREEN_BACK_DIALOG_STOP_CLICK)
                uiHandlingService.openInternetSendActivity()
            }
            .setNegativeButton(getString(R.string.send_screen_backpress_negative_text)) { _, _ ->
                Analytics.trackEvent(EventNames.EVENT_SENDER_SCREEN_BACK_DIALOG_CANCEL_CLICK)
            }
            .show()

        return true
    }
}
