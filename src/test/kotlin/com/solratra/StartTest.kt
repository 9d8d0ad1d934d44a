/*
 * Checks start-up routing. Without a saved session, LoginActivity stays open showing its login
 * button, while MainActivity starts LoginActivity and finishes. Once a session exists,
 * LoginActivity forwards to MainActivity and finishes.
 */
package com.solratra

import android.view.View
import org.robolectric.RuntimeEnvironment
import com.solratra.ui.login.LoginActivity
import com.solratra.ui.main.MainActivity
import com.solratra.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsFormWithoutSessionAndSkipsToMainWithOne() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.btnLogin).visibility)
        assertTrue(!login.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)

        // The session is saved only after the first two checks, because every activity built in
        // this test reads the same stored prefs.
        Prefs.saveSession(RuntimeEnvironment.getApplication(), "t", "1", "account", null)
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }
}
