/*
 * Checks Prefs against the Robolectric application's storage. A second saveSession with fewer
 * values clears the user id, email and nickname left by the first. The chosen model survives the
 * new session, and logout removes the token and resets the model to Constants.DEFAULT_MODEL.
 */
package com.solratra

import com.solratra.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun saveSessionRemovesNullsAndLogoutClearsModel() {
        Prefs.saveSession(app, "t1", "1", "account", "a@b.cd", 10, "nick", "user")
        Prefs.setModel(app, "xophunyuanocr")
        Prefs.saveSession(app, "t2", null, "guest", null)
        assertEquals("t2", Prefs.getToken(app))
        assertNull(Prefs.getUserId(app))
        assertNull(Prefs.getEmail(app))
        assertNull(Prefs.getNickname(app))
        assertEquals("xophunyuanocr", Prefs.getModel(app))
        Prefs.logout(app)
        assertNull(Prefs.getToken(app))
        assertEquals(Constants.DEFAULT_MODEL, Prefs.getModel(app))
    }
}
