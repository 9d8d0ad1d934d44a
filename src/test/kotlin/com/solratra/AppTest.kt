/*
 * Base class for the UI job tests: it runs under Robolectric, starts a new ChatServer before each
 * test, stops it after, and offers extension helpers to type, click, follow started activities,
 * read lists, toasts and dialogs. Main-looper work runs only when idle() is called. waitFor idles
 * and sleeps in turn because server replies are produced on other threads and posted back to the
 * main looper. Activities built by next() keep their controllers so comeBack can pause and resume
 * them. account, login, guest and newChat chain these helpers into the common user flows.
 */
package com.solratra

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.solratra.data.remote.ChatApi
import com.solratra.stubs.ChatServer
import com.solratra.ui.chat.ChatActivity
import com.solratra.ui.login.LoginActivity
import com.solratra.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Drives the app as a user would, against the chat server stand-in started for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ChatServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before fun startServer() {
        // AndroidViewModelFactory keeps the first Application it is given; each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        server = ChatServer().start()
    }
    @After fun stopServer() { server.stop() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs queued main-looper tasks, then tests cond, then fails once the ten-second deadline has
     * passed, otherwise sleeps 10 ms and tries again. The condition is checked before the
     * deadline, so one that becomes true on the last pass still succeeds.
     */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (cond()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out and
     * listeners are set when it returns.
     */
    fun <T : Activity> launch(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Idling after the click means any work the click posts to the main thread, toasts included,
     * has run before the caller checks.
     */
    fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }

    /** Waits until this activity starts another one, then brings that one up. */
    fun Activity.next(): Activity {
        waitFor("an activity to start") { shadowOf(this).peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent from the queue, so each call follows a different
        // start.
        val intent = shadowOf(this).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // The controller is kept under the activity, so comeBack works only on activities obtained
        // through next().
        return Robolectric.buildActivity(cls, intent).setup().also { controllers[it.get()] = it }.get()
    }

    private val controllers = mutableMapOf<Activity, ActivityController<*>>()

    /** The user comes back to this screen from the one above it. */
    fun Activity.comeBack() { controllers[this]!!.pause().resume(); idle() }

    /** Lays the list out and returns its row views, top to bottom. */
    fun RecyclerView.rows(): List<View> {
        idle()
        // Measuring at exactly 1080 by 4000 pixels makes the RecyclerView bind and lay out as many
        // rows as fit in that area; only those rows are children.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it) }
    }

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /**
     * Returns null when no toast has been shown yet.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun waitToast(text: String) = waitFor("toast $text") { toast() == text }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Simulates a tap on row i of the dialog's list and runs what the tap posts.
     */
    fun AlertDialog.pick(i: Int) { listView.performItemClick(null, i, i.toLong()); idle() }
    fun AlertDialog.press(which: Int) { getButton(which).performClick(); idle() }

    /** Makes an account on the server the way RegisterActivity does: a mailed code, then register. */
    fun account(username: String, password: String = "password1", email: String = "$username@mail.test") {
        ChatApi.requestCode(email, "register", username)
        // The code is read back from server.mailbox, so this relies on the requestCode mail being
        // the last entry.
        ChatApi.register(username, email, server.mailbox.last().third, password, "")
    }

    fun login(username: String, password: String = "password1"): MainActivity {
        val login = launch(LoginActivity::class.java)
        login.type(R.id.etUsername, username)
        login.type(R.id.etPassword, password)
        login.click(R.id.btnLogin)
        return login.next() as MainActivity
    }

    fun MainActivity.newChat(title: String, cloud: Boolean): ChatActivity {
        click(R.id.btnNewChat)
        val d = dialog()
        d.findViewById<EditText>(R.id.et_title)!!.setText(title)
        d.findViewById<CheckBox>(R.id.cb_cloud)!!.isChecked = cloud
        d.press(DialogInterface.BUTTON_POSITIVE)
        // The positive button starts ChatActivity, which next() brings up.
        return next() as ChatActivity
    }

    fun guest(): MainActivity {
        val login = launch(LoginActivity::class.java)
        login.click(R.id.btnGuest)
        return login.next() as MainActivity
    }
}
