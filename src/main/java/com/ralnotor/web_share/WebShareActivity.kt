/*
 * Lets the user pick files, serve them from a local HTTP server on port 8097, and show the
 * server's address. onCreate first asks for storage read permission. It then takes files from the
 * launching intent, or opens GalleryActivity and merges the returned files in onActivityResult.
 * Each added file goes into selectedFiles and pathNameMap, is recorded as a web send transaction
 * in the database, and is shown in a horizontal list. The start/stop button builds a WebServer
 * from that list and map and publishes its URL. The QR button opens a camera scanner, and any
 * scanned text is sent with that URL through FirestoreHelper. isServerStarted and serverUrl
 * together gate sharing and scanning, and network changes refresh the instructions with the
 * current Wi-Fi name.
 */
package com.ralnotor.web_share

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.Html
import android.text.SpannableString
import android.text.style.BulletSpan
import android.util.Size
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ralnotor.BaseActivity
import com.ralnotor.Config
import com.ralnotor.R
import com.ralnotor.WifiStateBroadcastReceiver
import com.ralnotor.analytics.Analytics
import com.ralnotor.analytics.EventNames
import com.ralnotor.connection.Utility
import com.ralnotor.database.BharatshareDatabase
import com.ralnotor.database.entity.Transaction
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.firebase.firestore.FirestoreHelper
import com.ralnotor.gallery.GalleryActivity
import com.ralnotor.history.HistoryActivity
import com.ralnotor.phoneNumberDialogue.PhoneNumberDialogue
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.functions.Consumer

import java.io.File
import java.util.concurrent.Executors

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Acts as the WebServer's listener for receive results and as the file adapter's listener for its
 * add-more action, so both report straight into this activity.
 */
class WebShareActivity : BaseActivity(), WebServer.Listener, ServerFilesAdapter.Listener {

    /**
     * Web Share Reciever
     */

