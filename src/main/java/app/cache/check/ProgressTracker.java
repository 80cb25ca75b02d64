package app.cache.check;

import androidx.lifecycle.MutableLiveData;

/**
 * Counts units of work, added as they are found and stepped as they are done, and publishes the
 * share done in percent as a running {@link SyncProgress} (status 0). The detail is -1 while no
 * work is known yet.
 */
public class ProgressTracker {
    private final boolean fromWorkerThread;
    private final MutableLiveData<SyncProgress> progress;
    private int total;
    private int done;
    /**
     * Starts below any percentage (-1 to 100), so the first publish always goes out.
     */
    private int published = Integer.MIN_VALUE;

    /**
     * @param fromWorkerThread whether the tracker runs off the main thread, so that values are
     *                         posted rather than set
     */
    public ProgressTracker(boolean fromWorkerThread, MutableLiveData<SyncProgress> progress) {
        this.fromWorkerThread = fromWorkerThread;
        this.progress = progress;
    }

    public void start() {
        total = 0;
        done = 0;
        // If the last value sent was already -1, restarting sends nothing.
        publish();
    }

    public void addWork(int units) {
        total += units;
        publish();
    }

    public void step() {
        done++;
        publish();
    }

    public void finish() {
        done = total;
        publish();
    }

    private void publish() {
        // Integer division truncates: 2 of 3 done gives 66. min caps at 100 when steps outrun the
        // added work. done * 100 must stay within int range.
        int percent = total == 0 ? -1 : Math.min(100, done * 100 / total);
        // A step that leaves the percentage unchanged sends nothing.
        if (percent == published) {
            return;
        }
        published = percent;
        if (fromWorkerThread) {
            // setValue must run on the main thread. postValue may drop intermediate values when
            // several are posted before the main thread runs.
            progress.postValue(new SyncProgress(0, percent));
        } else {
            progress.setValue(new SyncProgress(0, percent));
        }
    }
}
