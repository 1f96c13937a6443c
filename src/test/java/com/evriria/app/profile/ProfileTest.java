/*
 * Drives the profile screen under Robolectric against the ServiceServer backend: the user's own
 * profile, another user's profile and an unknown id, plus edits, a new photo and chat requests.
 * Each test signs in or creates an anonymous user, then opens the screen through the hub's menu
 * (own) or with a user_id extra (of). Helpers that open or edit wait through loaded until the
 * fetch has finished, so later steps read settled data.
 */
package com.evriria.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evriria.AppTest;
import com.evriria.R;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.messages.chat.PrivateChatActivity;
import com.evriria.app.onboard.GetStartedRepo;
import com.evriria.app.onboard.GetStartedViewModel;
import com.evriria.shared.data.LocalData;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import backend.ServiceServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

public class ProfileTest extends AppTest {

    /** The own profile as the hub's menu opens it, loaded. */
    private static ProfileActivity own() {
        // The hub is only constructed, not set up, and its menu handler is called directly with a
        // fake profile item. The ProfileActivity that this starts is taken by next and waited on
        // by loaded.
        Robolectric.buildActivity(HomeActivity.class).get().onOptionsItemSelected(new RoboMenuItem(R.id.action_profile));
        return loaded(next(ProfileActivity.class));
    }

