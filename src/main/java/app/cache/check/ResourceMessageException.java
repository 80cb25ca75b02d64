package app.cache.check;

import android.content.Context;

/**
 * A user error whose message is a string resource.
 */
public class ResourceMessageException extends UserMessageException {
    private final int messageId;

    /**
     * messageId must name a string resource. It is resolved only when the message is asked for.
     */
    public ResourceMessageException(int messageId) {
        this.messageId = messageId;
    }

    @Override
    public String getErrorMessage(Context context) {
        return context.getString(messageId);
    }
}
