/*
 * Runs the phone-login screen. On creation it asks for storage permission, injects the presenter
 * and goes straight to MainActivity if the presenter reports a user online; otherwise it binds the
 * views. Sending a code checks the phone and network, disables the send button and calls the
 * presenter, which answers through sendCodeSuccess or sendCodeError. Success starts a one-second
 * Timer that counts down from maxSecond before re-enabling the button. Login checks the fields and
 * network and passes a UserCodeLoginDto to the presenter; userLoginSuccess opens MainActivity
 * after a delay, and onDestroy clears that delay and the timer.
 */
package com.midaza.dottoolclient.view.impl

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.midaza.dottoolclient.R
import com.midaza.dottoolclient.base.BaseActivity
import com.midaza.dottoolclient.di.DaggerUserLoginComponent
import com.midaza.dottoolclient.di.module.UserLoginModule
import com.midaza.dottoolclient.model.UserCodeLoginDto
import com.midaza.dottoolclient.register.ForgetPasswordActivity
import com.midaza.dottoolclient.register.RegisterActivity
import com.midaza.dottoolclient.utils.ActivityUtils
import com.midaza.dottoolclient.utils.NetUtils
import com.midaza.dottoolclient.utils.StringUtils
import com.midaza.dottoolclient.view.UserLoginView

import java.util.Timer
import java.util.TimerTask

import javax.inject.Inject

class UserLoginActivity : BaseActivity(), UserLoginView {

    /**
     * Counts the ticks of the current countdown and is reset to 0 only when it ends, so the label
     * shows maxSecond - second: 60 on the first tick and 1 on the sixtieth.
     */
    private var second = 0
    /**
     * Each successful send replaces this with a new Timer, and only the latest one is cancelled by
     * the countdown or onDestroy.
     */
    private var timer: Timer? = null

