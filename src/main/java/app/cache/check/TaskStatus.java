package app.cache.check;

/**
 * The state of a background task: a status code, and a progress that is -1 when unknown.
 */
public class TaskStatus {
    /**
     * Both fields are final, so a status never changes once created.
     */
    public final int code;
    public final int progress;

    public TaskStatus(int code, int progress) {
        this.code = code;
        this.progress = progress;
    }
}
