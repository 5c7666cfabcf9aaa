/*
 * Shows one dot task: it reads the task and map ids from the launching intent, fetches the task
 * details from the server on every resume, and fills the text fields and participant grid from the
 * first table record. It also gates the two navigation buttons on whether the map is cached
 * locally. checkLocalMapState enables them and hides the download button when the cache holds the
 * map, and shows that button otherwise. A download click starts a simulated progress animation and
 * a real map request, and both request callbacks stop the animation and re-run the cache check.
 */
package com.midaza.dottoolclient.view.impl

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.TextView

import com.midaza.dottoolclient.R
import com.midaza.dottoolclient.api.DotServiceConfig
import com.midaza.dottoolclient.base.BaseActivity
import com.midaza.dottoolclient.factory.ServiceFactory
import com.midaza.dottoolclient.model.DotTaskDetailsModel
import com.midaza.dottoolclient.utils.NetUtils
import com.midaza.dottoolclient.utils.toast
import com.midaza.dottoolclient.view.adapter.ParticipantGridAdapter
import com.midaza.dottoolclient.view.widget.TitleBarView
import com.midaza.lib_mapmodule.IMapDataSource
import com.midaza.lib_progressbutton.ProgressButton
import com.midaza.mapmodule.MapModuleFactory

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class DotTaskDetailsActivity : BaseActivity() {

    /**
     * Task state copied from the first table record; 0 displays as normal and any other value as
     * paused, and it is forwarded to the dot map screen.
     */
    private var state = 0

    private var dotId: String? = null
    private var mapId: String? = null
    private var buildingId: String? = null
    /**
     * Placeholder name kept until rendererDetails replaces it with the record name; it is passed
     * to both follow-up screens.
     */
    private var mapName = "地图"
    private lateinit var tvMapId: TextView
    private lateinit var tvMapName: TextView
    private lateinit var tvTaskState: TextView
    private lateinit var tvCreateTime: TextView
    private lateinit var tvDotVersionName: TextView
    private lateinit var tvDotProgress: TextView
    private lateinit var tvDotAdmin: TextView
    private lateinit var patisPateGridView: GridView
    private lateinit var btnGoDot: Button
    private lateinit var btnGoInspection: Button
    private lateinit var proBtnDownLoadMap: ProgressButton

    private var participantAdapter: ParticipantGridAdapter? = null

    private lateinit var dataSource: IMapDataSource

    companion object {
        const val ID_DOT = "ID_DOT"
        const val ID_MAP = "ID_MAP"
        /**
         * Starts this screen with both extras; onCreate finishes at once if either is absent.
         */
        fun showDotTaskDetails(context: Activity, dotId: String, mapId: String) {
            context.startActivity(Intent(context, DotTaskDetailsActivity::class.java)
                    .putExtra(ID_DOT, dotId)
                    .putExtra(ID_MAP, mapId))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dot_task_details)
        dotId = intent.getStringExtra(ID_DOT)
        mapId = intent.getStringExtra(ID_MAP)
        if (dotId == null || mapId == null) {
            finish()
            return
        }
        // Created before bindView because the download click handler and checkLocalMapState both
        // call into it.
        dataSource = MapModuleFactory.createNewIMapDataSource(this, "YOUR_MAP_KEY")
        bindView()
        initTitle()
        checkLocalMapState()
    }

    override fun onResume() {
        super.onResume()
        // Reloading here refreshes the details each time the screen returns to the foreground, for
        // example after coming back from the map screen.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // the views and the data source are missing when onCreate finished early
        if (::proBtnDownLoadMap.isInitialized) {
            proBtnDownLoadMap.removeCallbacks(mockDownLoadProgress)
        }
        disposable?.dispose()
        if (::dataSource.isInitialized) {
            dataSource.destroy()
        }
    }

    private fun loadData() {
        if (!NetUtils.isNetworkAvailable(this)) {
            showMsg("当前没有网络连接，请检查网络")
            return
        }
        // Disposing the earlier subscription keeps repeated resumes from leaving two requests
        // writing to the same views.
        disposable?.dispose()
        disposable = ServiceFactory.create(DotServiceConfig::class.java)
                .getDotTaskInfoByDotid(dotId!!)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // checkSelf chooses between rendering the payload and toasting the server
                    // message; network or parsing errors go to the second lambda instead.
                    if (it.checkSelf()) {
                        rendererDetails(it.data)
                    } else {
                        toast(this@DotTaskDetailsActivity, it.message)
                    }
                }, {
                    toast(this@DotTaskDetailsActivity, "访问服务器错误")
                })
    }

    private fun rendererDetails(data: DotTaskDetailsModel) {
        // An empty table list leaves the views at their layout defaults and keeps state, mapName
        // and buildingId unchanged.
        if (data.tableinfo.isNotEmpty()) {
            val tableInfo = data.tableinfo[0]
            state = tableInfo.state
            // Example: mapId "M1" with bdId "B2" is shown as "M1  (B2)".
            tvMapId.text = "${tableInfo.mapId}  (${tableInfo.bdId})"
            tvMapName.text = tableInfo.name
            mapName = tableInfo.name
            buildingId = tableInfo.bdId
            tvTaskState.text = getString(if (state == 0) R.string.normal else R.string.pause)
            tvCreateTime.text = tableInfo.date_Time
            tvDotVersionName.text = tableInfo.tempdotName
            tvDotProgress.text = tableInfo.count
            tvDotAdmin.text = tableInfo.username
            // A fresh adapter per response, so a reload replaces the participant list rather than
            // appending to it.
            participantAdapter = ParticipantGridAdapter(this)
            participantAdapter?.addData(data.userinfo)
            patisPateGridView.adapter = participantAdapter
        }
    }


    private var disposable: Disposable? = null

    private fun bindView() {
        tvMapId = findViewById(R.id.tvMapId)
        tvMapName = findViewById(R.id.tvMapName)
        tvTaskState = findViewById(R.id.tvTaskState)
        tvCreateTime = findViewById(R.id.tvCreateTime)
        tvDotVersionName = findViewById(R.id.tvDotVersionName)
        tvDotProgress = findViewById(R.id.tvDotProgress)
        tvDotAdmin = findViewById(R.id.tvDotAdmin)
        patisPateGridView = findViewById(R.id.patisPateGridView)
        btnGoDot = findViewById(R.id.btnGoDot)
        btnGoInspection = findViewById(R.id.btnGoInspection)
        proBtnDownLoadMap = findViewById(R.id.proBtnDownLoadMap)
        // Order on click: start the progress animation, clear the cached copy when tag is 1,
        // request the map, then disable all three buttons until a request callback re-enables
        // them.
        proBtnDownLoadMap.setOnClickListener {
            mockDownLoadMapProgress()
            // tag is 1 only after checkLocalMapState has once found the map cached.
            if (proBtnDownLoadMap.tag == 1) {
                dataSource.deleteCache(mapId)
            }
            downLoadMap2Local()
            proBtnDownLoadMap.isEnabled = false
            btnGoDot.isEnabled = false
            btnGoInspection.isEnabled = false
        }
        // Only onFinish reacts, by re-checking the cache; stop and continue need no action.
        proBtnDownLoadMap.setOnStateListener(object : ProgressButton.OnStateListener {
            override fun onFinish() {
                checkLocalMapState()
            }

            override fun onStop() {
            }


            override fun onContinue() {
            }
        })
        btnGoDot.setOnClickListener {
            onGoDotClick()
        }
        btnGoInspection.setOnClickListener {
            // mapId is not checked because onCreate already guarantees it.
            if (dotId == null || buildingId == null) {
                showMsg("该任务无效！")
            } else {
                BleInspectionActivity.startBleInspection(this@DotTaskDetailsActivity,
                        mapId!!,
                        buildingId!!,
                        mapName)
            }
        }
    }

    private fun initTitle() {
        val titleBar = findViewById<TitleBarView?>(R.id.titleBar)
        titleBar?.apply {
            setTitle("订单详情")
            setOnGoBackClick {
                onBackPressed()
            }
        }
    }


    private fun onGoDotClick() {
        if (dotId == null || mapId == null || buildingId == null) {
            showMsg("该任务无效！")
        } else {
            DotMapActivity.startDotMap(this,
                    dotId!!,
                    mapId!!,
                    buildingId!!,
                    mapName, state)
        }
    }

    private fun checkLocalMapState() {
        // Cached: tag becomes 1, both navigation buttons are enabled and the download button is
        // hidden. Not cached: the label is reset, navigation is disabled and the download button
        // is shown.
        if (!dataSource.checkCache(mapId)) {
            proBtnDownLoadMap.text = "下载地图"
            btnGoDot.isEnabled = false
            btnGoInspection.isEnabled = false
            proBtnDownLoadMap.visibility = View.VISIBLE
        } else {
            proBtnDownLoadMap.tag = 1
            btnGoDot.isEnabled = true
            btnGoInspection.isEnabled = true
            proBtnDownLoadMap.visibility = View.GONE
        }
    }

    /**
     * Advances progress by one every 230 ms and stops rescheduling once it reaches 95, so the bar
     * never shows completion by itself; starting from 0 that takes 95 steps, about 21.9 seconds.
     */
    private val mockDownLoadProgress = object : Runnable {

        override fun run() {
            proBtnDownLoadMap.progress++
            if (proBtnDownLoadMap.progress < 95) {
                proBtnDownLoadMap.postDelayed(this, 230)
            }
        }
    }

    private fun mockDownLoadMapProgress() {
        if (!proBtnDownLoadMap.isFinish) {
            proBtnDownLoadMap.toggle()
        }
        proBtnDownLoadMap.progress = 0
        // Posted on the button's own handler so that removeCallbacks on the same view can cancel
        // it.
        proBtnDownLoadMap.postDelayed(mockDownLoadProgress, 230)
    }


    private fun downLoadMap2Local() {
        mapId?.let {
            // The first lambda runs on success and the second on failure; both cancel the
            // animation and reset the button before re-checking the cache, and the failure path
            // also re-enables the download button that the click handler disabled.
            dataSource.requestMapData(
                    it,
                    {
                        proBtnDownLoadMap.removeCallbacks(mockDownLoadProgress)
                        proBtnDownLoadMap.initState()
                        checkLocalMapState()
                    },
                    {
                        showMsg("地图下载失败")
                        proBtnDownLoadMap.removeCallbacks(mockDownLoadProgress)
                        proBtnDownLoadMap.initState()
                        proBtnDownLoadMap.isEnabled = true
                        checkLocalMapState()
                    })
        }

    }
}
