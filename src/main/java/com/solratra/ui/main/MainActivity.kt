/*
 * Shows the signed-in user's conversation list and a profile pane on one screen, and switches
 * between them with two tab buttons. On creation it sends the user to login if no session is
 * stored. Otherwise it binds a ConversationsViewModel for the list, the cloud count, the loading
 * state and one-shot events, and a ProfileViewModel for logout and password change. Dialogs turn
 * user actions into view-model calls. Results come back through LiveData observers, or through
 * callbacks posted onto the UI thread. Opening a conversation passes its identifiers to
 * ChatActivity as intent extras.
 */
package com.solratra.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solratra.Constants
import com.solratra.R
import com.solratra.data.repository.Conversation
import com.solratra.ui.chat.ChatActivity
import com.solratra.ui.login.LoginActivity
import com.solratra.ui.viewmodel.ConversationsViewModel
import com.solratra.ui.viewmodel.ProfileViewModel
import com.solratra.ui.viewmodel.UiState
import com.solratra.util.Prefs

class MainActivity : AppCompatActivity() {

    /**
     * Assigned only after the login check in onCreate passes, so any code that can run for a
     * logged-out user must not touch it.
     */
    private lateinit var vm: ConversationsViewModel
    private lateinit var pvm: ProfileViewModel
    private lateinit var adapter: ConversationAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here skips setContentView and the lateinit assignments, so nothing below may
        // run for a logged-out user.
        if (!Prefs.isLoggedIn(this)) { goLogin(); return }
        setContentView(R.layout.activity_main)

        // Both view models are scoped to this activity, so they keep their data across
        // configuration changes. Each onCreate gets the same instances back.
        vm = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
            .get(ConversationsViewModel::class.java)
        pvm = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
            .get(ProfileViewModel::class.java)

        // Taps on a row open the chat, and the second callback opens the row's menu. Inside apply,
        // adapter means the RecyclerView's property. The activity field gets the value that also
        // returns.
        adapter = ConversationAdapter(::openChat, ::showConversationMenu).also {
            findViewById<RecyclerView>(R.id.recyclerConversations).apply {
                layoutManager = LinearLayoutManager(this@MainActivity)
                adapter = it
            }
        }

        findViewById<ImageView>(R.id.btnNewChat).setOnClickListener { showNewDialog() }
        findViewById<Button>(R.id.btnTabChats).setOnClickListener { showPane(true) }
        findViewById<Button>(R.id.btnTabMe).setOnClickListener { showPane(false) }
        // The logout callback may arrive off the main thread, so starting LoginActivity is posted
        // back to the UI thread.
        findViewById<Button>(R.id.btnLogout).setOnClickListener { pvm.logout { runOnUiThread { goLogin() } } }
        findViewById<Button>(R.id.btnChangePassword).setOnClickListener { showChangePasswordDialog() }

        // Falls back to a fixed display name when no username is stored.
        val uname = Prefs.getUsername(this) ?: "游客"
        findViewById<TextView>(R.id.tvProfileUser).text = getString(R.string.label_user, uname)
        val email = Prefs.getEmail(this)
        findViewById<TextView>(R.id.tvProfileEmail).text =
            getString(R.string.label_email, if (email.isNullOrEmpty()) "-" else email)

        // The progress bar shows only while loading. An Error state hides it and toasts the
        // message, and any other state leaves it unchanged.
        vm.conversations.observe(this) { adapter.submit(it) }
        vm.cloudCount.observe(this) { n ->
            findViewById<TextView>(R.id.tvCloudCount).text = getString(R.string.cloud_count, n)
        }
        vm.state.observe(this) { st ->
            when (st) {
                is UiState.Loading -> findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                is UiState.Success -> findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                is UiState.Error -> { findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE; toast(st.message) }
                else -> {}
            }
        }
        vm.created.observe(this) { c -> if (c != null) openChat(c) }
        // The message is cleared after it is shown. LiveData redelivers its last value to a new
        // observer, such as after rotation, so clearing it keeps the toast from showing again.
        vm.toast.observe(this) { msg -> if (!msg.isNullOrEmpty()) { toast(msg); vm.clearToast() } }

