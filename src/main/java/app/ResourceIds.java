package app;

/**
 * LoadableImageView's attributes and the index of transitionDuration among them.
 */
public final class ResourceIds {

    public static final int TRANSITION_DURATION_INDEX = 0;

    public static final int[] LOADABLE_IMAGE_VIEW_ATTRS = {2130903338};
}
