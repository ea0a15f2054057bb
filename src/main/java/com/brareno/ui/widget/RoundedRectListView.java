/*
 * A ListView with rounded corners: the radius comes from the pp_listview_radius dimension, and
 * both the background and the clip path use it. onSizeChanged rebuilds the clip path for each new
 * size, and dispatchDraw clips the children to that path. The idle selector has the same color as
 * the background, so only pressed rows show a fill, and the overscroll footer is removed where
 * available. Clicks on the trailing more row of a PPListAdapter are consumed, so item handling
 * sees only real items.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brareno.core.internal.util.PPLog;
import com.brareno.ui.R;

import java.lang.reflect.Method;

public class RoundedRectListView extends ListView {
    /**
     * The value -1 marks the radius as not yet loaded; because the field is static, it is read
     * once and shared by every later instance.
     */
    private static float RADIUS = -1.0f;

    private Path mClip;

    public RoundedRectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (RADIUS < 0f) {
            // getDimensionPixelOffset truncates to whole pixels, and the context of the first
            // instance decides the value for all later ones.
            RADIUS = context.getResources().getDimensionPixelOffset(R.dimen.pp_listview_radius);
        }
        init();
    }

    private void init() {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(RADIUS);
        background.setColor(0xfff2f2f2);
        setBackgroundDrawable(background);

        setCacheColorHint(Color.TRANSPARENT);
        setVerticalFadingEdgeEnabled(false);

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{ android.R.attr.state_pressed, android.R.attr.state_enabled }, new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xffe6e6e6, 0xffe6e6e6 }));
        // This catch-all entry comes after the pressed entry and uses the background's color, so
        // idle rows blend into the list.
        states.addState(new int[]{ }, new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xfff2f2f2, 0xfff2f2f2 }));
        setSelector(states);

        // property exists from API level 9
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                // The method is looked up by reflection; any failure is swallowed and the default
                // footer stays.
                Method method = getClass().getMethod("setOverscrollFooter", new Class<?>[] { Drawable.class });
                if (method != null) {
                    method.invoke(this, new Object[] { null });
                }
            } catch (Throwable ignore) {}
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        try {
            // mClip is set only in onSizeChanged; a failed clip is logged and drawing continues
            // without it.
            canvas.clipPath(mClip);
        } catch (Throwable th) {
            PPLog.d("pplus_temp", "clipPath failed:"+th.toString());
        }
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mClip = new Path();
        // The clip uses the same radius as the background, so the corners of the children line up
        // with the drawn corners.
        mClip.addRoundRect(new RectF(0, 0, w, h), RADIUS, RADIUS, Path.Direction.CW);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        final ListAdapter adapter = getAdapter();
        if (adapter instanceof PPListAdapter) {
            // disable click event on the MoreView...
            PPListAdapter ppAdapter = (PPListAdapter) adapter;
            if (position >= ppAdapter.getItemCount()) {
                // Reports the tap on the more row as handled, so no item-click handling runs for
                // it.
                return true;
            }
        }
        return super.performItemClick(view, position, id);
    }

}