        showPane(true)
        vm.load()
    }

    /**
     * The login check is needed because a logged-out onCreate returned before vm was assigned.
     * Reading it then would throw.
     */
    override fun onResume() { super.onResume(); if (Prefs.isLoggedIn(this)) vm.load() }

    /**
     * true shows the chat list, the new-chat button and the app title. false shows the profile
     * pane instead. The active tab gets the primary color and the other the secondary text color.
     */
    private fun showPane(chats: Boolean) {
        findViewById<View>(R.id.chatsPane).visibility = if (chats) View.VISIBLE else View.GONE
        findViewById<View>(R.id.profilePane).visibility = if (chats) View.GONE else View.VISIBLE
        findViewById<ImageView>(R.id.btnNewChat).visibility = if (chats) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvTitle).text = getString(if (chats) R.string.app_name else R.string.profile_title)
        if (chats) {
            findViewById<Button>(R.id.btnTabChats).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            findViewById<Button>(R.id.btnTabMe).setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
        } else {
            findViewById<Button>(R.id.btnTabMe).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            findViewById<Button>(R.id.btnTabChats).setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
        }
    }

    private fun showConversationMenu(conv: Conversation) {
        // Index 0 is always delete. Index 1 flips the cloud flag, so choosing it on a cloud
        // conversation calls setCloud with false.
        val items = arrayOf("删除对话", if (conv.isCloud) "取消上云（仅存本地）" else "上云（保存到云端）")
        AlertDialog.Builder(this)
            .setTitle(conv.title)
            .setItems(items) { _, which ->
                if (which == 0) confirmDelete(conv)
                else vm.setCloud(conv, !conv.isCloud)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Deletion happens only after the user confirms. Cancelling shows a toast and leaves the
     * conversation unchanged.
     */
    private fun confirmDelete(conv: Conversation) {
        AlertDialog.Builder(this)
            .setTitle("删除对话")
            .setMessage("确定要删除「${conv.title}」吗？删除后无法恢复。")
            .setPositiveButton("删除") { _, _ -> vm.delete(conv) }
            .setNegativeButton(R.string.cancel) { _, _ -> toast("已取消删除") }
            .show()
    }

    // Validates the input, then changes the password and returns to login on success
    private fun showChangePasswordDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_change_password, null)
        val etOld = view.findViewById<EditText>(R.id.etOld)
        val etNew = view.findViewById<EditText>(R.id.etNew)
        val etConfirm = view.findViewById<EditText>(R.id.etConfirm)
        AlertDialog.Builder(this)
            .setTitle(R.string.btn_change_password)
            .setView(view)
            .setPositiveButton(R.string.btn_confirm) { _, _ ->
                val o = etOld.text.toString(); val n = etNew.text.toString(); val c = etConfirm.text.toString()
                if (o.isEmpty() || n.isEmpty()) { toast("请填写原密码和新密码"); return@setPositiveButton }
                // The range is inclusive, so a new password exactly PASSWORD_MIN or PASSWORD_MAX
                // characters long passes.
                if (n.length !in Constants.PASSWORD_MIN..Constants.PASSWORD_MAX) { toast("新密码需 8-30 位"); return@setPositiveButton }
                if (n != c) { toast("两次输入的新密码不一致"); return@setPositiveButton }
                // On success the user goes back to login. On failure only the message is shown,
                // and the dialog has already closed.
                pvm.changePassword(o, n) { ok, msg -> runOnUiThread { toast(msg); if (ok) goLogin() } }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showNewDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_new_conversation, null)
        val etTitle = view.findViewById<EditText>(R.id.et_title)
        val cbCloud = view.findViewById<CheckBox>(R.id.cb_cloud)
        // Only the "account" type may save to the cloud. For any other type the checkbox is
        // disabled and cleared.
        val isAccount = Prefs.getType(this) == "account"
        // Uses the last emitted count, or 0 if none has arrived yet, so the limit check below may
        // miss a count that is still loading.
        val count = vm.cloudCount.value ?: 0
        cbCloud.isEnabled = isAccount
        if (!isAccount) cbCloud.isChecked = false
        // Once the count reaches CLOUD_LIMIT, equal counts included, the option is locked off and
        // relabelled.
        if (isAccount && count >= Constants.CLOUD_LIMIT) {
            cbCloud.isEnabled = false
            cbCloud.isChecked = false
            cbCloud.text = getString(R.string.cloud_full)
        }
        AlertDialog.Builder(this).setTitle(R.string.title_new_conversation).setView(view)
            .setPositiveButton(R.string.create) { _, _ ->
                val title = etTitle.text.toString().trim().ifEmpty { getString(R.string.new_dialog_default_title) }
                // Cloud is forced to false for non-account users, whatever the checkbox says. A
                // blank or whitespace-only title becomes the default title.
                vm.create(title, if (isAccount) cbCloud.isChecked else false)
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun openChat(conv: Conversation) {
        val i = Intent(this, ChatActivity::class.java).apply {
            putExtra("localId", conv.localId)
            putExtra("title", conv.title)
            putExtra("isCloud", conv.isCloud)
            // remoteId is added only when present, so ChatActivity sees no such extra for a
            // conversation without one.
            conv.remoteId?.let { putExtra("remoteId", it) }
        }
        startActivity(i)
    }

    /**
     * finish() removes this activity, so pressing back from login does not return to the list.
     */
    private fun goLogin() { startActivity(Intent(this, LoginActivity::class.java)); finish() }
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
