/*
 * Checks that the terms and privacy pages open on their own screens from both the get-started
 * links and the home screen's menu. Each route ends in page, which reads what the screen's web
 * view loaded and proves the asset is bundled and holds a paragraph.
 */
package com.evriria.app.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.evriria.AppTest;
import com.evriria.R;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.onboard.GetStartedActivity;
import com.evriria.app.onboard.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

public class LegalPagesTest extends AppTest {

    /** The page the screen loaded, checked to be a bundled asset with text. */
    private static String page(Activity a) throws Exception {
        String url = shadowOf((WebView) a.findViewById(R.id.activity_main_webview)).getLastLoadedUrl();
        // Stripping the asset-folder prefix leaves the asset's name. A URL from anywhere else
        // stays whole, so opening it as an asset throws and fails the test.
        String asset = url.replace("file:///android_asset/", "");
        // open throws when no such asset is bundled, and the paragraph check rejects an empty or
        // non-HTML file.
        assertTrue(new String(a.getAssets().open(asset).readAllBytes()).contains("<p>"));
        return asset;
    }

    @Test
    public void legalPagesOpenFromGetStartedLinksAndTheHubMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash screen starts the get-started screen by itself; next fails unless that is the
        // very next started activity.
        TextView links = next(GetStartedActivity.class).findViewById(R.id.legal_hyperlink);
        // The spans come in text order, so the first link must lead to the terms and the second to
        // the privacy policy.
        URLSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), URLSpan.class);
        String[] pages = {"evriria_tos_en.html", "evriria_privacy_en.html"};
        List<Class<? extends Activity>> screens = List.of(LegalNoticesActivity.class, PrivacyActivity.class);
        for (int i = 0; i < 2; i++) {
            spans[i].onClick(links);
            Intent view = shadowOf(app).getNextStartedActivity();
            // A URLSpan click sends a view intent for its URL rather than naming a class, so the
            // screen is found by resolving the intent through the manifest.
            assertEquals(screens.get(i).getName(), view.resolveActivity(app.getPackageManager()).getClassName());
            assertEquals(pages[i], page(Robolectric.buildActivity(screens.get(i), view).setup().get()));
        }

        // the hub's menu (the hub itself does not start here yet: its map needs Play services)
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).get();
        // Only the menu handler runs here; each item must start its legal screen as the next
        // activity.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_legal));
        assertEquals(pages[0], page(next(LegalNoticesActivity.class)));
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_privacy));
        assertEquals(pages[1], page(next(PrivacyActivity.class)));
    }
}
