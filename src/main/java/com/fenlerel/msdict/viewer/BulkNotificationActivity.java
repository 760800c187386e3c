/*
 * Builds its layout in code: the target-screen extra as text above an OK button.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shows the screen named by the bulk notification and returns RESULT_OK. */
public class BulkNotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        // A missing extra leaves the text empty.
        text.setText(getIntent().getStringExtra("bulk_notification_target_screen"));
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only OK sets RESULT_OK; leaving with Back keeps the default RESULT_CANCELED, so
                // the caller can tell the two apart.
                setResult(RESULT_OK);
                finish();
            }
        });
        root.addView(text);
        root.addView(ok);
        setContentView(root);
    }
}