    override fun onFileReceiveSuccess() {
        // runOnUiThread makes the toast valid whichever thread the server reports from, because it
        // posts to the main thread when called elsewhere.
        runOnUiThread {
            Toast.makeText(this, "File received", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFileReceiveFailure() {
        runOnUiThread {
            Toast.makeText(this, "File receive failed", Toast.LENGTH_SHORT).show()
        }
    }


    companion object {
        /**
         * Passed as the source screen to GalleryActivity and to the phone number dialogue.
         */
        const val WEB_SENDER_SCREEN: String = "WEB_SENDER_SCREEN"
    }

    /**
     * Assigned at the start of onCreate, before any path that inserts transactions can run.
     */
    private lateinit var db: BharatshareDatabase
    /**
     * Reassigned every time the scanner dialog opens a camera.
     */
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>

    private var ipAddressText: TextView? = null
    private var shareButton: FloatingActionButton? = null
    private var startStopServer: ExtendedFloatingActionButton? = null
    private var serverFilesRecyclerView: RecyclerView? = null
    private var qrCodeButton: ExtendedFloatingActionButton? = null
    private var ipContainer: LinearLayout? = null
    private var selectedFilesText: TextView? = null
    private var addFilesButton: Button? = null
    private var instructionsContainer: LinearLayout? = null
    private var instructionsTextView2: TextView? = null
    private var webServer: WebServer? = null
    /**
     * Set to true at the end of startWebServer and to false in stopWebServer. setupInstructions
     * and setupServerButton read it to pick the text and the toggle direction.
     */
    private var isServerStarted: Boolean = false
    private var wifiStateReceiver: WifiStateBroadcastReceiver? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Empty until a network callback finds a completed Wi-Fi association; it is inserted into the
     * first instruction line.
     */
    private var wifiName = ""
    private var serverUrl: String? = null
    private val WHITE = Color.WHITE
    private val BLACK = Color.BLACK
    /**
     * The server listens on this port, and serverUrl embeds the same number.
     */
    private val PORT_NUMBER = 8097
    /**
     * Matches the GalleryActivity result in onActivityResult; other request codes fall through
     * with only setupServerButton run.
     */
    private val WEBSERVER_REQUEST_CODE = 223344
    /**
     * Newest picks from the gallery are inserted at index 0, while files from the launching intent
     * are appended in order. The list is handed to ServerFilesAdapter and to WebServer.
     */
    private val selectedFiles: ArrayList<File> = ArrayList()
    /**
     * Maps each file path to its display name. Its keys also act as the duplicate check in
     * onActivityResult.
     */
    private val pathNameMap: HashMap<String, String> = HashMap()
    private val BARCODE_SCAN_REQUEST = 11
    private val ORIENTATIONS = hashMapOf(0 to 0, 1 to 90, 2 to 180, 3 to 270)
    /**
     * Created in showBarcodeScanner. bindPreview and getInformationFromBarcode use it later, so
     * both depend on the dialog having been opened first.
     */
    private lateinit var imageDialog: AlertDialog
    /**
     * setupServerButton runs for every result, so the start/stop listener is installed even when
     * no files come back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        setupServerButton()
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == WEBSERVER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Any value other than the file-path marker, including a missing extra, gives
                // false, so getUri parses the path as a URI string instead of building a file URI.
                val isFilePath =
                    data?.getStringExtra("key.selected.list.type") == "key.selected.list.type.filepath"
                val returnList = if (data != null) {
                    Config.shouldShowNewBrowser
                    data.getParcelableArrayListExtra<Sendable>("key.selected.list")
                } else null
                // An empty or missing list on RESULT_OK leaves the screen unchanged and does not
                // close it.
                if (returnList != null && returnList.isNotEmpty()) {
                    selectedFilesText?.text = getString(R.string.selected_files)
                    addFilesButton?.visibility = View.GONE
                    startStopServer?.visibility = View.VISIBLE
                    instructionsContainer?.visibility = View.VISIBLE

                    val map = HashMap<String, Any>()
                    map[EventNames.PARAMETER_FILE_COUNT] = returnList.size

                    Analytics.trackEvent(
                        EventNames.EVENT_WEB_SENDER_SCREEN_FILES_SELECTED,
                        map
                    )

                    // Holds one transaction per newly added file that yields a URI; they are
                    // written in one batch after the loop.
                    var transactions = ArrayList<Transaction>()

                    for (file in returnList){
                        val filePath = file.path

                        // A path already in pathNameMap is skipped entirely, so it gets neither a
                        // second list entry nor a second transaction. Example: picking a then b
                        // gives [b, a], because each is inserted at index 0; picking b and c next
                        // adds only c, giving [c, b, a].
                        if(!pathNameMap.containsKey(filePath)){
                            selectedFiles.add(0, File(filePath))
                            pathNameMap.put(filePath, file.name)

                            // A file whose URI cannot be built stays in selectedFiles and
                            // pathNameMap but gets no transaction.
                            getUri(filePath, isFilePath)?.let { currentUri ->
                                var fileSize: Long? = null
                                var fileMimeType: String? = null

                                // When the metadata query gives null, fileSize stays null, and the
                                // MIME type is stored as the text "null" because toString is
                                // called on the nullable value.
                                getFileMimeTypeAndSize(currentUri)?.let {
                                    fileMimeType = it.first
                                    fileSize = it.second
                                }

                                // Creation time is stored as epoch milliseconds in string form.
                                val createdAt = System.currentTimeMillis()
                                var uriString = currentUri.toString()
                                transactions.add(
                                    Transaction(
                                        BharatshareDatabase.AUTOGENERATEID,
                                        fileSize,
                                        createdAt.toString(),
                                        Transaction.TYPE_SEND,
                                        fileMimeType.toString(),
                                        Transaction.METHOD_WEB,
                                        uriString
                                    )
                                )

                            }
                        }
                    }

                    // The inserts run asynchronously. setupRecyclerView then builds a fresh
                    // adapter over the whole updated list.
                    updateDatabase(transactions)
                    setupRecyclerView()
                }
            } else if (selectedFiles.size == 0) {
                finish()
            }
        }
    }

    /**
     * Views are looked up before any setup method touches them. File setup waits inside
     * checkAndNavigate until storage read permission is granted, or runs at once below API 23.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_share)
        db = BharatshareDatabase(applicationContext)
        initViews()
        setupToolBar()
        // Runs with an empty wifiName first; the network callback registered below fills it in and
        // calls this again.
        setupInstructions()
        checkAndNavigate {
            setupAddFilesButton()
            setupFiles()
        }
        registerForWifiState()

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.web_share_menu, menu)
        return true
    }

    /**
     * Home closes the screen, and the history item opens HistoryActivity filtered to web
     * transfers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.web_menu_history -> {
                openHistory()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * From API 24 a default network callback is used, otherwise a CONNECTIVITY_ACTION broadcast
     * receiver. unregisterWifiBroadcastReceiver picks the same branch by the same version test.
     */
    private fun registerForWifiState() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            registerNetworkCallback()
        } else {
            registerWifiBroadcastReceiver()
        }
    }

    private fun registerWifiBroadcastReceiver() {

        // The receiver object is built once and reused if this method runs again.
        if (wifiStateReceiver == null) {
            wifiStateReceiver = WifiStateBroadcastReceiver(object : WifiStateBroadcastReceiver.Listener {
                override fun onConnected() {
                    // Connecting and disconnecting both re-read the SSID. getSSID gives null
                    // unless the supplicant state is COMPLETED, so a disconnect clears the name to
                    // "".
                    wifiName = getSSID() ?: ""
                    setupInstructions()
                }

                override fun onDisconnected() {
                    wifiName = getSSID() ?: ""
                    setupInstructions()
                }
            })
        }

        registerReceiver(
            wifiStateReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }

    private fun unregisterWifiBroadcastReceiver() {
        // The receiver is registered only below API 24, so it is unregistered only there; from
        // API 24 the network callback is unregistered instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            unregisterReceiver(wifiStateReceiver)
        } else {
            networkCallback?.let {
                (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
            }
        }
    }

    /**
     * NetworkCallback methods are not called on the main thread, so both handlers post their view
     * updates through runOnUiThread.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.N)
    fun registerNetworkCallback() {
        try {
            val connectivityManager =
                this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.registerDefaultNetworkCallback(
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        runOnUiThread {
                            wifiName = getSSID() ?: ""
                            setupInstructions()
                        }
                    }

                    override fun onLost(network: Network) {
                        runOnUiThread {
                            wifiName = getSSID() ?: ""
                            setupInstructions()
                        }
                    }
                }.also { networkCallback = it }
            )
        } catch (e: Exception) {

        }
    }


    /**
     * The source extra tells HistoryActivity which transfer method to list.
     */
    private fun openHistory() {
        val intent = Intent(this, HistoryActivity::class.java)
        intent.putExtra(HistoryActivity.KEY_SOURCE, Transaction.METHOD_WEB)
        startActivity(intent)
    }

    private fun setupToolBar() {
        supportActionBar?.title = getString(R.string.web_share_text)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun setupAddFilesButton() {
        addFilesButton?.setOnClickListener {
            startFileBrowser()
        }
    }

    /**
     * A missing "SelectedFiles" extra opens the file browser. An empty list does nothing, leaving
     * the add-files button visible. A non-empty list is added without the duplicate check used for
     * gallery results.
     */
    private fun setupFiles() {
        val extras = intent.extras
        val files: ArrayList<Sendable>? = extras?.getParcelableArrayList("SelectedFiles")
        if (files == null) {
            startFileBrowser()
        } else if (files.isNotEmpty()) {
            selectedFilesText?.text = getString(R.string.selected_files)
            addFilesButton?.visibility = View.GONE
            startStopServer?.visibility = View.VISIBLE
            instructionsContainer?.visibility = View.VISIBLE

            var transactions = ArrayList<Transaction>()

            for (file in files) {
                // Intent files are appended in their given order, unlike gallery picks, which are
                // inserted at the front.
                selectedFiles.add(File(file.path))
                pathNameMap[file.path] = file.name

                // Paths from the intent are always parsed as URI strings, because false is passed
                // for isFilePath.
                getUri(file.path, false)?.let { currentUri ->
                    var fileMimeType: String? = null
                    var fileSize: Long? = null

                    getFileMimeTypeAndSize(currentUri)?.let {
                        fileSize = it.second
                        fileMimeType = it.first
                    }

                    val createdAt = System.currentTimeMillis()
                    var uriString = currentUri.toString()
                    transactions.add(
                        Transaction(
                            BharatshareDatabase.AUTOGENERATEID,
                            fileSize,
                            createdAt.toString(),
                            Transaction.TYPE_SEND,
                            fileMimeType.toString(),
                            Transaction.METHOD_WEB,
                            uriString
                        )
                    )

                    // Both calls sit inside the loop, so they run once per file that yields a URI.
                    // When no file yields one, neither runs from this method.
                    setupServerButton()
                    setupRecyclerView()
                }
            }

            // One asynchronous batch holds every transaction built in the loop.
            updateDatabase(transactions)

        }
    }

    private fun setIpAddress(ipAddress: String) {
        var bareServerUrl = serverUrl!!
        // Strip the leading "http://"
        bareServerUrl = bareServerUrl.substring(7, bareServerUrl.count())
        FirestoreHelper()
            .setIPAddress(ipAddress, bareServerUrl) { success, exception ->
            }
    }

    /**
     * Encodes the URL as a 200 by 200 QR matrix and paints each set module black and every other
     * pixel white into an ARGB_8888 bitmap. An IllegalArgumentException from the encoder gives
     * null.
     */
    private fun encodeIpInBarcode(url: String): Bitmap? {
        var bitMatrix: BitMatrix
        try {
            bitMatrix = MultiFormatWriter().encode(
                url,
                BarcodeFormat.QR_CODE,
                200,
                200,
                null
            )
        } catch (e: IllegalArgumentException) {
            return null
        }

        val width = bitMatrix.width
        val height = bitMatrix.height
        val pixels = IntArray(width * height)

        for (y in 0 until height) {
            // Rows are laid out one after another, so pixel (x, y) lands at y * width + x; with
            // width 200, (3, 2) is index 403.
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (bitMatrix.get(x, y)) BLACK else WHITE
            }
        }

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, 200, 0, 0, width, height)
        return bitmap
    }

    /**
     * Gives the SSID only while the Wi-Fi supplicant state is COMPLETED, and null in every other
     * state.
     */
    fun getSSID(): String? {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val connInfo = wifiManager.connectionInfo
        if (connInfo.supplicantState === SupplicantState.COMPLETED) {
            return connInfo.ssid
        }
        return null
    }

    /**
     * Started for a result; the source screen extra identifies this caller to the gallery.
     */
    private fun startFileBrowser() {
        val intent = Intent(this, GalleryActivity::class.java)
        intent.putExtra("key.source.screen", WEB_SENDER_SCREEN)
        startActivityForResult(intent, WEBSERVER_REQUEST_CODE)
    }

    /**
     * The server is stopped before the activity is torn down, and the network listener is
     * unregistered last.
     */
    override fun onDestroy() {
        stopWebServer()
        super.onDestroy()
        unregisterWifiBroadcastReceiver()
    }

    /**
     * Reopens the gallery; new picks are merged and de-duplicated in onActivityResult.
     */
    override fun onAddMoreClicked() {
        Analytics.trackEvent(
            EventNames.EVENT_WEB_SENDER_SCREEN_ADD_MORE
        )
        startFileBrowser()
    }

    private fun initViews() {
        ipAddressText = findViewById(R.id.web_share_device_ip_text)
        startStopServer = findViewById(R.id.web_share_start_stop_button)
        serverFilesRecyclerView = findViewById(R.id.server_files_recycler_view)
        qrCodeButton = findViewById(R.id.qr_code_button)
        shareButton = findViewById(R.id.share_url_button)
        ipContainer = findViewById(R.id.web_share_ip_address_container)
        selectedFilesText = findViewById(R.id.web_share_selected_files_title)
        addFilesButton = findViewById(R.id.web_share_add_files_button)
        instructionsContainer = findViewById(R.id.instructions_container)
        instructionsTextView2 = findViewById(R.id.web_share_instructions_2)
    }

    /**
     * The listener runs on the main executor after the provider future completes, so get() returns
     * without waiting.
     */
    private fun setupCamera(previewView: PreviewView) {
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener(
            Runnable {
                val cameraProvider = cameraProviderFuture.get()
                bindPreview(cameraProvider, previewView)
            },
            ContextCompat.getMainExecutor(this)
        )
    }

    /**
     * Binds a back-camera preview and a barcode analyzer running on its own single thread.
     * KEEP_ONLY_LATEST drops frames that arrive while one is still being analysed.
     */
    private fun bindPreview(cameraProvider: ProcessCameraProvider, previewView: PreviewView) {
        val preview: Preview = Preview.Builder().build()
        val executor = Executors.newSingleThreadExecutor()
        val imageAnalysis: ImageAnalysis
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()
        preview.setSurfaceProvider(previewView.surfaceProvider)
        imageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(500, 500))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        imageAnalysis.setAnalyzer(
            executor,
            object : ImageAnalysis.Analyzer {
                @SuppressLint("UnsafeOptInUsageError")
                override fun analyze(image: ImageProxy) {
                    // Frames without a media image are skipped.
                    if (image.image == null) {
                        return
                    }

                    val options = BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(
                            Barcode.FORMAT_QR_CODE,
                            Barcode.FORMAT_AZTEC
                        ) // you can specify extra supported formats if you want
                        .build()

                    val scanner = BarcodeScanning.getClient(options)
                    // Rotation 0 is passed, so the frame is scanned in its raw sensor orientation.
                    val inputImage = InputImage.fromMediaImage(
                        image.image!!, 0
                    )

                    // The frame is closed in both the success and the failure listener; the
                    // analyzer gets no further frames until the current one is closed.
                    scanner.process(inputImage)
                        .addOnSuccessListener {
                            getInformationFromBarcode(it)
                            image.close()
                        }
                        .addOnFailureListener {
                            image.close()
                        }
                }
            }
        )

        // Unbinding first releases use cases left bound from an earlier scanner session before the
        // new ones are bound to this activity's lifecycle.
        cameraProvider.unbindAll()
        cameraProvider.bindToLifecycle(
            this, cameraSelector, preview, imageAnalysis
        )
        // Closing the scanner, by a scan or by the user, stops the camera and its analyzer thread.
        imageDialog.setOnDismissListener {
            cameraProvider.unbindAll()
            executor.shutdown()
        }
    }

