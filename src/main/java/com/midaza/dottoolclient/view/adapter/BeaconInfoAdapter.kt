/*
 * ListView adapter that binds each BeaconInfo to an item_beacon_info row. It reuses a recycled row
 * when one is given and fills four text views from the list passed in.
 */
package com.midaza.dottoolclient.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.midaza.dottoolclient.R
import com.midaza.model.BeaconInfo

/**
 * Shows the scanned beacons; the list is the caller's own, so its changes show after
 * notifyDataSetChanged.
 */
class BeaconInfoAdapter(private val context: Context, private val beacons: ArrayList<BeaconInfo>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Views are looked up again on every bind, since no holder is kept on the row.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_beacon_info, parent, false)
        val beacon = getItem(position)
        view.findViewById<TextView>(R.id.tvUuid).text = beacon.uuid
        view.findViewById<TextView>(R.id.tvMajor).text = "major: ${beacon.major}"
        view.findViewById<TextView>(R.id.tvMinor).text = "minor: ${beacon.minor}"
        view.findViewById<TextView>(R.id.tvRssi).text = "rssi: ${beacon.rssi}"
        return view
    }

    override fun getItem(position: Int): BeaconInfo = beacons[position]

    /**
     * Ids are positions, so a row's id changes when rows before it are removed.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = beacons.size

    /**
     * Empties the list the caller passed in as well, since the adapter does not copy it.
     */
    fun clearAll() {
        beacons.clear()
        notifyDataSetChanged()
    }
}
