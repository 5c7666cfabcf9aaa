/*
 * Dagger component that injects MainModule's presenter, view size and fragments into MainActivity.
 */
package com.midaza.dottoolclient.di

import com.midaza.dottoolclient.di.module.MainModule
import com.midaza.dottoolclient.view.impl.MainActivity

import dagger.Component

@Component(modules = [MainModule::class])
interface MainComponent {
    fun inject(activity: MainActivity)
}
