package com.gallanor.danalockde

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Wraps an adapter and shows a header row (sectionResourceId, its text in textResourceId) before
 * the items at each section's first position, as the settings list and the lock log use it.
 */
class SimpleSectionedRecyclerViewAdapter(context: Context, private val sectionResourceId: Int, private val textResourceId: Int,
                                         baseAdapter: RecyclerView.Adapter<*>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    @Suppress("UNCHECKED_CAST")
    private val baseAdapter = baseAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    private val inflater = LayoutInflater.from(context)
    // keyed by the header's position in this adapter
    private val sections = SparseArray<Section>()

    class Section(val firstPosition: Int, val title: CharSequence) {
        var sectionedPosition = 0
    }

    class SectionViewHolder(view: View, textResourceId: Int) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(textResourceId)
    }

    init {
        this.baseAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                notifyDataSetChanged()
            }
        })
    }

    fun setSections(newSections: Array<Section>) {
        sections.clear()
        newSections.sortedBy { it.firstPosition }.forEachIndexed { offset, section ->
            section.sectionedPosition = section.firstPosition + offset
            sections.append(section.sectionedPosition, section)
        }
        notifyDataSetChanged()
    }

    fun isSectionHeaderPosition(position: Int): Boolean = sections[position] != null

    fun sectionedPositionToPosition(sectionedPosition: Int): Int {
        var headersBefore = 0
        for (i in 0 until sections.size()) {
            if (sections.valueAt(i).sectionedPosition > sectionedPosition) break
            headersBefore++
        }
        return sectionedPosition - headersBefore
    }

    override fun getItemCount(): Int = baseAdapter.itemCount + sections.size()

    override fun getItemViewType(position: Int): Int =
        if (isSectionHeaderPosition(position)) 0 else baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == 0) SectionViewHolder(inflater.inflate(sectionResourceId, parent, false), textResourceId)
        else baseAdapter.onCreateViewHolder(parent, viewType - 1)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (isSectionHeaderPosition(position)) {
            (holder as SectionViewHolder).title.text = sections[position].title
        } else {
            baseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position))
        }
    }
}
