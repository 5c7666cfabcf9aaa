/*
 * Keeps beacon dot marks on the map in step with an in-memory list. Each added beacon becomes a
 * MidazaDotMark that is stored in markList and handed to the controller as an overlay. Every
 * lookup scans that list by beaconInfo equality, and removals take the mark out of both the list
 * and the map. The manager itself is registered as each new mark's click listener and forwards
 * clicks to the callback set through setMarkClickListener.
 */
package com.midaza.lib_palmapsdk

import android.content.Context
import android.view.View

import com.midaza.lib_mapmodule.IBeaconMarkManager
import com.midaza.lib_mapmodule.IMapController
import com.midaza.model.BeaconInfo

class MidazaBeaconMarkManager(private val context: Context, private val mapController: IMapController) :
        IBeaconMarkManager, View.OnClickListener {

    /**
     * Insertion order decides which mark lookups return first, and searches are linear scans.
     */
    private val markList = ArrayList<MidazaDotMark>()

    /**
     * With this empty default, clicks made before setMarkClickListener is called do nothing.
     */
    private var dotMarkClickListener: (BeaconInfo) -> Unit = {}

    override fun addDotMark(beaconInfo: BeaconInfo, state: IBeaconMarkManager.State, showMinor: Boolean) {
        val mark = createDotMark(beaconInfo)

        // A null mark means createDotMark found it already listed, so the existing mark is updated
        // in place instead of adding a second overlay.
        if (mark != null) {
            mark.showMinor = showMinor
            markList.add(mark)
            mapController.addOverLayer(mark)
            mark.state = state
        } else {
            findDotMark(beaconInfo)!!.apply {
                this.beaconInfo = beaconInfo
                this.state = state
            }
            // An updated mark is not re-added, so the map is refreshed explicitly to redraw it.
            mapController.refreshMap()
        }
    }

    /**
     * Only the first mark whose beaconInfo matches is removed; nothing happens if none matches.
     */
    override fun removeDotMark(beaconInfo: BeaconInfo) {
        val iterator = markList.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (next.beaconInfo != beaconInfo) {
                continue
            }
            iterator.remove()
            mapController.removeOverLayer(next)
            break
        }
    }

    /**
     * This only sets the flag on each mark and, unlike the update path in addDotMark, calls no map
     * refresh.
     */
    override fun showMinor() {
        for (mark in markList) {
            mark.showMinor = true
        }
    }

    /**
     * If the beacon has no mark, the call is silently ignored.
     */
    override fun setDotMarkState(beaconInfo: BeaconInfo, state: IBeaconMarkManager.State) {
        findDotMark(beaconInfo)?.apply {
            this.state = state
        }
    }

    override fun reSetDotMarkState(beaconInfo: BeaconInfo) {
        findDotMark(beaconInfo)?.reSetState()
    }

    override fun checkBeaconExists(beaconInfo: BeaconInfo): Boolean {
        return findDotMark(beaconInfo) != null
    }

    override fun removeAll() {
        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // inside a for-each loop would throw.
        val iterator = markList.iterator()
        while (iterator.hasNext()) {
            val mark = iterator.next()
            iterator.remove()
            mapController.removeOverLayer(mark)
        }
    }

    /**
     * If several marks share a minor, the earliest added one is returned.
     */
    override fun findBeaconByMinor(minor: Int): BeaconInfo? {
        for (mark in markList) {
            if (mark.beaconInfo.minor == minor) {
                return mark.beaconInfo
            }
        }
        return null
    }

    override fun hideMinor() {
        for (mark in markList) {
            mark.showMinor = false
        }
    }

    override fun setMarkClickListener(dotMarkClickListener: (BeaconInfo) -> Unit) {
        this.dotMarkClickListener = dotMarkClickListener
    }

    /**
     * A fresh mark is built on every call, and only a mark not already listed gets this manager as
     * its click listener.
     */
    private fun createDotMark(beaconInfo: BeaconInfo): MidazaDotMark? {
        val mark = MidazaDotMark(context, beaconInfo)
        if (!markList.contains(mark)) {
            mark.setOnClickListener(this)
        } else {
            return null
        }
        return mark
    }

    private fun findDotMark(beaconInfo: BeaconInfo): MidazaDotMark? {
        for (mark in markList) {
            if (mark.beaconInfo == beaconInfo) {
                return mark
            }
        }
        return null
    }

    /**
     * Clicks from views that are not MidazaDotMark are ignored.
     */
    override fun onClick(v: View?) {
        if (v is MidazaDotMark) {
            // This passes the mark's current beaconInfo, which addDotMark may have replaced since
            // the mark was created.
            dotMarkClickListener(v.beaconInfo)
        }
    }
}
