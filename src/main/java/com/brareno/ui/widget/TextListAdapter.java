/*
 * Shows each String item of a PPListAdapter as one TextView that holds the item's text.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The smallest PPListAdapter: one TextView per item (getItemView is package-private). */
public class TextListAdapter extends PPListAdapter<String> {
    public TextListAdapter(Context context) {
        super(context, 0);
    }

    @Override
    View getItemView(int position, View convertView, ViewGroup parent) {
        // Only a recycled TextView is reused; any other kind of view is left unused and a fresh
        // TextView is made.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
        view.setText(getItem(position));
        return view;
    }
}
