/*
 * Drives the login, register and forgotten-password screens through their views against stub
 * servers. The stubs record the code they send for each phone number, so a test can read it back
 * and type it in. Network answers arrive on the main looper, so tests idle until the expected
 * toast, started activity or label text appears. Tests that stop the stubs start them again so
 * tearDown has them to stop.
 */
package com.midaza.dottoolclient

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.midaza.dottoolclient.register.ForgetPasswordActivity
import com.midaza.dottoolclient.register.RegisterActivity
import com.midaza.dottoolclient.repo.UserInfoLocalRepo
import com.midaza.dottoolclient.view.impl.MainActivity
import com.midaza.dottoolclient.view.impl.UserLoginActivity
import com.midaza.stub.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var stubs: StubServers
    /**
     * The phone used to send and check codes; the stubs look up sent codes by this number.
     */
    private val tel = "13800000001"

    @Before
    fun setUp() {
        stubs = startStubs()
    }

    @After
    fun tearDown() = stubs.stop()

    private fun openLogin() = Robolectric.buildActivity(UserLoginActivity::class.java).setup().get()

    private fun UserLoginActivity.phone() = findViewById<EditText>(R.id.edtTxtAccount)

    /**
     * Types the number and clicks the send-code area, as a user would.
     */
    private fun UserLoginActivity.sendCode(phone: String) {
        phone().setText(phone)
        findViewById<View>(R.id.linearSendCode).performClick()
    }

    @Test
    fun emptyOrMalformedPhoneIsRefused() {
        val login = openLogin()
        login.sendCode("")
        // An empty number shows the field's own hint as the toast.
        assertEquals(login.phone().hint.toString(), latestToast())
        login.sendCode("12345")
        assertEquals("手机号格式不正确", latestToast())
        // loginClick is called directly with the phone field as its View and refuses the malformed
        // number the same way.
        login.loginClick(login.phone())
        assertEquals("手机号格式不正确", latestToast())
        // A refused number must never reach the stub.
        assertEquals(null, stubs.sentCode("12345"))
    }

    @Test
    fun codeIsSentAndTheButtonCountsDown() {
        val login = openLogin()
        login.sendCode(tel)
        // The send area is disabled at once, and its label then counts down from 60.
        assertFalse(login.findViewById<View>(R.id.linearSendCode).isEnabled)
        val label = login.findViewById<TextView>(R.id.tvSendCode)
        idleUntil("countdown") { label.text.startsWith("60") }
        assertNotNull(stubs.sentCode(tel))
        // The label must step to 59, which shows that the countdown keeps ticking on the main
        // looper.
        idleUntil("next second") { label.text.startsWith("59") }
    }

    @Test
    fun loginWithThePrintedCodeSavesTheUserAndOpensMain() {
        val login = openLogin()
        login.sendCode(tel)
        idleUntil("code sent") { stubs.sentCode(tel) != null }
        login.findViewById<EditText>(R.id.editPwd).setText(stubs.sentCode(tel))
        login.loginClick(login.phone())
        // idleFor(1000) advances the looper clock on each round, so delayed posts run before
        // isFinishing is checked.
        idleUntil("main screen") { idleFor(1000); login.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        // The user is saved locally and set on App, with the name from the server's answer.
        val saved = UserInfoLocalRepo.getUserInfoOnLine()!!
        assertEquals(tel, saved.tel)
        assertEquals("张三", App.instance!!.currentUser!!.userName)
    }

    @Test
    fun wrongCodeShowsTheServersMessage() {
        val login = openLogin()
        login.sendCode(tel)
        idleUntil("code sent") { stubs.sentCode(tel) != null }
        // Picks a code that is sure to differ from the one sent.
        login.findViewById<EditText>(R.id.editPwd).setText(if (stubs.sentCode(tel) == "111111") "222222" else "111111")
        login.loginClick(login.phone())
        toastShown("验证码错误")
        assertFalse(login.isFinishing)
        // With the stubs down, the same click shows the generic failure toast instead.
        stubs.stop()
        login.loginClick(login.phone())
        toastShown("登录失败")
        stubs = startStubs()
    }

    @Test
    fun lastPhoneIsPrefilledAndALoggedInUserSkipsTheScreen() {
        // Saved with false where startLoggedIn passes true: this user only pre-fills the phone,
        // while startLoggedIn's user skips the screen.
        UserInfoLocalRepo.saveUserInfo("2", "李四", "1", "13800000002", 0, false, 5)
        assertEquals("13800000002", openLogin().phone().text.toString())
        assertEquals(MainActivity::class.java.name, startLoggedIn().component!!.className)
    }

    @Test
    fun backAsksToQuit() = assertBackAsksToQuit(openLogin())

    @Test
    fun registerAndForgetPasswordSendAndCheckACode() {
        val login = openLogin()
        // The same flow runs for both links: open the screen, send a code, submit the stub's code,
        // then submit a wrong one.
        mapOf(R.id.id_register to RegisterActivity::class.java, R.id.id_forgetPw to ForgetPasswordActivity::class.java).forEach { (link, screen) ->
            login.findViewById<View>(link).performClick()
            val intent = nextStarted()!!
            assertEquals(screen.name, intent.component!!.className)
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            activity.findViewById<EditText>(R.id.edtTxtPhone).setText(tel)
            activity.findViewById<Button>(R.id.btnSendCode).performClick()
            toastShown("验证码已发送")
            activity.findViewById<EditText>(R.id.edtTxtCode).setText(stubs.sentCode(tel))
            activity.findViewById<Button>(R.id.btnSubmit).performClick()
            toastShown("验证成功")
            activity.findViewById<EditText>(R.id.edtTxtCode).setText("x")
            activity.findViewById<Button>(R.id.btnSubmit).performClick()
            toastShown("验证码错误")
        }
    }
}