    @Inject
    lateinit var presenter: UserLoginView.UserLoginPresenter
    private val maxSecond = 60
    private lateinit var linearSendCode: LinearLayout
    private lateinit var tvSendCode: TextView
    /**
     * Delayed work posted here runs on the thread that built the activity, and onDestroy removes
     * all of it.
     */
    private val handler = Handler()
    // 账号，密码
    private lateinit var edtTxtAccount: EditText
    private lateinit var edtTxtPW: EditText
    private lateinit var mClearImg: ImageView
    private lateinit var registerTv: TextView
    private lateinit var forgetPwTv: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityUtils.noBackground(this)
        ActivityUtils.fullScreen(this)
        setContentView(R.layout.activity_user_login)
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                "android.permission.WRITE_EXTERNAL_STORAGE"
            ),
            100
        )
        // Must run before the presenter is read on the next line, since the lateinit field is
        // unset until injection.
        injectSelf()
        // On this path initView is skipped, so the view fields are never bound before the activity
        // finishes.
        if (presenter.getUserInfoOnLine()) {
            MainActivity.startMain(this)
            finish()
        } else {
            //初始化界面
            initView()
        }

    }

    private fun initView() {
        linearSendCode = findViewById(R.id.linearSendCode)
        edtTxtAccount = findViewById(R.id.edtTxtAccount)
        edtTxtPW = findViewById(R.id.editPwd)
        tvSendCode = findViewById(R.id.tvSendCode)
        registerTv = findViewById(R.id.id_register)
        forgetPwTv = findViewById(R.id.id_forgetPw)
        registerTv.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    gotoRegister()
                }
            }
        )
        forgetPwTv.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    forgetPassword()
                }
            }
        )
        mClearImg = findViewById(R.id.id_clear_img1)
        mClearImg.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    edtTxtAccount.setText("")
                }
            }
        )
        linearSendCode.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    sendCode()
                }
            }
        )
        // 初始化值
        edtTxtAccount.setText(presenter.getLastUserTel())
        // The account field is prefilled with the presenter's last phone number, while the second
        // field always starts empty.
        edtTxtPW.setText("")
    }

    private fun gotoRegister() {
        startActivity(Intent(this, RegisterActivity::class.java))
    }

    private fun forgetPassword() {
        startActivity(Intent(this, ForgetPasswordActivity::class.java))
    }

    /**
     * The checks run in order and only the first failure is shown; an empty phone shows the
     * field's hint text as the message.
     */
    private fun sendCode() {
        val phone = edtTxtAccount.text.toString()
        when {
            TextUtils.isEmpty(phone) -> showMsg(edtTxtAccount.hint.toString())
            !StringUtils.isPhoneRegex(phone) -> showMsg("手机号格式不正确")
            !NetUtils.isNetworkAvailable(this) -> showMsg("当前没有网络连接，请检查网络")
            else -> {
                // Disabling the button blocks a second request while one is pending; sendCodeError
                // or the end of the countdown turns it back on, and the 0x50 alpha dims the white
                // text.
                linearSendCode.isEnabled = false
                tvSendCode.setTextColor(Color.parseColor("#50ffffff"))
                edtTxtPW.requestFocus()
                presenter.sendCode(phone)
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler. It checks the account, phone format, second
     * field and network in that order, and hides the keyboard before the presenter is called.
     */
    fun loginClick(view: View) {

        if (TextUtils.isEmpty(edtTxtAccount.text.toString())) {
            showMsg(edtTxtAccount.hint.toString())
        } else if (!StringUtils.isPhoneRegex(edtTxtAccount.text.toString())) {
            showMsg("手机号格式不正确")
        } else if (TextUtils.isEmpty(edtTxtPW.text.toString())) {
            showMsg(edtTxtPW.hint.toString())
        } else if (NetUtils.isNetworkAvailable(context())) {
            ActivityUtils.hideInputWindow(this)
            presenter.userCodeLogin(getUserCodeLoginDto())
        } else {
            showMsg("当前没有网络连接，请检查网络")
        }
    }

    private fun injectSelf() {
        DaggerUserLoginComponent
            .builder()
            .userLoginModule(UserLoginModule(this))
            .build()
            .inject(this)
    }

    private fun getUserCodeLoginDto(): UserCodeLoginDto {
        val username = edtTxtAccount.text.toString()
        val password = edtTxtPW.text.toString()
        return UserCodeLoginDto(username, password)
    }

    /**
     * Waits 1000 ms before hiding the loader, opening MainActivity and finishing; onDestroy drops
     * this callback if the activity is destroyed first.
     */
    override fun userLoginSuccess() {
        handler.postDelayed(
            {
                hideLoading()
                MainActivity.startMain(this)
                finish()
            },
            1000
        )
    }

    /**
     * The throwable's message is only logged, and the user sees only msg.
     */
    override fun userLoginError(msg: String, e: Throwable) {
        Log.d("zrl", e.message.toString())
        showMsg(msg)
    }

    override fun sendCodeSuccess() {
        timer = Timer()
        // A zero delay makes the first tick, which shows 60, happen at once, with later ticks
        // every 1000 ms.
        timer?.schedule(MyTimerTask(), 0, 1000)
    }

    /**
     * With no throwable the message is shown alone; otherwise the failure string is joined with
     * the throwable's toString. Either way the send button is restored.
     */
    override fun sendCodeError(msg: String, e: Throwable?) {
        if (e == null) {
            showMsg(msg)
        } else {
            showMsg(getString(R.string.send_validate_code_failure) + e)
        }
        linearSendCode.isEnabled = true
        tvSendCode.setTextColor(Color.WHITE)
    }

    /**
     * Runs on the Timer's own thread, so every view update is moved to the UI thread. With
     * maxSecond 60 there are 60 countdown ticks, and the 61st tick resets the button.
     */
    inner class MyTimerTask : TimerTask() {
        override fun run() {
            runOnUiThread {
                if (second < maxSecond) {
                    tvSendCode.text = String.format(
                        getString(R.string.get_identifying_code_again),
                        maxSecond - second
                    )
                    second++
                } else {
                    // Stops further ticks, and resetting second makes the next countdown start
                    // again at 60.
                    timer?.cancel()
                    timer?.purge()
                    second = 0
                    linearSendCode.isEnabled = true
                    tvSendCode.setTextColor(Color.WHITE)
                    tvSendCode.text = getString(R.string.send_validate_code)
                }
            }
        }
    }

    override fun onDestroy() {
        // Stops the pending navigation and the countdown ticks so neither touches the activity
        // after it is destroyed.
        handler.removeCallbacksAndMessages(null)
        timer?.cancel()
        timer?.purge()
        super.onDestroy()
    }

    /**
     * Only the back key opens the exit dialog; all other keys go to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                showDialog("提示", "是否退出应用？",
                    "是", {
                        it.dismiss()
                        finish()
                    },
                    "取消", { it.dismiss() })
                // Consumed, so only the dialog decides whether the activity closes.
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
