package com.ralnotor.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ralnotor.R

/**
 * Arguments key holding the file paths.
 */
private const val ARG_FILES = "param1"

/**
 * A simple [Fragment] subclass.
 */
class PlaceHolderFragment(list: ArrayList<String>? = null) : Fragment() {

    private var list: ArrayList<String>? = null

    private var recyclerView: RecyclerView? = null

    init {
        // Keeping the paths in arguments ties them to the fragment; a null list is stored as null.
        // A fragment re-created by the fragment manager, with no list, gets its saved arguments.
        this.arguments = Bundle().apply {
            putStringArrayList(ARG_FILES, list)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var root = inflater.inflate(R.layout.fragment_place_holder, container, false)
        recyclerView = root.findViewById(R.id.history_files_recycler_view)
        setupRecyclerView()
        return root
    }

    private fun setupRecyclerView() {
        // Two columns to match the half-width cells FilesAdapter sizes.
        this.recyclerView?.layoutManager = GridLayoutManager(this.requireContext(), 2)
        this.arguments?.let {
            // Plain let, so this also runs when the list is missing, and an empty adapter is set
            // instead.
            it.getStringArrayList(ARG_FILES).let {
                this.list = it
                this.recyclerView?.adapter = FilesAdapter(
                    this.list ?: ArrayList(),
                    Glide.with(this@PlaceHolderFragment.requireContext())
                )
            }
        }
    }
}
