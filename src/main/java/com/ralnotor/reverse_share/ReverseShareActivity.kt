/*
 * Collects files to send and hands them to one of three sending screens. Files come from an
 * incoming ACTION_SEND or ACTION_SEND_MULTIPLE intent, whose URIs FileUtils resolves to paths.
 * When the intent has no action, they come from ListActivity, started for a result and read back
 * in onActivityResult. Every source adds into selectedFiles, pathNameMap keeps out repeated paths,
 * and after each batch the count label and the preview list are refreshed. Card listeners and
 * intent handling are set up only once read-storage access is granted, either in onCreate or later
 * in onRequestPermissionsResult.
 */
package com.ralnotor.reverse_share

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ralnotor.BaseActivity
import com.ralnotor.R
import com.ralnotor.analytics.Analytics
import com.ralnotor.analytics.EventNames
import com.ralnotor.connection.ConnectionActivity
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.filebrowser2.ListActivity
import com.ralnotor.internet_send.InternetSendActivity
import com.ralnotor.utils.FileUtils
import com.ralnotor.web_share.WebShareActivity

import java.io.File

class ReverseShareActivity : BaseActivity(){
    /**
     * Request codes: the first is matched in onRequestPermissionsResult and the second in
     * onActivityResult, so each must stay distinct from any other code this activity uses.
     */
    private val READ_STORAGE_REQUEST_CODE = 1100
    private val REVERSE_SHARE_CODE = 66765
    /**
     * Route ids passed by each card's listener to setData, which switches on them to build the
     * extras for the next screen.
     */
    private val PATH_WEB_SHARE = 1
    private val PATH_NEARBY = 2
    private val PATH_INTERNET = 3
    private val PATH_SOUND = 4
    private var selectedCountTextView: TextView? = null
    private var selectedFileRecyclerView: RecyclerView? = null
    private var webShareCard: CardView? = null
    private var nearbyShareCard: CardView? = null
    private var internetShareCard: CardView? = null
    /**
     * selectedFiles keeps the order of addition and is the list shown in the preview and sent
     * onward. pathNameMap maps each added path to its name and serves only as the duplicate check,
     * so both must be updated together.
     */
    private val selectedFiles = arrayListOf<Sendable>()
    private val pathNameMap = hashMapOf<String, String>()
    /**
     * Set from the list type in the browser's result and forwarded only on the nearby route, under
     * KEY_IS_CONTENT_URI.
     */
    private var isFilePath = false

