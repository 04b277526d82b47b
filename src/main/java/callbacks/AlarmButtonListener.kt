/*
 * Reads the alarm id when the button is clicked, not when the listener is built, so the button
 * acts on whichever alarm the screen shows at that moment.
 */
package callbacks

import android.content.Context
import android.content.Intent
import android.view.View
import com.gdelataillade.alarm.alarm.AlarmService
import saint.aurelius.the_loup_freres_island.alarm.SnoozeReceiver

/**
 * The alarm screen's buttons. Kind 0 (dismiss) stops the ringing alarm whose id [alarmIdSource]
 * gives; kind 1 (snooze) hands that id to [SnoozeReceiver]. Either then calls [close].
 */
class AlarmButtonListener(
    private val context: Context,
    private val close: () -> Any?,
    private val alarmIdSource: () -> Any?,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The id source must return a Number, such as the Int that TakeoverAction kind 0 gives;
        // anything else fails the cast.
        val id = (alarmIdSource() as Number).toInt()
        // When getInstance returns null the ?. skips the stop, and close still runs.
        if (kind == 0) AlarmService.getInstance()?.handleStopAlarmCommand(id)
        else context.sendBroadcast(Intent(context, SnoozeReceiver::class.java).putExtra("id", id))
        close()
    }
}
