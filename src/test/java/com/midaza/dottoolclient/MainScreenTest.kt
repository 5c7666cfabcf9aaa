/*
 * Checks the main screen as opened for a user logged in through startLoggedIn, against stub
 * servers that hold the tasks and users. The activity controller is built lazily on first use,
 * after setUp has started the stubs. The tasks property also waits until the list adapter has
 * rows. names() reads the task names straight from the adapter, so searches and refreshes are
 * judged by what the list holds.
 */
package com.midaza.dottoolclient

import android.content.DialogInterface
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.midaza.dottoolclient.api.DotServiceConfig
import com.midaza.dottoolclient.factory.ServiceFactory
import com.midaza.dottoolclient.model.CompleteTaskModel
import com.midaza.dottoolclient.model.DotTaskModel
import com.midaza.dottoolclient.repo.UserInfoLocalRepo
import com.midaza.dottoolclient.view.impl.CompleteTaskActivity
import com.midaza.dottoolclient.view.impl.DotTaskDetailsActivity
import com.midaza.dottoolclient.view.impl.MainActivity
import com.midaza.dottoolclient.view.impl.UserLoginActivity
import com.midaza.dottoolclient.view.impl.UserNameActivity
import com.midaza.stub.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Main screen: its tabs, the task list and the user centre. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var stubs: StubServers

    @Before
    fun setUp() {
        stubs = startStubs()
    }

    @After
    fun tearDown() = stubs.stop()

    /**
     * Lazy, so the controller is built after setUp; startLoggedIn supplies the intent that the
     * login screen started.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java, startLoggedIn()).setup() }
    private val tasks by lazy {
        // The first access blocks until the server's tasks are in the adapter, and later accesses
        // return the same list.
        main.get().findViewById<ListView>(R.id.dotListView).also { list -> idleUntil("tasks") { list.adapter.count > 0 } }
    }

    private fun names() = (0 until tasks.adapter.count).map { (tasks.adapter.getItem(it) as DotTaskModel).name }

    private fun click(id: Int) = main.get().findViewById<View>(id).performClick()

    @Test
    fun tabsSwitchAndBackAsksToQuit() {
        val activity = main.get()
        // At start, only the first tab's fragment is shown.
        assertTrue(activity.subFragment[1].isHidden)
        click(R.id.layoutTab2)
        // idleFor(0) runs the fragment transaction that the click posted.
        idleFor(0)
        assertFalse(activity.subFragment[1].isHidden)
        assertTrue(activity.subFragment[0].isHidden)
        assertTrue(activity.findViewById<View>(R.id.layoutTab2).isSelected)
        assertFalse(activity.findViewById<View>(R.id.layoutTab1).isSelected)
        assertBackAsksToQuit(activity)
    }

    @Test
    fun taskListLeavesFinishedTasksOutAndOpensATask() {
        // Only two tasks are listed; the finished task that the user centre shows later is not
        // among them.
        assertEquals(listOf("万达广场打点", "国贸商城打点"), names())
        // A null view and id 0 are enough here, because the listener takes the task from position
        // 0.
        tasks.performItemClick(null, 0, 0)
        val details = nextStarted()!!
        assertEquals(DotTaskDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("1", details.getStringExtra(DotTaskDetailsActivity.ID_DOT))
        assertEquals("M101", details.getStringExtra(DotTaskDetailsActivity.ID_MAP))
    }

    @Test
    fun searchByBuildingIdOrNameThenClear() {
        // Touching tasks waits for the list to load before the search starts.
        tasks
        val text = main.get().findViewById<EditText>(R.id.id_list_et)
        // The search matches a building id here and a name fragment below.
        text.setText("B1002")
        click(R.id.id_list_search)
        assertEquals(listOf("国贸商城打点"), names())
        text.setText("万达")
        click(R.id.id_list_search)
        assertEquals(listOf("万达广场打点"), names())
        // A search with no match shows a toast and leaves the previous filtered list in place.
        text.setText("没有的楼")
        click(R.id.id_list_search)
        assertEquals("没有找到相应的订单信息", latestToast())
        assertEquals(listOf("万达广场打点"), names())
        // Clear empties the field and restores both tasks.
        click(R.id.id_list_clear)
        assertEquals("", text.text.toString())
        assertEquals(2, tasks.adapter.count)
    }

    @Test
    fun pullToRefreshReloadsTheList() {
        tasks
        // With the stubs stopped, the refresh fails with a toast.
        stubs.stop()
        pullToRefresh(main.get().findViewById<SwipeRefreshLayout>(R.id.refreshLayout))
        toastShown("请求网络数据失败")
        stubs = startStubs()
        // A filter is set before refreshing, and the reload must still end with both tasks.
        main.get().findViewById<EditText>(R.id.id_list_et).setText("B1002")
        click(R.id.id_list_search)
        pullToRefresh(main.get().findViewById<SwipeRefreshLayout>(R.id.refreshLayout))
        idleUntil("reloaded") { tasks.adapter.count == 2 }
    }

    @Test
    fun userCentreShowsTheUserAndRenamesThroughTheServer() {
        click(R.id.layoutTab2)
        idleFor(0)
        assertEquals("张三", main.get().findViewById<TextView>(R.id.tvUserName).text.toString())
        assertEquals("13800000001", main.get().findViewById<TextView>(R.id.tvPhoneNumber).text.toString())

        click(R.id.linearUserName)
        // The rename screen is built from the started intent and is prefilled with the current
        // name.
        val rename = Robolectric.buildActivity(UserNameActivity::class.java, nextStarted()).setup().get()
        val name = rename.findViewById<EditText>(R.id.edtTxtUserName)
        assertEquals("张三", name.text.toString())
        // An empty name is refused on the spot with the resource string's toast.
        name.setText("")
        rename.findViewById<View>(R.id.btnOK).performClick()
        assertEquals(rename.getString(R.string.user_name_null_error), latestToast())
        name.setText("张三丰")
        rename.findViewById<View>(R.id.btnOK).performClick()
        toastShown(rename.getString(R.string.update_user_name_success))
        assertTrue(rename.isFinishing)

        // Pausing and resuming makes the user centre show the new name.
        main.pause().resume()
        assertEquals("张三丰", main.get().findViewById<TextView>(R.id.tvUserName).text.toString())
        // The stub's data for dot 1 must list user 1 under the new name.
        val onServer = ServiceFactory.create(DotServiceConfig::class.java).getDotTaskInfoByDotid("1").blockingFirst()
        assertTrue(onServer.data.userinfo.any { it.id == "1" && it.userName == "张三丰" })
    }

    @Test
    fun userCentreListsFinishedTasks() {
        click(R.id.layoutTab2)
        click(R.id.linearFinishedTasks)
        val finished = Robolectric.buildActivity(CompleteTaskActivity::class.java, nextStarted()).setup().get()
        val list = finished.findViewById<ListView>(R.id.lvFinishedTasks)
        idleUntil("finished tasks") { list.adapter.count > 0 }
        val task = list.adapter.getItem(0) as CompleteTaskModel
        assertEquals(1, list.adapter.count)
        assertEquals("西单大悦城打点", task.mapName)
        // The finished task reports 2 done out of 3.
        assertEquals(2 to 3, task.count to task.allCount)
    }

    @Test
    fun logoutClearsTheLoggedInUserAndReturnsToLogin() {
        click(R.id.layoutTab2)
        click(R.id.tvLogout)
        // Confirms the logout dialog.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertNull(UserInfoLocalRepo.getUserInfoOnLine())
        assertNull(App.instance!!.currentUser)
        assertEquals(UserLoginActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(main.get().isFinishing)
    }
}
