/*
 * Registration screen that checks the form fields locally, then passes send-code and register
 * requests to RegisterViewModel and reacts to the UiState it publishes. A CodeSent state starts a
 * countdown that ticks once a second on the main-thread handler and keeps the send button
 * disabled. A Success state opens MainActivity. The pending countdown callback is removed in
 * onDestroy.
 */
package com.solratra.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.solratra.Constants
import com.solratra.R
import com.solratra.ui.main.MainActivity
import com.solratra.ui.viewmodel.RegisterViewModel
import com.solratra.ui.viewmodel.UiState

/**
 * 注册页：
 * - 获取验证码（调 sendCode）成功后进入 120s 倒计时，倒计时期间禁用发送按钮
 * - 用户名 8-20 位、邮箱正则、验证码非空、密码 8-30 位
 */
class RegisterActivity : AppCompatActivity() {

    private lateinit var vm: RegisterViewModel
    /**
     * Bound to the main looper, so the countdown runs on the UI thread and can change views
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Seconds left before the send button is enabled again; zero means the countdown has ended.
     */
    private var cooldown = 0

    /**
     * Reposts itself every second while cooldown is positive. Starting from a CODE_COOLDOWN_SEC of
     * 120, the first run shows 119s and the run at 119 seconds shows 0s. The run at 120 seconds
     * finds zero, so it re-enables the button and stops reposting.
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
        setContentView(R.layout.activity_register)

        vm = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        )[RegisterViewModel::class.java]

        // Loading only shows the spinner, and each other handled state hides it first. States not
        // listed here reach the empty branch and change nothing.
        vm.state.observe(this) { ui ->
            when (ui) {
                is UiState.Loading -> findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                is UiState.Success -> {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    toast("注册成功")
                    goMain()
                }
                is UiState.CodeSent -> {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    startCooldown()
                    toast(getString(R.string.msg_code_sent))
                }
                is UiState.Error -> {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    toast(ui.message)
                }
                else -> {}
            }
        }

        findViewById<Button>(R.id.btnSendCode).setOnClickListener {
            val email = findViewById<EditText>(R.id.etEmail).text.toString().trim()
            val name = findViewById<EditText>(R.id.etUsername).text.toString().trim()
            // The email is checked before the username, so when both are invalid only the email
            // message appears.
            if (!isValidEmail(email)) { toast("请输入有效邮箱"); return@setOnClickListener }
            if (name.length !in Constants.USERNAME_MIN..Constants.USERNAME_MAX) { toast("用户名需 8-20 位"); return@setOnClickListener }
            vm.sendCode(email, name)
        }

        findViewById<Button>(R.id.btnRegister).setOnClickListener {
            val name = findViewById<EditText>(R.id.etUsername).text.toString().trim()
            val email = findViewById<EditText>(R.id.etEmail).text.toString().trim()
            val code = findViewById<EditText>(R.id.etCode).text.toString().trim()
            // The password is not trimmed, so leading and trailing spaces count toward its length
            // and are sent as typed.
            val pwd = findViewById<EditText>(R.id.etPassword).text.toString()
            // Checks stop at the first failure, each with its own toast. The range bounds come
            // from Constants, while the toast texts state 8-20 and 8-30.
            if (name.length !in Constants.USERNAME_MIN..Constants.USERNAME_MAX) { toast("用户名需 8-20 位"); return@setOnClickListener }
            if (!isValidEmail(email)) { toast("请输入有效邮箱"); return@setOnClickListener }
            if (code.isEmpty()) { toast("请先获取并填写验证码"); return@setOnClickListener }
            if (pwd.length !in Constants.PASSWORD_MIN..Constants.PASSWORD_MAX) { toast("密码需 8-30 位"); return@setOnClickListener }
            vm.register(name, email, code, pwd, "")
        }

        findViewById<TextView>(R.id.btnBackLogin).setOnClickListener { finish() }
    }

    private fun startCooldown() {
        cooldown = Constants.CODE_COOLDOWN_SEC
        findViewById<Button>(R.id.btnSendCode).isEnabled = false
        // post runs the first tick at once, so the label changes as soon as the sent code is
        // reported.
        handler.post(cooldownRunnable)
    }

    /**
     * Removing the callback keeps the self-reposting countdown from touching this activity's views
     * after it is destroyed.
     */
    override fun onDestroy() { super.onDestroy(); handler.removeCallbacks(cooldownRunnable) }
    /**
     * Clearing the task keeps this page and the login page under it off the back stack once
     * registered.
     */
    private fun goMain() { startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish() }
    private fun isValidEmail(s: String) = Patterns.EMAIL_ADDRESS.matcher(s).matches()
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
