/*
 * Runs a password-recovery screen. An email typed by the user is checked on the device, then
 * passed to ForgotViewModel to look up the username, send a verification code, or reset the
 * password. The activity reacts only through the observed username and state LiveData: it toggles
 * the progress bar, shows the reset group once a username is found, starts a countdown on the send
 * button when a code is sent, and closes after a reset. The countdown lives in the cooldown
 * counter and a main-looper Handler that reposts one Runnable each second.
 */
package com.solratra.ui.login

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.solratra.Constants
import com.solratra.R
import com.solratra.ui.viewmodel.ForgotViewModel
import com.solratra.ui.viewmodel.UiState

class ForgotPasswordActivity : AppCompatActivity() {

    private lateinit var vm: ForgotViewModel
    /**
     * Bound to the main looper, so the cooldown Runnable can touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Seconds left before the send button is enabled again. startCooldown sets it, and the
     * Runnable counts it down to zero.
     */
    private var cooldown = 0

    /**
     * Ticks once per second until the counter reaches zero. With a cooldown of 3, the first run
     * shows "2s" at once, then "1s" and "0s" a second apart, and the next tick enables the button
     * and restores its label.
     */
    private val cooldownRunnable = object : Runnable {
        override fun run() {
            if (cooldown > 0) {
                cooldown--
                findViewById<Button>(R.id.btnSendCode).text = "${cooldown}s"
                handler.postDelayed(this, 1000)
            } else {
                findViewById<Button>(R.id.btnSendCode).isEnabled = true
                findViewById<Button>(R.id.btnSendCode).text = getString(R.string.btn_send_code)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot)

        // The AndroidViewModelFactory creates the view model with the application as its context,
        // and it is kept across configuration changes.
        vm = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application)).get(ForgotViewModel::class.java)

        vm.username.observe(this) {
            findViewById<TextView>(R.id.tvUsername).text = getString(R.string.label_found_username, it)
        }

        // Only Loading shows the progress bar. Every other handled state hides it before acting,
        // and any unhandled state leaves the screen unchanged.
        vm.state.observe(this) {
            when (it) {
                is UiState.Loading -> findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                is UiState.UsernameFound -> {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.groupReset).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvStepHint).text = "请获取验证码，并设置新密码"
                }
                is UiState.CodeSent -> {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    startCooldown()
                    toast(getString(R.string.msg_code_sent))
                }
                is UiState.PasswordReset -> {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    toast("密码已重置，请用新密码登录")
                    finish()
                }
                is UiState.Error -> {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    toast(it.message)
                }
                else -> {}
            }
        }

        findViewById<Button>(R.id.btnQuery).setOnClickListener {
            val email = findViewById<EditText>(R.id.etEmail).text.toString().trim()
            // Both the query and send-code actions require a syntactically valid email before
            // calling the view model.
            if (!isValidEmail(email)) { toast("请输入有效邮箱"); return@setOnClickListener }
            vm.findUsername(email)
        }

        findViewById<Button>(R.id.btnSendCode).setOnClickListener {
            val email = findViewById<EditText>(R.id.etEmail).text.toString().trim()
            if (!isValidEmail(email)) { toast("请输入有效邮箱"); return@setOnClickListener }
            vm.sendCode(email)
        }

        findViewById<Button>(R.id.btnResetPassword).setOnClickListener {
            val email = findViewById<EditText>(R.id.etEmail).text.toString().trim()
            val code = findViewById<EditText>(R.id.etCode).text.toString().trim()
            val pwd = findViewById<EditText>(R.id.etNewPassword).text.toString()
            // Only a non-empty code is checked here. Whether the code is correct is left to the
            // view model.
            if (code.isEmpty()) { toast("请填写验证码"); return@setOnClickListener }
            // The range check is inclusive of both Constants bounds. The password is not trimmed,
            // so spaces count toward its length.
            if (pwd.length !in Constants.PASSWORD_MIN..Constants.PASSWORD_MAX) { toast("密码需 8-30 位"); return@setOnClickListener }
            vm.resetPassword(email, code, pwd)
        }

        findViewById<TextView>(R.id.btnBackLogin).setOnClickListener { finish() }
    }

    /**
     * The button is disabled before the first tick, so no second send can be requested until the
     * countdown ends.
     */
    private fun startCooldown() {
        cooldown = Constants.CODE_COOLDOWN_SEC
        findViewById<Button>(R.id.btnSendCode).isEnabled = false
        handler.post(cooldownRunnable)
    }

    /**
     * Removing pending callbacks stops ticks from running after the activity is destroyed, when
     * they would otherwise still look up its views.
     */
    override fun onDestroy() { super.onDestroy(); handler.removeCallbacks(cooldownRunnable) }
    private fun isValidEmail(s: String) = Patterns.EMAIL_ADDRESS.matcher(s).matches()
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
