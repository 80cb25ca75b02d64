/*
 * Lets observers subscribe to change notifications. The underlying DataSetObservable is created
 * only when the first observer registers, so notifying with no observers does nothing.
 */
package com.syrato.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

public class ChangeNotifier {

    private DataSetObservable observable;

    public void notifyChanged() {
        if (observable != null) observable.notifyChanged();
    }

    public void registerObserver(DataSetObserver observer) {
        if (observable == null) {
            observable = new DataSetObservable();
        }
        observable.registerObserver(observer);
    }

    public void unregisterObserver(DataSetObserver observer) {
        // Must follow a registerObserver call; DataSetObservable also throws if this observer was
        // never registered.
        observable.unregisterObserver(observer);
    }
}
