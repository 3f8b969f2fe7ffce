/*
 * Shifts every position by one before handing it to the wrapped adapter, and answers position 0
 * itself with the nothing-selected layout. Data set observers are registered on the wrapped
 * adapter, so its changes reach the spinner. The wrapper keeps no data of its own.
 */
package de.wellavel.wallaby.android_lib.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

/**
 * Wraps a spinner adapter and puts a "nothing selected" row in front of its items: position 0 is
 * that row (item null), position n is the wrapped adapter's n - 1.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter {
    private final SpinnerAdapter adapter;
    private final int nothingSelectedLayout;
    private final LayoutInflater layoutInflater;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, Context context) {
        this.adapter = adapter;
        this.nothingSelectedLayout = nothingSelectedLayout;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // Inflated anew each time; convertView is not reused.
            return layoutInflater.inflate(nothingSelectedLayout, parent, false);
        }
        // Passes null instead of convertView, because a recycled view could be the
        // nothing-selected layout, which the wrapped adapter could not reuse.
        return adapter.getView(position - 1, null, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The nothing-selected row is not offered in the open list.
        if (position == 0) {
            return new View(layoutInflater.getContext());
        }
        return adapter.getDropDownView(position - 1, null, parent);
    }

    @Override
    public int getCount() {
        // For example, 3 wrapped items give 4 positions, 0 to 3.
        return adapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : adapter.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position == 0 ? -1 : adapter.getItemId(position - 1);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        // IGNORE_ITEM_VIEW_TYPE keeps the spinner from recycling views, so the placeholder view
        // and wrapped views are never mixed up.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        // Reports the wrapped adapter's state, so it is true with no items even though getCount
        // returns 1.
        return adapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }
}
