/*
 * Answers Flutter method-channel calls by reading Android platform state, updating fields on the
 * activity, sending commands to services, opening system settings screens and scheduling alarms.
 * Each instance is bound to one channel through its kind value, and onMethodCall switches on that
 * kind before it looks at the method name. Because of this, the same name, such as "start" or
 * "readState", does different things on the timer and stopwatch channels. The "consume" methods
 * follow one pattern: they set a ready flag on the activity, then read a value the activity stored
 * earlier, clear it and return it, so each value is delivered only once.
 */
package app.channel

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.ApplicationExitInfo
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StatFs
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileOutputStream

import saint.aurelius.the_loup_freres_island.MainActivity
import saint.aurelius.the_loup_freres_island.OpenFileQueue
import saint.aurelius.the_loup_freres_island.SigningCertificates
import saint.aurelius.the_loup_freres_island.clock.ClockScheduler
import saint.aurelius.the_loup_freres_island.clock.StopwatchService
import saint.aurelius.the_loup_freres_island.clock.TimerService
import saint.aurelius.the_loup_freres_island.clock.TimerSoundService
import saint.aurelius.the_loup_freres_island.indexing.KgIndexingService

/** One handler instance per named channel; [kind] picks the dispatch table. */
class PlatformCallHandler(private val activity: MainActivity, private val kind: Int) : MethodChannel.MethodCallHandler {
    /**
     * Dispatch is on kind first and method name second. A kind that matches none of the companion
     * constants reaches the final else branch, which serves only consumePendingOpenFiles.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            KIND_HOME -> {
                if (call.method == "getPlatform") result.success("Android")
                else if (call.method == "setImmersive") {
                    // A missing or non-Boolean argument makes the safe cast yield null, so
                    // immersive mode defaults to on. The field is set before applySystemUiMode
                    // runs, so that call sees the new value.
                    activity.immersiveFullscreen = call.arguments as? Boolean ?: true
                    activity.applySystemUiMode()
                    result.success(null)
                } else result.notImplemented()
            }

            // Once this call returns the page, pendingPage is cleared, so a second call gets null
            // until the activity stores another page.
            KIND_NAVIGATION -> {
                if (call.method == "consumePendingShortcut") {
                    activity.navigationReady = true
                    val page = activity.pendingPage
                    activity.pendingPage = null
                    result.success(page)
                } else result.notImplemented()
            }

            KIND_DIAGNOSTICS -> {
                when (call.method) {
                    "getExitInfo" -> {
                    // The argument arrives as a Number because the codec can deliver either
                    // Integer or Long. A missing sinceMs becomes 0, which keeps every recorded
                    // exit.
                    val sinceMs = call.argument<Number>("sinceMs")?.toLong() ?: 0L
                    // Below API 30 (R) the list is always empty. Any exception thrown during the
                    // query or the mapping also produces an empty list, and entries already built
                    // are discarded.
                    val items: List<Map<String, Any?>> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                            // A pid of 0 and a maxNum of 0 ask for every recorded exit of this
                            // package, not only the latest one.
                            val infos = am.getHistoricalProcessExitReasons(activity.packageName, 0, 0)
                            infos.mapNotNull { info ->
                                if (info.timestamp <= sinceMs) return@mapNotNull null
                                var traceText: String? = null
                                var tombstonePath: String? = null
                                // Only ANR and native-crash exits get a trace. For every other
                                // reason, both trace and tombstone stay null.
                                when (info.reason) {
                                    ApplicationExitInfo.REASON_ANR ->
                                        try {
                                            info.traceInputStream?.use {
                                                val bytes = it.readBytes()
                                                // The ANR trace is decoded as UTF-8 and cut to
                                                // TRACE_CHAR_CAP characters so the reply to Dart
                                                // stays bounded.
                                                traceText = String(bytes, Charsets.UTF_8).take(TRACE_CHAR_CAP)
                                            }
                                        } catch (e: Exception) {
                                            // A trace that cannot be read is reported as missing.
                                        }

                                    // The raw bytes of a native crash are written to disk first. A
                                    // readable text form is then derived from the same bytes.
                                    ApplicationExitInfo.REASON_CRASH_NATIVE ->
                                        try {
                                            info.traceInputStream?.use { stream ->
                                                val bytes = stream.readBytes()
                                                // getDir returns a private directory under the app's
                                                // data folder. The logs subfolder is created on
                                                // first use.
                                                val dir = File(activity.getDir("app_flutter", Context.MODE_PRIVATE), "logs")
                                                if (!dir.exists()) dir.mkdirs()
                                                // The file name depends only on the exit timestamp,
                                                // so repeated calls for the same exit overwrite one
                                                // file instead of adding copies.
                                                val out = File(dir, "tombstone_${info.timestamp}.pb")
                                                FileOutputStream(out).use { os -> os.write(bytes) }
                                                // The path is recorded only after the write
                                                // succeeds. If the later string extraction throws,
                                                // the path is still reported and trace stays null.
                                                tombstonePath = out.absolutePath
                                                traceText = MainActivity.extractPrintableStrings(activity, bytes).take(TRACE_CHAR_CAP)
                                            }
                                        } catch (e: Exception) {
                                            // Keeps whatever was saved before the failure.
                                        }
                                }
                                // One map is built per kept exit, using plain values the standard
                                // codec can send to Dart. Trace and tombstone are null unless the
                                // reason branch filled them.
                                mapOf(
                                    "reason" to info.reason,
                                    "description" to info.description,
                                    "timestamp" to info.timestamp,
                                    "importance" to info.importance,
                                    "processName" to info.processName,
                                    "pss" to info.pss,
                                    "rss" to info.rss,
                                    "status" to info.status,
                                    "trace" to traceText,
                                    "tombstone" to tombstonePath
                                )
                            }
                        } catch (e: Exception) { emptyList() }
                    } else emptyList()
                    // When the API level or a failure leaves nothing to report, this replies with
                    // an empty list rather than an error.
                    result.success(items)
                }

                    "simulateNativeCrash" -> {
                    // Reply first; the process does not survive the crash.
                    result.success(true)
                    // The delay schedules the signal 400 ms after this handler returns, which
                    // leaves time for the success reply to reach Dart.
                    Handler(Looper.getMainLooper()).postDelayed({
                    // Raise SIGSEGV in this process.
                    Process.sendSignal(Process.myPid(), 11)
                }, 400L)
                }

                    "getDeviceSpecs" -> {
                    // Each group of values is read in its own try block. A failure in one group
                    // drops only that group's keys, and the map is still returned.
                    val map = HashMap<String, Any?>()
                    try {
                        map["manufacturer"] = Build.MANUFACTURER
                        map["model"] = Build.MODEL
                        map["device"] = Build.DEVICE
                        map["hardware"] = Build.HARDWARE
                        // The first supported ABI is the preferred one. An empty array gives null.
                        map["abi"] = Build.SUPPORTED_ABIS.firstOrNull()
                        map["sdkInt"] = Build.VERSION.SDK_INT
                        map["osRelease"] = Build.VERSION.RELEASE
                        map["cores"] = Runtime.getRuntime().availableProcessors()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // On API 31 and above, SoC parts that are blank or "unknown" are
                            // dropped and the rest are joined with a space. For example, ("X",
                            // "unknown") gives "X".
                            val soc = listOf(Build.SOC_MANUFACTURER, Build.SOC_MODEL)
                                .filter { it.isNotBlank() && it != "unknown" }
                                .joinToString(" ")
                            // When both parts are dropped, the soc key is left out of the map
                            // entirely.
                            if (soc.isNotEmpty()) map["soc"] = soc
                        }
                    } catch (e: Exception) {
                    }
                    try {
                        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        // getMemoryInfo fills the object passed to it, which is why it is created
                        // and then populated inside also.
                        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
                        // The totalMem and availMem values are in bytes.
                        map["ramTotalBytes"] = mi.totalMem
                        map["ramAvailBytes"] = mi.availMem
                        map["lowMemory"] = mi.lowMemory
                        map["lowRam"] = am.isLowRamDevice
                    } catch (e: Exception) {
                    }
                    try {
                        // The figures describe the partition holding the data directory.
                        // availableBytes counts only the space this app can use.
                        val stat = StatFs(Environment.getDataDirectory().path)
                        map["storageTotalBytes"] = stat.totalBytes
                        map["storageFreeBytes"] = stat.availableBytes
                    } catch (e: Exception) {
                    }
                    result.success(map)
                }

                    "getMemorySnapshot" -> {
                    val map = HashMap<String, Any?>()
                    try {
                        // Debug.getMemoryInfo fills the stats for the calling process, and the
                        // totals are in kilobytes.
                        val mi = Debug.MemoryInfo().also { Debug.getMemoryInfo(it) }
                        map["pssTotalKb"] = mi.totalPss
                        map["privateDirtyKb"] = mi.totalPrivateDirty
                        map["sharedDirtyKb"] = mi.totalSharedDirty
                        // getMemoryStat returns a string. A missing or non-numeric stat becomes a
                        // null value, but the key is still present in the map.
                        map["pssJavaKb"] = mi.getMemoryStat("summary.java-heap")?.toIntOrNull()
                        map["pssNativeKb"] = mi.getMemoryStat("summary.native-heap")?.toIntOrNull()
                        map["pssGraphicsKb"] = mi.getMemoryStat("summary.graphics")?.toIntOrNull()
                        map["pssCodeKb"] = mi.getMemoryStat("summary.code")?.toIntOrNull()
                        map["pssStackKb"] = mi.getMemoryStat("summary.stack")?.toIntOrNull()
                        map["swapKb"] = mi.getMemoryStat("summary.total-swap")?.toIntOrNull()
                    } catch (e: Exception) {
                    }
                    try {
                        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        // memoryClass and largeMemoryClass are per-app heap limits in megabytes,
                        // so they are sent without conversion.
                        map["heapLimitMb"] = am.memoryClass
                        map["heapLimitLargeMb"] = am.largeMemoryClass
                    } catch (e: Exception) {
                    }
                    try {
                        val rt = Runtime.getRuntime()
                        // Byte counts are converted to kilobytes with integer division, which
                        // truncates. For example, 1,500 bytes becomes 1.
                        map["jvmTotalKb"] = rt.totalMemory() / 1024
                        map["jvmFreeKb"] = rt.freeMemory() / 1024
                        map["jvmMaxKb"] = rt.maxMemory() / 1024
                    } catch (e: Exception) {
                    }
                    result.success(map)
                }

                    else -> result.notImplemented()
                }
            }

            KIND_SIGNING -> {
                if (call.method == "getSigningInfo") {
                    try {
                        // Any exception from reading the certificates is sent to Dart as a
                        // SIGNING_INFO_FAILED error that carries the exception message.
                        result.success(SigningCertificates.getSigningInfo(activity))
                    } catch (e: Exception) {
                        result.error("SIGNING_INFO_FAILED", e.message, null)
                    }
                } else result.notImplemented()
            }

            KIND_KNOWLEDGE_GRAPH -> {
                when (call.method) {
                    "startIndexingService" -> {
                    try {
                        // When no title is passed, the notification title falls back to "Working"
                        // followed by an ellipsis.
                        val title = call.argument<String>("title") ?: "Working\u2026"
                        val intent = Intent(activity, KgIndexingService::class.java).apply {
                            action = "saint.aurelius.kg.START"
                            putExtra("title", title)
                        }
                        // On API 26 and above the service is started as a foreground service.
                        // Below that, a plain start is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent) else activity.startService(intent)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("KG_FG_START_FAILED", e.message, null)
                    }
                }

                    "updateIndexingNotification" -> {
                    try {
                        // Missing arguments become an empty stage and counts of 0. The update is
                        // sent as another command to the same service class.
                        val stage = call.argument<String>("stage") ?: ""
                        val current = call.argument<Int>("current") ?: 0
                        val total = call.argument<Int>("total") ?: 0
                        val intent = Intent(activity, KgIndexingService::class.java).apply {
                            action = "saint.aurelius.kg.UPDATE"
                            putExtra("stage", stage)
                            putExtra("current", current)
                            putExtra("total", total)
                        }
                        // Plain startService is used here, unlike the start branch, which uses
                        // startForegroundService on API 26 and above.
                        activity.startService(intent)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("KG_FG_UPDATE_FAILED", e.message, null)
                    }
                }

                    "stopIndexingService" -> {
                    try {
                        val intent = Intent(activity, KgIndexingService::class.java).apply {
                            action = "saint.aurelius.kg.STOP"
                        }
                        // Stopping is also sent as a command, so the service handles its own
                        // shutdown instead of being stopped from here.
                        activity.startService(intent)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("KG_FG_STOP_FAILED", e.message, null)
                    }
                }

                    else -> result.notImplemented()
                }
            }

            KIND_OVERLAY -> {
                // Every branch below uses the activity as the Context for system services and for
                // starting settings screens.
                val ctx = activity
                when (call.method) {
                    "canDrawOverlays" -> result.success(Settings.canDrawOverlays(ctx))

                    "openOverlaySettings" -> try {
                    // The package: URI opens the overlay permission page for this app. NEW_TASK is
                    // added to each settings intent in this branch.
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(intent)
                    result.success(null)
                } catch (e: Exception) {
                    result.error("OPEN_SETTINGS_FAILED", e.message, null)
                }
                    "canUseFullScreenIntent" -> {
                    // Below 34 full-screen intents need no separate grant.
                    val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // On API 34 and above, the NotificationManager reports whether this app
                        // currently holds the full-screen intent grant.
                        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        nm.canUseFullScreenIntent()
                    } else true
                    result.success(granted)
                }

                    "openFullScreenIntentSettings" -> try {
                    // Below API 34 no screen is opened, but the call still replies with success.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                            data = Uri.parse("package:${ctx.packageName}")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        ctx.startActivity(intent)
                    }
                    result.success(null)
                } catch (e: Exception) {
                    result.error("OPEN_SETTINGS_FAILED", e.message, null)
                }
                    "canPostNotifications" -> {
                    // This checks the app-wide notification switch only, not individual channels.
                    result.success(NotificationManagerCompat.from(ctx).areNotificationsEnabled())
                }

                    "canScheduleExactAlarms" -> {
                    // Below API 31 (S), exact alarms need no grant, so the answer is always true.
                    val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
                    } else true
                    result.success(granted)
                }

                    "openNotificationSettings" -> {
                    try {
                        // The settings screen identifies the app through the EXTRA_APP_PACKAGE
                        // extra rather than a package: URI.
                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        ctx.startActivity(intent)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("OPEN_SETTINGS_FAILED", e.message, null)
                    }
                }

                    "openExactAlarmSettings" -> try {
                    // Below API 31 nothing opens, and the call still succeeds.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${ctx.packageName}"))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        ctx.startActivity(intent)
                    }
                    result.success(null)
                } catch (e: Exception) {
                    result.error("OPEN_SETTINGS_FAILED", e.message, null)
                }

                    else -> result.notImplemented()
                }
            }

            // Clock scheduling calls are handled by a separate method that turns every exception
            // into one error code.
            KIND_CLOCK_SCHEDULE -> handleClockScheduleCall(call, result)

            // Stopwatch calls are handled by a separate method with its own set of method names.
            KIND_STOPWATCH -> handleStopwatchCall(call, result)

            KIND_TIMER -> {
                when (call.method) {
                    "start" -> {
                    // A missing durationMs becomes 0 and a missing label becomes empty. Both are
                    // passed to TimerService as extras.
                    val durationMs = call.argument<Number>("durationMs")?.toLong() ?: 0L
                    val label = call.argument<String>("label") ?: ""
                    val intent = Intent(activity, TimerService::class.java).apply {
                        action = "com.example.clock.timer.START"
                        putExtra("durationMs", durationMs)
                        putExtra("label", label)
                    }
                    // Only "start" uses startForegroundService. Pause, resume and cancel are sent
                    // with plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent) else activity.startService(intent)
                    result.success(null)
                }

                    "pause", "resume", "cancel" -> {
                    // The else arm covers only "cancel", because the enclosing branch matches just
                    // these three names.
                    val action = when (call.method) {
                        "pause" -> "com.example.clock.timer.PAUSE"; "resume" -> "com.example.clock.timer.RESUME"; else -> "com.example.clock.timer.CANCEL"
                    }
                    val intent = Intent(activity, TimerService::class.java).apply { this.action = action }
                    activity.startService(intent)
                    result.success(null)
                }

                    "stopSound" -> {
                    // Stopping the sound also cancels the notification with id 7503 and clears the
                    // activity's timer window flags.
                    activity.stopService(Intent(activity, TimerSoundService::class.java))
                    val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nm.cancel(7503)
                    activity.clearTimerWindowFlags()
                    result.success(null)
                }

                    "consumePendingTimerExpiry" -> {
                    // The label is cleared before the ringing check, so a label consumed while
                    // nothing is ringing is discarded.
                    activity.expiredReady = true
                    val label = activity.pendingLabel
                    activity.pendingLabel = null
                    // The pending label is only reported while the expiry sound is actually ringing.
                    result.success(
                        if (label != null && TimerSoundService.ringingState.value == true) mapOf("label" to label)
                        else null
                    )
                }

                    "readState" -> result.success(TimerService.snapshot(activity))
                    else -> result.notImplemented()
                }
            }

            else -> {
                // Any method name other than consumePendingOpenFiles on this channel gets
                // notImplemented.
                if (call.method == "consumePendingOpenFiles") {
                    activity.openFilesReady = true
                    // Copying and clearing happen under one lock on OpenFileQueue.INSTANCE, so a
                    // writer that holds the same lock cannot add a path between the two steps.
                    // Each path is therefore returned once.
                    val paths = synchronized(OpenFileQueue.INSTANCE) {
                        val pending = OpenFileQueue.pendingPaths
                        val copy = pending.toList()
                        pending.clear()
                        copy
                    }
                    result.success(paths)
                } else result.notImplemented()
            }
        }
    }

    /**
     * Sends stopwatch commands to StopwatchService as intent actions. Start and resume use
     * startForegroundService on API 26 and above, while pause, lap and reset use plain
     * startService.
     */
    private fun handleStopwatchCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> {
                val intent = Intent(activity, StopwatchService::class.java).apply {
                    action = "com.example.clock.stopwatch.START"
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent) else activity.startService(intent)
                result.success(null)
            }

