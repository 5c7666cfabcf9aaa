/*
 * Provides MainActivity's dependencies: a presenter bound to the view given at construction, a
 * page count qualified by the VIEW_SIZE name, and the list of sub-fragments.
 */
package com.midaza.dottoolclient.di.module

import com.midaza.dottoolclient.presenter.MainViewPresenterImpl
import com.midaza.dottoolclient.view.MainView
import com.midaza.dottoolclient.view.impl.MainFragment
import com.midaza.dottoolclient.view.impl.fragment.MainOrderFragment
import com.midaza.dottoolclient.view.impl.fragment.MainUserFragment

import dagger.Module
import dagger.Provides

import javax.inject.Named

@Module
class MainModule(private val view: MainView) {
    @Provides
    fun providePresenter(): MainView.MainViewPresenter {
        return MainViewPresenterImpl(view)
    }

    @Provides
    @Named(VIEW_SIZE)
    fun provideViewSize(): Int{
        // Equals the number of fragments provideSubFragment returns.
        return 2
    }

    @Provides
    fun provideSubFragment(): ArrayList<MainFragment>{
        // Unscoped, so every injection creates fresh fragment instances.
        return arrayListOf(
            MainOrderFragment(),
            MainUserFragment())
    }

    companion object {
        const val VIEW_SIZE = "ViewSize"
    }
}