    /**
     * Bundle keys and values read by the screens this activity starts.
     */
    companion object {
        const val FRAGMENT_NEARBY = "Nearby"
        const val FRAGMENT_INTERNET = "Internet"
        const val FROM_PATH = "path"
        const val KEY_SELECTED_FILES = "SelectedFiles"
        const val KEY_IS_CONTENT_URI = "isContentUri"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reverse_share)
        setupToolBar()
        initViews()
        // Below API 23 storage access is granted at install, so setup runs at once. From 23 on it
        // waits for the permission; if the user denies it, neither the card listeners nor the file
        // intake are ever set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission()) {
                setupClickListener()
                setupExplorer(intent.action)
            }
        } else {
            setupClickListener()
            setupExplorer(intent.action)
        }
    }

    /**
     * Returns true only when READ_EXTERNAL_STORAGE is already granted. Otherwise it starts the
     * system request, whose answer arrives in onRequestPermissionsResult, and returns false so
     * onCreate skips setup.
     */
    private fun checkPermission(): Boolean {
        val permission = Manifest.permission.READ_EXTERNAL_STORAGE
        return if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            true
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                requestPermissions(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    READ_STORAGE_REQUEST_CODE
                )
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    READ_STORAGE_REQUEST_CODE
                )
            }
            false
        }
    }

    private fun initViews() {
        selectedCountTextView = findViewById(R.id.reverse_share_selected_count)
        webShareCard = findViewById(R.id.reverse_share_web_share_card)
        nearbyShareCard = findViewById(R.id.reverse_share_nearby_card)
        internetShareCard = findViewById(R.id.reverse_share_internet_share_card)
        selectedFileRecyclerView = findViewById(R.id.reverse_share_selected_files_recycler_view)
    }

    // Without an action the file browser is opened; other actions are ignored
    private fun setupExplorer(action: String?) {
        val utils = FileUtils(this)
        when (action) {
            // Each stream entry is cast straight to Uri, so a parcelable of another type would
            // throw a ClassCastException here.
            Intent.ACTION_SEND_MULTIPLE -> {
                val list = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
                list?.let {
                    // count tallies every incoming entry, repeats included, and is what gets
                    // logged, while the label shows selectedFiles.size. For example, three URIs
                    // where two resolve to the same path log 3 but add only 2 files.
                    var count = 0
                    list.forEach { uri ->
                        count += 1
                        val path = utils.getPath(uri as Uri)
                        // The shown name is the last segment of the resolved path, and the full
                        // path is the duplicate key.
                        val name = File(path).name
                        if (pathNameMap.containsKey(path).not()) {
                            selectedFiles.add(Sendable(name, path))
                            pathNameMap[path] = name
                        }
                    }
                    getAttributes(count)?.let { map: HashMap<String, Any> ->
                        Analytics.trackEvent(EventNames.EVENT_SHARE_VIA_FILES_ADDED, map)
                    }
                    selectedCountTextView?.text =
                        resources.getQuantityString(
                            R.plurals.send_urls_via_button_text,
                            selectedFiles.size,
                            selectedFiles.size
                        )
                    setupRecyclerView(selectedFiles)
                }
            }
            Intent.ACTION_SEND -> {
                // The safe cast gives null when the extra is missing or is not a Uri, and then
                // nothing is added or shown.
                val uri: Uri? = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                uri?.let {
                    val path = utils.getPath(it)
                    val name = File(path).name
                    if (pathNameMap.containsKey(path).not()) {
                        selectedFiles.add(Sendable(name, path))
                        pathNameMap[path] = name
                    }
                    selectedCountTextView?.text =
                        resources.getQuantityString(
                            R.plurals.send_urls_via_button_text,
                            selectedFiles.size,
                            selectedFiles.size
                        )
                    setupRecyclerView(selectedFiles)
                    // A single share always logs a count of 1.
                    getAttributes(1)?.let { map: HashMap<String, Any> ->
                        Analytics.trackEvent(EventNames.EVENT_SHARE_VIA_FILES_ADDED, map)
                    }
                }
            }

            null -> {
                showExplorer()
            }
        }
    }

    /**
     * A new adapter is built on every call around the same list object, so the preview shows the
     * whole current list without any notify calls. Items scroll sideways.
     */
    private fun setupRecyclerView(files: ArrayList<Sendable>) {
        selectedFileRecyclerView?.layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        selectedFileRecyclerView?.adapter = SelectedFilesAdapter(files, Glide.with(this))
    }

    private fun setupToolBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * Each card logs the current list size, fills the intent through setData with its own route id
     * and starts that screen. This activity is not finished, so it stays behind the new screen.
     */
    private fun setupClickListener() {
        webShareCard?.setOnClickListener {
            getAttributes(selectedFiles.size)?.let { map: HashMap<String, Any> ->
                Analytics.trackEvent(EventNames.EVENT_SHARE_VIA_WEB_SHARE_CLICKED, map)
            }
            val intent = Intent(this, WebShareActivity::class.java)
            setData(intent, PATH_WEB_SHARE)
            startActivity(intent)
        }

        nearbyShareCard?.setOnClickListener {
            getAttributes(selectedFiles.size)?.let { map: HashMap<String, Any> ->
                Analytics.trackEvent(EventNames.EVENT_SHARE_VIA_NEARBY_SHARE_CLICKED, map)
            }
            val intent = Intent(this, ConnectionActivity::class.java)
            setData(intent, PATH_NEARBY)
            startActivity(intent)
        }

        internetShareCard?.setOnClickListener {
            getAttributes(selectedFiles.size)?.let { map: HashMap<String, Any> ->
                Analytics.trackEvent(EventNames.EVENT_SHARE_VIA_INTERNET_SHARE_CLICKED, map)
            }
            val intent = Intent(this, InternetSendActivity::class.java)
            setData(intent, PATH_INTERNET)
            startActivity(intent)
        }
    }

    /**
     * super.onBackPressed() finishes this activity, and goToHomeActivity then opens the connection
     * screen, so the back key leads to the same place as the toolbar's up arrow.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        goToHomeActivity()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in setupToolBar opens the connection screen instead of doing
            // plain up navigation.
            android.R.id.home -> {
                goToHomeActivity()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == READ_STORAGE_REQUEST_CODE) {
            // An empty result array means the request was cancelled. Only a grant of the first,
            // and only, requested permission runs the setup that onCreate skipped.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupClickListener()
                setupExplorer(intent.action)
            }
        }
    }

    private fun setData(intent: Intent, path: Int) {
        // Only the nearby route adds the content-URI flag and the FRAGMENT_NEARBY origin marker;
        // the other routes carry just the list under KEY_SELECTED_FILES.
        when (path) {
            PATH_NEARBY -> {
                val bundle = Bundle()
                bundle.putBoolean(KEY_IS_CONTENT_URI, isFilePath)
                bundle.putParcelableArrayList(KEY_SELECTED_FILES, selectedFiles)
                bundle.putString(FROM_PATH, FRAGMENT_NEARBY)
                intent.putExtras(bundle)
            }
            PATH_INTERNET -> {
                val bundle = Bundle()
                bundle.putParcelableArrayList(KEY_SELECTED_FILES, selectedFiles)
                intent.putExtras(bundle)
            }
            PATH_WEB_SHARE -> {
                val bundle = Bundle()
                bundle.putParcelableArrayList(KEY_SELECTED_FILES, selectedFiles)
                intent.putExtras(bundle)
            }
            PATH_SOUND -> {
                val bundle = Bundle()
                bundle.putParcelableArrayList(KEY_SELECTED_FILES, selectedFiles)
                intent.putExtras(bundle)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result for the browser request is handled here. Every other request, and a
        // cancelled browser, goes to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REVERSE_SHARE_CODE) {
                // Each result overwrites isFilePath, so it reflects only the latest browser
                // selection, not every file already in the list.
                isFilePath =
                    data?.getStringExtra("key.selected.list.type") == "key.selected.list.type.filepath"
                data?.let {
                    val selectedList =
                        it.getParcelableArrayListExtra<Sendable>("key.selected.list")
                    var count = 0
                    selectedList?.let { list ->
                        list.forEach { sendable ->
                            count += 1
                            // Files already present by path are skipped. Picking the same file
                            // twice keeps one copy, but the logged count still includes both
                            // picks.
                            if (pathNameMap.containsKey(sendable.path).not()) {
                                selectedFiles.add(sendable)
                                pathNameMap[sendable.path] = sendable.name
                            }
                        }
                        getAttributes(count)?.let { attributes: HashMap<String, Any> ->
                            Analytics.trackEvent(
                                EventNames.EVENT_SHARE_VIA_FILES_ADDED,
                                attributes
                            )
                        }
                        selectedCountTextView?.text =
                            resources.getQuantityString(
                                R.plurals.send_urls_button_text,
                                selectedFiles.size,
                                selectedFiles.size
                            )
                        setupRecyclerView(selectedFiles)
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun showExplorer() {
        val intent = Intent(this, ListActivity::class.java)
        // Marks this screen as the source for ListActivity. Its answer comes back to
        // onActivityResult under REVERSE_SHARE_CODE.
        intent.putExtra("key.source.screen", "SHARE_VIA_SCREEN")
        startActivityForResult(intent, REVERSE_SHARE_CODE)
    }

    /**
     * Shared by back and up: opens the connection screen and removes this activity.
     */
    private fun goToHomeActivity() {
        startActivity(Intent(this, ConnectionActivity::class.java))
        finish()
    }

    /**
     * Builds the analytics attributes with the file count as the only entry. It never returns
     * null.
     */
    private fun getAttributes(count: Int): HashMap<String, Any>? {
        val map = hashMapOf<String, Any>()
        map[EventNames.PARAMETER_FILE_COUNT] = count
        return map
    }
}
