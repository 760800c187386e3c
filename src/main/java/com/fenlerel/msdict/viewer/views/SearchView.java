/*
 * Builds a search bar in code from three parts: an edit field that fills the row, a clear button
 * shown only while there is text, and a camera button. Every text change updates the clear button
 * and forwards the whole text to the query listener. The clear button empties the field unless the
 * close listener consumes the click. setQuery puts text in and, when submitting with an activity
 * set, hides the soft keyboard.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.fenlerel.msdict.viewer.R;

import java.util.Locale;

public class SearchView extends LinearLayout {
    private final EditText edit;
    private final ImageButton close;
    private final ImageButton camera;
    /**
     * Used only to reach the input method service on submit. While null, setQuery never hides the
     * keyboard.
     */
    private Activity activity;
    private OnQueryTextListener queryListener;
    private OnCloseListener closeListener;

    public interface OnCloseListener {
        boolean onClose();
    }

    public interface OnQueryTextListener {
        boolean onQueryTextChange(String newText);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        edit = new EditText(context);
        edit.setSingleLine();
        // Zero width with weight 1 gives the field all the room the buttons leave.
        addView(edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        close = new ImageButton(context);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // Starts hidden because the field starts empty; afterTextChanged keeps it in step from
        // then on.
        close.setVisibility(GONE);
        addView(close);
        camera = new ImageButton(context);
        camera.setImageResource(R.drawable.ic_camera);
        addView(camera);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener returning false lets the text be cleared.
                if (closeListener == null || !closeListener.onClose()) {
                    clearText();
                }
            }
        });
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs for changes made in code too, so setQuery and clearText also notify the
                // query listener, and clearText reports an empty query.
                close.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                if (queryListener != null) {
                    // The listener's boolean result is ignored here.
                    queryListener.onQueryTextChange(s.toString());
                }
            }
        });
    }

    public void setSearchActivity(Activity activity) {
        this.activity = activity;
    }

    public void setImeOptions(int options) {
        edit.setImeOptions(options);
    }

    public void setQueryHint(CharSequence hint) {
        edit.setHint(hint);
    }

    public void setLanguage(String language) {
        // Hint locales exist from API 24 on. Older devices and a null language leave the
        // keyboard's own choice.
        if (Build.VERSION.SDK_INT >= 24 && language != null) {
            edit.setImeHintLocales(new LocaleList(new Locale(language)));
        }
    }

    public void setQuery(CharSequence query, boolean submit) {
        edit.setText(query);
        // Puts the cursor at the end so further typing extends the query.
        edit.setSelection(edit.length());
        if (submit && activity != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
    }

    public CharSequence getQuery() {
        // Returns the live Editable, which keeps changing as the user types. Call toString for a
        // fixed value.
        return edit.getText();
    }

    public void clearText() {
        edit.setText("");
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryListener = listener;
    }

    public void setOnCameraClickListener(OnClickListener listener) {
        camera.setOnClickListener(listener);
    }
}
