/*
 * Shows participants in a grid, labelling each cell with the user's name and phone number. Each
 * cell also has an icon whose visibility follows the admin flag. addData appends to the existing
 * list and removeItem drops one matching user, each triggering a redraw. setIsAdmin only stores
 * the flag, and getView reads it the next time it binds a cell. Cells are recycled through a
 * ViewHolder stored in the view's tag.
 */
package com.midaza.dottoolclient.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.midaza.dottoolclient.R
import com.midaza.dottoolclient.model.User

class ParticipantGridAdapter(private val context: Context) : BaseAdapter() {
    /**
     * Read by getView for each cell; it is false by default, so icons stay hidden until it is set
     * true and cells are rebound.
     */
    private var isAdmin = false
    private val data = ArrayList<User>()

    override fun getItem(position: Int): User? {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        lateinit var holder: ViewHolder
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_grid_patis, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }
        getItem(position)?.run {
            holder.tvName.isSelected = true
            // The label is the name followed by the phone in parentheses, e.g. "Lee(1234)".
            holder.tvName.text = "$userName($tel)"
            // Visibility is set on every bind, so a recycled cell does not keep the icon state of
            // an earlier user.
            holder.imgIcon.visibility = if (isAdmin) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        return view
    }

    fun setIsAdmin(isAdmin: Boolean) {
        this.isAdmin = isAdmin
    }

    /**
     * Appends rather than replaces, so adding the same list twice doubles its entries.
     */
    fun addData(data: List<User>) {
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    fun removeItem(user: User) {
        // remove matches by equals and drops only the first match, and the grid is redrawn only
        // when something was removed.
        if (this.data.remove(user)) {
            notifyDataSetChanged()
        }
    }

    companion object {
        private class ViewHolder(convertView: View) {
            val tvName: TextView = convertView.findViewById(R.id.tvName)
            val imgIcon: ImageView = convertView.findViewById(R.id.imgIcon)
        }
    }
}
