/*
 * Binds a list of completed-task records to list rows for an Android list view. replaceData copies
 * the caller's records into the adapter's own list and requests a redraw. The view then calls
 * getCount and getView, which reads each record through getItem and fills a recycled or newly
 * inflated row. Each row's views are looked up once and kept in a ViewHolder stored as the row's
 * tag, so later rebinds skip those lookups.
 */
package com.midaza.dottoolclient.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.midaza.dottoolclient.R
import com.midaza.dottoolclient.model.CompleteTaskModel

/**
 *@Class:  CompleteTaskAdapter
 *@Description: adapter
 */
class CompleteTaskAdapter(val context: Context) : BaseAdapter() {

    /**
     * Owned by the adapter and refilled in place by replaceData, so getCount and getItem always
     * read the same list.
     */
    private var taskModelList = ArrayList<CompleteTaskModel>()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        lateinit var holder: ViewHolder
        var view: View?
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_list_complete_task, parent, false)
            holder = ViewHolder(view!!)
            // Storing the holder as the tag is what lets the recycled branch below recover it with
            // a cast.
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val item = getItem(position)
        // The shown index is 1-based: position 0 displays "1".
        holder.tvIndex.text = (position + 1).toString()
        // Each label is built by passing one field value into a string resource's format pattern.
        holder.tvMapId.text = String.format(context.getString(R.string.map_id_colon), item.mapid)
        holder.tvMapName.text = String.format(context.getString(R.string.map_name_colon), item.mapName)
        // Version id and name are joined first so the pattern still gets a single argument, e.g.
        // id 3 and name "beta" give "3 - beta".
        holder.tvVersion.text = String.format(context.getString(R.string.version_info_colon), "${item.versionId} - ${item.versionName}")
        holder.tvFinishedTime.text = String.format(context.getString(R.string.complete_time_colon), item.creatTime)
        // Progress reads count over allCount, e.g. 4 and 10 become "4 / 10".
        holder.tvCount.text = "${item.count} / ${item.allCount}"
        return view!!
    }

    override fun getItem(position: Int): CompleteTaskModel {
        return taskModelList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return taskModelList.size
    }

    /**
     * Copies the given elements rather than keeping the caller's list, so later changes to that
     * list reach the adapter only through another replaceData call.
     */
    fun replaceData(data: ArrayList<CompleteTaskModel>) {
        taskModelList.clear()
        taskModelList.addAll(data)
        notifyDataSetChanged()
    }

    companion object {
        /**
         * Caches the row's six TextViews, each found by id once at inflation; tvFinishedTime holds
         * the view with id tvFinishTime.
         */
        private class ViewHolder(root: View) {
            val tvIndex: TextView = root.findViewById(R.id.tvIndex)
            val tvMapId: TextView = root.findViewById(R.id.tvMapId)
            val tvMapName: TextView = root.findViewById(R.id.tvMapName)
            val tvVersion: TextView = root.findViewById(R.id.tvVersion)
            val tvFinishedTime: TextView = root.findViewById(R.id.tvFinishTime)
            val tvCount: TextView = root.findViewById(R.id.tvCount)
        }
    }
}
