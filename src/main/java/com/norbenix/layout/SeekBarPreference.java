/*
 * Provides a dialog preference whose int value is chosen with a seek bar and shown above it as
 * large text with an optional unit suffix. onSetInitialValue sets progress, onCreateDialogView
 * builds the message, value label and bar and reloads the stored value, and onBindDialogView
 * applies max and progress to that bar. Each move of the bar is stored at once and passed to the
 * change listener.
 */
package com.norbenix.layout;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private TextView valueView;
    private TextView messageView;
    private int maxProgress = 0;
    private int progress = 0;
    private String dialogMessage, unitText;
    private int defaultProgress;
    private Context context;
     
    /**
     * Reads dialogMessage, text, defaultValue and max from the android namespace; max falls back
     * to 100 and defaultValue to 0.
     */
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs); 
       this.context = context; 
        dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
        unitText = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        defaultProgress = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
        maxProgress = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    /**
     * Relies on onCreateDialogView having already created seekBar.
     */
    @Override 
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        seekBar.setMax(maxProgress);
        seekBar.setProgress(progress);
    }



    @Override 
    protected View onCreateDialogView() {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6,6,6,6);

        messageView = new TextView(context); 
        if (dialogMessage != null)
            messageView.setText(dialogMessage);
        layout.addView(messageView);

        valueView = new TextView(context); 
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextSize(32);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(valueView, params);
 
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
         
        // Re-reads the stored value so a reopened dialog starts where the bar was last left.
        if (shouldPersist()) {
            progress = getPersistedInt(defaultProgress);
        }
 
        seekBar.setMax(maxProgress);
        seekBar.setProgress(progress);
        return layout;
    }

    @Override 
    public void onProgressChanged(SeekBar seek, int newProgress, boolean fromUser) { 
        String t = String.valueOf(newProgress);
        valueView.setText(unitText == null ? t : t.concat(unitText));
        if (shouldPersist())
            persistInt(newProgress);
        callChangeListener(newProgress);
    }

    @Override 
    public void onStartTrackingTouch(SeekBar seek) {}

    @Override
    public void onStopTrackingTouch(SeekBar seek) {}
 
    @Override 
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        if (restore) 
            progress = shouldPersist() ? getPersistedInt(defaultProgress) : 0;
        else 
            progress = (Integer)defaultValue;
    }

}
