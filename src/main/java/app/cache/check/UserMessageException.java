package app.cache.check;

import android.content.Context;

/**
 * An error whose message is meant for the user.
 */
public abstract class UserMessageException extends RuntimeException {

    /**
     * The context lets subclasses read string resources for the message.
     */
    public abstract String getErrorMessage(Context context);
}
