/*
 * Main screen view contract whose presenter adds nothing to BasePresenter.
 */
package com.midaza.dottoolclient.view

interface MainView : BaseView {
    interface MainViewPresenter : BaseView.BasePresenter
}
