/*
 * Shows the signed-in user's name and phone number on a personal-center screen and sends taps to
 * the user-name screen, the finished-tasks screen or logout. Views are bound once in
 * onViewCreated, and onResume fills the labels from App.instance.currentUser each time the
 * fragment resumes. Logout saves the current user's info back through UserInfoLocalRepo, clears
 * currentUser, opens the login screen and finishes the host activity.
 */
package com.midaza.dottoolclient.view.impl.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.midaza.dottoolclient.App
import com.midaza.dottoolclient.R
import com.midaza.dottoolclient.repo.UserInfoLocalRepo
import com.midaza.dottoolclient.utils.Log
import com.midaza.dottoolclient.view.impl.CompleteTaskActivity
import com.midaza.dottoolclient.view.impl.MainFragment
import com.midaza.dottoolclient.view.impl.UserLoginActivity
import com.midaza.dottoolclient.view.impl.UserNameActivity
import com.midaza.dottoolclient.view.widget.TitleBarView

@SuppressLint("ValidFragment")
class MainUserFragment : MainFragment() {

    /**
     * These lateinit views are assigned in onViewCreated and must not be read before it has run.
     */
    private lateinit var titleBar: TitleBarView
    private lateinit var userName: LinearLayout
    private lateinit var userNameText: TextView
    private lateinit var phoneNumber: TextView
    private lateinit var finishedTask: LinearLayout
    private lateinit var logout: TextView


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater!!.inflate(R.layout.fragment_user, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log(this, "onViewCreated")
        // The !! on this first lookup throws when the view is null, and it smart-casts view to
        // non-null for the lookups that follow.
        titleBar = view?.findViewById<TitleBarView>(R.id.titleBarView)!!
        userName = view.findViewById(R.id.linearUserName)
        userNameText = view.findViewById(R.id.tvUserName)
        phoneNumber = view.findViewById(R.id.tvPhoneNumber)
        finishedTask = view.findViewById(R.id.linearFinishedTasks)
        logout = view.findViewById<TextView>(R.id.tvLogout)!!

        titleBar.setTitle(getString(R.string.personal_center))
        // Hides the back button with INVISIBLE, so it still takes its space in the title bar.
        titleBar.goBackVisible(false)

        userName.setOnClickListener { onUserNameClick() }
        finishedTask.setOnClickListener { onFinishedTasksClick() }
        logout.setOnClickListener { onLogoutClick() }
    }

    override fun onResume() {
        super.onResume()
        // When the app instance or currentUser is null, nothing changes and the labels keep
        // whatever text they already had.
        App.instance?.currentUser?.let {
            userNameText.text = it.userName
            phoneNumber.text = it.tel
        }

    }

    private fun onUserNameClick() {
        UserNameActivity.startUserName(activity)
    }

    private fun onFinishedTasksClick() {
        CompleteTaskActivity.startFinishedTask(activity)
    }

    private fun onLogoutClick() {
        // The first lambda runs the logout, and the second only dismisses the dialog.
        showDialog("提示", "确定退出当前账号？", "确定", { _ ->
            App.instance?.let { app ->
                app.currentUser?.let {
                    // Saves the user's fields unchanged, except that false goes in the sixth
                    // position in place of a value taken from the user.
                    UserInfoLocalRepo.saveUserInfo(it.userId, it.userName, it.password, it.tel, it.state, false,
                            it.loginTime)
                }
                // Cleared only after the save, because the save reads its fields from this object.
                app.currentUser = null
            }
            // Finishing the host activity after starting login means Back does not return to this
            // screen.
            startActivity(Intent(activity, UserLoginActivity::class.java))
            activity.finish()
        }, "取消", { it.dismiss() })
    }
}