    /**
     * Does nothing unless the server is running and has a URL. The URL is shared as plain text
     * through a chooser.
     */
    private fun shareUrl() {
        if (isServerStarted && serverUrl != null) {
            Analytics.trackEvent(
                EventNames.EVENT_WEB_SENDER_SCREEN_IP_ADDRESS_SHARE
            )
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_TEXT, serverUrl)
            startActivity(Intent.createChooser(sharingIntent, "Complete action using"))
        }
    }

    /**
     * Only text barcodes cause any action. Each text barcode in the list sends its display value
     * through setIpAddress and dismisses the dialog, and the dismiss listener then stops the
     * camera.
     */
    private fun getInformationFromBarcode(barcodes: List<Barcode>) {
        for (barcode in barcodes) {
            val bounds = barcode.boundingBox
            val corners = barcode.cornerPoints

            val rawValue = barcode.rawValue

            when (barcode.valueType) {
                Barcode.TYPE_URL -> {
                    val title = barcode.url!!.title
                    val url = barcode.url!!.url
                }
                Barcode.TYPE_WIFI -> {
                    val ssid = barcode.wifi!!.ssid
                    val password = barcode.wifi!!.password
                    val type = barcode.wifi!!.encryptionType
                }
                Barcode.TYPE_TEXT -> {
                    val scannedText = barcode.displayValue
                    scannedText?.let {
                        Analytics.trackEvent(
                            EventNames.EVENT_WEB_SENDER_SCREEN_QR_CODE_SCAN
                        )
                        setIpAddress(scannedText)
                        imageDialog.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Runs only while the server has a URL. The dialog is assigned before setupCamera so that
     * bindPreview, which runs later when the provider is ready, can attach its dismiss listener to
     * it.
     */
    private fun showBarcodeScanner() {
        if (isServerStarted && serverUrl != null) {
            Analytics.trackEvent(
                EventNames.EVENT_WEB_SENDER_SCREEN_QR_CODE_SHOW
            )
            imageDialog = AlertDialog.Builder(this).create()
            val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val dialogLayout: View = inflater.inflate(
                R.layout.barcode_layout,
                findViewById<ViewGroup>(R.id.web_share_barcode_parent),
                false
            )
            val previewView = dialogLayout.findViewById<PreviewView>(R.id.web_share_barcode_camera)
            setupCamera(previewView)
            imageDialog.setView(dialogLayout)
            imageDialog.create()
            imageDialog.show()
        }
    }

    private fun getUri(filePath: String, isFilePath: Boolean?): Uri? {
        try {
            val uri = when (isFilePath) {
                null -> Uri.parse(filePath)
                true -> {
                    val selectedFile = File(filePath)
                    val isApkFile = selectedFile.extension.equals("apk", true)
                    if (isApkFile) {
                        Uri.fromFile(selectedFile)
                    } else {
                        FileProvider.getUriForFile(
                            this,
                            "com.ralnotor.fileprovider",
                            selectedFile
                        )
                    }
                }
                false -> Uri.parse(filePath)
            }
            return uri
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Rebuilds all instruction lines from scratch each time: two lines while stopped, four while
     * running. HTML strings are parsed and then flattened with toString, so markup is reduced to
     * plain text.
     */
    private fun setupInstructions() {
        val instructions = arrayListOf<String>()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            instructions.add(
                Html.fromHtml(
                    getString(R.string.web_share_instruction_1, wifiName),
                    Html.FROM_HTML_MODE_COMPACT
                ).toString()
            )
        } else {
            instructions.add(
                Html.fromHtml(
                    getString(R.string.web_share_instruction_1, wifiName)
                ).toString()
            )
        }
        if (isServerStarted) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                instructions.add(
                    Html.fromHtml(
                        getString(R.string.go_to_bharatshare_web_text),
                        Html.FROM_HTML_MODE_COMPACT
                    ).toString()
                )
            } else {
                instructions.add(
                    Html.fromHtml(
                        getString(R.string.go_to_bharatshare_web_text)
                    ).toString()
                )
            }
            instructions.add(getString(R.string.scan_qr_code_instruction))
            instructions.add(getString(R.string.web_share_instruction_3))
        } else {
            instructions.add(getString(R.string.web_share_instruction_2))
        }
        // The first line always carries wifiName, so this must run again whenever the network or
        // the server state changes.
        instructionsTextView2?.text = toBulletedList(instructions)
    }

    /**
     * Each call builds a new adapter over the same selectedFiles list, which is how newly added
     * files appear.
     */
    private fun setupRecyclerView() {
        serverFilesRecyclerView?.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        serverFilesRecyclerView?.adapter =
            ServerFilesAdapter(
                this,
                selectedFiles,
                Glide.with(applicationContext)
            )
    }

    /**
     * Replaces any earlier listener. With no files the button only shows a toast; otherwise each
     * tap toggles the server and swaps its icon, label and extended state.
     */
    private fun setupServerButton() {
        startStopServer?.setOnClickListener {
            if (selectedFiles.size <= 0) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.web_share_no_files_selected),
                    Toast.LENGTH_SHORT
                )
                    .show()
            } else if (isServerStarted) {
                stopWebServer()
                setupInstructions()
                startStopServer?.setIconResource(R.drawable.ic_start)
                startStopServer?.text = resources.getString(R.string.start_server_text)
                startStopServer?.extend()
            } else {
                startWebServer()
                setupInstructions()
                startStopServer?.setIconResource(R.drawable.ic_stop)
                startStopServer?.text = resources?.getString(R.string.stop_server_text)
                startStopServer?.shrink()
            }
        }
    }

    /**
     * The WebServer is created once and reused across stop and start, so a restart reuses the
     * instance built from the first call's arguments.
     */
    private fun startWebServer() {
        Analytics.trackEvent(
            EventNames.EVENT_WEB_SENDER_SCREEN_START_SERVER
        )
        if (webServer == null) {
            webServer = WebServer(PORT_NUMBER, application, selectedFiles, pathNameMap)
            webServer?.setListener(this)
        }
        // The QR and share listeners are installed on every start because stopWebServer removes
        // them.
        qrCodeButton?.setOnClickListener {
            checkCameraPermissionAndNavigate {
                showBarcodeScanner()
            }
        }
        shareButton?.setOnClickListener {
            shareUrl()
        }
        // The server is started before its IP address is read for the URL.
        webServer?.start()
        val ipAddress = webServer?.getIPAddress()
        qrCodeButton?.visibility = View.VISIBLE
        ipContainer?.visibility = View.VISIBLE
        // The URL is set only after start(). isServerStarted and serverUrl together control
        // whether sharing and the QR scanner do anything.
        serverUrl = "http://$ipAddress:$PORT_NUMBER"
        ipAddressText?.text = serverUrl
        isServerStarted = true

        showPhoneNumberPopup()
    }

    /**
     * The phone number dialogue is considered only when 100 or more files are selected, and shown
     * only if the helper allows it.
     */
    private fun showPhoneNumberPopup() {
        if(selectedFiles.size >= 100) {
            val phoneNumberDialogue = PhoneNumberDialogue.getPhoneNumberDialogueInstance(WEB_SENDER_SCREEN)
            if(PhoneNumberDialogue.shouldShowPhoneNumberDialog(this)) {
                PhoneNumberDialogue.showPopup(this, phoneNumberDialogue, supportFragmentManager)
            }
        }
    }

    /**
     * Also runs from onDestroy when the server was never started; the safe calls make that a no-op
     * apart from resetting the views and flags.
     */
    private fun stopWebServer() {
        Analytics.trackEvent(
            EventNames.EVENT_WEB_SENDER_SCREEN_STOP_SERVER
        )
        // Clearing the listeners keeps the QR and share buttons inactive while the server is
        // stopped. serverUrl is reset so shareUrl and showBarcodeScanner return without acting.
        qrCodeButton?.visibility = View.GONE
        qrCodeButton?.setOnClickListener(null)
        shareButton?.setOnClickListener(null)
        ipContainer?.visibility = View.GONE
        webServer?.stop()
        serverUrl = null
        ipAddressText?.text = ""
        isServerStarted = false
    }

    /**
     * Below API 23 the action runs at once. When permission is granted, the action runs only if
     * Utility confirms the camera permission. If a rationale is due, the dialog's button retries
     * this method. Otherwise the button opens this app's settings page.
     */
    internal fun checkCameraPermissionAndNavigate(postPermissionAction: () -> Unit) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            RxPermissions(this).requestEachCombined(Manifest.permission.CAMERA)
                .subscribe(Consumer { permission ->
                    when {
                        permission.granted -> {
                            if (Utility.checkCameraPermission(this)) postPermissionAction()
                        }
                        shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) -> {

                            val title = getString(R.string.camera_permission_name_label)
                            val message = getString(R.string.camera_permission_explanation)
                            val buttonText = getString(R.string.give_permission_label)
                            val buttonAction: () -> Unit = {
                                this.checkCameraPermissionAndNavigate(postPermissionAction)
                            }

                            showDialog(title, message, buttonText, buttonAction)
                        }

                        else -> {

                            val title = getString(R.string.common_permission_name_label)
                            val message = getString(R.string.common_permission_explanation)
                            val buttonText = getString(R.string.give_permission_label)
                            val buttonAction: () -> Unit = {
                                val intent =
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:${this.packageName}")
                                    )
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            }

                            showDialog(title, message, buttonText, buttonAction)
                        }
                    }
                })
        } else {
            postPermissionAction()
        }
    }

    /**
     * Same flow as checkCameraPermissionAndNavigate, but for READ_EXTERNAL_STORAGE. onCreate uses
     * it to hold back file setup until reading is allowed.
     */
    internal fun checkAndNavigate(postPermissionAction: () -> Unit) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            RxPermissions(this).requestEachCombined(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(Consumer { permission ->
                    when {
                        permission.granted -> {
                            if (Utility.checkStorageReadPermission(this)) postPermissionAction()
                        }
                        shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) -> {

                            val title = getString(R.string.storage_permission_name_label)
                            val message = getString(R.string.storage_permission_explanation)
                            val buttonText = getString(R.string.give_permission_label)
                            val buttonAction: () -> Unit = {
                                this.checkAndNavigate(postPermissionAction)
                            }

                            showDialog(title, message, buttonText, buttonAction)
                        }
                        else -> {

                            val title = getString(R.string.common_permission_name_label)
                            val message = getString(R.string.common_permission_explanation)
                            val buttonText = getString(R.string.give_permission_label)
                            val buttonAction: () -> Unit = {
                                val intent =
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:${this.packageName}")
                                    )
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            }

                            showDialog(title, message, buttonText, buttonAction)
                        }
                    }
                })
        } else {
            postPermissionAction()
        }
    }

    /**
     * The dialog has only a positive button; dismissing it any other way runs no action.
     */
    private fun showDialog(
        title: String, message: String, buttonText: String,
        buttonClickAction: () -> Unit
    ) {
        MaterialAlertDialogBuilder(this, R.style.DialogStyleNeutral).apply {

            setTitle(title)
            setMessage(message)

            setPositiveButton(buttonText) { _, _ ->
                buttonClickAction()
            }
        }.show()
    }


    /**
     * Returns null when the resolver gives no cursor, no row or no name or size column. The MIME
     * type is guessed from the display name's extension, which is the text after the last "."; a
     * name without a dot is passed whole.
     */
    private fun getFileMimeTypeAndSize(fileUri: Uri): Pair<String?, Long>? {
        // use closes the cursor on every path, including the early null return.
        return contentResolver?.query(fileUri, null, null, null, null)?.use { cursor ->
            val fileNameColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val fileSizeColumnIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            // Only the first row is read; an empty cursor or a missing column gives null.
            if (!cursor.moveToFirst() || fileNameColumnIndex < 0 || fileSizeColumnIndex < 0) return null
            val filename = cursor.getString(fileNameColumnIndex)
            val filesize = cursor.getLong(fileSizeColumnIndex)
            val mimeTypeMap = MimeTypeMap.getSingleton()
            // Example: "report.pdf" gives "pdf", and "archive.tar.gz" gives only "gz". An
            // extension the map does not know gives a null MIME type.
            val fileMimeType = mimeTypeMap.getMimeTypeFromExtension(filename.substringAfterLast("."))
            return fileMimeType to filesize
        }
    }

    /**
     * GlobalScope.launch with no dispatcher runs on Dispatchers.Default, off the main thread. It
     * is not tied to this activity, so inserts finish even after the screen closes. An empty list
     * inserts nothing.
     */
    private fun updateDatabase(transactions: ArrayList<Transaction>){
        GlobalScope.launch {
            for(transaction in transactions){
                db.transactionDao().insertAll(transaction)
            }
        }
    }

    /**
     * Joins the lines with "\n" and puts a 16-pixel-gap BulletSpan over each line. Every span
     * except the last includes the trailing newline, so the spans meet end to end.
     */
    private fun toBulletedList(lines: List<String>): CharSequence? {
        val result = SpannableString(lines.joinToString("\n"))
        var lastPosition = 0
        lines.forEachIndexed { index, line ->
            val lastChar = lastPosition + line.length + if (index == lines.size - 1) 0 else 1
            result.setSpan(
                BulletSpan(16),
                lastPosition, // start
                lastChar, // end
                0 // flags
            )
            lastPosition = lastChar
        }
        return result
    }
}
