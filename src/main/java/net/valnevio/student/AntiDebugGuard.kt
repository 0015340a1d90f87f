/*
 * Watches the app's own process for a debugger or tracer and for Frida libraries mapped into
 * memory, and kills the process from the main thread once either is found. start creates one
 * guard, registers it for activity lifecycle callbacks, and runs checks on a single daemon thread:
 * one right away, one on every activity resume, and one every five seconds while an activity is
 * started. A shared flag lets at most one kill be posted.
 */
package net.valnevio.student

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.Process
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class AntiDebugGuard private constructor() : Application.ActivityLifecycleCallbacks {
    /**
     * Counts activities started but not yet stopped; the periodic check only scans while this is
     * above zero.
     */
    private val startedActivities = AtomicInteger()
    /**
     * Set once a kill has been posted, so later checks return without scanning.
     */
    private val terminationPosted = AtomicBoolean()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val monitor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "anti-debug-monitor").apply { isDaemon = true }
    }

    private fun checkWhenForeground() {
        if (startedActivities.get() > 0) {
            checkRuntimeTampering()
        }
    }

    private fun checkRuntimeTampering() {
        if (terminationPosted.get() || (!isDebuggerAttached() && !hasFridaMapping())) return
        // Only the first of several racing detections wins the compareAndSet and posts the kill.
        if (terminationPosted.compareAndSet(false, true)) {
            mainHandler.post { Process.killProcess(Process.myPid()) }
        }
    }

    private fun hasFridaMapping(): Boolean = try {
        BufferedReader(FileReader("/proc/self/maps")).use { reader ->
            generateSequence(reader::readLine).any { line ->
                val normalized = line.lowercase()
                // Lines are lowercased first so the match ignores case; an IOException while
                // reading counts as no match.
                normalized.contains("frida-agent-") || normalized.contains("frida-gadget.so") ||
                    normalized.contains("memfd:frida")
            }
        }
    } catch (_: IOException) {
        false
    }

    private fun isDebuggerAttached(): Boolean {
        // The status file also reports a tracer attached through ptrace, which the platform
        // debugger flags may not show.
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return true
        return try {
            // A missing TracerPid line or an unparsable value gives false; substring(10) skips the
            // ten characters of "TracerPid:".
            BufferedReader(FileReader("/proc/self/status")).use { reader ->
                // Only the first TracerPid line decides; a non-zero tracer pid means a tracer is attached.
                generateSequence(reader::readLine).firstOrNull { line -> line.startsWith("TracerPid:") }
                    ?.substring(10)?.trim()?.toIntOrNull()?.let { it != 0 } == true
            }
        } catch (_: IOException) {
            false
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) { startedActivities.incrementAndGet() }
    override fun onActivityResumed(activity: Activity) { monitor.execute { checkRuntimeTampering() } }
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) {
        // The compare-and-set loop never lets the count drop below zero, so an unmatched stop with
        // a count of 0 leaves it at 0.
        while (true) {
            val current = startedActivities.get()
            if (current <= 0 || startedActivities.compareAndSet(current, current - 1)) return
        }
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    companion object {
        private const val CHECK_INTERVAL_SECONDS = 5L

        fun start(application: Application) {
            val guard = AntiDebugGuard()
            application.registerActivityLifecycleCallbacks(guard)
            // The first check runs at once; periodic checks begin after five seconds, and each
            // waits five seconds after the previous one ends.
            guard.monitor.execute { guard.checkRuntimeTampering() }
            guard.monitor.scheduleWithFixedDelay(
                guard::checkWhenForeground,
                CHECK_INTERVAL_SECONDS,
                CHECK_INTERVAL_SECONDS,
                TimeUnit.SECONDS,
            )
        }
    }
}
