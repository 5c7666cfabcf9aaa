/*
 * Shows the current user's completed tasks in a list that is filled from one server request made
 * when the screen is created. onCreate binds the views and attaches an empty adapter before it
 * requests, so the response handler can fill the adapter and switch between the list and the
 * empty-data tip. The request runs on the computation scheduler and reports on the main thread.
 * Its subscription is kept in disposable and disposed on back click or in onDestroy, so no result
 * reaches the views after the screen closes.
 */
package com.midaza.dottoolclient.view.impl

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.midaza.dottoolclient.App
import com.midaza.dottoolclient.R
import com.midaza.dottoolclient.api.DotServiceConfig
import com.midaza.dottoolclient.base.BaseActivity
import com.midaza.dottoolclient.factory.ServiceFactory
import com.midaza.dottoolclient.model.ApiResult
import com.midaza.dottoolclient.model.CompleteTaskModel
import com.midaza.dottoolclient.utils.NetUtils
import com.midaza.dottoolclient.view.adapter.CompleteTaskAdapter
import com.midaza.dottoolclient.view.widget.TitleBarView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

class CompleteTaskActivity : BaseActivity() {
    private lateinit var titleBar: TitleBarView
    private lateinit var lvFinishedTasks: ListView
    private lateinit var tvDataTip: TextView
    /**
     * Nullable even though initView always sets it, so every use goes through ?.
     */
    private var adapter: CompleteTaskAdapter? = null
    /**
     * Subscription of the single task request; stays null if the request returns early.
     */
    private var disposable: Disposable? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete_tasks)
        // Must run before the request, because the response handler writes to the lateinit views
        // set here.
        initView()
        requestCompleteTasks()
    }

    private fun initView() {
        titleBar = findViewById(R.id.titleBarView)
        lvFinishedTasks = findViewById(R.id.lvFinishedTasks)
        tvDataTip = findViewById(R.id.tvDataTip)
        titleBar.setOnGoBackClick { this.onGoBackClick() }
        titleBar.setTitle(getString(R.string.finished_order))
        adapter = CompleteTaskAdapter(context())
        lvFinishedTasks.adapter = adapter
    }

    private fun requestCompleteTasks() {
        if (!NetUtils.isNetworkAvailable(this)) {
            showMsg("当前没有网络连接，请检查网络")
            return
        }

        // With no current user, the request ends quietly, with no message and the list left empty.
        val user = App.instance?.currentUser ?: return
        disposable = ServiceFactory.create(DotServiceConfig::class.java)
                .getDotsByUserId(user.userId.toInt())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { result: ApiResult<ArrayList<CompleteTaskModel>> ->
                    if (result.checkSelf()) {
                        // Replacing the data even for an empty result clears any rows already
                        // shown.
                        adapter?.replaceData(result.data)
                        if (result.data.isEmpty()) {
                            lvFinishedTasks.visibility = View.GONE
                            tvDataTip.visibility = View.VISIBLE
                        } else {
                            lvFinishedTasks.visibility = View.VISIBLE
                            tvDataTip.visibility = View.GONE
                        }
                    } else {
                        // A result that fails checkSelf shows the server's own message, while
                        // stream errors go to the second consumer and show a fixed text.
                        showMsg(result.message)
                    }
                }, Consumer { showMsg("访问服务器出错!") })
    }



    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    private fun onGoBackClick() {
        // After onGoBackClick disposes, onDestroy calls dispose again, which RxJava treats as a
        // no-op.
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
        finish()
    }

    companion object {

        fun startFinishedTask(context: Context) {
            context.startActivity(Intent(context, CompleteTaskActivity::class.java))
        }
    }
}
