package com.brareno.ui.internal;

import android.app.Activity;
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
     * Sets the ListView's height to the sum of its rows and dividers, so that it shows every row
     * without scrolling (for a list inside a ScrollView). Every row is measured, whatever
     * sameRowHeight says.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, boolean sameRowHeight) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = listView.getDividerHeight() * (adapter.getCount() - 1);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height;
        listView.setLayoutParams(params);
    }

    /**
     * @return true when the SDK is initialized
     */
    public static boolean checkValidInstance_activity(Activity activity) {
        return PPImpl.getInstanceIfValid() != null;
    }
}
