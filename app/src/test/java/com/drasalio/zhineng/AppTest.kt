package com.drasalio.zhineng

import android.os.Looper
import android.view.View
import com.drasalio.zhineng.entity.LoginEntity
import com.drasalio.zhineng.stub.Call
import com.drasalio.zhineng.stub.StubServer
import com.drasalio.zhineng.utils.AppDatabaseUtil
import com.drasalio.zhineng.utils.UserManager
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * Base of the app's tests: the stub server runs on 127.0.0.1 (fresh state each test), the app
 * starts through its real manifest and Application, and nobody is logged in.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer().start()
        UserManager.logout()
    }

    @After
    fun stopServer() {
        server.stop()
        UserManager.logout()
        EventBus.getDefault().removeAllStickyEvents()
        AppDatabaseUtil::class.java.getDeclaredField("instance").apply { isAccessible = true }.let {
            (it.get(null) as AppDatabaseUtil?)?.close()
            it.set(null, null)
        }
    }

    /** Runs the main looper until [done] holds (server replies arrive on other threads). */
    fun until(timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(10)
        }
    }

    /** Registers [phone] on the server and logs the app in as that user, as LoginActivity does. */
    fun loginAs(phone: String = "13800000001"): LoginEntity {
        val user = server.users.values.firstOrNull { it.phone == phone } ?: server.newUser(phone)
        val json = server.gson.toJson(server.login(user))
        return Gson().fromJson(json, LoginEntity::class.java).also { UserManager.login(it) }
    }

    /** Answers [path] [ms] milliseconds late (other calls go on meanwhile), so replies can land out of turn. */
    fun answerLate(path: String, ms: (Call) -> Long) {
        val handler = server.routes.getValue(path)
        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        server.route(path) { call -> ms(call).let { if (it > 0) (server as Object).wait(it) }; handler(call) }
    }

    /** A view with [id] in the newest window that has one (the popup is its own window). */
    fun inWindows(id: Int): View {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val global = wmg.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val roots = wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        return roots.reversed().firstNotNullOf { it.findViewById<View>(id) }
    }
}
