package app.cache.check;

/**
 * A progress value of a running task: its status code and a detail, such as the percentage done
 * (-1 while it is not known).
 */
public class SyncProgress {
    /**
     * ProgressTracker always sends 0 here, with a detail from -1 to 100.
     */
    public final int status;
    public final int detail;

    public SyncProgress(int status, int detail) {
        this.status = status;
        this.detail = detail;
    }
}
