/*
 * Each test logs in with loginAs and changes state on the stub server or in UserManager. It then
 * checks how opening AboutUsActivity, or rerunning App.onCreate, reacts.
 */
package com.drasalio.zhineng

import com.drasalio.zhineng.activity.AboutUsActivity
import com.drasalio.zhineng.activity.LoginActivity
import com.drasalio.zhineng.utils.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** BaseViewModel.launch, BaseActivity's failure handling and UserManager, through a real screen. */
class BaseLayerTest : AppTest() {

    @Test
    fun resumingAScreenRefreshesTheStoredUserFromTheServer() {
        val login = loginAs()
        // The coin change exists only on the server, so 42 can reach the client only through the
        // refresh when the screen resumes.
        server.users.getValue(login.user.id).coin = 42
        Robolectric.buildActivity(AboutUsActivity::class.java).setup()
        until { UserManager.currentUser?.user?.coin == 42 }
    }

    @Test
    fun staleTokenLogsOutAndOpensLogin() {
        val login = loginAs()
        // Logging out on the server leaves the app holding a dead token. The refresh must then
        // clear the user and start LoginActivity.
        server.logout(server.users.getValue(login.user.id))
        val activity = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        until { UserManager.currentUser == null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun storedUserComesBackAfterARestart() {
        val login = loginAs()
        // Clears only the in-memory user, so onCreate must restore it from storage. After logout,
        // onCreate must restore nothing.
        UserManager.currentUser = null
        (RuntimeEnvironment.getApplication() as App).onCreate()
        assertEquals(login, UserManager.currentUser)
        UserManager.logout()
        (RuntimeEnvironment.getApplication() as App).onCreate()
        assertNull(UserManager.currentUser)
    }
}
