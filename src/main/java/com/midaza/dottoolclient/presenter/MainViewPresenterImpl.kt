/*
 * Presenter for the main view, adding nothing beyond the inherited disposal helper.
 */
package com.midaza.dottoolclient.presenter

import com.midaza.dottoolclient.view.MainView

class MainViewPresenterImpl : MainView.MainViewPresenter {



    constructor(view: MainView)


}
