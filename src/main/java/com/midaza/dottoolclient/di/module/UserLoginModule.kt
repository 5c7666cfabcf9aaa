/*
 * Gives UserLoginActivity its login presenter, built around the view passed to the module's
 * constructor; each request creates a new presenter.
 */
package com.midaza.dottoolclient.di.module

import com.midaza.dottoolclient.presenter.UserLoginPresenterImpl
import com.midaza.dottoolclient.view.UserLoginView

import dagger.Module
import dagger.Provides

@Module
class UserLoginModule(private val view: UserLoginView) {
    @Provides
    fun providePresenter(): UserLoginView.UserLoginPresenter {
        return UserLoginPresenterImpl(view)
    }
}
