/*
 * Shows the receiving side's waiting screen and advertises this device over Nearby Connections
 * under its device name while the screen is resumed. onResume registers for EventBus and starts
 * advertising, and onPause undoes both, so connection events are only handled while the screen is
 * in front. Events posted as EventWrapper drive the flow. An incoming request stops advertising
 * and asks the user to accept or reject it. A rejection or an error restarts advertising, and a
 * completed connection opens the send/receive screen through the host activity, which must
 * implement IUiHandlingService.
 */
package com.ralnotor.connection.receiver

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.ralnotor.R
import com.ralnotor.analytics.Analytics
import com.ralnotor.analytics.EventNames
import com.ralnotor.connection.IHandlesBackClick
import com.ralnotor.connection.IUiHandlingService
import com.ralnotor.connection.event.EventWrapper
import com.ralnotor.connection.sender.data.DeviceDetailData
import com.ralnotor.connection.view.NameIcon
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.Strategy
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ReceiverFragment : Fragment(), IHandlesBackClick {

    /**
     * Set in onCreate by casting the host activity; the fragment cannot work under an activity
     * that does not implement this interface.
     */
    private lateinit var uiHandlingService: IUiHandlingService
    /**
     * Fallback advertised and displayed when no name argument was supplied.
     */
    private var deviceName = "not-set"

    private var newsBottomSheet: LinearLayout? = null
    private var newsBottomSheetBehaviour: BottomSheetBehavior<LinearLayout>? = null


    companion object {
        /**
         * newInstance may store null under this key; onCreate then keeps the fallback name.
         */
        const val ARG_DEVICE_NAME = "arg.device.name"
        @JvmStatic
        fun newInstance(deviceName: String?) =
            ReceiverFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_DEVICE_NAME, deviceName)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getString yields null for a missing or null entry, so newInstance(null) ends up
            // advertising as "not-set".
            deviceName = it.getString(ARG_DEVICE_NAME) ?: "not-set"
        }
        // Throws ClassCastException if the host activity does not implement IUiHandlingService.
        uiHandlingService = activity as IUiHandlingService
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_receive, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val nameIcon = requireView().findViewById<NameIcon>(R.id.nameIcon)
        nameIcon.setNameText(deviceName)
        requireView().findViewById<TextView>(R.id.receiverEndpointNameTextView).text = deviceName
        uiHandlingService.updateStatusBarColor( resources.getColor(R.color.yellow_dark))
        Analytics.trackEvent(EventNames.EVENT_RECEIVER_SEARCH_IMPRESSION)

        requireView().findViewById<ImageView>(R.id.backButton).setOnClickListener {
            activity?.onBackPressed()
        }
        // Giving the root a listener makes it clickable, so touches stop here instead of reaching
        // views layered underneath.
        requireView().findViewById<ConstraintLayout>(R.id.rootView).setOnClickListener {
            // Consume clicks on the root view
        }
    }



    /**
     * Advertises deviceName under service id "com.ralnotor", which a discoverer must also use;
     * incoming requests go to the activity's connectionLifecycleCallback, and success or failure
     * is only logged.
     */
    private fun startAdvertising() {

        Log.d("listener4423","Starting advertising")
        requireView().findViewById<LottieAnimationView>(R.id.animation_view).resumeAnimation()
            // P2P_POINT_TO_POINT limits the device to a single connection at a time.
            val advertisingOptions = AdvertisingOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build()
            if(context != null){
               Nearby.getConnectionsClient(context!!)
                   .startAdvertising(deviceName  , "com.ralnotor", uiHandlingService.connectionLifecycleCallback,advertisingOptions)
                   .addOnSuccessListener(object : OnSuccessListener<Void?>{
                       override fun onSuccess(p0: Void?) {
                           Log.d("listener4423","startAdvertising started successfully")
                       }
                   })
                   .addOnFailureListener(object : OnFailureListener{
                       override fun onFailure(e: Exception) {
                           Log.d("listener4423","startAdvertising failed")
                           e?.printStackTrace()
                       }
                   })
            }

    }

    override fun onResume() {
        super.onResume()
        Log.d("listener4423","Resumed")
        // EventBus throws if the same subscriber registers twice, so this must stay paired with
        // the unregister in onPause.
        EventBus.getDefault().register(this)
        startAdvertising()
    }

    override fun onPause() {
        Log.d("listener4423","Paused")
        EventBus.getDefault().unregister(this)
        // Runs before super.onPause, while the view still exists for the animation lookup.
        stopAdvertisement()
        super.onPause()
    }

    private fun stopAdvertisement(){
        Nearby.getConnectionsClient(requireContext()).stopAdvertising()
        requireView().findViewById<LottieAnimationView>(R.id.animation_view).pauseAnimation()
    }

    /**
     * MAIN delivery runs the dialog and view work below on the UI thread regardless of the posting
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event : EventWrapper<*>){
        when(event.name) {

            // Advertising resumes so another sender can find this device after a refused request.
            EventWrapper.EVENT_TYPE_CONNECTIONS_REJECTED -> {
                startAdvertising()
            }

            EventWrapper.EVENT_TYPE_CONNECTIONS_INIT -> {

                // The payload must be a Pair of endpoint id and ConnectionInfo; any other payload
                // throws here or when the ConnectionInfo fields are read.
                val eventData = event.data as Pair<String, ConnectionInfo>
                // The title and message show the sender's endpoint name and authentication token
                // so the user can compare them with the sender's screen; setCancelable(false)
                // forces an explicit choice.
                MaterialAlertDialogBuilder(requireContext(), R.style.DialogStyleReceiver)
                    .setTitle(getString(R.string.accept_connection_dialog_title, eventData.second.endpointName))
                    .setMessage(getString(R.string.accept_connection_dialog_subtitle, eventData.second.authenticationToken))
                    .setPositiveButton(R.string.accept_lable) { dialog, which ->
                        Analytics.trackEvent(EventNames.EVENT_RECEIVER_CONNECT_DIALOG_ACCEPT_CLICK)
                        // Accepting attaches the activity's payloadCallback to this endpoint's
                        // incoming payloads.
                        Nearby.getConnectionsClient(requireContext())
                            .acceptConnection(eventData.first, uiHandlingService.payloadCallback)
                    }
                    .setNegativeButton(R.string.cancel_lable) { dialog, which ->
                        Analytics.trackEvent(EventNames.EVENT_RECEIVER_CONNECT_DIALOG_CANCEL_CLICK)
                        Nearby.getConnectionsClient(requireContext())
                            .rejectConnection(eventData.first)
                    }
                    .setCancelable(false)
                    .show()

                // Runs right after the dialog appears, not after the user's choice, so no further
                // request arrives while the dialog is open.
                stopAdvertisement()


            }
            EventWrapper.EVENT_TYPE_CONNECTIONS_ERROR -> {
                // restart advertising
                startAdvertising()
            }

            EventWrapper.EVENT_TYPE_CONNECTIONS_CONNECTED -> {
                // Advertising is no longer needed once a peer is connected.
                stopAdvertisement()
                // For this event the payload must be a DeviceDetailData.
                val eventData = event.data as DeviceDetailData
                // Passes the connected endpoint's id and name, with "flow.type.receive" marking
                // this as the receiving flow.
                uiHandlingService.openSendReceiveFragment(eventData.endPointId, eventData.deviceName, "flow.type.receive", null)

            }
        }
    }

    /**
     * Intercepts back presses with a confirmation dialog; the screen only closes when the positive
     * button calls forcedBackPress.
     */
    override fun handleBackClick(): Boolean {
        Analytics.trackEvent(EventNames.EVENT_RECEIVER_SEARCH_BACK_ACTION)
        MaterialAlertDialogBuilder(requireContext(), R.style.DialogStyleReceiver)
            .setTitle(getString(R.string.receive_screen_backpress_title))
            .setMessage(getString(R.string.receive_screen_backpress_message))
            .setPositiveButton(getString(R.string.receive_screen_backpress_positive_text)) { dialog, which ->

                Analytics.trackEvent(EventNames.EVENT_SENDER_SCREEN_BACK_DIALOG_STOP_CLICK)
                uiHandlingService.forcedBackPress()
            }
            .setNegativeButton(getString(R.string.receive_screen_backpress_negative_text)) { dialog, which ->
                Analytics.trackEvent(EventNames.EVENT_SENDER_SCREEN_BACK_DIALOG_CANCEL_CLICK)
            }
            .show()
        // Reports the back press as handled, so leaving depends only on the dialog's positive
        // button.
        return true
    }
}