            "pause" -> {
                val intent = Intent(activity, StopwatchService::class.java).apply {
                    action = "com.example.clock.stopwatch.PAUSE"
                }
                activity.startService(intent)
                result.success(null)
            }

            "resume" -> {
                val intent = Intent(activity, StopwatchService::class.java).apply {
                    action = "com.example.clock.stopwatch.RESUME"
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent) else activity.startService(intent)
                result.success(null)
            }

            "lap" -> {
                val intent = Intent(activity, StopwatchService::class.java).apply {
                    action = "com.example.clock.stopwatch.LAP"
                }
                activity.startService(intent)
                result.success(null)
            }

            "reset" -> {
                val intent = Intent(activity, StopwatchService::class.java).apply {
                    action = "com.example.clock.stopwatch.RESET"
                }
                activity.startService(intent)
                result.success(null)
            }

            "readState" -> result.success(StopwatchService.snapshot(activity))
            else -> result.notImplemented()
        }
    }

    /**
     * Handles clock scheduling calls inside one try block. Any exception from reading arguments or
     * from ClockScheduler becomes a CLOCK_SCHED_FAILED error that carries the exception message.
     */
    private fun handleClockScheduleCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            val ctx = activity
            when (call.method) {
                "scheduleUpcoming" -> {
                // A missing id or trigger time becomes 0 and a missing label becomes empty. No
                // other checks are made before the values reach ClockScheduler.
                val id = call.argument<Number>("id")?.toInt() ?: 0
                val triggerAtMillis = call.argument<Number>("triggerAtMillis")?.toLong() ?: 0L
                val label = call.argument<String>("label") ?: ""
                ClockScheduler.scheduleUpcoming(id, triggerAtMillis, ctx, label)
                result.success(null)
            }

                "cancelUpcoming" -> {
                val id = call.argument<Number>("id")?.toInt() ?: 0
                ClockScheduler.cancelAlarm(ctx, id)
                result.success(null)
            }

                "scheduleAlarmClockChip" -> {
                val id = call.argument<Number>("id")?.toInt() ?: 0
                val triggerAtMillis = call.argument<Number>("triggerAtMillis")?.toLong() ?: 0L
                ClockScheduler.scheduleAlarmClock(ctx, id, triggerAtMillis)
                result.success(null)
            }

                "cancelAlarmClockChip" -> {
                val id = call.argument<Number>("id")?.toInt() ?: 0
                val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // The cancel uses the PendingIntent produced by noOpPendingIntent for the same id.
                // The stored schedule for that id is then removed.
                am.cancel(ClockScheduler.noOpPendingIntent(ctx, id))
                ClockScheduler.removeSchedule(ctx, id)
                result.success(null)
            }

                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            result.error("CLOCK_SCHED_FAILED", e.message, null)
        }
    }

    private companion object {
        /**
         * Caps the trace text from each exit at 60,000 characters, whether it is ANR text or
         * strings extracted from a native crash.
         */
        private const val TRACE_CHAR_CAP = 60_000

        /**
         * Kind codes select the dispatch table. A value not listed here is served as the
         * open-files channel.
         */
        private const val KIND_HOME = 0
        private const val KIND_DIAGNOSTICS = 1
        private const val KIND_SIGNING = 2
        private const val KIND_OVERLAY = 3
        private const val KIND_KNOWLEDGE_GRAPH = 4
        private const val KIND_TIMER = 5
        private const val KIND_STOPWATCH = 6
        private const val KIND_CLOCK_SCHEDULE = 7
        private const val KIND_NAVIGATION = 8
    }
}
