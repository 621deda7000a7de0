/*
 * Shows one tab's files. On creation it reads its FileType from the arguments and queries
 * MediaStore's Files table once into items, which a RecyclerView adapter renders. Each item gets
 * click and long-click actions that forward to the host activity when it implements
 * ContainerInterface. Selection therefore lives in the activity, while the holder only mirrors
 * each item's selected flag into the row's activated state. Fragments must be built with
 * newInstance, because onCreate requires the file-type argument.
 */
package com.ralnotor.filebrowser2.ui.main

import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralnotor.R
import com.ralnotor.filebrowser2.ContainerInterface
import com.ralnotor.filebrowser2.ui.main.model.Displayable
import java.io.File

/**
 * One tab of the file browser: the files of one [FileType] from MediaStore.
 */
class PlaceholderFragment : Fragment() {

    /**
     * Filled once in onCreate, before onCreateView hands it to the adapter; it is not reloaded
     * when the view is recreated.
     */
    private val items = ArrayList<Displayable>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws for a fragment built without arguments.
        loadFiles(requireArguments().getSerializable(ARG_FILE_TYPE) as FileType)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_file_list, container, false)
        val recyclerView = root.findViewById<RecyclerView>(R.id.file_list)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = DisplayableAdapter(items)
        return root
    }

    /**
     * Photo, Video and Music are their MediaStore media types; Other is every other file.
     */
    private fun loadFiles(fileType: FileType) {
        val mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE
        val image = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString()
        val video = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString()
        val audio = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO.toString()
        val selection = when (fileType) {
            // For Other, three placeholders exclude all three media types, so for example a
            // document whose media type is none is kept.
            FileType.Other -> "$mediaType != ? AND $mediaType != ? AND $mediaType != ?"
            else -> "$mediaType = ?"
        }
        // The arguments match the placeholders above: one for a single type, three for Other.
        val selectionArgs = when (fileType) {
            FileType.Photo -> arrayOf(image)
            FileType.Video -> arrayOf(video)
            FileType.Music -> arrayOf(audio)
            FileType.Other -> arrayOf(image, video, audio)
        }
        val projection = arrayOf(
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME
        )
        // Newest files come first.
        val orderBy = "${MediaStore.MediaColumns.DATE_ADDED} DESC"
        // use closes the cursor; a null cursor leaves the tab empty.
        requireContext().contentResolver.query(
            MediaStore.Files.getContentUri("external"), projection, selection, selectionArgs, orderBy
        )?.use { cur ->
            while (cur.moveToNext()) {
                // Rows without a path are skipped.
                val path = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DATA)) ?: continue
                // The Files table also holds folders
                if (!File(path).isFile) continue
                // Falls back to the file's own name when the display name column is null.
                val name = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
                    ?: File(path).name
                // Every item starts unselected, so selection is not carried over to a newly
                // created fragment.
                val displayable = Displayable(name, path, false, null, fileType)
                displayable.onClickAction = {
                    (activity as? ContainerInterface)?.onDisplayableClicked(it)
                }
                // The holder's second argument is ignored and the item's current selected flag is
                // passed as wasSelected, so the activity selects the item only if it was not
                // already selected.
                displayable.onLongClickAction = { item, _, view ->
                    (activity as? ContainerInterface)?.onDisplayableLongClicked(item, item.selected, view)
                }
                items.add(displayable)
            }
        }
    }

    private class DisplayableAdapter(val items: List<Displayable>) :
        RecyclerView.Adapter<DisplayableViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DisplayableViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_displayable, parent, false)
            return DisplayableViewHolder(view)
        }

        override fun onBindViewHolder(holder: DisplayableViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size
    }

    private class DisplayableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.file_icon)
        private val name: TextView = itemView.findViewById(R.id.file_name)

        fun bind(item: Displayable) {
            // The icon is chosen by the item type's index in TAB_TYPES, so TAB_RESOURCES must keep
            // the same order; for example, Music is index 2, giving tab_icon_music.
            icon.setImageResource(TAB_RESOURCES[TAB_TYPES.indexOf(item.fileType)])
            name.text = item.name
            // Set on every bind because holders are reused for other items.
            itemView.isActivated = item.selected
            itemView.setOnClickListener {
                item.onClickAction(item)
                // Re-read after the callback, which toggles selected through the activity; with no
                // ContainerInterface host nothing changes.
                itemView.isActivated = item.selected
            }
            itemView.setOnLongClickListener {
                item.onLongClickAction(item, true, itemView)
                itemView.isActivated = item.selected
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }
    }

    companion object {
        private const val ARG_FILE_TYPE = "file_type"

        /**
         * The type is stored in the arguments, which are kept when the fragment is recreated.
         */
        @JvmStatic
        fun newInstance(fileType: FileType): PlaceholderFragment {
            return PlaceholderFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_FILE_TYPE, fileType)
                }
            }
        }
    }
}
