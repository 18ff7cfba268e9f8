/*
 * Implements the observer half of ListDataSource through one private DataSetObservable. Subclasses
 * supply the data and call notifyDataChanged after changing it, which alerts every registered
 * observer.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

public abstract class DataSetObservableSource implements ListDataSource {
    private final DataSetObservable dataSetObservable = new DataSetObservable();

    @Override
    public void registerObserver(DataSetObserver dataSetObserver) {
        dataSetObservable.registerObserver(dataSetObserver);
    }

    @Override
    public void unregisterObserver(DataSetObserver dataSetObserver) {
        dataSetObservable.unregisterObserver(dataSetObserver);
    }

    public void notifyDataChanged() {
        dataSetObservable.notifyChanged();
    }
}
