/*
 * Fills MainActivity's injected fields for Dagger. injectMembers first lets the BaseActivity
 * injector fill the inherited members, then takes a presenter and a MainFragment list from their
 * providers. The static inject methods each set a single field directly, without a provider.
 * create is the factory that wires the three dependencies.
 */
package com.midaza.dottoolclient.view.impl;

import com.midaza.dottoolclient.base.BaseActivity;
import com.midaza.dottoolclient.view.MainView;

import dagger.MembersInjector;

import java.util.ArrayList;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {

    private final MembersInjector<BaseActivity> supertypeInjector;
    private final Provider<MainView.MainViewPresenter> presenterProvider;
    private final Provider<ArrayList<MainFragment>> subFragmentProvider;

    public MainActivity_MembersInjector(MembersInjector<BaseActivity> supertypeInjector, Provider<MainView.MainViewPresenter> presenterProvider, Provider<ArrayList<MainFragment>> subFragmentProvider) {
        // Java asserts run only when assertions are enabled; otherwise a null provider is stored
        // and fails on the first injectMembers call.
        assert supertypeInjector != null;
        this.supertypeInjector = supertypeInjector;
        assert presenterProvider != null;
        this.presenterProvider = presenterProvider;
        assert subFragmentProvider != null;
        this.subFragmentProvider = subFragmentProvider;
    }

    @Override
    public void injectMembers(MainActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Superclass members are injected before MainActivity's own fields.
        supertypeInjector.injectMembers(instance);
        // get() is called on every injectMembers call. Whether it returns a new object or a shared
        // one depends on how the provider is scoped.
        instance.presenter = presenterProvider.get();
        instance.subFragment = subFragmentProvider.get();
    }

    public static void injectPresenter(MainActivity instance, MainView.MainViewPresenter presenter) {
        instance.presenter = presenter;
    }

    public static void injectSubFragment(MainActivity instance, ArrayList<MainFragment> subFragment) {
        instance.subFragment = subFragment;
    }

    public static MembersInjector<MainActivity> create(MembersInjector<BaseActivity> supertypeInjector, Provider<MainView.MainViewPresenter> presenterProvider, Provider<ArrayList<MainFragment>> subFragmentProvider) {
        return new MainActivity_MembersInjector(supertypeInjector, presenterProvider, subFragmentProvider);
    }
}
