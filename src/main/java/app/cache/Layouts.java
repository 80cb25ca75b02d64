package app.cache;

/**
 * Layouts of the settings screen and the sign-in screen.
 */
public final class Layouts {

    /**
     * Each field is the generated R layout id of the screen named in the class comment.
     */
    public static final int settings = R.layout.settings_activity;
    public static final int signIn = R.layout.sign_in_fragment;
}
