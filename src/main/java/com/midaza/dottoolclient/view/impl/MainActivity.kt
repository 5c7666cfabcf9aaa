/*
 * Hosts two injected tab fragments and keeps the two tab header views' selected state in step with
 * the visible tab. onCreate binds the headers, then has Dagger fill presenter and subFragment,
 * then builds the FragmentTabController from subFragment, so injection must come before the
 * controller is built. The first tab comes from the TAB_POSITION extra, which defaults to 0, and a
 * later intent carrying that extra switches tabs. The back key opens an exit dialog instead of
 * closing the activity at once.
 */
package com.midaza.dottoolclient.view.impl

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import com.midaza.dottoolclient.R
import com.midaza.dottoolclient.base.BaseActivity
import com.midaza.dottoolclient.base.FragmentTabController
import com.midaza.dottoolclient.di.DaggerMainComponent
import com.midaza.dottoolclient.di.module.MainModule
import com.midaza.dottoolclient.view.MainView
import java.util.ArrayList
import javax.inject.Inject

class MainActivity : BaseActivity(), MainView {
    @Inject
    lateinit var presenter: MainView.MainViewPresenter
    @Inject
    lateinit var subFragment: ArrayList<MainFragment>
    private var fragmentTabController: FragmentTabController? = null
    internal lateinit var layoutTab1: ViewGroup
    internal lateinit var layoutTab2: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initView()
        // Must come before attachSubFragment, which reads the lateinit subFragment that this call
        // fills.
        injectSelf()
        attachSubFragment()
    }

    private fun attachSubFragment() {
        val firstTab = intent.getIntExtra(TAB_POSITION, 0)
        fragmentTabController = FragmentTabController(this, R.id.layoutFragment, subFragment)
        fragmentTabController?.initTab(firstTab)

        // Clears both headers and then selects one, so a position other than 0 or 1, such as 2,
        // leaves neither header selected.
        fun changeTabState(newPosition: Int) {
            layoutTab1.isSelected = false
            layoutTab2.isSelected = false
            when (newPosition) {
                0 -> layoutTab1.isSelected = true
                1 -> layoutTab2.isSelected = true
            }
        }
        changeTabState(firstTab)
        // Passes the controller's reported current tab to changeTabState so header state follows
        // later switches.
        fragmentTabController?.setOnTabChangedListener { _, currentTab -> changeTabState(currentTab) }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (null != intent) {
            // -1 marks an intent without the extra, which leaves the current tab as it is.
            val newTab = intent.getIntExtra(TAB_POSITION, -1)
            if (-1 != newTab) {
                fragmentTabController?.changeTab(newTab)
            }
        }
    }

    private fun initView() {
        layoutTab1 = findViewById(R.id.layoutTab1)
        layoutTab2 = findViewById(R.id.layoutTab2)
        // The controller is null until attachSubFragment runs, so a click before then does
        // nothing.
        layoutTab1.setOnClickListener { fragmentTabController?.changeTab(0) }
        layoutTab2.setOnClickListener { fragmentTabController?.changeTab(1) }
    }

    private fun injectSelf() {
        DaggerMainComponent.builder().mainModule(MainModule(this)).build().inject(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                showDialog("提示", "是否退出应用？", "是",
                        { dialog -> dialog.dismiss(); finish() }, "取消",
                        { dialog -> dialog.dismiss() })
                // Consumed, so only the dialog decides whether the activity closes.
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        private const val TAB_POSITION = "TAB_POSITION"

        fun startMain(context: Context, index: Int = 0) {
            context.startActivity(Intent(context, MainActivity::class.java).putExtra(TAB_POSITION, index))
        }
    }
}
