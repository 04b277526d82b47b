// Stand-in for the Flutter alarm plugin's API: stores an alarm and has AlarmManager start
// AlarmService for it at its time.
package com.gdelataillade.alarm.api

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.gdelataillade.alarm.alarm.AlarmService
import com.gdelataillade.alarm.services.AlarmSettings
import com.gdelataillade.alarm.services.AlarmStorage

class AlarmApiImpl(private val context: Context) {
    fun setAlarm(settings: AlarmSettings) {
        AlarmStorage(context).saveAlarm(settings)
        val intent = Intent(context, AlarmService::class.java).putExtra("id", settings.id)
        val pi = PendingIntent.getService(
            context, settings.id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, settings.dateTime.time, pi)
    }
}
