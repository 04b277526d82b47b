package saint.aurelius.the_loup_freres_island;

/**
 * Layout resource IDs in Android R-class form, looked up by name.
 */
public abstract class R$layout {
    public static int activity_alarm_takeover = 2131492892;
}
