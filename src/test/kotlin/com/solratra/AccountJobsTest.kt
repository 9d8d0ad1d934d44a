/*
 * Drives the login, guest, registration and password-recovery screens through AppTest's helpers,
 * against the ChatServer started before each test. Each test types into fields and clicks buttons,
 * then checks a toast, the next started activity, or the session values Prefs holds afterwards.
 * click() already idles the main looper, so checks that fail before any request can read toast()
 * at once. Anything that needs a server reply goes through waitToast or waitFor, which poll until
 * the result posted from the background is handled.
 */
package com.solratra

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.solratra.data.remote.ChatApi
import com.solratra.ui.login.ForgotPasswordActivity
import com.solratra.ui.login.LoginActivity
import com.solratra.ui.login.RegisterActivity
import com.solratra.ui.main.MainActivity
import com.solratra.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class AccountJobsTest : AppTest() {
    @Test
    fun accountLogin() {
        // The account is made directly through ChatApi, so the login screen has a real user on the
        // server to check against.
        account("alice_user")
        val login = launch(LoginActivity::class.java)
        login.type(R.id.etPassword, "password1")
        login.click(R.id.btnLogin)
        // An empty username is refused before any request is made, so the toast is already set
        // when click returns.
        assertEquals("请输入账户名", toast())
        login.type(R.id.etUsername, "alice_user")
        login.type(R.id.etPassword, "")
        login.click(R.id.btnLogin)
        assertEquals("请输入密码", toast())
        // peekNextStartedActivity leaves the start queue untouched, so a later next() still
        // consumes the start from the successful login.
        assertNull(shadowOf(login).peekNextStartedActivity())

        login.type(R.id.etPassword, "wrong-pass")
        login.click(R.id.btnLogin)
        // A wrong password is only detected by the server, so its error toast arrives later and
        // has to be polled.
        waitToast("账户名或密码错误")

        login.type(R.id.etPassword, "password1")
        login.click(R.id.btnLogin)
        assertTrue(login.next() is MainActivity)
        assertTrue(Prefs.getToken(app)!!.isNotEmpty())
        assertEquals("account", Prefs.getType(app))
        assertEquals("alice_user", Prefs.getUsername(app))
    }

    @Test
    fun guestLoginKeepsCloudOff() {
        val main = guest()
        assertEquals("guest", Prefs.getType(app))
        main.click(R.id.btnNewChat)
        // A guest session gets the new-chat dialog with the cloud checkbox disabled.
        assertFalse(dialog().findViewById<CheckBox>(R.id.cb_cloud)!!.isEnabled)
    }

    @Test
    fun registerWithMailedCode() {
        val reg = launch(LoginActivity::class.java).apply { click(R.id.btnRegister) }.next() as RegisterActivity
        reg.type(R.id.etUsername, "bob_builder")
        reg.type(R.id.etEmail, "not-an-email")
        reg.click(R.id.btnSendCode)
        assertEquals("请输入有效邮箱", toast())
        reg.type(R.id.etEmail, "bob@mail.test")
        reg.type(R.id.etUsername, "bob")
        reg.click(R.id.btnSendCode)
        // The username length is checked only after the email passes, so the email is made valid
        // first to reach this toast.
        assertEquals("用户名需 8-20 位", toast())
        reg.type(R.id.etUsername, "bob_builder")
        reg.click(R.id.btnSendCode)
        // server.mailbox records each mailed code, and the code itself is the third element of an
        // entry.
        waitFor("the mailed code") { server.mailbox.isNotEmpty() }
        val send = reg.findViewById<Button>(R.id.btnSendCode)
        // The label right after sending reads "119s". After 119 one-second steps it reads "0s" and
        // the button is still disabled; one more second enables it again.
        waitFor("the countdown") { send.text == "119s" }
        assertFalse(send.isEnabled)
        repeat(119) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertEquals("0s", send.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(send.isEnabled)

        reg.type(R.id.etPassword, "password1")
        reg.click(R.id.btnRegister)
        // Registering with no code filled in is refused before any request.
        assertEquals("请先获取并填写验证码", toast())
        reg.type(R.id.etCode, server.mailbox.last().third)
        reg.type(R.id.etPassword, "short")
        reg.click(R.id.btnRegister)
        assertEquals("密码需 8-30 位", toast())
        reg.type(R.id.etPassword, "password1")
        reg.click(R.id.btnRegister)
        waitFor("the main screen") { shadowOf(reg).peekNextStartedActivity() != null }
        val clearTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking the flags with clearTask keeps just those two bits, so the check passes only if
        // both NEW_TASK and CLEAR_TASK are set.
        assertEquals("Back from main must not reach login", clearTask, shadowOf(reg).peekNextStartedActivity().flags and clearTask)
        assertTrue(reg.next() is MainActivity)
        assertEquals("bob@mail.test", Prefs.getEmail(app))
    }

    @Test
    fun findUsernameAndResetPassword() {
        account("carol_user", email = "carol@mail.test")
        val forgot = launch(LoginActivity::class.java).apply { click(R.id.btnForgot) }.next() as ForgotPasswordActivity
        forgot.type(R.id.etEmail, "nobody@mail.test")
        forgot.click(R.id.btnQuery)
        waitToast("该邮箱未注册")
        forgot.type(R.id.etEmail, "carol@mail.test")
        forgot.click(R.id.btnQuery)
        waitFor("the username") { forgot.findViewById<View>(R.id.groupReset).visibility == View.VISIBLE }
        assertEquals("您的账户名：carol_user", forgot.findViewById<TextView>(R.id.tvUsername).text.toString())

        forgot.click(R.id.btnSendCode)
        // Waiting for the last entry's second field to be "reset" keeps the earlier "register"
        // mail from account() from being used.
        waitFor("the mailed code") { server.mailbox.last().second == "reset" }
        forgot.type(R.id.etCode, server.mailbox.last().third)
        forgot.type(R.id.etNewPassword, "brand-new-pass")
        forgot.click(R.id.btnResetPassword)
        waitFor("the screen to close") { forgot.isFinishing }
        // A login with the new password reaching MainActivity shows that the server stored the
        // reset.
        assertTrue(login("carol_user", "brand-new-pass") is MainActivity)
    }
}
