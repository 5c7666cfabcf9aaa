/*
 * Feeds a list of dot-task records to list rows that show a 1-based index and the task's name.
 * replaceData fills the list wholesale, and search narrows it to a single record. Each of the two
 * clears the backing list first and then asks the view to redraw. getView recycles rows through a
 * ViewHolder kept in the row's tag and binds a row only when getItem returns a record.
 */
package com.midaza.dottoolclient.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.midaza.dottoolclient.R
import com.midaza.dottoolclient.model.DotTaskModel

/**
 *@Class:  OrderListAdapter
 *@Description: adapter
 */
class OrderListAdapter(private val context: Context) : BaseAdapter() {
    /**
     * Backing list read by getCount, getItem and getDataAtPosition, and mutated in place by
     * replaceData and search.
     */
    private var data: ArrayList<DotTaskModel> = ArrayList()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var contentView = convertView
        val holder: ViewHolder
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.item_list_dot2, parent, false)
            holder = ViewHolder(contentView!!)
            contentView.tag = holder
        } else {
            holder = contentView.tag as ViewHolder
        }
        // run binds with the record as receiver, so name is the task's name; a null item skips
        // binding.
        getItem(position)?.run {
            holder.tvIndex.text = (position + 1).toString()
            holder.tvMapName.text = name
            // isSelected is set so that a TextView configured for marquee can scroll long names.
            holder.tvMapName.isSelected = true
        }
        return contentView!!
    }

    override fun getItem(position: Int): DotTaskModel? {
        // An empty list yields null instead of indexing, and any other position is read straight
        // from data.
        if (data.size == 0) return null
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }

    fun getDataAtPosition(position: Int): DotTaskModel? {
        return data[position]
    }

    /**
     * Replaces the list contents with the given data.
     */
    fun replaceData(d: List<DotTaskModel>) {
        data.clear()
        data.addAll(d)
        notifyDataSetChanged()
    }

    /**
     * Shows only the given search result.
     */
    fun search(d: DotTaskModel) {
        // After this, getCount is 1 and position 0 holds d until replaceData loads a full list
        // again.
        data.clear()
        data.add(d)
        notifyDataSetChanged()
    }

    companion object {
        private class ViewHolder(convertView: View) {
            val tvIndex: TextView = convertView.findViewById(R.id.tvIndex)
            val tvMapName: TextView = convertView.findViewById(R.id.tvMapName)
        }
    }
}
