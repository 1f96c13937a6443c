/*
 * Test that ProfanityFilter leaves text as is while Database.profanityRegex is empty, then masks
 * listed words in any case once SplashActivity has filled it. "darned" stays, so matching is by
 * whole word.
 */
package com.evriria.shared.obfuscate;

import static org.junit.Assert.assertEquals;

import com.evriria.AppTest;
import com.evriria.app.onboard.SplashActivity;
import com.evriria.shared.data.Database;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfanityFilterTest extends AppTest {

    @Test
    public void listedWordsAreMaskedOnceAScreenHasReadTheList() {
        // Emptied first, so the unfiltered check does not depend on what an earlier test left.
        Database.profanityRegex = "";
        assertEquals("Well darn it", ProfanityFilter.getFilteredText("Well darn it"));
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> !Database.profanityRegex.isEmpty());
        assertEquals("Well * it, darned + *!", ProfanityFilter.getFilteredText("Well DARN it, darned + Heck!"));
    }
}
