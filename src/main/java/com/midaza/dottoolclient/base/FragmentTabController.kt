package com.midaza.dottoolclient.base

import android.app.Activity
import android.app.Fragment

/**
 * Puts the tab fragments into one container and shows one of them at a time; the others are only
 * hidden, so each keeps its state.
 */
class FragmentTabController(private val activity: Activity, private val containerId: Int, private val fragments: List<Fragment>) {

    private var currentTab = -1
    private var listener: (oldTab: Int, newTab: Int) -> Unit = { _, _ -> }

    fun initTab(position: Int) {
        val transaction = activity.fragmentManager.beginTransaction()
        fragments.forEach {
            transaction.add(containerId, it)
            transaction.hide(it)
        }
        transaction.show(fragments[position]).commit()
        currentTab = position
    }

    fun changeTab(position: Int) {
        if (position == currentTab || position !in fragments.indices) return
        val oldTab = currentTab
        activity.fragmentManager.beginTransaction()
                .hide(fragments[oldTab])
                .show(fragments[position])
                .commit()
        currentTab = position
        listener(oldTab, position)
    }

    fun setOnTabChangedListener(listener: (oldTab: Int, newTab: Int) -> Unit) {
        this.listener = listener
    }
}