    /**
     * Does not wait for the fetch, so callers wrap it in loaded or wait for the error view
     * themselves.
     */
    private static ProfileActivity of(String userId) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user_id", userId);
        return Robolectric.buildActivity(ProfileActivity.class, in).setup().get();
    }

    /** Shown, and its fetch ended: until then HIDE_PARAM keeps the user's credentials off every request. */
    private static ProfileActivity loaded(ProfileActivity p) {
        waitFor(() -> p.findViewById(R.id.content_block).getVisibility() == View.VISIBLE && credentialsSent());
        return p;
    }

    /**
     * Reads the id the backend holds for an account token, so a registered user can be addressed
     * without signing in as them.
     */
    private static String idOf(String token) { return (String) ServiceServer.accountUser(token).get("userId"); }
    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    private static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    /** Edits the name or URL, and waits for the reload that the update starts to show it, so no fetch outlives the test. */
    private static void edit(ProfileActivity p, int button, String value) {
        p.findViewById(button).performClick();
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) d.findViewById(R.id.editText)).setText(value);
        d.findViewById(R.id.btn_positive).performClick();
        // The button picks the label that must show the new value: the name button maps to
        // tv_user_name, any other button to tv_user_url.
        int field = button == R.id.btn_edit_name ? R.id.tv_user_name : R.id.tv_user_url;
        waitFor(() -> value.equals(text(p, field)));
        loaded(p);
    }

    @Test
    public void ownAnonymousProfileShowsIdAndMemberSinceAndAnotherOffersMessage() {
        // Creates an anonymous user the way onboarding does, through its view model, and reads the
        // new id from local storage once getUserCreated has a value.
        Application app = RuntimeEnvironment.getApplication();
        GetStartedViewModel vm = new GetStartedViewModel(new GetStartedRepo(app), app);
        vm.createNewUser();
        waitFor(() -> vm.getUserCreated().getValue() != null);
        String id = LocalData.User.getUserId();

        ProfileActivity p = own();
        assertEquals(id, text(p, R.id.tv_user_id));
        long since = (Long) ServiceServer.user(id).get("creationTimestamp");
        // The expected text is the server's creationTimestamp formatted with the pattern MMM d,
        // yyyy h:mm a in the US locale, so the screen must use that same pattern and locale.
        assertEquals(new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(since), text(p, R.id.tv_user_since));
        assertEquals("0", text(p, R.id.tv_collected));
        for (int hidden : new int[]{R.id.userNameBlock, R.id.urlBlock, R.id.paid_block, R.id.btn_change_photo, R.id.btn_send_message})
            assertTrue(!shown(p, hidden));

        // The anonymous viewer sees REG-TOKEN-2's name and URL and can message them, but can't
        // edit them and doesn't see their collected total.
        ProfileActivity o = loaded(of(idOf("REG-TOKEN-2")));
        assertEquals("Registered Two", text(o, R.id.tv_user_name));
        assertEquals("https://two.example", text(o, R.id.tv_user_url));
        assertTrue(shown(o, R.id.btn_send_message) && !shown(o, R.id.btn_edit_name) && !shown(o, R.id.collected_block));

        // An id the backend doesn't know ends in the error view. loaded isn't used here because
        // the content block never appears.
        ProfileActivity none = of("NOSUCHID");
        waitFor(() -> shown(none, R.id.tv_error));
        assertEquals(app.getString(R.string.profile_data_not_found), text(none, R.id.tv_error));
    }

    @Test
    public void registeredUserEditsNameAndUrlAndSeesThemAfterReopening() {
        String id = signIn("REG-TOKEN-1").getUserId();
        ProfileActivity p = own();
        edit(p, R.id.btn_edit_name, "Neo");
        edit(p, R.id.btn_edit_url, "https://neo.example");
        // The stored URL is awaited separately from the label that edit waits on. The name, sent
        // by the first edit, is then checked directly.
        waitFor(() -> "https://neo.example".equals(ServiceServer.user(id).get("url")));
        assertEquals("Neo", ServiceServer.user(id).get("name"));

        ProfileActivity again = own();
        assertEquals("Neo", text(again, R.id.tv_user_name));
        assertEquals("https://neo.example", text(again, R.id.tv_user_url));
    }

    @Test
    public void editingOneFieldLeavesTheOtherUnsetNotItsPrompt() throws Exception {
        // The account map lets the test set server fields through call without the screen.
        Map<String, Object> me = ServiceServer.accountUser("REG-TOKEN-1");
        String id = signIn("REG-TOKEN-1").getUserId();
        // Seeds a name with an empty URL. Editing only the name must leave the URL stored as "",
        // not as whatever the screen showed in its place; the block below is the mirror case.
        call(me, "updateRegisteredUserInfo", null, "name", "Neo", "url", "");
        edit(own(), R.id.btn_edit_name, "Trinity");
        waitFor(() -> "Trinity".equals(ServiceServer.user(id).get("name")));
        assertEquals("", ServiceServer.user(id).get("url"));

        call(me, "updateRegisteredUserInfo", null, "name", "", "url", "https://neo.example");
        edit(own(), R.id.btn_edit_url, "https://trinity.example");
        waitFor(() -> "https://trinity.example".equals(ServiceServer.user(id).get("url")));
        assertEquals("", ServiceServer.user(id).get("name"));
    }

    @Test
    public void pickedPhotoIsCroppedTo300JpegUploadedAndBecomesTheAvatar() throws Exception {
        String id = signIn("REG-TOKEN-1").getUserId();
        ProfileActivity p = own();
        ShadowActivity sp = shadowOf(p);
        // The camera permission is granted on the application shadow and reported to the screen by
        // hand with request code 1000, since Robolectric doesn't answer permission requests
        // itself.
        p.findViewById(R.id.btn_change_photo).performClick();
        assertEquals(Manifest.permission.CAMERA, sp.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        p.onRequestPermissionsResult(1000, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowDialog.getLatestDialog().findViewById(R.id.tvGallery).performClick();

        Intent pick = sp.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File src = new File(p.getCacheDir(), "holiday.jpg");
        try (FileOutputStream o = new FileOutputStream(src)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        sp.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        // The pick's result starts the cropper for a result. The test runs CropImageActivity from
        // that intent and hands its result code and data straight back.
        Intent cropIntent = sp.getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        sp.receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        waitFor(() -> !"".equals(ServiceServer.user(id).get("imageUrl")));
        String url = (String) ServiceServer.user(id).get("imageUrl");
        byte[] img = ServiceServer.photo(url);
        // Read low byte first, the first two bytes must be 0xFF then 0xD8, the JPEG start-of-image
        // marker.
        assertEquals(0xD8FF, (img[0] & 0xff) | (img[1] & 0xff) << 8);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // Bounds-only decoding reads the size without building a bitmap: the 800×600 source must
        // come back as 300×300.
        BitmapFactory.decodeByteArray(img, 0, img.length, o);
        assertEquals(300, o.outWidth);
        assertEquals(300, o.outHeight);
        waitFor(() -> url.equals(LocalData.User.getUserAvatar()));
    }

    @Test
    public void askingAnotherUserForAChatSendsARequestAndOpensTheChatOnceAccepted() {
        // One asks two for a chat. The backend gets one pending request from one to two, and a
        // banner tagged alerter-banner appears.
        String one = signIn("REG-TOKEN-1").getUserId();
        String two = idOf("REG-TOKEN-2");
        ProfileActivity p = loaded(of(two));
        p.findViewById(R.id.btn_send_message).performClick();
        waitFor(() -> !ServiceServer.chats().isEmpty());
        Map<String, Object> chat = ServiceServer.chats().get(0);
        assertEquals(one, chat.get("from"));
        assertEquals(two, chat.get("to"));
        assertEquals("pending", chat.get("state"));
        waitFor(() -> p.getWindow().getDecorView().findViewWithTag("alerter-banner") != null);

        // Signed in as two, asking one back turns the same first chat record to accepted. It then
        // opens the private chat with one's id, name and is_reg_user set.
        signIn("REG-TOKEN-2");
        ProfileActivity q = loaded(of(one));
        q.findViewById(R.id.btn_send_message).performClick();
        waitFor(() -> "accepted".equals(ServiceServer.chats().get(0).get("state")));
        waitFor(() -> shadowOf(q).peekNextStartedActivity() != null);
        Intent chatIntent = shadowOf(q).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chatIntent.getComponent().getClassName());
        assertEquals(one, chatIntent.getStringExtra("user_handle"));
        assertEquals("Registered One", chatIntent.getStringExtra("title"));
        assertTrue(chatIntent.getBooleanExtra("is_reg_user", false));
    }
}
