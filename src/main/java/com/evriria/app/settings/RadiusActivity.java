/*
 * Lets the user pick a search radius with a slider and saves that radius, together with a map zoom
 * level worked out from it, when the update button is pressed. The radius starts from the stored
 * preference. The slider callbacks keep overwriting the value held in memory, and only the update
 * button writes anything back to Prefs, so leaving by the back arrow discards the slider position.
 * Each save also sets a ZOOM_CHANGED flag beside the new values and then closes the screen.
 */
package com.evriria.app.settings;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evriria.BaseActivity;
import com.evriria.R;
import com.evriria.shared.data.Prefs;
import com.evriria.shared.utils.Util;
import com.xw.repo.BubbleSeekBar;

public class RadiusActivity extends BaseActivity {
    private AppCompatButton btn_update;
    private TextView body;
    private BubbleSeekBar seekbar;

    /**
     * Read once when the activity object is created, before onCreate runs, with 10 when nothing is
     * stored. The slider callbacks then replace it, and the update button saves it.
     */
    int radius = Prefs.getInstance().getInt("RADIUS", 10);
    /**
     * Only the update button's handler uses this field, and it replaces the stored value with one
     * worked out from the radius before saving it.
     */
    float zoomLevel = Prefs.getInstance().getFloat("ZOOM_LEVEL", 11f);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_radius);

        initViews();
    }

    private void initViews() {
        setupToolbar();
        body = findViewById(R.id.body);
        btn_update = findViewById(R.id.btn_start_chat);
        seekbar = findViewById(R.id.radius_slider);

        // Shows the radius read from Prefs, which is the same value the radius field started with.
        // This text is set only here, so it does not follow the slider while it moves.
        body.setText(
                String.format(getString(R.string.set_radius_msg), Prefs.getInstance().getInt("RADIUS", 10))
        );

        btn_update.setOnClickListener(v -> {
            // Uses the last slider value, or the stored radius if the slider was never moved. For
            // example, a radius of 20 saves zoom 16.2.
            zoomLevel = calculateZoomLevel(radius);
            // Set to true on every save, even when the radius did not change.
            Prefs.getInstance().put("ZOOM_CHANGED", true);
            Prefs.getInstance().put("ZOOM_LEVEL", zoomLevel);
            Prefs.getInstance().put("RADIUS", radius);
            Util.showToast(String.format(getString(R.string.radius_changed_to), radius));
            // Nothing is handed back to the calling screen; the new values exist only in Prefs.
            finish();

        });

        // The position is set before the listener is attached, so this starting value does not
        // pass through the callbacks below.
        seekbar.setProgress(radius);
        // All three callbacks write the same field, so whichever fires last during a drag or
        // release decides the radius. Only the int progress is used; the float value is ignored.
        seekbar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

                radius = progress;
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                radius = progress;
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                radius = progress;
            }
        });

    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.radius_title));

        // Setup if the toolbar is active
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_back);
            // Set the title text color
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.title_text_color));
            // Set up the back button to navigate back
            toolbar.setNavigationOnClickListener(v -> {
                // The arrow behaves like the system back button, so the screen closes without
                // saving the slider position.
                onBackPressed();
            });
        }

    }


    /**
     * A larger radius gives a lower zoom. From 40 down to 12 each
     * step adds about 0.3 (40 gives 10, 30 gives 13.2, 20 gives 16.2). Below 11 the steps are 0.1
     * (9 gives 19.3, 2 gives 20). A radius with no case, such as 1 or 41, returns the starting
     * value of 19.
     */
    private float calculateZoomLevel(int radius) {
        float newZoomLevel = 19f;
        switch (radius) {
            case 40:
                newZoomLevel = 10f;
                break;
            case 39:
                newZoomLevel = 10.3f;
                break;
            case 38:
                newZoomLevel = 10.7f;
                break;
            case 37:
                newZoomLevel = 11.0f;
                break;
            case 36:
                newZoomLevel = 11.3f;
                break;
            case 35:
                newZoomLevel = 11.7f;
                break;
            case 34:
                newZoomLevel = 12.0f;
                break;
            case 33:
                newZoomLevel = 12.3f;
                break;
            case 32:
                newZoomLevel = 12.6f;
                break;
            case 31:
                newZoomLevel = 12.9f;
                break;
            case 30:
                newZoomLevel = 13.2f;
                break;
            case 29:
                newZoomLevel = 13.5f;
                break;
            case 28:
                newZoomLevel = 13.8f;
                break;
            case 27:
                newZoomLevel = 14.1f;
                break;
            case 26:
                newZoomLevel = 14.4f;
                break;
            case 25:
                newZoomLevel = 14.7f;
                break;
            case 24:
                newZoomLevel = 15.0f;
                break;
            case 23:
                newZoomLevel = 15.3f;
                break;
            case 22:
                newZoomLevel = 15.6f;
                break;
            case 21:
                newZoomLevel = 15.9f;
                break;
            case 20:
                newZoomLevel = 16.2f;
                break;
            case 19:
                newZoomLevel = 16.5f;
                break;
            case 18:
                newZoomLevel = 16.8f;
                break;
            case 17:
                newZoomLevel = 17.1f;
                break;
            case 16:
                newZoomLevel = 17.4f;
                break;
            case 15:
                newZoomLevel = 17.7f;
                break;
            case 14:
                newZoomLevel = 18.0f;
                break;
            case 13:
                newZoomLevel = 18.3f;
                break;
            case 12:
                newZoomLevel = 18.6f;
                break;
            case 11:
                newZoomLevel = 18.8f;
                break;
            case 9:
                newZoomLevel = 19.3f;
                break;
            case 8:
                newZoomLevel = 19.4f;
                break;
            case 7:
                newZoomLevel = 19.5f;
                break;
            case 6:
                newZoomLevel = 19.6f;
                break;
            case 5:
                newZoomLevel = 19.7f;
                break;
            case 4:
                newZoomLevel = 19.8f;
                break;
            case 3:
                newZoomLevel = 19.9f;
                break;
            case 2:
                newZoomLevel = 20f;
                break;
        }
        return newZoomLevel;
    }

}
