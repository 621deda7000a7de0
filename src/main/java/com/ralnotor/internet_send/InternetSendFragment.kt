/*
 * Lets the user pick files, uploads each one through Storage and turns the resulting download URLs
 * into a shareable text message. Files arrive either from the fragment arguments in onViewCreated
 * or from the file browser result passed to activityResult. Both paths fill toBeUploadedFiles,
 * start the uploads, then add the batch to files, the list handed to FilesAdapter. Storage reports
 * back through the UploadTaskListener callbacks, which find the row by the task UUID stored in
 * each Uploadable's id and update the adapter at that position. The counter fileUploadResult drops
 * by the batch size when uploads start and climbs back with each finished task, so reaching zero
 * marks the end of all outstanding uploads and switches the toolbar and buttons to their final
 * state. All file access waits behind the READ_EXTERNAL_STORAGE request in checkAndNavigate.
 */
package com.ralnotor.internet_send

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ralnotor.R
import com.ralnotor.analytics.Analytics
import com.ralnotor.analytics.EventNames
import com.ralnotor.connection.IHandlesBackClick
import com.ralnotor.connection.IUiHandlingService
import com.ralnotor.connection.Utility
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.filebrowser2.ListActivity
import com.ralnotor.filebrowser2.ui.main.FileType
import com.ralnotor.firebase.cloud_storage.Storage
import com.ralnotor.firebase.cloud_storage.UploadTaskListener
import com.ralnotor.internet_send.adapter.FilesAdapter
import com.ralnotor.internet_send.listener.Listener
import com.ralnotor.internet_send.model.Uploadable
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.tbruyelle.rxpermissions2.RxPermissions
import java.util.UUID

/**
 * Serves as the back handler, the adapter's add-file listener and the upload listener for its own
 * Storage. Each upload callback returns early once isAdded is false, since resources and
 * requireView need an attached fragment.
 */
class InternetSendFragment : Fragment(), IHandlesBackClick, Listener, UploadTaskListener {

    /**
     * Created with this fragment as its listener, so upload events come back to onProgressUpdate
     * and the other upload overrides below.
     */
    private val storage = Storage(this)

    /**
     * Tells whether initRecyclerView has already attached an adapter; later batches only notify
     * the existing adapter instead of building a new one.
     */
    internal var filesAdded = false
    private var filesRecyclerView: RecyclerView? = null
    private var filesAdapter: FilesAdapter? = null
    /**
     * Holds every successful URL followed by a blank line, in completion order; its text becomes
     * the link list of the shared message.
     */
    private var urlsStringBuffer = StringBuffer()
    /**
     * Maps each uploaded URL back to its local path so the share click can log file attributes per
     * URL.
     */
    private var uploadedUrlsPathMap = HashMap<String, String>()
    private val uploadedUrls = arrayListOf<String>()
    /**
     * Only the most recent batch; cleared before each new selection and read by
     * uploadToFirebaseStorage and updateRecyclerView.
     */
    internal var toBeUploadedFiles = arrayListOf<Uploadable>()
    /**
     * Every file shown so far across all batches; the callbacks search it by id and pass the found
     * index to the adapter as the row position.
     */
    internal var files = arrayListOf<Uploadable>()

    /**
     * Minus the number of uploads still waiting for a final callback. For example, three uploads
     * set it to -3, and a success, a success and a failure bring it back to 0.
     */
    private var fileUploadResult = 0
    /**
     * Set only when all uploads have ended with at least one URL; the send click does nothing
     * until it is true.
     */
    private var hasUploadResult = false

    private var instructionsText: TextView? = null
    private var infoText: TextView? = null
    internal var sendButton: ExtendedFloatingActionButton? = null
    private var cancelButton: Button? = null
    internal var addFilesButton: MaterialButton? = null

    private lateinit var uiHandlingService: IUiHandlingService

    companion object {
        private const val ARG_PARAM = "SelectedFiles"

        /**
         * Request code used when starting the file browser for result.
         */
        const val internetSendViewerId: Int = 97433

        /**
         * A null list is stored as is and makes onViewCreated open the file browser instead of
         * uploading.
         */
        @JvmStatic
        fun newInstance(selectedFiles: ArrayList<Sendable>?) = InternetSendFragment()
            .apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(ARG_PARAM, selectedFiles)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host activity must implement IUiHandlingService, otherwise this cast throws a
        // ClassCastException when the fragment is created.
        uiHandlingService = activity as IUiHandlingService
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_internet_send, container, false)
        // Looks up the views once, so the nullable view fields refer to this inflated layout.
        initView(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.main_toolbar)
            .setNavigationIcon(R.drawable.back_arrow)
        requireView().findViewById<Toolbar>(R.id.main_toolbar)
            .setNavigationOnClickListener { activity?.onBackPressed() }
        setToolbarTitle(resources.getString(R.string.send_using_internet))

