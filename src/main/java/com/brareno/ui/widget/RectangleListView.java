/*
 * A ListView that clips its drawing to a rounded rectangle, paints a filled background and a
 * pressed-state selector, and removes the overscroll footer where the platform provides one.
 * onSizeChanged rebuilds the clip path for the new size, and dispatchDraw applies that path around
 * the drawing of the children. Clicks on the trailing more row of a PPListAdapter are swallowed,
 * so only real items reach item-click handling. RADIUS is never assigned in this class, so it
 * stays 0 and the corners come out square.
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

import java.lang.reflect.Method;

public class RectangleListView extends ListView {
    private static float RADIUS;

    private Path mClip;

    public RectangleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        GradientDrawable background = new GradientDrawable();
        // With RADIUS at 0, this background is a plain rectangle.
        background.setCornerRadius(RADIUS);
        background.setColor(0xffd8dbe1);
        setBackgroundDrawable(background);

        setCacheColorHint(Color.TRANSPARENT);
        setVerticalFadingEdgeEnabled(false);

        StateListDrawable states = new StateListDrawable();
        states.addState(
                new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                        0xffe6e6e6, 0xffe6e6e6
                })
        );
        // An empty state set matches every state, and StateListDrawable uses the first match, so
        // this entry must come after the pressed entry.
        states.addState(
                new int[]{},
                new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                        0xffd8dbe1, 0xffd8dbe1
                })
        );
        setSelector(states);

        // property exists from API level 9
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                // The method is looked up by reflection; any failure, including a missing method,
                // is swallowed and the default footer stays.
                Method method = getClass().getMethod("setOverscrollFooter", new Class<?>[]{Drawable.class});
                if (method != null) {
                    method.invoke(this, new Object[]{null});
                }
            } catch (Throwable ignore) {
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        try {
            // mClip is created only in onSizeChanged; if clipping throws, the error is logged and
            // the children are drawn without a clip.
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
        mClip.addRoundRect(new RectF(0, 0, w, h), RADIUS, RADIUS, Path.Direction.CW);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        final ListAdapter adapter = getAdapter();
        if (adapter instanceof PPListAdapter) {
            // disable click event on the MoreView...
            PPListAdapter ppAdapter = (PPListAdapter) adapter;
            if (position >= ppAdapter.getItemCount()) {
                // Returning true reports the click as handled, so no item-click handling runs for
                // the more row.
                return true;
            }
        }
        return super.performItemClick(view, position, id);
    }

}
