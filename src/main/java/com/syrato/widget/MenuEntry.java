package com.syrato.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * List of menu entries for a navigation drawer. Each row shows the label of an IdLabel, and the
 * item id of a row is the code of its entry, so a click hands on the menu id itself.
 */
public class MenuEntry extends ArrayAdapter<IdLabel> {

    /**
     * The row layout must have a TextView as its root. The id and title arrays are read pairwise,
     * so they must have the same length.
     */
    public MenuEntry(Context context, int itemLayout, int[] itemIds, int[] titleIds) {
        // No list is given to the superclass. Entries are added one by one, reading itemIds and
        // titleIds at the same index.
        super(context, itemLayout);
        for (int i = 0; i < itemIds.length; i++) {
            add(new IdLabel(itemIds[i], context.getString(titleIds[i])));
        }
    }

    /**
     * Returns null when no entry has this id.
     */
    public IdLabel findItem(int id) {
        for (int i = 0; i < getCount(); i++) {
            IdLabel item = getItem(i);
            // Linear scan. If two entries share an id, the first one wins.
            if (item.getCode() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Does nothing when no entry has this id.
     */
    public void setTitle(int id, String title) {
        IdLabel item = findItem(id);
        if (item != null) {
            item.setLabel(title);
            // Without this notification, the list would keep showing the old label.
            notifyDataSetChanged();
        }
    }

    @Override
    public long getItemId(int position) {
        // The row id is the entry's code, which ActivityDelegate hands to handleMenuItem on a
        // click.
        return getItem(position).getCode();
    }
}
