/*
 * Sizes a preview from the "width" extra and, on Lookup, sends the trimmed text in the field to
 * MainActivity as a search, then closes itself.
 */
package com.fenlerel.msdict.ocr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;

// The camera screen. The camera and the recogniser are a device: a grey preview sized by the
// "width" extra stands in for the camera and the text field for the recognised text.
public class OcrCaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocr_capture);
        int width = getIntent().getIntExtra("width", 0);
        View preview = findViewById(R.id.ocr_preview);
        preview.getLayoutParams().width = width;
        // Height is three quarters of the width by integer division: 1080 gives 810, and a missing
        // extra gives 0 by 0.
        preview.getLayoutParams().height = width * 3 / 4;
        findViewById(R.id.ocr_lookup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String word = ((TextView) findViewById(R.id.ocr_text)).getText().toString().trim();
                // Whitespace-only text is ignored and the screen stays open.
                if (word.length() > 0) {
                    // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and
                    // closes the activities above it, instead of stacking a new one.
                    startActivity(new Intent(OcrCaptureActivity.this, MainActivity.class)
                            .setAction(Intent.ACTION_SEARCH)
                            .putExtra("query", word)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                }
            }
        });
    }
}
