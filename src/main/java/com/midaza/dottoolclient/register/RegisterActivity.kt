/*
 * Activity with two input fields, phone and code, and two buttons. The send button validates the
 * phone through phone() and posts it with a Retrofit Call; its callbacks reach the main thread
 * through ServiceFactory's callback executor. The submit button validates both fields and checks
 * them with an RxJava call that is subscribed on the io scheduler and observed on the main thread.
 * Each path stops at its first invalid input after showing a message.
 */
package com.midaza.dottoolclient.register

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText

import com.midaza.dottoolclient.App
import com.midaza.dottoolclient.R
import com.midaza.dottoolclient.api.UserServiceConfig
import com.midaza.dottoolclient.base.BaseActivity
import com.midaza.dottoolclient.factory.ServiceFactory
import com.midaza.dottoolclient.utils.StringUtils
import com.midaza.dottoolclient.view.widget.TitleBarView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 注册: takes a phone, sends it a code and checks phone and code with the server, showing the
 * server's message. ForgetPasswordActivity is the same screen under another title.
 */
open class RegisterActivity : BaseActivity() {

    /**
     * Read only in onCreate, after construction has finished, so a subclass's overriding value is
     * already in place.
     */
    protected open val screenTitle = "注册"
    private lateinit var edtTxtPhone: EditText
    private lateinit var edtTxtCode: EditText
    /**
     * Created with the activity; ServiceFactory builds its shared Retrofit lazily on the first
     * create.
     */
    private val service = ServiceFactory.create(UserServiceConfig::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        edtTxtPhone = findViewById(R.id.edtTxtPhone)
        edtTxtCode = findViewById(R.id.edtTxtCode)
        findViewById<TitleBarView>(R.id.titleBar).run {
            setTitle(screenTitle)
            setOnGoBackClick { finish() }
        }
        findViewById<View>(R.id.btnSendCode).setOnClickListener { sendCode() }
        findViewById<View>(R.id.btnSubmit).setOnClickListener { checkCode() }
    }

    /**
     * The phone typed in, or null after telling what is wrong with it.
     */
    private fun phone(): String? {
        val phone = edtTxtPhone.text.toString()
        when {
            // An empty phone shows the field's own hint as the message.
            TextUtils.isEmpty(phone) -> showMsg(edtTxtPhone.hint.toString())
            // For example "12345678901" is rejected here because its second digit is 2, outside 3
            // to 9.
            !StringUtils.isPhoneRegex(phone) -> showMsg("手机号格式不正确")
            else -> return phone
        }
        return null
    }

    private fun sendCode() {
        val phone = phone() ?: return
        service.sendCode(phone).enqueue(object : Callback<JSONObject> {
            override fun onResponse(call: Call<JSONObject>, response: Response<JSONObject>) {
                // A response without a body, which Retrofit gives for non-2xx statuses, falls back
                // to the failure text; a body without "message" gives an empty string from
                // optString.
                showMsg(response.body()?.optString("message") ?: getString(R.string.send_validate_code_failure))
            }

            override fun onFailure(call: Call<JSONObject>, t: Throwable) {
                // The throwable's toString is appended directly to the failure text.
                showMsg(getString(R.string.send_validate_code_failure) + t)
            }
        })
    }

    private fun checkCode() {
        val phone = phone() ?: return
        val code = edtTxtCode.text.toString()
        if (TextUtils.isEmpty(code)) {
            showMsg(edtTxtCode.hint.toString())
            return
        }
        // When there is no App instance, the check is skipped without any message.
        val app = App.instance ?: return
        service.getValidateCode(phone, code, app.getAppName(), app.getVersion())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showMsg(it.message) }, { showMsg("访问服务器出错") })
    }
}
