package com.gallanor.danalockde

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Wraps a RecyclerView adapter and puts a header row (the layout sectionResourceId, its title in
 * textResourceId) before the rows where a section starts. Section.firstPosition is a row index of
 * the wrapped adapter; sections at the same index each get a header.
 */
class SimpleSectionedRecyclerViewAdapter(context: Context, private val sectionResourceId: Int, private val textResourceId: Int, baseAdapter: RecyclerView.Adapter<*>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Header rows use view type 0. The wrapped adapter's types are shifted by +1 here and
         * shifted back in onCreateViewHolder.
         */
        private const val SECTION_TYPE = 0
    }

    class Section(val firstPosition: Int, val title: CharSequence) {
        var sectionedPosition = 0
    }

    class SectionViewHolder(view: View, textResourceId: Int) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(textResourceId)
    }

    private val inflater = LayoutInflater.from(context)
    @Suppress("UNCHECKED_CAST")
    private val base = baseAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
    private var sections = ArrayList<Section>()

    fun setSections(newsections: Array<Section>) {
        sections = ArrayList(newsections.sortedBy { it.firstPosition })
        // offset counts the headers before this one. For sections at 0 and 3, headers go to
        // positions 0 and 4.
        sections.forEachIndexed { offset, section -> section.sectionedPosition = section.firstPosition + offset }
        notifyDataSetChanged()
    }

    private fun sectionAt(position: Int): Section? = sections.firstOrNull { it.sectionedPosition == position }

    // the wrapped adapter's row index for a position of this adapter
    private fun basePosition(position: Int): Int = position - sections.count { it.sectionedPosition <= position }

    override fun getItemViewType(position: Int): Int =
        if (sectionAt(position) != null) SECTION_TYPE else base!!.getItemViewType(basePosition(position)) + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == SECTION_TYPE) SectionViewHolder(inflater.inflate(sectionResourceId, parent, false), textResourceId)
        else base!!.onCreateViewHolder(parent, viewType - 1)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val section = sectionAt(position)
        if (section != null) (holder as SectionViewHolder).title.text = section.title
        else base!!.onBindViewHolder(holder, basePosition(position))
    }

    /**
     * Every section adds one header row.
     */
    override fun getItemCount(): Int = (base?.itemCount ?: 0) + sections.size
}
