package app;

/**
 * Integer resource constants. NONE is zero.
 */
public final class ResourceIds {

    public static final int NONE = 0;

    public static final int[] LAYOUTS = {2130903338};
}
