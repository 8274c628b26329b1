/*
 * Supplies the count, items and ids shared by every list adapter in the package, reading straight
 * from the items field that subclasses render in getView.
 */
package com.pelnotra.mp3player.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A BaseAdapter over the very list it is handed: the fragments change that list and call
 * notifyDataSetChanged.
 */
abstract class ArrayListAdapter<T> extends BaseAdapter {

    protected final LayoutInflater inflater;
    protected ArrayList<T> items;

    ArrayListAdapter(Context context, ArrayList<T> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list shows as empty instead of throwing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list is reordered.
        return position;
    }
}
