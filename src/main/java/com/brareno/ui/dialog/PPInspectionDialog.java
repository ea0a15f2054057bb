/*
 * A full-screen activity that shows a title and body passed in its intent, using a portrait or
 * landscape layout chosen from the orientation at creation. Tapping confirm reports the notice,
 * with its start and end strings, through JSONManager.invokeOnInspection and then finishes. Back
 * presses are ignored, so the confirm button is the exit path this code provides.
 */
package com.brareno.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.R;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.UIHelper;

public class PPInspectionDialog extends Activity {

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The empty body swallows the back key, so the notice cannot be left without the confirm
     * callback running.
     */
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        PPLog.e("PPInspectionDialog start");

        Util.FullScreencall(this);

        Intent intent = getIntent();
        // Any of these extras may be null; they are captured as final so the click listener can
        // pass them on unchanged.
        final String title = intent.getStringExtra("title");
        final String body = intent.getStringExtra("body");
        final String startDt = intent.getStringExtra("startDt");
        final String endDt = intent.getStringExtra("endDt");

        // Orientation is read once here; the layout is not swapped by this code afterwards.
        if(UIHelper.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.pp_diag_inspection_portrait);
        } else {
            setContentView(R.layout.pp_diag_inspection_landscape);
        }

        Button btnConfirm = findViewById(R.id.confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes two fixed "Y" values plus the four intent strings, then closes the
                // activity.
                JSONManager.invokeOnInspection("Y", "Y", startDt, endDt, title, body);
                finish();
            }
        });

        TextView tvTitle = findViewById(R.id.banner_title);
        TextView tvBody = findViewById(R.id.banner_context);
        tvTitle.setText(title);
        tvBody.setText(body);

    }
}
