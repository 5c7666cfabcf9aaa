/*
 * Lets the signed-in user change their user name. startUserName opens the screen. onCreate
 * inflates the layout, and initView wires the title bar, clear and OK buttons and fills the field
 * with the current user's name. onOKClick checks the text and the network, disables OK, and sends
 * an update request whose result is handled on the main thread. On success the in-memory user is
 * renamed and the screen closes, and every path through onOKClick that disables OK re-enables it.
 */
package com.midaza.dottoolclient.view.impl

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton

import com.midaza.dottoolclient.App
import com.midaza.dottoolclient.R
import com.midaza.dottoolclient.api.UserServiceConfig
import com.midaza.dottoolclient.base.BaseActivity
import com.midaza.dottoolclient.factory.ServiceFactory
import com.midaza.dottoolclient.model.ApiResult
import com.midaza.dottoolclient.model.UpdateUserNameDto
import com.midaza.dottoolclient.model.UserTable
import com.midaza.dottoolclient.utils.NetUtils
import com.midaza.dottoolclient.view.widget.TitleBarView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class UserNameActivity : BaseActivity() {
    companion object {
        /**
         * Starts the screen with a plain intent carrying no extras, since the screen reads the
         * user from App.instance instead.
         */
        fun startUserName(context: Context) {
            val intent = Intent(context, UserNameActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * All views are lateinit and assigned in initView, so reading them before onCreate runs
     * throws.
     */
    private lateinit var titleBar: TitleBarView
    private lateinit var userName: EditText
    private lateinit var btnClear: ImageButton
    private lateinit var btnOk: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_name)

        initView()
    }

    private fun initView() {
        titleBar = findViewById(R.id.titleBarView)
        userName = findViewById(R.id.edtTxtUserName)
        btnClear = findViewById(R.id.imgBtnClear)
        btnOk = findViewById(R.id.btnOK)
        titleBar.setOnGoBackClick { onGoBackClick() }
        val title = getString(R.string.set_user_name)
        titleBar.setTitle(title)
        btnClear.setOnClickListener { onClearClick() }
        btnOk.setOnClickListener { onOKClick() }


        // With no app instance or no current user, the field keeps whatever the layout gives it.
        val user = App.instance?.currentUser
        user?.let {
            userName.setText(it.userName)
        }
    }

    internal fun onGoBackClick() {
        finish()
    }

    private fun onClearClick() {
        userName.text.clear()
    }

    private fun onOKClick() {
        val userNameText = userName.text.toString()
        // Only zero-length text is rejected here, so a name made only of spaces passes.
        if (TextUtils.isEmpty(userNameText)) {
            showMsg(R.string.user_name_null_error)
            return
        }

        if (!NetUtils.isNetworkAvailable(this)) {
            showMsg("当前没有网络连接，请检查网络")
            return
        }

        // Disabling OK blocks repeat submissions while the request is in flight.
        btnOk.isEnabled = false

        val user: UserTable? = App.instance?.currentUser
        // When there is no current user, no request is sent and the elvis branch re-enables OK
        // right away.
        user?.let {
            // userId is held as a string and parsed to Int for the request, so it must contain a
            // decimal integer. Work runs on a new thread and callbacks come back on the main
            // thread.
            ServiceFactory.create(UserServiceConfig::class.java).
                    updateUserName(UpdateUserNameDto(Integer.parseInt(user.userId),userNameText)).
                    subscribeOn(Schedulers.newThread()).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(Consumer<ApiResult<Unit>>{
                        // checkSelf decides whether the server accepted the change; otherwise the
                        // server's message is shown.
                        if(it.checkSelf()){
                            showMsg(R.string.update_user_name_success)
                            // Renaming the shared current-user object means this screen prefills
                            // the new name when opened again.
                            user.userName = userNameText
                            onGoBackClick()
                        }else{
                            showMsg(it.message)
                        }

                        btnOk.isEnabled = true
                    },Consumer<Throwable> {
                        // Failed requests land here and show the failure text followed by the
                        // throwable's string form.
                        showMsg(getString(R.string.update_user_name_failure) + ":" +it)
                        btnOk.isEnabled = true
                    })
        } ?: run { btnOk.isEnabled = true }

    }
}
