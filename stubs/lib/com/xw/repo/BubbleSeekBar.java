// Stands in for the BubbleSeekBar library (com.xw.repo), which no registry here serves. A small
// replacement written for this project from the app's callers: a value label over a plain SeekBar.
// The range is 2..40 (the radius screen's table); the standard android:min / android:max
// attributes may change it. No custom XML attributes.
package com.xw.repo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class BubbleSeekBar extends LinearLayout {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** Told of every change (user or code), of the lift of a drag, and of each settled value. */
    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    private final int min;
    private final int max;
    private final TextView bubble;
    private final SeekBar bar;
    private OnProgressChangedListener listener;

    public BubbleSeekBar(Context context) { this(context, null); }

    public BubbleSeekBar(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public BubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int lo = attrs == null ? 2 : attrs.getAttributeIntValue(ANDROID_NS, "min", 2);
        int hi = attrs == null ? 40 : attrs.getAttributeIntValue(ANDROID_NS, "max", 40);
        min = Math.min(lo, hi);
        max = Math.max(lo, hi);
        setOrientation(VERTICAL);
        bubble = new TextView(context);
        bubble.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(bubble, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar = new SeekBar(context);
        bar.setMax(max - min);
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                bubble.setText(String.valueOf(getProgress()));
                if (listener != null) listener.onProgressChanged(BubbleSeekBar.this, getProgress(), getProgressFloat(), fromUser);
            }

            @Override public void onStartTrackingTouch(SeekBar s) { }

            @Override public void onStopTrackingTouch(SeekBar s) {
                if (listener != null) {
                    listener.getProgressOnActionUp(BubbleSeekBar.this, getProgress(), getProgressFloat());
                    listener.getProgressOnFinally(BubbleSeekBar.this, getProgress(), getProgressFloat(), true);
                }
            }
        });
        bubble.setText(String.valueOf(min));
    }

    public void setOnProgressChangedListener(OnProgressChangedListener l) { listener = l; }

    /** Moves to the value (clamped to the range) and tells the listener, as not from the user. */
    public void setProgress(float progress) {
        int v = Math.round(Math.max(min, Math.min(max, progress)));
        bar.setProgress(v - min);
        bubble.setText(String.valueOf(v));
        if (listener != null) listener.getProgressOnFinally(this, v, v, false);
    }

    public int getProgress() { return bar.getProgress() + min; }

    public float getProgressFloat() { return getProgress(); }

    public float getMin() { return min; }

    public float getMax() { return max; }

    @Override public void setEnabled(boolean enabled) { super.setEnabled(enabled); bar.setEnabled(enabled); }
}
