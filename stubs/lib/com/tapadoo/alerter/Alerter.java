// Stands in for the Alerter banner library (com.tapadoo.alerter), which no registry here serves.
// A small replacement written for this project from the app's callers: a banner with icon, title
// and text laid over the top of the activity's content, dismissed by a tap or a sideways swipe,
// and hidden after a duration unless the duration is infinite.
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Alerter {
    private static final Object TAG = "alerter-banner";

    private final Activity activity;
    private CharSequence title;
    private CharSequence text;
    private int titleAppearance;
    private int textAppearance;
    private int backgroundColor = Color.DKGRAY;
    private int iconRes;
    private Integer iconTint;
    private long duration = 3000L;
    private boolean infinite;
    private boolean swipeToDismiss;

    private Alerter(Activity activity) {
        this.activity = activity;
    }

    public static Alerter create(Activity activity) {
        if (activity == null) throw new IllegalArgumentException("activity is null");
        return new Alerter(activity);
    }

    public Alerter setTitle(int resId) { title = activity.getString(resId); return this; }
    public Alerter setTitle(CharSequence t) { title = t; return this; }
    public Alerter setText(int resId) { text = activity.getString(resId); return this; }
    public Alerter setText(CharSequence t) { text = t; return this; }
    public Alerter setTitleAppearance(int styleRes) { titleAppearance = styleRes; return this; }
    public Alerter setTextAppearance(int styleRes) { textAppearance = styleRes; return this; }
    public Alerter setBackgroundColorInt(int color) { backgroundColor = color; return this; }
    @SuppressWarnings("deprecation")
    public Alerter setBackgroundColorRes(int colorRes) {
        backgroundColor = activity.getResources().getColor(colorRes);
        return this;
    }
    public Alerter setIcon(int drawableRes) { iconRes = drawableRes; return this; }
    public Alerter setIconColorFilter(int color) { iconTint = color; return this; }
    public Alerter setDuration(long millis) { duration = millis; return this; }
    public Alerter enableInfiniteDuration(boolean enable) { infinite = enable; return this; }
    public Alerter enableSwipeToDismiss() { swipeToDismiss = true; return this; }

    /** Shows the banner (replacing one already shown on this activity) and returns its view. */
    public View show() {
        // The banner goes into the activity's content view, unlike Alerter, which adds its alert
        // to the window's decor view.
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) content = (ViewGroup) activity.getWindow().getDecorView();
        View old = content.findViewWithTag(TAG);
        if (old != null) content.removeView(old);

        final LinearLayout banner = new LinearLayout(activity);
        banner.setTag(TAG);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setBackgroundColor(backgroundColor);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        banner.setPadding(pad, pad, pad, pad);
        banner.setClickable(true);
        if (Build.VERSION.SDK_INT >= 21) banner.setElevation(pad / 2f);

        if (iconRes != 0) {
            ImageView icon = new ImageView(activity);
            icon.setImageResource(iconRes);
            if (iconTint != null) icon.setColorFilter(iconTint);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pad * 2, pad * 2);
            lp.rightMargin = pad;
            banner.addView(icon, lp);
        }
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        if (title != null) texts.addView(label(title, titleAppearance, true));
        if (text != null) texts.addView(label(text, textAppearance, false));
        banner.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable hide = new Runnable() {
            @Override public void run() {
                ViewGroup parent = (ViewGroup) banner.getParent();
                if (parent != null) parent.removeView(banner);
            }
        };
        banner.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { handler.removeCallbacks(hide); hide.run(); }
        });
        if (swipeToDismiss) {
            banner.setOnTouchListener(new View.OnTouchListener() {
                float downX;
                @Override public boolean onTouch(View v, MotionEvent e) {
                    if (e.getActionMasked() == MotionEvent.ACTION_DOWN) downX = e.getRawX();
                    else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) v.setTranslationX(e.getRawX() - downX);
                    else if (e.getActionMasked() == MotionEvent.ACTION_UP
                            || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        if (Math.abs(e.getRawX() - downX) > v.getWidth() / 3f && v.getWidth() > 0) {
                            handler.removeCallbacks(hide);
                            hide.run();
                            return true;
                        }
                        v.setTranslationX(0);
                    }
                    return false;
                }
            });
        }

        ViewGroup.LayoutParams lp = content instanceof FrameLayout
                ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP)
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // The banner appears and leaves at once, with no slide in or out, unlike Alerter, which
        // animates its alert in from the top and back out.
        content.addView(banner, lp);
        if (!infinite) handler.postDelayed(hide, duration);
        return banner;
    }

    @SuppressWarnings("deprecation")
    private TextView label(CharSequence s, int appearance, boolean bold) {
        TextView tv = new TextView(activity);
        tv.setTextColor(Color.WHITE);
        if (bold) tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
        if (appearance != 0) {
            if (Build.VERSION.SDK_INT >= 23) tv.setTextAppearance(appearance);
            else tv.setTextAppearance(activity, appearance);
        }
        tv.setText(s);
        return tv;
    }
}
