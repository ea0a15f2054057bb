package com.brareno.ui.internal;

import android.app.Activity;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brareno.ui.PPImpl;

/**
 * Helpers for the SDK's list screens and activities.
 */
public class Utility {

    private Utility() {
    }

    /**
     * Sets the ListView's height to the sum of its rows, so that it shows every row without
     * scrolling (for a list inside a ScrollView).
     *
     * @param listView      the list; nothing happens while it has no adapter
     * @param sameRowHeight true when all rows of one view type are equally high: then one row of
     *                      each type is measured instead of every row
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, boolean sameRowHeight) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        int width = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
        int widthSpec = width > 0
                ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        SparseIntArray heightByType = new SparseIntArray();
        int count = adapter.getCount();
        int totalHeight = 0;
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            if (sameRowHeight && heightByType.indexOfKey(type) >= 0) {
                totalHeight += heightByType.get(type);
                continue;
            }
            View row = adapter.getView(i, null, listView);
            if (row == null) {
                continue;
            }
            if (row.getLayoutParams() == null) {
                row.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            row.measure(widthSpec, heightSpec);
            int rowHeight = row.getMeasuredHeight();
            heightByType.put(type, rowHeight);
            totalHeight += rowHeight;
        }

        int dividers = count > 1 ? listView.getDividerHeight() * (count - 1) : 0;
        int height = totalHeight + dividers + listView.getPaddingTop() + listView.getPaddingBottom();

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * @return true when the SDK is initialized and the activity is still usable (not finishing)
     */
    public static boolean checkValidInstance_activity(Activity activity) {
        return activity != null
                && !activity.isFinishing()
                && PPImpl.getInstanceIfValid() != null;
    }
}
