package com.midaza.dottoolclient.register

/**
 * 忘记密码: the register screen's phone and code check under its own title.
 */
class ForgetPasswordActivity : RegisterActivity() {
    override val screenTitle = "忘记密码"
}
