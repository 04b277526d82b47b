// Stand-in for the Android half of the Flutter alarm plugin (no registry serves it): the
// ringing flag, the alarm settings and their storage, with only what the app calls.
package com.gdelataillade.alarm.services

import android.content.Context
import androidx.lifecycle.MutableLiveData
import java.util.Date

/** The process-wide flag: is an alarm ringing. */
class AlarmRingingLiveData private constructor() : MutableLiveData<Boolean>() {
    companion object {
        private val instance = AlarmRingingLiveData()

        fun getInstance(): AlarmRingingLiveData = instance
    }
}

data class AlarmSettings(val id: Int, val dateTime: Date)

/** Saved alarms, kept in SharedPreferences as id -> time in milliseconds. */
class AlarmStorage(context: Context) {
    private val prefs = context.getSharedPreferences("alarm_plugin", Context.MODE_PRIVATE)

    fun saveAlarm(settings: AlarmSettings) {
        prefs.edit().putLong(settings.id.toString(), settings.dateTime.time).apply()
    }

    fun getSavedAlarms(): List<AlarmSettings> =
        prefs.all.map { (id, time) -> AlarmSettings(id.toInt(), Date(time as Long)) }
}
