/*
 * Base adapter for the suite's lists: it owns a copy of the items, inflates or reuses one row
 * layout, resets the row and hands it with its three text views to the subclass's bind. Subclasses
 * change contents only through setItems, or through items followed by notifyDataSetChanged.
 */
package com.bytedance.sdk.openadsdk.mtestsuite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mtestsuite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of rows, each a title, a description and a state label, bound from one item.
 */
public abstract class ListDataAdapter<T> extends BaseAdapter {

    protected final Context context;
    protected final List<T> items = new ArrayList<>();

    protected ListDataAdapter(Context context) {
        this.context = context;
    }

    /**
     * The given list is copied, not kept; null leaves the adapter empty.
     */
    protected void setItems(List<? extends T> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.tt_mtestsuite_item, parent, false);
        TextView status = row.findViewById(R.id.item_status);
        // Rows are reused, so the label and click listener from the previous item are cleared
        // here; bind then sets only what its item needs.
        status.setVisibility(View.GONE);
        row.setOnClickListener(null);
        bind(getItem(position), row, row.findViewById(R.id.item_title), row.findViewById(R.id.item_desc), status);
        return row;
    }

    /** Shows the state as a coloured label. */
    protected static void showStatus(TextView status, String text, int colorRes) {
        status.setVisibility(View.VISIBLE);
        status.setText(text);
        status.setBackgroundResource(colorRes);
    }

    protected abstract void bind(T item, View row, TextView title, TextView desc, TextView status);
}
