/*
 * Supplies the dot-map presenter, pairing the view passed to the module's constructor with the
 * DotServiceConfig from the included ServiceModule; nothing is scoped.
 */
package com.midaza.dottoolclient.di.module

import com.midaza.dottoolclient.api.DotServiceConfig
import com.midaza.dottoolclient.presenter.DotMapViewPresenterImpl
import com.midaza.dottoolclient.view.DotMapView

import dagger.Module
import dagger.Provides

@Module(includes = [ServiceModule::class])
class DotMapModule(private val view: DotMapView) {
    @Provides
    fun providePresenter(dotServiceConfig: DotServiceConfig): DotMapView.DotMapViewPresenter {
        return DotMapViewPresenterImpl(dotServiceConfig, view)
    }
}
