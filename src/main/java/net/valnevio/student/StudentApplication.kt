/*
 * Starts AntiDebugGuard with the application as soon as it is created.
 */
package net.valnevio.student

import android.app.Application

class StudentApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AntiDebugGuard.start(this)
    }
}
