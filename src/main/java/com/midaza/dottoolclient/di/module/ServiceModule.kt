/*
 * Provides DotServiceConfig by passing its class to ServiceFactory.create, unscoped, so each
 * request calls the factory again.
 */
package com.midaza.dottoolclient.di.module

import com.midaza.dottoolclient.api.DotServiceConfig
import com.midaza.dottoolclient.factory.ServiceFactory

import dagger.Module
import dagger.Provides

@Module
class ServiceModule {
    @Provides
    fun provideDotService(): DotServiceConfig{
        return ServiceFactory.create(DotServiceConfig::class.java)
    }
}
