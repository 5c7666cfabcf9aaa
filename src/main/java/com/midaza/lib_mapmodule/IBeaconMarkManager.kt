/*
 * Declares how beacon dot marks are managed on a map: marks are added with a Normal, Select or
 * Error state, updated, looked up by minor, removed, and reported on click.
 */
package com.midaza.lib_mapmodule

import com.midaza.model.BeaconInfo

interface IBeaconMarkManager {

    enum class State {
        Normal, Select, Error
    }

    /**
     * When showMinor is omitted, the minor label starts hidden.
     */
    fun addDotMark(beaconInfo: BeaconInfo, state: State, showMinor: Boolean = false)

    fun removeDotMark(beaconInfo: BeaconInfo)

    fun reSetDotMarkState(beaconInfo: BeaconInfo)

    fun setDotMarkState(beaconInfo: BeaconInfo, state: State)

    fun removeAll()

    fun showMinor()

    fun hideMinor()

    fun findBeaconByMinor(minor: Int): BeaconInfo?

    fun checkBeaconExists(beaconInfo: BeaconInfo): Boolean

    fun setMarkClickListener(dotMarkClickListener: (BeaconInfo) -> Unit)
}
