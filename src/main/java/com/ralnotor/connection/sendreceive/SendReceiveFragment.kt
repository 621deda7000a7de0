/*
 * Drives the connected-device screen for a nearby file transfer, in either a send or a receive
 * flow chosen by a fragment argument. On send it first sends a file-count message, then pairs each
 * file payload with a bytes payload that carries its id and name, through the Nearby Connections
 * client. It hands each file payload to the host's payload callback. That callback reports
 * progress back through progressUpdateListener, which updates two newest-first lists bound to
 * horizontal RecyclerViews, records finished transfers in the transaction database and fires
 * analytics. The listener is attached between onViewCreated and onDestroyView, and the EventBus
 * subscription between onResume and onStop. Disconnect events grey out the header and change how
 * the back press behaves.
 */
package com.ralnotor.connection.sendreceive

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.net.toFile
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralnotor.R
import com.ralnotor.analytics.Analytics
import com.ralnotor.analytics.EventNames
import com.ralnotor.connection.Constants
import com.ralnotor.connection.IHandlesBackClick
import com.ralnotor.connection.IProgressUpdateListener
import com.ralnotor.connection.IUiHandlingService
import com.ralnotor.connection.event.EventWrapper
import com.ralnotor.connection.sendreceive.data.FileData
import com.ralnotor.connection.view.NameIcon
import com.ralnotor.database.BharatshareDatabase
import com.ralnotor.database.entity.Transaction
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.gallery.GalleryActivity
import com.ralnotor.history.HistoryActivity
import com.ralnotor.phoneNumberDialogue.PhoneNumberDialogue
import com.ralnotor.review.Review
import com.ralnotor.review.Type
import com.devzone.fillprogresslayout.FillProgressLayout
import com.github.anastr.speedviewlib.PointerSpeedometer
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.Payload
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.EventBusException
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SendReceiveFragment : Fragment(), IHandlesBackClick {
    /**
     * Holds "flow.type.send" or "flow.type.receive", or "not-set" when the argument is missing,
     * and is compared against these literals throughout. It must be assigned in onCreate before
     * initUi, onResume or fileClickAction read it.
     */
    lateinit var flowType: String
    lateinit var connectedEndpointId: String
    lateinit var connectedEndpointName: String
    private lateinit var uiHandlingService: IUiHandlingService
    var destinationTextView: TextView? = null
    private var browse: ExtendedFloatingActionButton? = null
    private var historyButton: ImageButton? = null
    var speedView: PointerSpeedometer? = null
    var sendRecyclerView: RecyclerView? = null
    var receiveRecyclerView: RecyclerView? = null
    private var timeRemainingTextView: TextView? = null
    var sendContainer: View? = null
    var receiveContainer: View? = null
    var noFilesMessage: TextView? = null
    private var newsBottomSheet: LinearLayout? = null
    private var newsBottomSheetBehaviour: BottomSheetBehavior<LinearLayout>? = null
    /**
     * Each list is handed to its adapter by reference, so every add or change below has to be
     * followed by the matching notify call for the RecyclerView to show it.
     */
    val sendingData: ArrayList<FileData> = ArrayList()
    val sendingAdapter = SendReceiveAdapter(sendingData)
    val receivingData: ArrayList<FileData> = ArrayList()
    val receivingAdapter = SendReceiveAdapter(receivingData)
    /**
     * Bytes still left to send. setTotalBytes adds file lengths and speedUpdate subtracts the
     * bytes it is told were transferred; the result feeds the time-remaining estimate.
     */
    var totalBytes: Long = 0
    /**
     * Starts true and is set false by the first disconnect event. handleBackClick uses it to
     * decide whether to show the leave-or-stay dialog.
     */
    var isConnected:Boolean = true
    /**
     * Shared attribute map for the ad events. onResume fills in the container and screen names,
     * and the ad impression and click events in onViewCreated reuse it.
     */
    var adEventAttributes = HashMap<String, Any>()
    private var filesSentCount=0
    /**
     * 10 * 1000 = 10,000, passed to Review.getInstance as its wait duration.
     */
    private val REVIEW_DIALOG_WAIT_DURATION: Long = 10 * 1000
    private var review: Review? = null
    private lateinit var db: BharatshareDatabase

    /**
     * Opens a tapped file in an external viewer. The MIME type is looked up from the text after
     * the last dot of the name, so "photo.JPG" gives the "JPG" lookup, and a name without a dot
     * passes the whole name.
     */
    val fileClickAction: (Uri, String) -> Unit = { uri: Uri, name: String ->
        val myMime = MimeTypeMap.getSingleton()
        val newIntent = Intent(Intent.ACTION_VIEW)
        val mimeType = myMime.getMimeTypeFromExtension(
            name.substringAfterLast(".")
        )
        if (flowType == "flow.type.send" && name.substringAfterLast(".")
                .equals("apk", ignoreCase = true)
        ) {
            // In the send flow, tapping an .apk only shows a toast and does not launch an
            // installer.
            Toast.makeText(
                requireContext(),
                R.string.application_installed_already,
                Toast.LENGTH_SHORT
            ).show()
        } else {
            var fileUri = uri
            if (uri.scheme == ContentResolver.SCHEME_FILE) {
                fileUri = FileProvider.getUriForFile(
                    requireContext(),
                    "com.ralnotor.fileprovider", uri.toFile()
                )
            }
            newIntent.setDataAndType(fileUri, mimeType)
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving viewer read the content URI;
            // NEW_TASK is set so the intent can start from the context returned by requireContext.
            newIntent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            // When no installed app handles the MIME type, a toast is shown instead of crashing.
            // The analytics event is sent in either case.
            try {
                requireContext().startActivity(newIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    context,
                    context?.getText(R.string.cannot_handle_file_type_text),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        Analytics.trackEvent(EventNames.EVENT_CONNECTION_SCREEN_FILE_CLICK)
    }

    /**
     * Reads the endpoint id, endpoint name and flow type from arguments, falling back to "not-set"
     * for each, and builds the database object. db stays unassigned when no activity is attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // initializing DB object
        activity?.applicationContext?.let { context ->
            db = BharatshareDatabase(context)
        }

        arguments?.let {
            connectedEndpointId = it.getString(ARG_CONNECTED_ENDPOINT) ?: "not-set"
            connectedEndpointName = it.getString(ARG_CONNECTED_DEVICE_NAME) ?: "not-set"
            flowType = it.getString(ARG_CONNECTED_FLOW_TYPE) ?: "not-set"
        }

        // The host activity must implement IUiHandlingService, or this cast throws
        // ClassCastException. Its payloadCallback and status-bar methods are used by later
        // lifecycle steps.
        uiHandlingService = activity as IUiHandlingService
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only destinationTextView is bound here; initUi binds every other view after the view
        // exists.
        val view = inflater.inflate(R.layout.fragment_send_receive, container, false)
        destinationTextView = view.findViewById(R.id.receive_frag_destination_text)
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // Stops the Review helper created in onViewCreated, if one was created.
        review?.stop()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initUi must run first, because it assigns browse and the other views that the listeners
        // below use.
        initUi()

        activity?.run {
            this@SendReceiveFragment.review = Review.getInstance(this, parentFragmentManager, REVIEW_DIALOG_WAIT_DURATION)
        }

        // Paired with removeProgressUpdateListener in onDestroyView, so callbacks stop touching
        // views once the view hierarchy is gone.
        uiHandlingService.payloadCallback.addProgressUpdateListener(progressUpdateListener)

        uiHandlingService.updateStatusBarColor(
            resources.getColor(R.color.yellow_dark)
        )

        // A missing Downloads handler ends in ActivityNotFoundException, and a null along the
        // launch path ends in NullPointerException. Both show the same toast instead of crashing.
        browse?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    try {
                        Analytics.trackEvent(EventNames.EVENT_CONNECTION_SCREEN_FOLDER_CLICK)
                        openDownloads(activity)
                    } catch (e: ActivityNotFoundException) {
                        activity?.run {
                            applicationContext?.run {
                                Toast.makeText(applicationContext, "Cannot find Downloads folder", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: NullPointerException) {
                        activity?.run {
                            applicationContext?.run {
                                Toast.makeText(applicationContext, "Cannot find Downloads folder", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            })

        Analytics.trackEvent(EventNames.EVENT_CONNECTION_SCREEN_IMPRESSION)
        // In the send flow, files passed as arguments are sent right away, in this order: the
        // count message, the byte total, then the files. Without preselected files the gallery
        // chooser is opened instead.
        if (flowType == "flow.type.send") {
            val selectedFiles: ArrayList<Sendable>? = arguments?.getParcelableArrayList("SelectedFiles")
            val isFilePath: Boolean? = arguments?.getBoolean("isContentUri", false)
            // getBoolean returns a non-null value whenever arguments exist, so isFilePath is null
            // only when there are no arguments at all; selectedFiles is null when none were passed
            // to newInstance.
            if (selectedFiles!=null && isFilePath!=null) {
                sendMetaData(selectedFiles.size)
                setTotalBytes(selectedFiles)
                sendFiles(selectedFiles, isFilePath)
            }
            else
                launchFileChooser()
        }

        val adView = requireView().findViewById<ImageView>(R.id.adView)
        // Tapping the ad banner opens a fixed web address with ACTION_VIEW and logs the click with
        // the current adEventAttributes.
        adView.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    Analytics.trackEvent(EventNames.EVENT_AD_CLICKED, adEventAttributes)
                    val launchIntent = Intent(Intent.ACTION_VIEW)
                    launchIntent.data = Uri.parse("https://ads.example/banner")
                    startActivity(launchIntent)
                }
            }
        )
        Analytics.trackEvent(EventNames.EVENT_AD_IMPRESSION, adEventAttributes)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the listener added in onViewCreated; after this, transfer callbacks no longer
        // reach this fragment's views or lists.
        uiHandlingService.payloadCallback.removeProgressUpdateListener(progressUpdateListener)
    }

    /**
     * Opens a file manager showing received files. On a device whose manufacturer matches
     * isSamsung, the vendor's file app is launched at Constants.RECEIVE_PATH; every other device
     * gets the system Downloads view. ActivityNotFoundException is not caught here and goes to the
     * caller.
     */
    fun openDownloads(activity: Activity?) {
        try {
            if (isSamsung()) {
                val launchIntent =
                    activity?.packageManager?.getLaunchIntentForPackage("com.sec.android.app.myfiles")

                // The action and extra are set on the launch intent returned for that package, and
                // are skipped when the intent is null.
                launchIntent?.action = "samsung.myfiles.intent.action.LAUNCH_MY_FILES"
                launchIntent?.putExtra("samsung.myfiles.intent.extra.START_PATH", Constants.RECEIVE_PATH)

                activity?.startActivity(launchIntent);
            } else {
                activity?.let {
                    it.startActivity(Intent("android.intent.action.VIEW_DOWNLOADS"))
                }
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    /**
     * Lowercases with Locale.ROOT so the comparison does not depend on locale-specific case rules
     * of the device language.
     */
    fun isSamsung(): Boolean { return android.os.Build.MANUFACTURER?.lowercase(Locale.ROOT) == "samsung" }

    /**
     * Binds the views and sets them up for the current flow. The receive flow hides the send-more
     * button and shows the destination path; the send flow shows the history and send-more
     * buttons.
     */
    private fun initUi() {
        browse = requireView().findViewById(R.id.receive_frag_destination_browse)
        sendRecyclerView = requireView().findViewById(R.id.sendRecyclerView)
        receiveRecyclerView = requireView().findViewById(R.id.receiveRecyclerView)
        speedView = requireView().findViewById(R.id.send_receive_speed_view)
        sendContainer = requireView().findViewById(R.id.sendingFilesContainer)
        receiveContainer = requireView().findViewById(R.id.receivingFilesContainer)
        timeRemainingTextView = requireView().findViewById(R.id.send_receive_trem_text_view)
        noFilesMessage = requireView().findViewById(R.id.noFilesMessage)
        historyButton = requireView().findViewById(R.id.nearby_menu_history)
        // The "no files" message stays visible until the first sendingFileAdded or
        // receivingFileAdded call hides it.
        noFilesMessage?.visibility = View.VISIBLE
        if (flowType == "flow.type.receive") {
            val sendMoreButton =
                requireView().findViewById<ExtendedFloatingActionButton>(R.id.sendMoreButton)
            sendMoreButton.visibility = View.GONE
            val connectedToTextView = requireView().findViewById<TextView>(R.id.connectedToTextView)
            connectedToTextView.text = getText(R.string.receiving_from)
            //setting destination text in RECEIVE flow
            destinationTextView?.text =
                activity?.resources?.getString(R.string.destination, Constants.RECEIVE_PATH)
        } else {
            historyButton?.visibility = View.VISIBLE
            val sendMoreButton =
                requireView().findViewById<ExtendedFloatingActionButton>(R.id.sendMoreButton)
            sendMoreButton.visibility = View.VISIBLE
            val connectedToTextView = requireView().findViewById<TextView>(R.id.connectedToTextView)
            connectedToTextView.text = getText(R.string.sending_to)
        }

        // Both flows show the peer's name, in the name icon and in the text view.
        val nameIcon = requireView().findViewById<NameIcon>(R.id.nameIcon)
        nameIcon.setNameText(connectedEndpointName)

        val connectedEndpointNameTextView =
            requireView().findViewById<TextView>(R.id.connectedEndpointNameTextView)
        connectedEndpointNameTextView.text = connectedEndpointName

        // Both lists scroll horizontally and their recycler containers start hidden.
        receiveRecyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        receiveRecyclerView?.adapter = receivingAdapter
        val receivingRecyclerContainer =
            requireView().findViewById<LinearLayout>(R.id.receivingRecyclerContainer)
        receivingRecyclerContainer.visibility = View.GONE

        sendRecyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        sendRecyclerView?.adapter = sendingAdapter
        val sendingRecyclerContainer =
            requireView().findViewById<LinearLayout>(R.id.sendingRecyclerContainer)
        sendingRecyclerContainer.visibility = View.GONE

        // History opens HistoryActivity filtered to nearby transfers.
        historyButton?.setOnClickListener(
            object : View.OnClickListener {

                override fun onClick(v: View) {
                    openHistory()
                }
            }
        )

        val sendMoreButton =
            requireView().findViewById<ExtendedFloatingActionButton>(R.id.sendMoreButton)
        sendMoreButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Analytics.trackEvent(EventNames.EVENT_CONNECTION_SCREEN_SEND_MORE_CLICK)
                launchFileChooser()
            }
        })

        // The back arrow goes through the activity's back handling, which can end in
        // handleBackClick.
        val backButton = requireView().findViewById<ImageView>(R.id.backButton)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity?.onBackPressed()
            }
        })

        val sendingTextView = requireView().findViewById<TextView>(R.id.sendingTextView)
        sendingTextView.text = context?.getText(R.string.sending_done_text)

        val receivingTextView = requireView().findViewById<TextView>(R.id.recevingTextView)
        receivingTextView.text =context?.getText(R.string.receiving_done_text)
    }

    /**
     * Starts the screen-time event for the current flow; onPause stops the same event. The ad
     * container and screen names are stored in adEventAttributes here, before the impression is
     * sent.
     */
    override fun onResume() {
        super.onResume()

        if (flowType == "flow.type.receive") {
            Analytics.startTimeEvent(EventNames.TIME_EVENT_NEARBY_RECEIVER_SCREEN_TIME)
            Analytics.trackEvent(EventNames.EVENT_NEARBY_RECEIVER_SCREEN_IMPRESSION)

            // Ads events
            adEventAttributes[EventNames.PARAMETER_AD_CONTAINER_NAME] =
                    "nearby_receiver_bottom_banner"
            adEventAttributes[EventNames.PARAMETER_AD_SCREEN_NAME] =
                    "nearby_receiver"

            Analytics.trackEvent(EventNames.EVENT_AD_CONTAINER_IMPRESSION, adEventAttributes)
        } else {
            Analytics.startTimeEvent(EventNames.TIME_EVENT_NEARBY_SENDER_SCREEN_TIME)
            Analytics.trackEvent(EventNames.EVENT_NEARBY_SENDER_SCREEN_IMPRESSION)

            // Ads events
            adEventAttributes[EventNames.PARAMETER_AD_CONTAINER_NAME] =
                    "nearby_sender_bottom_banner"
            adEventAttributes[EventNames.PARAMETER_AD_SCREEN_NAME] =
                    "nearby_sender"

            Analytics.trackEvent(EventNames.EVENT_AD_CONTAINER_IMPRESSION, adEventAttributes)
        }

        // EventBus throws EventBusException when this subscriber is already registered, so a
        // repeated onResume without a matching onStop is ignored. onStop unregisters.
        try {
            EventBus.getDefault().register(this)
        } catch (e: EventBusException) {

        }
    }

    /**
     * Stops the time event that onResume started for the same flow.
     */
    override fun onPause() {
        if (flowType == "flow.type.receive") {
            Analytics.stopTimeEvent(EventNames.TIME_EVENT_NEARBY_RECEIVER_SCREEN_TIME)
        }else{
            Analytics.stopTimeEvent(EventNames.TIME_EVENT_NEARBY_SENDER_SCREEN_TIME)
        }
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Receives transfer callbacks from the host's payload callback and keeps sendingData,
     * receivingData and their rows in step with them. Rows are found by payloadId and not by
     * position.
     */
    val progressUpdateListener = object : IProgressUpdateListener {
        override fun speedUpdate(speed: Float, transferredBytes: Long) {
            // Moves the speedometer needle to the reported speed over a 1000 ms animation.
            speedView?.speedTo(
                speed,
                1000
            )
            // The estimate treats speed as megabytes per second (speed*1024*1024 bytes). For
            // example, 52,428,800 bytes left at speed 2.0 gives 52,428,800 / 2,097,152 = 25
            // seconds.
            totalBytes -= transferredBytes
            // Skipped at zero speed, which would divide by zero. Also skipped unless sendFiles has
            // made the text view visible, so it only appears once a send has started.
            if (speed != 0f && timeRemainingTextView!=null && timeRemainingTextView?.visibility == View.VISIBLE) {
                val timeRemaining  = (totalBytes / (speed*1024*1024) ).roundToInt()
                timeRemainingTextView?.text = getTimeRemainingText(timeRemaining)
            }
        }

        // Stores the progress on the entry and, when the row is laid out, sets its fill directly
        // without notifying the adapter. findViewByPosition returns null for rows not currently on
        // screen, so only the stored value changes for those.
        override fun receiveProgressUpdate(payloadId: Long, progress: Int) {
            val index = receivingData.indexOfFirst { it.payloadId == payloadId }
            if (index != -1 && receivingData.size > index) {
                receivingData[index].progress = progress
                val view =
                    receiveRecyclerView?.layoutManager?.findViewByPosition(index)
                view?.let {
                    val fillProgress = it.findViewById<FillProgressLayout>(
                        R.id.fileProgress
                    )
                    fillProgress?.setProgress(progress)
                }
            }
        }

        // Runs when the host reports that all transfers finished. The phone-number popup is
        // checked first, and the review event fires only if no review prompt is already showing.
        override fun allSuccess(send: Boolean) {
            showPhoneNumberPopup()

            review?.takeIf { !it.isShowing() }?.let {
                when (send) {
                    true -> it.event(Type.AllSendSuccess)
                    false -> it.event(Type.AllReceiveSuccess)
                }
            }
        }

        // Same approach as receiveProgressUpdate, applied to the sending list.
        override fun sendProgressUpdate(payloadId: Long, progress: Int) {
            val index = sendingData.indexOfFirst { it.payloadId == payloadId }
            if (index != -1 && sendingData.size > index) {
                sendingData[index].progress = progress
                val view =
                    sendRecyclerView?.layoutManager?.findViewByPosition(index)
                view?.let {
                    val fillProgress = it.findViewById<FillProgressLayout>(
                        R.id.fileProgress
                    )
                    fillProgress?.setProgress(progress)
                }
            }
        }

        // Adds a newly started outgoing file at the top of the list, so index 0 is always the
        // newest entry. Adapter and view updates are skipped once the fragment is detached, but
        // the entry is still added.
        override fun sendingFileAdded(payloadId: Long, fileUri: Uri, fileName: String, progress: Int) {
            sendingData.add(
                0,
                FileData(
                    fileUri,
                    fileName,
                    System.currentTimeMillis(),
                    null,
                    progress,
                    payloadId,
                    "flow.type.send",
                    fileClickAction
                )
            )
            if(!isDetached) {
                sendingAdapter.notifyItemInserted(0)
                sendRecyclerView?.scrollToPosition(0)
                sendContainer?.visibility = View.VISIBLE
                noFilesMessage?.visibility = View.GONE
            }
            // When the content query returns nothing, the analytics event still goes out with "-"
            // as the type and -1 as the size.
            val metadata = getFileMimeTypeAndSize(fileUri)
            var mimeType = "-"
            var fileSize: Any = -1
            if (metadata != null) {
                metadata.first?.let {
                    mimeType = it
                }
                fileSize = metadata.second
            }
            val eventAttributes = HashMap<String, Any>()
            eventAttributes[EventNames.PARAMETER_FILE_MIME_TYPE] = mimeType
            eventAttributes[EventNames.PARAMETER_FILE_SIZE] = fileSize

            Analytics.trackEvent(
                EventNames.EVENT_CONNECTION_SCREEN_FILE_SENDING_STARTED,
                eventAttributes
            )
        }

        // The payload id is looked up in both lists and each match is marked successful. Only a
        // match in the sending list also writes a database record and sends the finished-sending
        // event.
        override fun sendSuccess(payloadId: Long) {
            var index = receivingData.indexOfFirst { it.payloadId == payloadId }
            if (index != -1 && receivingData.size > index) {
                receivingData[index].success = true
                receivingAdapter.notifyItemChanged(index)
            }
            index = sendingData.indexOfFirst { it.payloadId == payloadId }
            if (index != -1 && sendingData.size > index) {
                sendingData[index].success = true
                sendingAdapter.notifyItemChanged(index)
                val fileUri = sendingData[index].fileUri
                fileUri?.let {
                    val metadata = getFileMimeTypeAndSize(fileUri)
                    var mimeType = "-"
                    var fileSize: Any = -1
                    if (metadata != null) {
                        metadata.first?.let {
                            mimeType = it
                        }
                        fileSize = metadata.second
                        // The transaction record is written only when the URI query returned
                        // metadata; the analytics event is sent in either case.
                        updateDatabase(metadata.first, metadata.second, fileUri.toString(), true)
                    }

                    val eventAttributes = HashMap<String, Any>()
                    eventAttributes[EventNames.PARAMETER_FILE_MIME_TYPE] = mimeType
                    eventAttributes[EventNames.PARAMETER_FILE_SIZE] = fileSize

                    Analytics.trackEvent(
                        EventNames.EVENT_CONNECTION_SCREEN_FILE_SENDING_FINISHED,
                        eventAttributes
                    )

                }

            }
        }

        // Marks the payload as failed in whichever list holds it, and redraws that row.
        override fun sendFailure(payloadId: Long) {
            var index = receivingData.indexOfFirst { it.payloadId == payloadId }
            if (index != -1 && receivingData.size > index) {
                receivingData[index].success = false
                receivingAdapter.notifyItemChanged(index)
            }
            index = sendingData.indexOfFirst { it.payloadId == payloadId }
            if (index != -1 && sendingData.size > index) {
                sendingData[index].success = false
                sendingAdapter.notifyItemChanged(index)
            }
        }

        // Pauses the review flow while an incoming file starts, then adds the file at the top of
        // the receiving list with a null URI. receiveFinished fills in the URI once the file
        // lands.
        override fun receivingFileAdded(payloadId: Long, fileName: String, progress: Int) {
            review?.interrupted()

            receivingData.add(
                0,
                FileData(
                    null,
                    fileName,
                    System.currentTimeMillis(),
                    null,
                    progress,
                    payloadId,
                    "flow.type.receive",
                    fileClickAction
                )
            )
            if(!isDetached) {
                receivingAdapter.notifyItemInserted(0)
                receiveRecyclerView?.scrollToPosition(0)
                receiveContainer?.visibility = View.VISIBLE
                noFilesMessage?.visibility = View.GONE
            }

            Analytics.trackEvent(EventNames.EVENT_CONNECTION_SCREEN_FILE_RECEIVING_STARTED)
        }

        // Completes a received entry: stores its final URI, forces progress to 100 and success to
        // true, and redraws the row. It then scans the file and records the transfer as received.
        override fun receiveFinished(
            payloadId: Long,
            fileUri: Uri,
            filePath: String,
            fileName: String
        ) {
            val index = receivingData.indexOfFirst { it.payloadId == payloadId }
            if (index != -1 && receivingData.size > index) {
                receivingData[index].fileUri = fileUri
                receivingData[index].progress = 100
                receivingData[index].success = true
                val view =
                    receiveRecyclerView?.layoutManager?.findViewByPosition(index)
                view?.let {
                    val fillProgress = it.findViewById<FillProgressLayout>(
                        R.id.fileProgress
                    )
                    fillProgress?.setProgress(100)
                }

                receivingAdapter.notifyItemChanged(index)
                // Asks the media scanner to index the saved file so it shows up in gallery and
                // media apps.
                scanFile(filePath)

                //update database
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileName.substringAfterLast(".")
                )

                // The size is read from the file on disk, and the type comes from the extension of
                // the transferred name.
                val fileSize = File(filePath).length()
                updateDatabase(mimeType, fileSize, fileUri.toString(), false)

                Analytics.trackEvent(EventNames.EVENT_CONNECTION_SCREEN_FILE_RECEIVING_FINISHED)
            }
        }
    }

    /**
     * Chooses the unit by range and uses integer division, so 45 gives 45 seconds, 600 gives 10
     * minutes and 3,700 gives 1 hour. Values above 3,600, and negative values, go to the hours
     * branch.
     */
    private fun getTimeRemainingText(timeRemaining: Int): String{
        return if(timeRemaining in 0..60){
            resources.getQuantityString(R.plurals.time_remaining_seconds, timeRemaining, timeRemaining)
        } else if (timeRemaining in 61..3600){
            val timeRemainingInMinutes = timeRemaining/60
            resources.getQuantityString(R.plurals.time_remaining_minutes, timeRemainingInMinutes, timeRemainingInMinutes)
        }else{
            val timeRemainingInHours = timeRemaining/3600
            resources.getQuantityString(R.plurals.time_remaining_hours, timeRemainingInHours, timeRemainingInHours)
        }
    }

    private fun scanFile(path: String) {
        activity?.run {
            applicationContext?.run {
                MediaScannerConnection.scanFile(
                    this,
                    arrayOf<String>(path), null
                ) { _, _ -> }
            }
        }
    }

    /**
     * Offers the phone-number dialog only after at least 100 entries have been added to the
     * sending list, and only when PhoneNumberDialogue allows it. The review flow is interrupted
     * first so the two prompts do not overlap.
     */
    private fun showPhoneNumberPopup(){
        if (sendingData.size >= 100) {
            val phoneNumberDialogueInstance =
                PhoneNumberDialogue.getPhoneNumberDialogueInstance(CONNECTION_SCREEN)
            if (PhoneNumberDialogue.shouldShowPhoneNumberDialog(requireContext())
            ) {
                review?.interrupted()
                PhoneNumberDialogue.showPopup(requireContext(),
                    phoneNumberDialogueInstance,
                    childFragmentManager
                )
            }
        }
    }

    /**
     * Inserts one transfer record on a GlobalScope coroutine, so the write runs off the main
     * thread and is not tied to this fragment's lifecycle. The record holds the size, the current
     * epoch milliseconds as a string, the direction, the MIME type, the nearby method and the URI
     * string.
     */
    private fun updateDatabase(mimeType: String?, fileSize: Long?, path: String, isSent: Boolean) {
        //update entry
        GlobalScope.launch {
            val millis = System.currentTimeMillis()
            db.transactionDao()
                .insertAll(
                    Transaction(
                        BharatshareDatabase.AUTOGENERATEID,
                        fileSize,
                        millis.toString(),
                        if (isSent) {
                            // isSent true is stored as 1 (sendSuccess passes true) and false as 2
                            // (receiveFinished passes false).
                            Transaction.TYPE_SEND
                        } else {
                            Transaction.TYPE_RECEIVE
                        },
                        mimeType,
                        Transaction.METHOD_NEARBY, path
                    )
                )
        }
    }

    /**
     * Queries the content URI for its display name and size, and derives the MIME type from the
     * name's extension. For example, "report.pdf" gives "pdf" and then application/pdf. Returns
     * null when the resolver returns no cursor; the cursor is closed by use.
     */
    @SuppressLint("Range")
    private fun getFileMimeTypeAndSize(fileUri: Uri): Pair<String?, Long>? {
        val cursor =
            requireContext().contentResolver.query(fileUri, null, null, null, null)
        cursor?.use {
            val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
            // Only the first row is read, since an OpenableColumns query describes a single file.
            it.moveToFirst()

            var mimeType: String?
            val fileName: String = it.getString(nameIndex)
            val fileSize = it.getLong(sizeIndex)
            val myMime = MimeTypeMap.getSingleton()
            mimeType = myMime.getMimeTypeFromExtension(
                fileName.substringAfterLast(".")
            )
            return Pair(mimeType, fileSize)
        }
        return null
    }

    /**
     * Opens the history screen restricted to nearby transfers through the KEY_SOURCE extra.
     */
    private fun openHistory() {
        val intent = Intent(getActivity(), HistoryActivity::class.java)
        intent.putExtra(HistoryActivity.KEY_SOURCE, Transaction.METHOD_NEARBY)
        startActivity(intent)
    }

    /**
     * Argument keys shared by newInstance and onCreate, the screen name passed to the gallery and
     * the phone-number dialog, and the request code for the chooser.
     */
    companion object {

        private const val ARG_CONNECTED_ENDPOINT = "arg.connected.endpoint"
        private const val ARG_CONNECTED_DEVICE_NAME = "arg.connected.device.name"
        private const val ARG_CONNECTED_FLOW_TYPE = "arg.device.flow.type"
        const val CONNECTION_SCREEN = "CONNECTION_SCREEN"

        /**
         * Builds the fragment with its arguments. The selected files go under "SelectedFiles", and
         * onViewCreated reads them back together with the "isContentUri" flag.
         */
        @JvmStatic
        fun newInstance(
            connectedEndpoint: String,
            connectedDeviceName: String,
            flowType: String,
            selectedFiles: ArrayList<Sendable>?,
            isFilePath: Boolean?
        ) =
            SendReceiveFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CONNECTED_ENDPOINT, connectedEndpoint)
                    putString(ARG_CONNECTED_DEVICE_NAME, connectedDeviceName)
                    putString(ARG_CONNECTED_FLOW_TYPE, flowType)
                    putParcelableArrayList("SelectedFiles", selectedFiles)
                    // A non-empty selection always stores true, and the isFilePath parameter is
                    // then ignored. Otherwise isFilePath is stored, and null becomes false.
                    // onViewCreated passes this value to sendFiles as isFilePath.
                    if (selectedFiles!=null && selectedFiles.isNotEmpty())
                        putBoolean("isContentUri", true)
                    else
                        putBoolean("isContentUri", isFilePath?:false)
                }
            }

        /**
         * Request code for the GalleryActivity launched by launchFileChooser.
         */
        const val sendReceiveViewerId = 83753
    }


    /**
     * Tells the peer how many files are coming, as a UTF-8 bytes payload of the form
     * "<prefix>:<count>". For 3 files the text after the colon is "3". It is sent before any file
     * payloads.
     */
    private fun sendMetaData(filesCount: Int){
        val message = "${Constants.NEARBY_BYTE_TYPE_FILES_COUNT}:$filesCount".toByteArray(Charsets.UTF_8)
        Nearby.getConnectionsClient(requireContext()).sendPayload(connectedEndpointId, Payload.fromBytes(message))
    }

    /**
     * The chooser is started from the activity, so its result arrives at the activity with
     * sendReceiveViewerId and not at this fragment.
     */
    private fun launchFileChooser(){
        val intent = Intent(activity, GalleryActivity::class.java)
        intent.putExtra("key.source.screen", CONNECTION_SCREEN)
        activity?.startActivityForResult(intent, sendReceiveViewerId)
    }

    /**
     * Handles the chooser's result: the list type extra decides whether the entries are file
     * paths, and the selection then goes through the same count, byte-total and send steps as
     * preselected files. A missing list does nothing.
     */
    fun activityResult(data: Intent?) {
        val listType = data?.getStringExtra("key.selected.list.type")
        val isFilePath = listType == "key.selected.list.type.filepath"

        val parcelableArrayList: ArrayList<Sendable>? =
            data?.getParcelableArrayListExtra("key.selected.list")

        parcelableArrayList?.let {
            sendMetaData(it.size)
            setTotalBytes(it)
            sendFiles(it, isFilePath)
            val eventAttributes = HashMap<String , Any>()
            eventAttributes.put(EventNames.PARAMETER_FILE_COUNT,it.size)
            Analytics.trackEvent(EventNames.EVENT_CONNECTION_SCREEN_FILES_SELECTED,eventAttributes)
        }
    }

    private fun setTotalBytes(sendables: java.util.ArrayList<Sendable>) {
        for(sendable in sendables){
            // File.length() returns 0 for a path that does not name an existing file, so such
            // entries add nothing to the total.
            totalBytes += File(sendable.path).length()
        }
    }

    /**
     * Sends each selected entry as a file payload. Showing the time-remaining view first is what
     * lets speedUpdate start writing estimates.
     */
    private fun sendFiles(
        sendables:java.util.ArrayList<Sendable>,
        isFilePath: Boolean
    ) {
        timeRemainingTextView?.visibility = View.VISIBLE

        // These values are declared outside the loop, so an entry keeps the previous entry's name
        // and size until the cursor query below overwrites them.
        var fileUri: Uri? = null
        var fileSize: Long = 0
        var displayName = ""

        sendables.forEach {
            try {
                // When isFilePath is true, entries are filesystem paths read through File;
                // otherwise each path is parsed as a URI as it stands.
                if(isFilePath){
                    val newFile = File(it.path)
                    fileSize = newFile.length()
                    displayName = it.name
                    // .apk files keep a plain file URI; every other file goes through the app's
                    // FileProvider.
                    fileUri = if(newFile.extension.equals("apk", ignoreCase = true)){
                        Uri.fromFile(newFile)
                    }else{
                        FileProvider.getUriForFile(requireContext(), "com.ralnotor.fileprovider", newFile)
                    }
                }else{
                    fileUri = Uri.parse(it.path)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure while building a URI returns from sendFiles, so the remaining
                // entries in the list are not sent.
                return
            }


            fileUri?.let { uri ->

                try {
                    // When the resolver can describe the URI, its display name and size replace
                    // the values set above.
                    context?.contentResolver?.query(uri, null, null, null, null)?.use { cursor ->
                        /** Get details about the file being sent */
                        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                        cursor.moveToFirst()
                        displayName = cursor.getString(nameIndex)
                        fileSize = cursor.getLong(sizeIndex)
                    }

                    // Opens the URI read-only and wraps the descriptor as a file payload. A
                    // FileNotFoundException from the open skips this entry, and the loop
                    // continues.
                    context?.contentResolver?.openFileDescriptor(uri, "r")?.let { pfd ->
                        val payload = Payload.fromFile(pfd)
                        // The peer gets a bytes payload "<payloadId>:<name>" before the file
                        // payload itself, so it can match the id to a file name. For id 42 and
                        // "a.jpg" it is "42:a.jpg".
                        val filePayloadId = payload.id.toString()
                        val fileByteArrayPayload =
                            "$filePayloadId:$displayName".toByteArray(Charsets.UTF_8)
                        val byteArrayPayload = Payload.fromBytes(fileByteArrayPayload)
                        Nearby.getConnectionsClient(requireContext())
                            .sendPayload(connectedEndpointId, byteArrayPayload)
                        Nearby.getConnectionsClient(requireContext())
                            .sendPayload(connectedEndpointId, payload)
                        // Registers the payload with the host callback, which later reports its
                        // progress and outcome to progressUpdateListener by this same id.
                        uiHandlingService.payloadCallback.sendPayload(
                            payload.id,
                            uri,
                            displayName,
                            fileSize
                        )
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Delivered on the main thread because it changes views. Only the connections-disconnected
     * event type is handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(wrapper: EventWrapper<*>) {
        if (wrapper.name == EventWrapper.EVENT_TYPE_CONNECTIONS_DISCONNECTED) {
            // The event data is taken to be an endpoint id string; the screen greys out only when
            // it equals connectedEndpointId.
            val endpointId = wrapper.data as String
            if (endpointId == connectedEndpointId) {
                val headerContainer = requireView().findViewById<LinearLayout>(R.id.headerContainer)
                headerContainer.setBackgroundColor(resources.getColor(R.color.gray_dark))
                val connectedToTextView =
                    requireView().findViewById<TextView>(R.id.connectedToTextView)
                connectedToTextView.text = getText(R.string.disconnected_from_lable)

                val sendMoreButton =
                    requireView().findViewById<ExtendedFloatingActionButton>(R.id.sendMoreButton)
                sendMoreButton.setBackgroundColor(resources.getColor(R.color.gray_dark))
                // Replaces the send-more listener with one that does nothing, so the chooser can
                // no longer be opened after the disconnect.
                sendMoreButton.setOnClickListener {
                    // no action once disconnected
                }
                uiHandlingService.updateStatusBarColor(
                    resources.getColor(R.color.gray_dark)
                )
            }
            // isConnected is cleared on any disconnect event. The header and button change only
            // when the event names the connected endpoint.
            isConnected = false
        }
    }

    /**
     * Returns true to consume the back press while connected and shows a dialog. Its positive
     * button disconnects from the endpoint and forces the back navigation through the host; its
     * negative button only logs the cancel.
     */
    override fun handleBackClick(): Boolean {
        if(isConnected){
            Analytics.trackEvent(EventNames.EVENT_CONNECTION_SCREEN_BACK_ACTION)
            MaterialAlertDialogBuilder(requireContext(), R.style.DialogStyleNeutral)
                .setTitle(getString(R.string.file_screen_backpress_title))
                .setMessage(getString(R.string.file_screen_backpress_message))
                .setPositiveButton(getString(R.string.file_screen_backpress_positive_text)) { dialog, which ->
                    Analytics.trackEvent(EventNames.EVENT_CONNECTION_SCREEN_DIALOGE_DISCONNECT_CLICK)
                    Nearby.getConnectionsClient(requireContext())
                        .disconnectFromEndpoint(connectedEndpointId)
                    uiHandlingService.forcedBackPress()
                }
                .setNegativeButton(
                    getString(R.string.file_screen_backpress_negative_text)
                ) { dialog, which -> Analytics.trackEvent(EventNames.EVENT_CONNECTION_SCREEN_DIALOGE_CANCEL_CLICK) }
                .show()
            return true
        }
        // Once disconnected, false lets normal back handling continue without the dialog.
        return false
    }
}
