/*
 * Fills an alarm screen's views from values in shared preferences keyed by alarm id, and wires its
 * dismiss and snooze buttons. bindAlarmView reads the alarm name, character name, message text,
 * picture path and snooze minutes. Each view is shown or hidden depending on whether its value is
 * empty, and message text is stripped of markdown markers first. bindButtons gives both buttons
 * listeners that share the same close action and alarm-id source. Both methods look up views by id
 * under the given root, so that root must already contain the inflated layout.
 */
package saint.aurelius.the_loup_freres_island.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import callbacks.AlarmButtonListener;

import java.io.File;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function0;

import saint.aurelius.the_loup_freres_island.R;

public final class AlarmDisplayBinder {

    /**
     * Shared instance, needed only because stripMarkdown is an instance method that the static
     * bindAlarmView must reach.
     */
    public static final AlarmDisplayBinder instance = new AlarmDisplayBinder();

    private AlarmDisplayBinder() {
    }

    public static void bindAlarmView(Context context, View root, final int alarmId) {
        // Every key below has the flutter. prefix and ends with the alarm id, so alarm 7 reads
        // e.g. flutter.character_alarm_display.text_7.
        SharedPreferences sp = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        String text = sp.getString("flutter.character_alarm_display.text_" + alarmId, "");
        // Normalising to empty here and below keeps the length checks further down from throwing.
        if (text == null) text = "";
        String characterName = sp.getString("flutter.character_alarm_display.character_name_" + alarmId, "");
        if (characterName == null) characterName = "";
        String alarmName = sp.getString("flutter.character_alarm_display.alarm_name_" + alarmId, "");
        if (alarmName == null) alarmName = "";
        String pfpPath = sp.getString("flutter.character_alarm_display.pfp_path_" + alarmId, "");
        if (pfpPath == null) pfpPath = "";
        // The plain cast keeps only the low 32 bits; values from 1 to Integer.MAX_VALUE pass
        // through unchanged.
        long snoozeRaw = sp.getLong("flutter.character_alarm_display.snooze_minutes_" + alarmId, 0);
        int snoozeMinutes = (int) snoozeRaw;

        TextView alarmNameView = (TextView) root.findViewById(R.id.alarm_name);
        // An empty stored name falls back to the literal label Alarm.
        alarmNameView.setText(alarmName.length() > 0 ? alarmName : "Alarm");

        TextView characterNameView = (TextView) root.findViewById(R.id.character_name);
        if (characterName.length() > 0) {
            characterNameView.setText(characterName);
            characterNameView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden view takes no space in the layout.
            characterNameView.setVisibility(View.GONE);
        }

        TextView characterText = (TextView) root.findViewById(R.id.character_text);
        if (text.length() > 0) {
            // Markers are removed before display, e.g. "**Wake** up" becomes "Wake up".
            String stripped = instance.stripMarkdown(text);
            characterText.setText(stripped);
            characterText.setVisibility(View.VISIBLE);
        } else {
            characterText.setVisibility(View.GONE);
        }

        // The picture is set only when the path is non-empty, the file exists and decoding yields
        // a bitmap. Otherwise the ImageView keeps whatever the layout gave it, and any exception
        // during decoding is dropped.
        if (pfpPath.length() > 0) {
            File pfpFile = new File(pfpPath);
            if (pfpFile.exists()) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(pfpPath);
                    if (bitmap != null) {
                        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                        // Makes the drawable a circle, and CENTER_CROP below fills it without
                        // distortion.
                        roundedDrawable.setCircular(true);

                        ImageView pfpView = (ImageView) root.findViewById(R.id.pfp);
                        pfpView.setImageDrawable(roundedDrawable);
                        pfpView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                } catch (Exception ignored) {}
            }
        }

        Button snoozeButton = (Button) root.findViewById(R.id.snooze_button);
        // A value of 10 gives the label "Snooze 10m"; zero or negative values, including a wrapped
        // cast, hide the button.
        if (snoozeMinutes > 0) {
            snoozeButton.setText("Snooze " + snoozeMinutes + "m");
            snoozeButton.setVisibility(View.VISIBLE);
        } else {
            snoozeButton.setVisibility(View.GONE);
        }
    }

    public static void bindButtons(final Context context, View root, Function0 alarmIdSource, Function0 close) {
        Button dismissButton = (Button) root.findViewById(R.id.dismiss_button);
        Button snoozeButton = (Button) root.findViewById(R.id.snooze_button);

        // The two listeners get the same context, close action and id source, and differ only in
        // the last argument: 0 for dismiss, 1 for snooze.
        dismissButton.setOnClickListener(new AlarmButtonListener(context, close, alarmIdSource, 0));
        snoozeButton.setOnClickListener(new AlarmButtonListener(context, close, alarmIdSource, 1));
    }

    // Removes bold, italic and inline-code markers, keeping the enclosed text.
    private String stripMarkdown(String text) {
        String result = text;
        // Bold must go first: running the single-star pattern on "**a**" would leave "*a*", while
        // this pattern turns it into "a".
        Pattern boldPattern = Pattern.compile("\\*\\*(.+?)\\*\\*");
        result = boldPattern.matcher(result).replaceAll("$1");

        // Non-greedy with at least one character inside, so a lone "*" or an empty "**" stays as
        // it is. The dot does not match newlines, so a pair split across lines is kept.
        Pattern italicStarPattern = Pattern.compile("\\*(.+?)\\*");
        result = italicStarPattern.matcher(result).replaceAll("$1");

        Pattern codePattern = Pattern.compile("_(.+?)_");
        // Any underscore pair is removed, so "snake_case_name" becomes "snakecasename".
        result = codePattern.matcher(result).replaceAll("$1");

        Pattern backtickPattern = Pattern.compile("`(.+?)`");
        result = backtickPattern.matcher(result).replaceAll("$1");

        return result;
    }
}
