/*
 * Shows a drag preview with up to three thumbnails and a count of the files being dragged. addFile
 * and removeFile keep filesList in step with the count text and the image slots. Thumbnails come
 * from FileThumbnailGenerator and are loaded through Glide. The layout must be inflated in init
 * before any method touches the lateinit views.
 */
package com.ralnotor.gallery.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.ralnotor.R
import com.ralnotor.gallery.FileThumbnailGenerator

class ShadowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    lateinit var image1: ImageView
    lateinit var image2: ImageView
    lateinit var image3: ImageView
    lateinit var countText: TextView
    val filesList = ArrayList<String>()

    init {
        init()
    }

    /**
     * Inflates the layout into this view itself, attaching the children so that findViewById can
     * resolve them.
     */
    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.layout_shadow, this, true)
        image1 = findViewById(R.id.image1)
        image2 = findViewById(R.id.image2)
        image3 = findViewById(R.id.image3)
        countText = findViewById(R.id.countText)
    }

    fun clearAllFiles() {
        filesList.clear()
        countText.text = ""
        image1.setImageDrawable(null)
        image2.setImageDrawable(null)
        image3.setImageDrawable(null)
    }

    /**
     * Removing an address not in the list changes nothing but still refreshes the count and images.
     */
    fun removeFile(address: String) {
        filesList.remove(address)
        countText.text = filesList.size.toString()
        // clear the slots beyond the remaining file count
        val listOfImage = when (filesList.size) {
            0 -> listOf(image1, image2, image3)
            1 -> listOf(image2, image3)
            2 -> listOf(image3)
            else -> listOf<ImageView>()
        }
        for (image in listOfImage)
            image.setImageDrawable(null)
        // reload the slots the remaining files now hold: the first, the second and the last
        filesList.getOrNull(0)?.let { loadThumbnailToGlide(context, it, image1) }
        filesList.getOrNull(1)?.let { loadThumbnailToGlide(context, it, image2) }
        // With more than three files, the third slot shows the last file. This matches addFile,
        // which puts every file after the second into image3.
        if (filesList.size > 2) loadThumbnailToGlide(context, filesList.last(), image3)
    }

    fun addFile(address: String) {
        // Duplicate addresses are ignored, so the count never includes an address twice.
        if (!filesList.contains(address))
            filesList.add(address)
        else return

        countText.text = filesList.size.toString()
        // Example: the first file goes to image1 and the second to image2. The third and every
        // later file go to image3, replacing whatever it showed.
        val image = when (filesList.size) {
            1 -> image1
            2 -> image2
            else -> image3
        }
        image.setImageResource(R.drawable.filter_audio)
        loadThumbnailToGlide(context, address, image)
    }

    /**
     * The context argument is passed to the thumbnail generator, while Glide binds to the
     * ImageView's own context.
     */
    private fun loadThumbnailToGlide (context: Context, address: String, image: ImageView) {
        Glide.with(image.context)
            .asBitmap()
            .error(R.drawable.ic_error)
            .load(FileThumbnailGenerator.generateThumbnail(context, address))
            .into(image)
    }

}
