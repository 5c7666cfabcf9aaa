/*
 * Shows the current user's task list from DotServiceConfig, with pull-to-refresh and a local
 * search box. onViewCreated binds the views and wires search, clear, item-click and scroll
 * listeners. onResume and onHiddenChanged both call requestDotTaskList. On success it drops some
 * items, gives the rest to the adapter and stores them as both the search source and the full
 * list. show and hide drive the refresh spinner around each request, and the shared handler hides
 * the short-lived tvTip after 1500 ms.
 */
package com.midaza.dottoolclient.view.impl.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.midaza.dottoolclient.App
import com.midaza.dottoolclient.R
import com.midaza.dottoolclient.api.DotServiceConfig
import com.midaza.dottoolclient.factory.ServiceFactory
import com.midaza.dottoolclient.model.DotTaskModel
import com.midaza.dottoolclient.utils.Log
import com.midaza.dottoolclient.utils.NetUtils
import com.midaza.dottoolclient.utils.toast
import com.midaza.dottoolclient.view.adapter.OrderListAdapter
import com.midaza.dottoolclient.view.impl.DotTaskDetailsActivity
import com.midaza.dottoolclient.view.impl.MainFragment
import com.midaza.dottoolclient.view.widget.TitleBarView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

@SuppressLint("ValidFragment")
/**
 * 采样打点列表的页面
 *
 */
class MainOrderFragment : MainFragment() {

