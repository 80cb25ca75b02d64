/*
 * Extends AsyncTask so that results, progress, start and completion reach registered observers
 * instead of overridden callbacks. Subclasses implement compute, which doInBackground runs,
 * passing any Throwable to Preconditions.throwWrapped. After execution, result observers receive
 * the value only when the task was not cancelled. Cancel observers are notified both after a
 * normal result and after cancellation. The observer lists are plain ArrayLists with no locking.
 */
package app.task;

import android.os.AsyncTask;

import app.cache.check.Preconditions;

import java.util.ArrayList;

/**
 * Базовая задача с возможностью слежения
 */
public abstract class ObservableTask<Progress, Result> extends android.os.AsyncTask<Void,Progress, Result> {

    /**
     * Each list is created on first add, so null means no observer of that kind.
     */
    private ArrayList<ResultObserver<Result>> resultObservers;
    private ArrayList<ProgressObserver<Progress>> progressObservers;
    private ArrayList<CancelObserver> cancelObservers;
    private ArrayList<StartObserver> startObservers;

    /**
     * Добавить наблюдателя результата
     */
    public void addResultObserver(ResultObserver<Result> observer) {
        // Registering the same observer twice throws IllegalStateException. The contains check
        // runs only once the list exists, because a fresh list is empty.
        if (resultObservers==null) resultObservers=new ArrayList<ResultObserver<Result>>();
        else if (resultObservers.contains(observer)) throw new IllegalStateException("Observer already registered");
        resultObservers.add(observer);
    }

    /**
     * Добавить наблюдателя шагов
     */
    public void addProgressObserver(ProgressObserver<Progress> observer) {
        if (progressObservers==null) progressObservers= new ArrayList<ProgressObserver<Progress>>();
        else if (progressObservers.contains(observer)) throw new IllegalStateException("Observer already registered");
        progressObservers.add(observer);
    }

    /**
     * Добавить наблюдателя завершения или отмены задачи
     */
    public void addCancelObserver(CancelObserver cancelListener) {
        if (cancelObservers==null) cancelObservers=new ArrayList<CancelObserver>();
        else if (cancelObservers.contains(cancelListener)) throw new IllegalStateException("Observer already registered");
        cancelObservers.add(cancelListener);
    }

    /**
     * Произвести вычисления. Замечание: в этом методе нельзя изменять UI!
     *
     * @param params - параметры задачи
     * @return результат работы этой задачи
     */
    protected abstract Result compute(Void... params);

    /**
     * Выполнить задачу синхронно в текущем потоке, наблюдатели не вызываются.
     */
    public Result executeSync(Void ... params) {
        // Goes through doInBackground, so failures are wrapped exactly as on the background path.
        return doInBackground(params);
    }

    public void start() {
        // Runs on the shared AsyncTask thread pool, so several tasks may run in parallel rather
        // than one after another.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCancelled() {
        // On cancellation only cancel observers are notified; result observers never see a value.
        clearObservers();
    }

    @Override
    protected void onPostExecute(Result result) {
        // Iterating over a clone lets an observer register further observers during its callback
        // without a ConcurrentModificationException.
        if (!isCancelled()&&resultObservers!=null)
            for (ResultObserver<Result> resultObserver:(ArrayList<ResultObserver<Result>>) resultObservers.clone()) resultObserver.onResult(this,result);
        // Despite its name, clearObservers only notifies cancel observers; no list is emptied.
        clearObservers();
    }

    @Override
    protected void onPreExecute() {
        if (startObservers!=null)
            for (StartObserver startObserver:(ArrayList<StartObserver>) startObservers.clone()) startObserver.onStart(this);
    }

    @Override@SafeVarargs
    protected final void onProgressUpdate(Progress... values) {
        if (progressObservers!=null)
            for (ProgressObserver<Progress> progressObserver:(ArrayList<ProgressObserver<Progress>>) progressObservers.clone()) {
               // Only the first published value is delivered. It is checked for null with
               // Preconditions.requireNonNull before each observer.
               Progress progress=values[0];
               Preconditions.requireNonNull(progress);
               progressObserver.onProgress(this, progress);
            }
    }

    @Override
    protected Result doInBackground(Void... params) {
        // Checked and unchecked failures from compute both go to Preconditions.throwWrapped. The
        // null return is reached only if that call returns normally.
        try { return compute(params);} catch (Throwable e) {Preconditions.throwWrapped(e);}return null;
    }

    private void clearObservers() {
        // уведомляем о завершении
        if (cancelObservers!=null)
            for (CancelObserver cancelObserver:(ArrayList<CancelObserver>) cancelObservers.clone()) cancelObserver.onCancel(this);
    }

    /**
     * Наблюдатель за завершением или отменой
     */
    public interface CancelObserver {

        /**
         * Задача завершена или отменена, этот метод вызывается в UI потоке
         */
        void onCancel(ObservableTask<?,?> tsk);
    }

    /**
     * Результат загрузки
     */
    public interface ResultObserver<Result> {
        /**
         * Получен результат, вызывается в потоке UI
         */
        void onResult(ObservableTask<?,?> tsk, Result result);
    }

    /**
     * Следить за изменением прогресса
     */
    public interface ProgressObserver<Progress> {
        /**
         * Новый прогресс, вызывается в потоке UI
         */
        void onProgress(ObservableTask<?,?> tsk, Progress progress);
    }

    public interface StartObserver {
        void onStart(ObservableTask<?,?> tsk);
    }
}
