/*
 * Adapts AlarmTakeoverActivity to the () -> Any? callbacks that AlarmButtonListener takes; kind 1
 * returns finish()'s Unit.
 */
package callbacks

import saint.aurelius.the_loup_freres_island.alarm.AlarmTakeoverActivity

/** The takeover activity's button callbacks: kind 0 gives its alarmId, kind 1 closes it. */
class TakeoverAction(private val activity: AlarmTakeoverActivity, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = if (kind == 0) activity.alarmId else activity.finish()
}
