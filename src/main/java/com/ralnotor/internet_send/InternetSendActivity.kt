/*
 * Uploads files the user picks, shows each upload's progress and outcome in a horizontal list, and
 * shares one link for the finished batch. Files come either from the launching intent or from
 * GalleryActivity started for a result, and each batch is handed to Storage, which reports back
 * through the UploadTaskListener callbacks keyed by the UUID stored on each Uploadable. A signed
 * counter, fileUploadResult, is lowered by a batch's size when its uploads start and raised by
 * every success, failure or cancel, so zero means every started upload has reported. At that point
 * the collected URLs are written to the Firestore transaction created in onCreate. The send button
 * then shares a link built from that transaction id and records Transaction rows in the local
 * database.
 */
package com.ralnotor.internet_send

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ralnotor.BaseActivity
import com.ralnotor.R
import com.ralnotor.analytics.Analytics
import com.ralnotor.analytics.EventNames
import com.ralnotor.cloudinary.CloudinaryClient
import com.ralnotor.database.BharatshareDatabase
import com.ralnotor.database.entity.Transaction
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.firebase.cloud_storage.Storage
import com.ralnotor.firebase.cloud_storage.UploadTaskListener
import com.ralnotor.firebase.firestore.FirestoreHelper
import com.ralnotor.firebase.firestore.model.Url
import com.ralnotor.gallery.GalleryActivity
import com.ralnotor.history.HistoryActivity
import com.ralnotor.internet_send.adapter.FilesAdapter
import com.ralnotor.internet_send.listener.Listener
import com.ralnotor.internet_send.model.Uploadable
import com.ralnotor.phoneNumberDialogue.PhoneNumberDialogue
import com.ralnotor.connection.Utility
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.tbruyelle.rxpermissions2.RxPermissions

import java.io.File
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Serves as the Listener for FilesAdapter's add-file clicks and as the UploadTaskListener that
 * Storage, built with this activity, calls with per-upload progress and results.
 */
class InternetSendActivity : BaseActivity(), Listener, UploadTaskListener {

    companion object {
        const val INTERNET_SENDER_SCREEN = "INTERNET_SENDER_SCREEN"
    }

    private var filesAdapter: FilesAdapter? = null
    private var filesRecyclerView: RecyclerView? = null
    /**
     * Becomes true once the adapter exists, so later batches only notify the adapter instead of
     * building a new one.
     */
    private var filesAdded = false
    private var sendButton: ExtendedFloatingActionButton? = null
    private var cancelButton: Button? = null
    private var infoText: TextView? = null
    private var instructionsText: TextView? = null
    private var addFilesButton: MaterialButton? = null

