package app.cache;

/**
 * View ids of the settings and sign-in layouts (Layouts).
 */
public final class Ids {

    /**
     * Each field is the generated R id of the same name; the layouts must declare these ids.
     */
    public static final int fragmentContainer = R.id.fragment_container;
    public static final int imageView = R.id.image_view;
    public static final int messageView = R.id.message_view;
    public static final int signInButton = R.id.sign_in_button;
    public static final int cancelButton = R.id.cancel_button;
}