        // Cancels every running upload; each cancellation then arrives through onUploadCanceled,
        // which moves the counter and updates the row.
        cancelButton?.setOnClickListener {
            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_CANCEL_BUTTON_CLICK)
            storage.cancelAll()
        }

        val selectedFilesList: ArrayList<Sendable>? = arguments?.getParcelableArrayList(ARG_PARAM)

        // Asked once the view exists, since a permission already granted runs the action at once.
        checkAndNavigate {
            // The add-files button is wired only after permission is granted, so it does nothing
            // while access is denied.
            addFilesButton?.setOnClickListener {
                Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_ADD_MORE)
                startFileBrowser()
            }

            // A null list means the fragment was opened without a selection, so the browser is
            // shown first and uploads start later in activityResult.
            if (selectedFilesList == null) {
                startFileBrowser()
            } else {
                toBeUploadedFiles.clear()
                // Each Sendable becomes an Uploadable with the same path and name; its id is
                // filled in when its upload starts.
                selectedFilesList.forEach {
                    toBeUploadedFiles.add(Uploadable(path = it.path, displayableName = it.name))
                }

                // An empty but non-null list leaves the screen unchanged, with no upload and no
                // list.
                if (toBeUploadedFiles.size > 0) {
                    Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILES_SELECTED)
                    hideNoFilesSelectedUI()
                    setToolbarTitle(resources.getString(R.string.uploading))
                    sendButton?.visibility = View.GONE
                    showCancelButton()
                    // Uploads start before the batch joins files. Each item's id is set on the
                    // same Uploadable objects that are then added, so later callbacks can find
                    // them by UUID.
                    uploadToFirebaseStorage()
                    files.addAll(toBeUploadedFiles)
                    // Here the batch is appended at the end of files, while activityResult puts
                    // new files in front.
                    if (filesAdded) {
                        updateRecyclerView()
                    } else {
                        initRecyclerView()
                    }
                    filesAdded = true
                }
            }
        }
    }

    /**
     * Called from the adapter's add-file action; opens the same browser as the add-files button.
     */
    override fun onAddFileClicked() {
        Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_ADD_MORE)
        startFileBrowser()
    }

    /**
     * With files present, the back press is consumed and a confirmation dialog decides; only its
     * positive button leaves, through forcedBackPress, and the negative one just logs. Returning
     * false leaves the back press to the caller.
     */
    override fun handleBackClick(): Boolean {
        if (files.size > 0) {
            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SEARCH_BACK_ACTION)
            MaterialAlertDialogBuilder(requireContext(), R.style.DialogStyleSender)
                .setTitle(getString(R.string.internet_send_screen_backpress_title))
                .setMessage(getString(R.string.internet_send_screen_backpress_message))
                .setPositiveButton(getString(R.string.internet_send_screen_backpress_positive_text)) { _, _ ->
                    Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_CONNECT_DIALOG_ACCEPT_CLICK)
                    //finish from parent activity
                    uiHandlingService.forcedBackPress()
                }
                .setNegativeButton(getString(R.string.internet_send_screen_backpress_negative_text)) { _, _ ->
                    Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_CONNECT_DIALOG_CANCEL_CLICK)
                }
                .show()

            return true
        }
        return false
    }

    /**
     * Receives the file browser's result. A null intent or a missing list yields an empty batch
     * and shows the no-files UI. Otherwise the new files go to the front of files, the range that
     * updateRecyclerView reports as inserted at position 0.
     */
    fun activityResult(data: Intent?) {
        toBeUploadedFiles.clear()
        data?.getParcelableArrayListExtra<Sendable>("key.selected.list")?.forEach { selectedFile ->
            toBeUploadedFiles.add(
                Uploadable(
                    path = selectedFile.path,
                    displayableName = selectedFile.name
                )
            )
        }
        if (toBeUploadedFiles.size > 0) {
            hideNoFilesSelectedUI()
            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILES_SELECTED)
            setToolbarTitle(resources.getString(R.string.uploading))
            sendButton?.visibility = View.GONE
            showCancelButton()
            uploadToFirebaseStorage()
            files.addAll(0, toBeUploadedFiles)
            if (filesAdded) {
                updateRecyclerView()
            } else {
                initRecyclerView()
            }
            filesAdded = true
        } else {
            showNoFilesSelectedUI()
        }
    }

    /**
     * Uses requireView, so it throws if the fragment has no view at that moment.
     */
    internal fun setToolbarTitle(titleText: String) {
        requireView().findViewById<Toolbar>(R.id.main_toolbar).title = titleText
    }

    /**
     * Opens ListActivity with four tabs whose types and titles match by index. The activity, not
     * the fragment, starts it for result with internetSendViewerId, so the result reaches the
     * activity's onActivityResult and comes in here through activityResult.
     */
    internal fun startFileBrowser() {
        val intent = Intent(activity, ListActivity::class.java)
        intent.putExtra(
            "key.tab.type.list",
            arrayListOf(FileType.Photo, FileType.Video, FileType.Music, FileType.Other)
        )
        intent.putExtra(
            "key.tab.title.list",
            arrayListOf(
                R.string.tab_text_photo,
                R.string.tab_text_video,
                R.string.tab_text_music,
                R.string.tab_text_other
            )
        )
        intent.putExtra("key.source.screen", "INTERNET_SENDER_SCREEN")
        activity?.startActivityForResult(intent, internetSendViewerId)
    }

    /**
     * Starts one Storage upload per item in the batch, stores the returned UUID as the item's id
     * and logs a start event with MIME type and size. After the loop the counter drops once by the
     * batch size: from 0 to -2 for two files, or from -1 to -3 if one earlier upload is still
     * running.
     */
    internal fun uploadToFirebaseStorage() {
        toBeUploadedFiles.forEach {
            val uploadTaskId = storage.upload(it.path, it.displayableName)
            it.id = uploadTaskId.toString()

            val attributes: HashMap<String, Any>? = getAttributes(it.path)
            if (attributes == null) {
                Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_UPLOAD_STARTED)
            } else {
                Analytics.trackEvent(
                    EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_UPLOAD_STARTED,
                    attributes
                )
            }
        }
        fileUploadResult -= toBeUploadedFiles.size
    }

    /**
     * Finds the row by the UUID string stored as the item's id and forwards the percentage to the
     * adapter at that position.
     */
    override fun onProgressUpdate(uuid: UUID, progress: Int) {
        if (!isAdded) return

        val pos = files.indexOfFirst { it.id == uuid.toString() }
        filesAdapter?.updateProgress(pos, progress)
    }

    /**
     * Marks the row done, shows its URL and records the URL in the buffer, list and map used for
     * sharing. When this was the last outstanding task, the counter is 0 and the send button
     * appears with a plural label. For two URLs the quantity string is chosen for 2 and also
     * receives 2 as its format argument.
     */
    override fun onUploadSuccess(uuid: UUID, url: String, name: String) {
        if (!isAdded) return

        val pos = files.indexOfFirst { it.id == uuid.toString() }

        val path = files[pos].path
        val attributes: HashMap<String, Any>? = getAttributes(path)
        if (attributes == null) {
            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_UPLOAD_FINISHED)
        } else {
            Analytics.trackEvent(
                EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_UPLOAD_FINISHED,
                attributes
            )
        }

        filesAdapter?.showSuccess(pos)

        urlsStringBuffer.append(url + "\n\n")
        uploadedUrls.add(url)
        uploadedUrlsPathMap[url] = path
        filesAdapter?.showUrl(pos, url)
        // Every final callback raises the counter by one, whatever the outcome, so the zero check
        // works for batches that mix successes, failures and cancels.
        fileUploadResult++

        if (fileUploadResult == 0 && uploadedUrls.size > 0) {
            setToolbarTitle(resources.getString(R.string.uploaded))
            sendButton?.visibility = View.VISIBLE
            sendButton?.text = activity?.resources?.getQuantityString(
                R.plurals.send_urls_button_text,
                uploadedUrls.size,
                uploadedUrls.size
            )
            setSendClickListener()
            hideCancelButton()
            hasUploadResult = true
        }
    }

    /**
     * Shows the error on the row and counts the task as finished. If it was the last one, the
     * screen offers sending when any earlier upload produced a URL, and otherwise shows the failed
     * title; either way the cancel button is hidden.
     */
    override fun onUploadFailed(uuid: UUID, message: String) {
        if (!isAdded) return

        val pos = files.indexOfFirst { it.id == uuid.toString() }

        val attributes: HashMap<String, Any>? = getAttributes(files[pos].path)
        if (attributes == null) {
            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_UPLOAD_FAILED)
        } else {
            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_UPLOAD_FAILED, attributes)
        }

        filesAdapter?.showError(pos, message)
        fileUploadResult++

        if (fileUploadResult == 0) {
            if (uploadedUrls.size > 0) {
                setToolbarTitle(resources.getString(R.string.uploaded))
                sendButton?.visibility = View.VISIBLE
                sendButton?.text =
                    activity?.resources?.getQuantityString(
                        R.plurals.send_urls_button_text,
                        uploadedUrls.size,
                        uploadedUrls.size
                    )
                setSendClickListener()
                hideCancelButton()
                hasUploadResult = true
            } else {
                setToolbarTitle(resources.getString(R.string.uploaded_failed))
                hideCancelButton()
            }
        }
    }

    /**
     * Counts a canceled task as finished. When it was the last one, the send button is never
     * shown, even if URLs exist; only the title differs between the two cases.
     */
    override fun onUploadCanceled(uuid: UUID) {
        if (!isAdded) return

        val pos = files.indexOfFirst { it.id == uuid.toString() }

        val attributes: HashMap<String, Any>? = getAttributes(files[pos].path)
        if (attributes == null) {
            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_UPLOAD_CANCELED)
        } else {
            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_UPLOAD_CANCELED, attributes)
        }

        filesAdapter?.showCanceled(pos)
        fileUploadResult++

        if (fileUploadResult == 0) {
            if (uploadedUrls.size > 0) {
                setToolbarTitle(resources.getString(R.string.canceled_text))
                hideCancelButton()
            } else {
                setToolbarTitle(resources.getString(R.string.uploaded_canceled))
                hideCancelButton()
            }
        }
    }

    /**
     * Installs the share action once uploads end. Each click logs a share event per uploaded URL
     * with its file's attributes, then one click event. The message is sent only if
     * hasUploadResult is set and at least one URL was buffered.
     */
    private fun setSendClickListener() {
        sendButton?.setOnClickListener {
            uploadedUrls.forEach {
                uploadedUrlsPathMap[it]?.let { path ->
                    val attributes: HashMap<String, Any>? = getAttributes(path)
                    if (attributes == null) {
                        Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_SHARE)
                    } else {
                        Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_SHARE, attributes)
                    }
                }
            }

            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_SHARE_CLICKED)
            if (hasUploadResult && urlsStringBuffer.isNotEmpty())
                sendText(getUploadedUrlsAsString())
        }
    }

    /**
     * Builds the shared message from a fixed header and app link followed by the buffered URLs,
     * each already separated by a blank line.
     */
    private fun getUploadedUrlsAsString(): String {
        return "Download FileBeam - India ka apna file sharing app" +
                "\nhttps://filebeam.example/app \n" +
                "Click on following links to download received files: \n $urlsStringBuffer "
    }

    /**
     * Sends the text through a system chooser with no title, so the user picks the target app.
     */
    private fun sendText(text: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, null))
    }

    /**
     * Always returns a map with both keys, and a failed lookup keeps the defaults "-" for the MIME
     * type and -1 for the size. For a row named clip.mp4 with 2048 bytes, the map holds video/mp4
     * and 2048.
     */
    private fun getAttributes(path: String): HashMap<String, Any> {
        val mimeTypeAndSize = getFileMimeTypeAndSize(Uri.parse(path))

        return hashMapOf<String, Any>(
            EventNames.PARAMETER_FILE_MIME_TYPE to "-",
            EventNames.PARAMETER_FILE_SIZE to -1
        ).apply {
            if (mimeTypeAndSize != null) {
                this[EventNames.PARAMETER_FILE_MIME_TYPE] = mimeTypeAndSize.first ?: "-"
                this[EventNames.PARAMETER_FILE_SIZE] = mimeTypeAndSize.second
            }
        }
    }

    // Mime type and file size
    private fun getFileMimeTypeAndSize(fileUri: Uri): Pair<String?, Long>? {
        // Queries the content resolver for the URI and reads only the first row's display name and
        // size. Null is returned when there is no context or the query gives no cursor, and use
        // closes the cursor afterwards.
        return context?.contentResolver?.query(fileUri, null, null, null, null)?.use { cursor ->
            val displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            cursor.moveToFirst()
            val fileName = cursor.getString(displayNameIndex)
            val size = cursor.getLong(sizeIndex)

            // The MIME type comes from the text after the last dot in the display name; a name
            // without a dot passes the whole name as the extension.
            Pair(
                MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(fileName.substringAfterLast(".")), size
            )
        }
    }

    /**
     * Caches the views from the inflated root; a null root leaves them all null, and the safe
     * calls elsewhere then do nothing.
     */
    private fun initView(rootView: View?) {
        rootView?.apply {
            filesRecyclerView = findViewById(R.id.internet_send_files_recycler_view)
            sendButton = findViewById(R.id.internet_send_button)
            cancelButton = findViewById(R.id.internet_send_cancel_button)
            infoText = findViewById(R.id.internet_send_info_text)
            instructionsText = findViewById(R.id.internet_send_instructions_text)
            addFilesButton = findViewById(R.id.internet_send_add_files_button)
        }
    }

    /**
     * Sets a horizontal layout and creates FilesAdapter over files, using the application context
     * and a Glide request manager from it. Nothing is attached when the fragment has no activity.
     */
    internal fun initRecyclerView() {

        filesRecyclerView?.layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

        activity?.let {
            it.applicationContext?.let { context ->
                filesAdapter = FilesAdapter(context, this, files, Glide.with(context))
                filesRecyclerView?.adapter = filesAdapter
            }
        }
    }

    internal fun showCancelButton() {
        cancelButton?.visibility = View.VISIBLE
    }

    private fun hideCancelButton() {
        cancelButton?.visibility = View.GONE
    }

    /**
     * Reports the current batch as inserted at positions 0 through its size minus one, where
     * activityResult adds it, and scrolls back to the first item.
     */
    internal fun updateRecyclerView() {
        filesAdapter?.let {
            it.notifyItemRangeInserted(0, toBeUploadedFiles.size)
        }
        filesRecyclerView?.scrollToPosition(0)
    }

    /**
     * Restores the empty-state text, the instructions and the add-files button after a browser
     * result with nothing selected.
     */
    private fun showNoFilesSelectedUI() {
        infoText?.text = getString(R.string.how_to_use_text)
        instructionsText?.visibility = View.VISIBLE
        addFilesButton?.visibility = View.VISIBLE
    }

    /**
     * Switches the header to the selected-files text and hides the add-files button; the
     * instructions text is left as it is.
     */
    internal fun hideNoFilesSelectedUI() {
        infoText?.text = getString(R.string.selected_files)
        addFilesButton?.visibility = View.GONE
    }

    /**
     * Requests storage read permission through RxPermissions. The action runs only when the
     * combined result is granted and Utility.checkStorageReadPermission also returns true. Nothing
     * happens without an activity.
     */
    internal fun checkAndNavigate(postPermissionAction: () -> Unit) {
        activity?.let {
            RxPermissions(this)
                .requestEachCombined(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe { permission ->
                    when {
                        permission.granted -> {
                            if (Utility.checkStorageReadPermission(it)) {
                                postPermissionAction()
                            }
                        }
                        // When Android reports that a rationale should be shown, the dialog
                        // explains the need and its button repeats the whole request with the same
                        // action.
                        shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) -> {
                            showDialog(
                                title = getString(R.string.storage_permission_name_label),
                                message = getString(R.string.storage_permission_explanation),
                                buttonText = getString(R.string.give_permission_label),
                                buttonClickAction = { checkAndNavigate(postPermissionAction) }
                            )
                        }
                        else -> {
                            // This branch is reached after a denial with no rationale to show,
                            // which Android uses when the user chose not to be asked again. The
                            // button therefore opens this app's details page in Settings instead
                            // of asking.
                            showDialog(
                                title = getString(R.string.common_permission_name_label),
                                message = getString(R.string.common_permission_explanation),
                                buttonText = getString(R.string.give_permission_label),
                                buttonClickAction = {
                                    val appPackage = "package:${it.packageName}"
                                    val intent = Intent(
                                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse(appPackage)
                                    ).apply {
                                        addCategory(Intent.CATEGORY_DEFAULT)
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    }
                                    it.startActivity(intent)
                                }
                            )
                        }
                    }
                }
        }
    }

    /**
     * Shows a neutral-styled dialog with one positive button that runs the given action; there is
     * no negative button, so dismissing the dialog runs nothing.
     */
    private fun showDialog(
        title: String,
        message: String,
        buttonText: String,
        buttonClickAction: () -> Unit
    ) {
        with(MaterialAlertDialogBuilder(requireContext(), R.style.DialogStyleNeutral)) {
            setTitle(title)
            setMessage(message)
            setPositiveButton(buttonText) { _, _ ->
                buttonClickAction()
            }
            show()
        }
    }
}