    /**
     * Set once a batch completes with at least one URL; together with a non-empty urlsStringBuffer
     * it gates the share action in the send button.
     */
    private var hasUploadResult = false
    /**
     * Maps each uploaded URL to the name reported with it, so toUrls can attach a name to every
     * URL written to Firestore.
     */
    private val urlNameMap = HashMap<String, String>()
    private lateinit var db: BharatshareDatabase
    private val firestoreHelper = FirestoreHelper()
    private val storage = Storage(this)
    /**
     * Negative while uploads are pending and zero when all have reported. For example, a batch of
     * 3 sets it to -3, and three callbacks bring it back to 0. If a batch of 2 starts after one
     * callback (-2), it drops to -4, and four more callbacks are needed.
     */
    private var fileUploadResult = 0
    /**
     * Only checked for emptiness before sharing; each successful URL is appended to it followed by
     * a blank line.
     */
    private var urlsStringBuffer = StringBuffer()
    /**
     * Lets the send handler find the source path of each URL, to rebuild file attributes and the
     * Transaction data.
     */
    private var uploadedUrlsPathMap = HashMap<String, String>()
    private val uploadedUrls = ArrayList<String>()
    private val cloudinary = CloudinaryClient()
    /**
     * Holds only the current batch; it is cleared before every new selection and is also the count
     * used for adapter range notifications.
     */
    private var toBeUploadedFiles = ArrayList<Uploadable>()
    private var transactionId: String? = null
    /**
     * Every entry shown so far, newest batches first when added from the gallery. The adapter gets
     * this same list instance, and the callbacks search it by id.
     */
    private var files = ArrayList<Uploadable>()
    private val INTERNET_SHARE_REQUEST_CODE = 223344
    /**
     * Records, per path, whether the gallery returned a filesystem path (true) or a URI string
     * (false). Paths missing here give null, which getUri treats as a URI string.
     */
    private var contentUriMap = HashMap<String, Boolean>()
    /**
     * Attributes sent with the ad analytics events; onResume fills in the container and screen
     * name.
     */
    private var adEventAttributes = HashMap<String, Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_internet_share)
        db = BharatshareDatabase(applicationContext)
        initView()
        setupToolBar()
        setupCancelClickListener()
        // Starts creating the Firestore transaction now, so its id is usually ready by the time
        // uploads finish; the id arrives later through a callback.
        addTransaction()
        // File loading only runs after storage read access is granted, since both branches inside
        // may read or upload local files.
        checkAndNavigate {
            setupAddFilesButton()
            setupFiles()
        }
        // Opens the banner target in whatever app handles ACTION_VIEW for that link.
        findViewById<ImageView>(R.id.adView).setOnClickListener {
            Analytics.trackEvent(EventNames.EVENT_AD_CLICKED, adEventAttributes)
            val myIntent = Intent(Intent.ACTION_VIEW)
            myIntent.data = Uri.parse("https://promo.example/banner")
            startActivity(myIntent)
        }
        // On a first launch this map is still empty, because onResume fills it after onCreate
        // returns.
        Analytics.trackEvent(EventNames.EVENT_AD_IMPRESSION, adEventAttributes)
    }

    private fun setupAddFilesButton() {
        addFilesButton?.setOnClickListener {
            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_ADD_MORE)
            startFileBrowser()
        }
    }

    private fun setupCancelClickListener() {
        cancelButton?.setOnClickListener {
            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_CANCEL_BUTTON_CLICK)
            // Each upload cancelled this way should come back through onUploadCanceled, which
            // advances the completion counter.
            storage.cancelAll()
        }
    }

    private fun addTransaction() {
        // The callback's second argument is ignored; only the transaction id is kept.
        firestoreHelper.addTransaction { transactionId, _ ->
            this.transactionId = transactionId
        }
    }

    private fun setupFiles() {
        // A null list, meaning no "SelectedFiles" extra, sends the user straight to the file
        // picker instead.
        val files = intent.extras?.getParcelableArrayList<Sendable>("SelectedFiles")
        if (files == null) {
            startFileBrowser()
        } else {
            // The local files shadows the field; this.files below is the list the adapter shows.
            toBeUploadedFiles.clear()
            for (file in files) {
                toBeUploadedFiles.add(Uploadable(path = file.path, displayableName = file.name))
            }
            if (toBeUploadedFiles.size > 0) {
                hideNoFilesSelectedUI()
                setToolbarTitle(resources.getString(R.string.uploading))
                sendButton?.visibility = View.GONE
                showCancelButton()
                // Uploads are started before the entries are added to files, and the ids they get
                // are stored on the Uploadable objects that are then added.
                uploadToFirebaseStorage()
                // files is already known to be non-null here, so this block always runs.
                files?.let {
                    this.files.addAll(toBeUploadedFiles)
                    if (this.filesAdded) {
                        updateRecyclerView()
                    } else {
                        initRecyclerView()
                    }
                    filesAdded = true
                }
            }
        }
    }

    override fun onAddFileClicked() {
        Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_ADD_MORE)
        startFileBrowser()
    }

    /**
     * Once any file has been added, leaving needs confirmation; only the positive button actually
     * goes back.
     */
    override fun onBackPressed() {
        if (files.size > 0) {
            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SEARCH_BACK_ACTION)
            MaterialAlertDialogBuilder(this, R.style.DialogStyleSender)
                .setTitle(getString(R.string.internet_send_screen_backpress_title))
                .setMessage(getString(R.string.internet_send_screen_backpress_message))
                .setPositiveButton(getString(R.string.internet_send_screen_backpress_positive_text)) { _, _ ->
                    Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_CONNECT_DIALOG_ACCEPT_CLICK)
                    super.onBackPressed()
                }
                .setNegativeButton(getString(R.string.internet_send_screen_backpress_negative_text)) { _, _ ->
                    Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_CONNECT_DIALOG_CANCEL_CLICK)
                }
                .show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        Analytics.stopTimeEvent(EventNames.TIME_EVENT_INTERNET_SENDER_SCREEN_TIME)
    }

    override fun onResume() {
        super.onResume()
        // Screen analytics
        Analytics.startTimeEvent(EventNames.TIME_EVENT_INTERNET_SENDER_SCREEN_TIME)
        Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_IMPRESSION)

        //ad analytics
        adEventAttributes[EventNames.PARAMETER_AD_CONTAINER_NAME] = "internet_sender_bottom_banner"
        adEventAttributes[EventNames.PARAMETER_AD_SCREEN_NAME] = "internet_sender"


        Analytics.trackEvent(EventNames.EVENT_AD_CONTAINER_IMPRESSION, adEventAttributes)

    }

    /**
     * Handles the picker result: it turns the returned Sendables into a new batch, starts the
     * uploads and puts the entries at the front of the list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == INTERNET_SHARE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                toBeUploadedFiles.clear()
                var selectedListType : String? = null
                if ( data != null ) {
                    // The list type tells whether the returned paths are filesystem paths or URI
                    // strings, and each path is tagged with it in contentUriMap.
                    selectedListType = data.getStringExtra("key.selected.list.type")
                }
                val isFilePath = (selectedListType == "key.selected.list.type.filepath")
                if ( data != null ) {
                    data.getParcelableArrayListExtra<Sendable>("key.selected.list")?.let {
                        for (sendable in it) {
                            toBeUploadedFiles.add(Uploadable(path = sendable.path, displayableName = sendable.name))
                            contentUriMap[sendable.path] = isFilePath
                        }
                    }
                }
                // An OK result with an empty or missing list shows the how-to UI again instead of
                // uploading.
                if (toBeUploadedFiles.size > 0) {
                    hideNoFilesSelectedUI()
                    val map = HashMap<String, Any>()
                    map[EventNames.PARAMETER_FILE_COUNT] = toBeUploadedFiles.size
                    Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILES_SELECTED, map)
                    setToolbarTitle(resources.getString(R.string.uploading))
                    sendButton?.visibility = View.GONE
                    showCancelButton()
                    uploadToFirebaseStorage()
                    // Inserting at index 0 matches updateRecyclerView, which notifies a range
                    // starting at 0 of the batch size.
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
            } else {
                // Backing out of the picker closes this screen only when nothing was ever added;
                // otherwise the existing list stays.
                if (files.size == 0) {
                    finish()
                }
            }
        }
    }

    private fun setToolbarTitle(titleText: String) {
        supportActionBar?.title = titleText
    }

    private fun startFileBrowser() {
        val intent = Intent(this, GalleryActivity::class.java)
        intent.putExtra("key.source.screen", INTERNET_SENDER_SCREEN)
        startActivityForResult(intent, INTERNET_SHARE_REQUEST_CODE)
    }

    /**
     * Starts one upload per file in the current batch and keeps the id that Storage returns on
     * each Uploadable, so the callbacks can find the entry later.
     */
    private fun uploadToFirebaseStorage() {
        for (file in toBeUploadedFiles) {
            file.id = storage.upload(file.path, file.displayableName).toString()
            val attributes = getAttributes(file.path, contentUriMap[file.path])
            if (attributes == null) {
                Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_UPLOAD_STARTED)
            } else {
                Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_UPLOAD_STARTED, attributes)
            }
        }

        // Subtracting instead of resetting keeps any uploads still pending from earlier batches in
        // the count.
        fileUploadResult -= toBeUploadedFiles.size
    }

    override fun onProgressUpdate(id: UUID, progress: Int) {
        // Callbacks can arrive after the activity is closing; they are dropped then, so views and
        // adapters are not touched.
        if (isFinishing || isDestroyed) {
            return
        }

        // The UUID is matched in its string form, the same form stored in file.id by
        // uploadToFirebaseStorage.
        var index = files.indexOfFirst {
            it.id == id.toString()
        }

        this.filesAdapter?.updateProgress(index, progress)
    }

    /**
     * Records the URL and marks the row as done. When this was the last pending upload, it
     * switches the screen to the send state and stores all URLs in the transaction.
     */
    override fun onUploadSuccess(id: UUID, url: String, name: String) {

        if (isFinishing || isDestroyed) {
            return
        }

        urlNameMap[url] = name
        val index = files.indexOfFirst {
            it.id == id.toString()
        }

        // Assumes the id belongs to an entry in files; indexOfFirst gives -1 when no entry
        // matches.
        val path = files[index].path
        val attributes = getAttributes(path, contentUriMap[path])
        if (attributes == null) {
            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_UPLOAD_FINISHED)
        } else {
            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_UPLOAD_FINISHED, attributes)
        }

        this.filesAdapter?.showSuccess(index)

        urlsStringBuffer.append("$url\n\n")
        uploadedUrls.add(url)
        uploadedUrlsPathMap[url] = path

        this.filesAdapter?.showUrl(index, url)

        // A success can complete the batch only if some URL exists, and that is always true here
        // because one was just added.
        fileUploadResult++
        if (fileUploadResult == 0 && uploadedUrls.size > 0) {
            setToolbarTitle(resources.getString(R.string.uploaded))
            sendButton?.visibility = View.VISIBLE
            sendButton?.text = resources.getQuantityString(R.plurals.send_urls_button_text, uploadedUrls.size, uploadedUrls.size)
            setSendClickListener()
            hideCancelButton()
            hasUploadResult = true
            // When the transaction id has not arrived yet, the URLs are not written to Firestore.
            transactionId?.let {
                firestoreHelper.addUrlInTransaction(it, uploadedUrls.toUrls()) {}
            }

        }
    }

    /**
     * Shows the error on the row. It ends the batch just like a success, unless no upload
     * succeeded at all.
     */
    override fun onUploadFailed(id: UUID, message: String) {
        if (isFinishing || isDestroyed) {
            return
        }

        val index = files.indexOfFirst {
            it.id == id.toString()
        }

        val path = files[index].path
        val attributes = getAttributes(path, contentUriMap[path])
        if (attributes == null) {
            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_UPLOAD_FAILED)
        } else {
            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_UPLOAD_FAILED, attributes)
        }

        this.filesAdapter?.showError(index, message)

        // Same completion check as success. With no URLs at all only the failure title is shown,
        // the send button stays hidden and the cancel button goes.
        fileUploadResult++
        if (fileUploadResult == 0) {
            if (uploadedUrls.size > 0) {
                setToolbarTitle(resources.getString(R.string.uploaded))
                sendButton?.visibility = View.VISIBLE
                sendButton?.text = resources.getQuantityString(R.plurals.send_urls_button_text, uploadedUrls.size, uploadedUrls.size)
                setSendClickListener()
                hideCancelButton()
                hasUploadResult = true
                transactionId?.let {
                    firestoreHelper.addUrlInTransaction(it, uploadedUrls.toUrls()) {}
                }
            } else {
                setToolbarTitle(resources.getString(R.string.uploaded_failed))
                hideCancelButton()
            }
        }
    }

    /**
     * Shows the row as cancelled. When this was the last pending upload, it picks a title by
     * whether any upload succeeded and hides the cancel button, without showing the send button.
     */
    override fun onUploadCanceled(id: UUID) {
        if (isFinishing || isDestroyed) {
            return
        }

        val index = files.indexOfFirst {
            it.id == id.toString()
        }

        val path = files[index].path
        val attributes = getAttributes(path, contentUriMap[path])
        if (attributes == null) {
            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_UPLOAD_CANCELED)
        } else {
            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_UPLOAD_CANCELED, attributes)
        }

        this.filesAdapter?.showCanceled(index)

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

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.internet_send_menu, menu)
        return true
    }

    /**
     * Builds the click action once uploads complete: it records one send Transaction per uploaded
     * URL, shares the transaction link and may offer the phone-number dialog.
     */
    private fun setSendClickListener() {
        sendButton?.setOnClickListener {
            val transactions = ArrayList<Transaction>()
            for (url in uploadedUrls) {
                // A URL whose path is missing from the map gets neither a share event nor a
                // Transaction row.
                val path = uploadedUrlsPathMap[url]

                // Analytics
                if (path != null) {
                    val attributes = getAttributes(path, contentUriMap[path])
                    if (attributes == null) {
                        Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_SHARE)
                    } else {
                        Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_FILE_SHARE, attributes)
                    }
                    // File size and MIME type come from the analytics attributes, so they are -1
                    // or "-" when the query failed and null when no URI could be built.
                    val transaction = Transaction(
                        BharatshareDatabase.AUTOGENERATEID,
                        fileSize = attributes?.get(EventNames.PARAMETER_FILE_SIZE) as Long?,
                        date = System.currentTimeMillis().toString(),
                        type = Transaction.TYPE_SEND,
                        mimeType = attributes?.get(EventNames.PARAMETER_FILE_MIME_TYPE) as String?,
                        method = Transaction.METHOD_INTERNET,
                        data = path
                    )
                    transactions.add(transaction)
                }
            }

            // The rows are written on a coroutine, so the click does not wait for the database.
            updateDatabase(transactions)

            Analytics.trackEvent(EventNames.EVENT_INTERNET_SENDER_SCREEN_SHARE_CLICKED)
            if (hasUploadResult && urlsStringBuffer.isNotEmpty()) {
                // The shared text is the receive link built from the transaction id, not the raw
                // URL list; nothing is shared while the id is still null.
                transactionId?.getUrl()?.sendText()
            }

            showPhoneNumberPopup()
        }
    }

    private fun String.getUrl() : String = "https://links.example/receive/$this"

    private fun showPhoneNumberPopup() {
        // The dialog is considered only when at least 100 URLs were uploaded, and even then only
        // when shouldShowPhoneNumberDialog allows it.
        if (uploadedUrls.size < 100)
            return
        val phoneNumberDialogue = PhoneNumberDialogue.getPhoneNumberDialogueInstance(INTERNET_SENDER_SCREEN)
        if (PhoneNumberDialogue.shouldShowPhoneNumberDialog(this))
            PhoneNumberDialogue.showPopup(this, phoneNumberDialogue, supportFragmentManager)
    }

    private fun updateDatabase(transactions: ArrayList<Transaction>) {
        // GlobalScope is not tied to this activity, so the inserts carry on even if the screen is
        // closed; rows are inserted one at a time.
        GlobalScope.launch {
            for ( transaction in transactions ) {
                db.transactionDao().insertAll(transaction)
            }
        }
    }

    // Send
    private fun getUploadedUrlsAsString(): String {
        return "Download FileDrop - India ka apna file sharing app\n" +
                "https://app.example/download \n" + "Click on following links to download received files: \n " + urlsStringBuffer + " "
    }

    /**
     * Opens a chooser that shares this string as plain text and keeps activities from packages
     * whose name contains "ralnotor" out of the list.
     */
    private fun String.sendText()
    {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.setTypeAndNormalize("text/plain")
        intent.putExtra(Intent.EXTRA_TEXT, this)

        // The query lists the activities that accept the same ACTION_SEND text intent, and the
        // exclusion or targeting below is built from them.
        val matches = packageManager.queryIntentActivities(intent, 0)
        val chooserIntent = Intent.createChooser(intent, null)
        // From API 24, EXTRA_EXCLUDE_COMPONENTS removes the matching activities. Older versions
        // instead get one explicit intent per allowed activity as EXTRA_INITIAL_INTENTS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val componentNameList = ArrayList<ComponentName>()
            for (info in matches) {
                val componentName = ComponentName(info.activityInfo.packageName, info.activityInfo.name)
                // Keep this app out of the chooser
                if (componentName.packageName.lowercase(Locale.getDefault()).contains("ralnotor")) {
                    componentNameList.add(componentName)
                }
            }
            chooserIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, componentNameList.toTypedArray())
        } else {
            val targetedShareIntents = ArrayList<Intent>()
            for (info in matches) {
                val componentName = ComponentName(info.activityInfo.packageName, info.activityInfo.name)
                if (!componentName.packageName.lowercase(Locale.getDefault()).contains("ralnotor")) {
                    val targetedShare = Intent()
                    targetedShare.component = componentName
                    targetedShare.action = Intent.ACTION_SEND
                    targetedShare.setTypeAndNormalize("text/plain")
                    targetedShare.putExtra(Intent.EXTRA_TEXT, this)
                    targetedShare.setPackage(componentName.packageName)
                    targetedShareIntents.add(targetedShare)
                }
            }
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toTypedArray())
        }
        startActivity(chooserIntent)
    }

    private fun setupToolBar() {
        supportActionBar?.title = getString(R.string.send_using_internet)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.internet_menu_history -> {
                openHistory()
                true
            }
            android.R.id.home -> {
                // Up navigation goes through onBackPressed, so it gets the same confirmation
                // dialog.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun openHistory() {
        val intent = Intent(this, HistoryActivity::class.java)
        intent.putExtra(HistoryActivity.KEY_SOURCE, Transaction.METHOD_INTERNET)
        startActivity(intent)
    }

    /**
     * Returns the MIME type and size for analytics and Transaction rows, or null when no URI can
     * be built. A URI whose query fails still gives a map with "-" and -1L.
     */
    private fun getAttributes(path: String, isFilePath: Boolean?) : HashMap<String, Any>? {

        val uri = getUri(path, isFilePath)
        uri?.let {
            val fileMimeTypeAndSize = getFileMimeTypeAndSize(it)
            val map = HashMap<String, Any>()
            map[EventNames.PARAMETER_FILE_MIME_TYPE] = "-"
            map[EventNames.PARAMETER_FILE_SIZE] = -1L
            fileMimeTypeAndSize?.let { pair ->
                pair.first?.let { type ->
                    map[EventNames.PARAMETER_FILE_MIME_TYPE] = type
                }
                // The size is set even when the MIME type is null, for example for an unknown
                // extension.
                map[EventNames.PARAMETER_FILE_SIZE] = pair.second
            }
            return map
        }
        return null
    }

    /**
     * Reads the display name and size of the first row. The MIME type comes from the name's
     * extension: "report.pdf" gives "pdf", which MimeTypeMap may map to "application/pdf". A name
     * without a dot uses the whole name as the extension.
     */
    private fun getFileMimeTypeAndSize(fileUri: Uri): Pair<String?, Long>? {
        contentResolver.query(fileUri, null, null, null, null)?.use {cursor ->
            val nameIndex: Int = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex: Int = cursor.getColumnIndex(OpenableColumns.SIZE)
            cursor.moveToFirst()

            val name = cursor.getString(nameIndex)
            val size = cursor.getLong(sizeIndex)

            val extension = name.substringAfterLast(".")
            return (MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) to size)
        }

        // Reached only when the resolver returns no cursor.
        return null
    }

    /**
     * Turns a stored path into a URI that contentResolver can query. File paths go through
     * FileProvider, or Uri.fromFile for APKs, and anything else is parsed as a URI string. Any
     * exception, such as FileProvider rejecting a file outside its configured roots, gives null.
     */
    private fun getUri(path: String, isFilePath: Boolean?): Uri? {
        var uri : Uri?
        try {
            if ( isFilePath == null ) {
                uri = Uri.parse(path)
            } else if ( isFilePath ) {
                val file = File(path)
                // APKs get a plain file URI instead of a FileProvider one
                if (file.extension.equals("apk", true)) {
                    uri = Uri.fromFile(file)
                } else {
                    uri = FileProvider.getUriForFile(this, "com.ralnotor.fileprovider", file)
                }
            } else {
                uri = Uri.parse(path)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            uri = null
        }
        return uri
    }

    private fun initView() {
        filesRecyclerView = findViewById(R.id.internet_send_files_recycler_view)
        sendButton = findViewById(R.id.internet_send_button)
        cancelButton = findViewById(R.id.internet_send_cancel_button)
        infoText = findViewById(R.id.internet_send_info_text)
        instructionsText = findViewById(R.id.internet_send_instructions_text)
        addFilesButton = findViewById(R.id.internet_send_add_files_button)
    }

    private fun initRecyclerView() {
        filesRecyclerView?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The adapter shares the files list itself, so later changes to files only need a notify
        // call, not a new adapter.
        filesAdapter = FilesAdapter(this, this, files, Glide.with(this))
        filesRecyclerView?.adapter = filesAdapter
    }

    private fun updateRecyclerView() {
        // Assumes the new entries sit at the front of files, as onActivityResult puts them.
        filesAdapter?.notifyItemRangeInserted(0, toBeUploadedFiles.size)
        filesRecyclerView?.scrollToPosition(0)
    }

    private fun showCancelButton() {
        cancelButton?.visibility = View.VISIBLE
    }

    private fun hideCancelButton() {
        cancelButton?.visibility = View.GONE
    }

    private fun showNoFilesSelectedUI() {
        infoText?.text = getString(R.string.how_to_use_text)
        instructionsText?.visibility = View.VISIBLE
        addFilesButton?.visibility = View.VISIBLE
    }

    private fun hideNoFilesSelectedUI() {
        // The instructions text stays visible here; only showNoFilesSelectedUI changes its
        // visibility.
        infoText?.text = getString(R.string.selected_files)
        addFilesButton?.visibility = View.GONE
    }

    @Suppress("DEPRECATION")
    @SuppressLint("CheckResult")
    private fun checkAndNavigate(postPermissionAction: () -> Unit) {

        // Runtime permission requests exist only from API 23; older versions got the permission at
        // install time and run the action directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            RxPermissions(this)
                .requestEachCombined(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe {
                    when {
                        it.granted -> {
                            // A grant from RxPermissions is checked again through Utility before
                            // the action runs.
                            if(Utility.checkStorageReadPermission(this))
                            {
                                postPermissionAction()
                            }
                        }
                        // After a denial where the rationale should be shown, the explanation
                        // dialog's button asks again by calling this method recursively with the
                        // same action.
                        shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) -> {
                            showDialog(
                                getString(R.string.storage_permission_name_label),
                                getString(R.string.storage_permission_explanation),
                                getString(R.string.give_permission_label)
                            ) { checkAndNavigate(postPermissionAction) }
                        }
                        else -> {

                            // The remaining case is a permanent denial, where asking again shows
                            // no system prompt, so the button opens this app's system settings
                            // page.
                            showDialog(
                                getString(R.string.common_permission_name_label),
                                getString(R.string.common_permission_explanation),
                                getString(R.string.give_permission_label)
                            ) {
                                val myAppSettings = Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:$packageName")
                                )
                                myAppSettings.addCategory(Intent.CATEGORY_DEFAULT)
                                myAppSettings.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(myAppSettings)
                            }
                        }
                    }
                }
        } else {
            postPermissionAction()
        }
    }

    private fun ArrayList<String>.toUrls() : ArrayList<Url>
    {
        val urls = ArrayList<Url>()

        // map is used only for its side effect; each URL gets the name from urlNameMap, or null
        // when none was recorded.
        this.map { s -> urls.add(Url(url = s, name = urlNameMap[s])) }

        return urls
    }

    /**
     * The dialog has only a positive button, and that button runs the given action.
     */
    private fun showDialog(title: String, message: String, buttonText: String, buttonClickAction: () -> Unit) {
        MaterialAlertDialogBuilder(this, R.style.DialogStyleNeutral)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(buttonText) { _, _ ->
                buttonClickAction()
            }
            .show()
    }
}
