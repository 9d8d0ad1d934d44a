/*
 * Serves as the entry screen. If Prefs already reports a logged-in user, it goes straight to
 * MainActivity. Otherwise it collects a username and password, or offers guest login, and hands
 * them to LoginViewModel. A Success state from the view model opens MainActivity, while errors
 * appear as toasts. Separate buttons open the register and forgot-password screens.
 */
package com.solratra.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.solratra.R
import com.solratra.ui.main.MainActivity
import com.solratra.ui.viewmodel.LoginViewModel
import com.solratra.ui.viewmodel.UiState
import com.solratra.util.Prefs

class LoginActivity : AppCompatActivity() {

    private lateinit var vm: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before setContentView means no layout, view model or listeners are set up for
        // a user who is already logged in.
        if (Prefs.isLoggedIn(this)) { goMain(); return }
        setContentView(R.layout.activity_login)

        vm = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application)).get(LoginViewModel::class.java)

        vm.state.observe(this) {
            when (it) {
                is UiState.Loading -> findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                is UiState.Success -> { findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE; goMain() }
                is UiState.Error -> { findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE; toast(it.message) }
                else -> {}
            }
        }

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            val username = findViewById<EditText>(R.id.etUsername).text.toString().trim()
            // The password is taken as typed, while the username is trimmed, so surrounding spaces
            // in a password are kept.
            val password = findViewById<EditText>(R.id.etPassword).text.toString()
            if (username.isEmpty()) { toast("请输入账户名"); return@setOnClickListener }
            if (password.isEmpty()) { toast("请输入密码"); return@setOnClickListener }
            vm.login(username, password)
        }

        findViewById<Button>(R.id.btnRegister).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        findViewById<TextView>(R.id.btnForgot).setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }
        findViewById<Button>(R.id.btnGuest).setOnClickListener { vm.guestLogin() }
    }

    /**
     * Finishing after the start removes this screen from the back stack, so pressing back from the
     * main screen does not return to login.
     */
    private fun goMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
