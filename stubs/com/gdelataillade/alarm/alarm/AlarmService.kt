// Stand-in for the Flutter alarm plugin's ringing service: it plays nothing; while it runs, the
// alarms it was started for count as ringing.
package com.gdelataillade.alarm.alarm

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.gdelataillade.alarm.services.AlarmRingingLiveData

class AlarmService : Service() {
    private val ringingIds = mutableSetOf<Int>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ringingIds += intent?.getIntExtra("id", 0) ?: 0
        AlarmRingingLiveData.getInstance().value = true
        return START_NOT_STICKY
    }

    /** Stops alarm [id]; once none rings, the flag turns false and the service stops. */
    fun handleStopAlarmCommand(id: Int) {
        ringingIds -= id
        if (ringingIds.isEmpty()) {
            AlarmRingingLiveData.getInstance().value = false
            stopSelf()
        }
    }

    override fun onDestroy() {
        instance = null
        AlarmRingingLiveData.getInstance().value = false
        super.onDestroy()
    }

    companion object {
        private var instance: AlarmService? = null

        fun getInstance(): AlarmService? = instance
    }
}
