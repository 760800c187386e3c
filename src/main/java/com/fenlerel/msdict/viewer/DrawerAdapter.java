/*
 * Fills the drawer from a fixed id list, paired by index with the drawer_items string array, and
 * highlights one selected row.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * The navigation drawer's items; Go premium is left out once premium is had.
 */
public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    /**
     * Must line up with R.array.drawer_items, entry for entry.
     */
    private static final int[] IDS = {100, 101, 102, 104, 201, 202, 301, 401, 402, 501, 502, 503};
    private int selectedPosition = -1;

    public DrawerAdapter(Context context) {
        super(context, R.layout.drawer_item);
        refresh();
    }

    public void refresh() {
        clear();
        String[] labels = getContext().getResources().getStringArray(R.array.drawer_items);
        for (int i = 0; i < IDS.length; i++) {
            // With premium, 104 is skipped and later rows move up one position: 201 becomes
            // position 3.
            if (IDS[i] != 104 || !MSDictApp.isPremium(getContext())) {
                add(new DrawerItem(IDS[i], labels[i]));
            }
        }
    }

    public void setSelectedPosition(int position) {
        // The start value of -1 highlights nothing.
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setActivated(position == selectedPosition);
        return view;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the items, not from positions, so they stay stable when 104 is dropped.
        return getItem(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