    /**
     * Bound to the thread that builds the fragment; only used to hide tvTip after a delay, and its
     * pending callbacks are cleared when hidden and in onDestroy.
     */
    private val handler = Handler()
    private lateinit var tvTip: TextView
    private lateinit var tvDataTip: TextView
    private lateinit var dotListView: ListView
    private lateinit var refreshLayout: SwipeRefreshLayout
    private var adapter: OrderListAdapter? = null
    /**
     * The one request in flight, kept so a new request or onDestroy can dispose it.
     */
    private var disposable: Disposable? = null
    private lateinit var mListEt: EditText
    private lateinit var mListSearchTv: TextView
    private lateinit var mListClearTv: TextView
    /**
     * After each successful fetch this and mAllListDataList reference the same list object; the
     * clear button restores mAllListDataList into the adapter.
     */
    var mListDataList = ArrayList<DotTaskModel>()
    var mAllListDataList = ArrayList<DotTaskModel>()
    /**
     * Collects name matches for one search click and is emptied at the start of each click.
     */
    private var mSearchList = ArrayList<DotTaskModel>()

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater!!.inflate(R.layout.fragment_dot, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log(this, "onViewCreated")
        val titleBarView = view?.findViewById<TitleBarView>(R.id.titleBarView)!!
        tvTip = view.findViewById(R.id.tvTip) as TextView
        tvDataTip = view.findViewById(R.id.tvDataTip) as TextView
        dotListView = view.findViewById(R.id.dotListView) as ListView
        refreshLayout = view.findViewById(R.id.refreshLayout) as SwipeRefreshLayout

        mListEt = view.findViewById(R.id.id_list_et) as EditText
        mListSearchTv = view.findViewById(R.id.id_list_search) as TextView
        mListClearTv = view.findViewById(R.id.id_list_clear) as TextView

        // Empty text does nothing. Items are scanned in order: the first exact bdId match goes to
        // adapter.search and returns at once, and earlier name matches are dropped. Otherwise
        // every item whose name contains the text is shown. For example, "A" over names "AB" and
        // "CD" shows only "AB". With no match the list stays as it was and a toast is shown.
        mListSearchTv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                mSearchList.clear()
                if (!TextUtils.isEmpty(mListEt.text.toString())) {
                    for (model in mListDataList) {
                        if (mListEt.text.toString() == model.bdId) {
                            adapter?.search(model)
                            return
                        } else if (model.name.contains(mListEt.text.toString())) {
                            mSearchList.add(model)
                        }
                    }
                    if (mSearchList.size > 0) {
                        adapter?.replaceData(mSearchList)
                    } else {
                        toast("没有找到相应的订单信息")
                    }
                }
            }
        })

        mListClearTv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                mListEt.setText("")
                adapter?.replaceData(mAllListDataList)
            }
        })

        // Fresh empty lists, so a search before the first response finds nothing.
        mListDataList = ArrayList<DotTaskModel>()
        mAllListDataList = ArrayList<DotTaskModel>()

        titleBarView.goBackVisible(false)
        val title = getString(R.string.order_list)
        titleBarView.setTitle(title)
        refreshLayout.setOnRefreshListener {
            requestDotTaskList()
        }
        adapter = OrderListAdapter(activity)
        dotListView.adapter = adapter
        // The position is resolved through the adapter; a null result opens nothing.
        dotListView.setOnItemClickListener { _, _, position, _ ->
            adapter?.getDataAtPosition(position)?.let {
                goDotTaskDetails(it)
            }
        }

        dotListView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

            }

            // Pull-to-refresh is allowed only when the first row is at the very top. With no child
            // views, such as an empty list, it stays disabled.
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                var enable = false
                if (dotListView != null && dotListView.childCount > 0) {
                    // check if the first item of the list is visible  
                    val firstItemVisible = dotListView.firstVisiblePosition == 0
                    // check if the top of the first item is visible  
                    val topOfFirstItemVisible = dotListView.getChildAt(0).top == 0
                    // enabling or disabling the refresh layout  
                    enable = firstItemVisible && topOfFirstItemVisible
                }
                refreshLayout.isEnabled = enable
            }
        })
    }

    /**
     * Refetches on every resume. tvTip is shown only while the empty-data tip is hidden, then
     * hidden again after 1500 ms.
     */
    override fun onResume() {
        super.onResume()
        requestDotTaskList()

        if (tvDataTip.visibility == View.GONE) {
            tvTip.visibility = View.VISIBLE
        }
        handler.postDelayed({
            tvTip.visibility = View.GONE
        }, 1500)
    }

    /**
     * Refetches whether the fragment is being hidden or shown; on hide, any pending tip-hide
     * callback is removed.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        requestDotTaskList()
        if (hidden){
            tvTip.visibility = View.GONE
            handler.removeCallbacksAndMessages(null)
        }else {
            if (tvDataTip.visibility == View.GONE) {
                tvTip.visibility = View.VISIBLE
            }
            handler.postDelayed({
                tvTip.visibility = View.GONE
            }, 1500)
        }

    }

    /**
     * Removes pending delayed posts and ends the request before the fragment goes away.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        disposable?.dispose()
        super.onDestroy()
    }

    private fun goDotTaskDetails(dotTaskModel: DotTaskModel) {
        DotTaskDetailsActivity.showDotTaskDetails(activity, dotTaskModel.id.toString(), dotTaskModel.mapId.toString())
    }

    /**
     * When offline, it shows a message, stops the spinner and returns without a request, leaving
     * any earlier disposable as it was.
     */
    private fun requestDotTaskList() {
        if (!NetUtils.isNetworkAvailable(activity)) {
            showMsg("当前没有网络连接，请检查网络")
            hide()
            return
        }
        show()
        // With no current user no request is made and disposable is set to null. A request still
        // pending is disposed first.
        disposable?.dispose()
        // The !! on userId follows the null check on currentUser. The network call runs on a new
        // thread and results come back on the main thread.
        disposable = if (App.instance?.currentUser != null)
            ServiceFactory.create(DotServiceConfig::class.java).getTasksByUserId(App.instance?.currentUser?.userId!!)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        if (result.checkSelf()) {
                            val iterator = result.data.iterator()

                            while (iterator.hasNext()) {
                                val item = iterator.next()
                                // Items whose tState is 2 are removed in place from result.data,
                                // so neither the adapter nor the cached lists ever hold them.
                                if (item.tState == 2) {
                                    iterator.remove()
                                }
                            }
                            adapter?.replaceData(result.data)
                            mListDataList.clear()
                            mAllListDataList.clear()
                            mListDataList = result.data
                            mAllListDataList = result.data
                            // An empty result swaps the list for tvDataTip, and a visible
                            // tvDataTip also keeps onResume from showing tvTip.
                            if (result.data.isEmpty()) {
                                dotListView.visibility = View.GONE
                                tvDataTip.visibility = View.VISIBLE
                            } else {
                                dotListView.visibility = View.VISIBLE
                                tvDataTip.visibility = View.GONE
                            }
                        } else toast("请求网络数据失败")
                        // The spinner is stopped on success, on a failed checkSelf, and in the
                        // error callback.
                        hide()
                    }, {
                        toast("请求网络数据失败")
                        hide()
                    })
        else null
    }

    private fun show() {
        // Setting isRefreshing is posted so it applies after the layout pass. Disabling the layout
        // blocks a second pull while the request runs.
        refreshLayout.post { refreshLayout.isRefreshing = true }
        refreshLayout.isEnabled = false
    }

    private fun hide() {
        // Re-enables pulling at once; the spinner is cleared through the same post queue, so it
        // runs after any pending show post.
        refreshLayout.isEnabled = true
        refreshLayout.post { refreshLayout.isRefreshing = false }
    }
}
