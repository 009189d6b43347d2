/*
 * Part of the stub server (see StubServer.kt): the main screen's tab config and the app's releases
 * (update check; each release's package is served under /files/).
 */
package com.drasalio.zhineng.stub

class MainRoutes(val server: StubServer) {
    /** One published version of the app. */
    class Release(val id: Int, val name: String, val describe: String, val force: Boolean, val url: String)

    /** Whether the pictures tab is on, and which tab (from 1) opens first. */
    var isShow = true
    var showBottom = 1

    /** The version the shipped app is (its versionCode). */
    var installedId = 1

    val releases = ArrayList<Release>()

    init {
        publish("1.0.0", "首个版本", false)
        server.route("api/tab_config") { mapOf("is_show" to isShow, "show_bottom" to showBottom) }
        server.route("api/version") {
            val latest = releases.maxByOrNull { it.id }
            // A forced release between the installed one and the latest forces the update too.
            val force = releases.any { it.id > installedId && it.force }
            mapOf(
                "version" to releases.firstOrNull { it.id == installedId }?.let { json(it, it.force) },
                "update_version" to latest?.let { json(it, force) }
            )
        }
    }

    /** Publishes a new release with a package of [size] bytes; gives it. */
    fun publish(name: String, describe: String, force: Boolean, size: Int = 200 * 1024): Release = synchronized(server) {
        val id = (releases.maxOfOrNull { it.id } ?: 0) + 1
        val bytes = ByteArray(size) { (it * 31 + id).toByte() }
        Release(id, name, describe, force, server.putFile("app-$name.apk", bytes)).also { releases.add(it) }
    }

    private fun json(r: Release, force: Boolean) = mapOf(
        "id" to r.id, "android_version" to r.name, "describe" to r.describe,
        "force_update" to if (force) 1 else 0, "download_url" to r.url
    )
}
