/*
 * Dagger component that injects UserLoginActivity from UserLoginModule, whose constructor needs
 * the login view instance.
 */
package com.midaza.dottoolclient.di

import com.midaza.dottoolclient.di.module.UserLoginModule
import com.midaza.dottoolclient.view.impl.UserLoginActivity

import dagger.Component

@Component(modules = [UserLoginModule::class])
interface UserLoginComponent {
    fun inject(userLoginActivity: UserLoginActivity)
}
