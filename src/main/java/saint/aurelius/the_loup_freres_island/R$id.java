package saint.aurelius.the_loup_freres_island;

/**
 * View IDs in Android R-class form; each name matches a view ID in the layouts.
 */
public abstract class R$id {
    public static int alarm_name = 2131296327;
    public static int buttons_row = 2131296364;
    public static int character_name = 2131296375;
    public static int character_text = 2131296376;
    public static int clock = 2131296382;
    public static int dismiss_button = 2131296410;
    public static int pfp = 2131296515;
    public static int pfp_frame = 2131296516;
    public static int snooze_button = 2131296564;
}
