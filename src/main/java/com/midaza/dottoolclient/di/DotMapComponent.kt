/*
 * Dagger component that builds DotMapModule's graph and fills DotMapActivity's injected fields.
 */
package com.midaza.dottoolclient.di

import com.midaza.dottoolclient.di.module.DotMapModule
import com.midaza.dottoolclient.view.impl.DotMapActivity

import dagger.Component

@Component(modules = [DotMapModule::class])
interface DotMapComponent {
    fun inject(activity: DotMapActivity)
}
