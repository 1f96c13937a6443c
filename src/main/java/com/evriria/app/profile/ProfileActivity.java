/*
 * Shows a user profile. With no user_id extra it is the signed-in user's own profile, with
 * controls to edit name, URL and photo; otherwise it is another user's, with a button to request a
 * private chat. onCreate gets two view models and registers observers, then initViews starts
 * fetchProfile, and the profileFetched observer fills the views from fetchedProfile. Edits and
 * photo uploads open a Progress dialog and go through the view model; the profileUpdated observer
 * closes it and fetches the profile again. A chat request ends on one of three messageViewModel
 * streams, each of which closes the progress, and an accepted request opens PrivateChatActivity.
 */
package com.evriria.app.profile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;
import com.evriria.BaseActivity;
import com.evriria.R;
import com.evriria.app.messages.PrivateMessageViewModel;
import com.evriria.app.messages.chat.PrivateChatActivity;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.utils.Progress;
import com.evriria.shared.utils.Util;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.tapadoo.alerter.Alerter;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.koin.androidx.viewmodel.compat.ViewModelCompat;

/**
 * Simple activity for manage profile
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout loadingLayout;

    // empty state
    private TextView tvError;

    // content block: user data
    private ConstraintLayout contentBlock;
    private ImageView imgAvatar;
    private TextView tvUserId;
    private TextView tvUserName;
    private TextView tvUserSince;
    private TextView tvUserUrl;
    private TextView tvPaid;
    private TextView tvCollected;

    private ImageButton btnEditName;
    private ImageButton btnEditUrl;
    private AppCompatButton btn_change_photo;

    /**
     * Private Message
     */
    private AppCompatButton btn_send_message;
    private PrivateMessageViewModel messageViewModel;
    /**
     * Holds whichever blocking progress dialog is open. It is set when an update, upload or chat
     * request starts and is closed by the observer that receives the result.
     */
    private Progress progress; // processing request

    /**
     * Taken from the user_id extra and passed unchanged to fetchProfile; null or empty means the
     * signed-in user.
     */
    private String userId;

    // vars
    private ProfileViewModel viewModel;
    /**
     * Kept in a field so the dialog's button handlers, which are created before builder.create(),
     * can cancel it.
     */
    private AlertDialog alertDialog;

    /**
     * Controls which edit and message buttons are shown, and whether the fetched profile is saved
     * locally.
     */
    private boolean isCurrentUser = true;
    /**
     * Set in populateViews from the profile's user type: the type user counts as free, and any
     * other type as registered.
     */
    private boolean isFreeUser;

    /**
     * Lifecycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = ViewModelCompat.getViewModel(this, ProfileViewModel.class);
        messageViewModel = ViewModelCompat.getViewModel(this, PrivateMessageViewModel.class);

        userId = getIntent().getStringExtra("user_id");
        // For example an intent with no user_id, or an empty one, gives the own-profile view; any
        // other value shows that user.
        isCurrentUser = userId == null || userId.isEmpty();

        setContentView(R.layout.activity_profile);

        setupToolbar();

        // Observers are registered before initViews binds the views. This works because LiveData
        // delivers values only once the activity is at least started, after onCreate has returned.
        initObservers();

        initViews();
    }

    /**
     * setup observers to fetch data
     */
    private void initObservers() {
        // Any result ends the loading state. true shows the content and fills it; false or null
        // keeps the content hidden and shows the not-found message.
        viewModel.profileFetched.observe(this, loaded -> {
            loadingLayout.setVisibility(View.GONE);

            if (loaded != null && loaded) {
                tvError.setVisibility(View.GONE);
                contentBlock.setVisibility(View.VISIBLE);

                populateViews();
            } else {
                tvError.setVisibility(View.VISIBLE);
                tvError.setText(R.string.profile_data_not_found);
            }
        });

        viewModel.profileUpdated.observe(this, updated -> {
            // Closes the progress only while it is still showing, and drops the reference so a
            // later result cannot act on an old dialog.
            if (progress != null && progress.getDialog() != null && progress.getDialog().isShowing()) {
                progress.dismiss();
                progress = null;
            }

            // A successful update reloads the whole profile instead of patching single views. It
            // goes back through the loading state and the profileFetched observer.
            if (updated != null && updated) {
                contentBlock.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);

                viewModel.fetchProfile(userId);
            }
        });

        // private message
        messageViewModel.requestAccepted.observe(this, id -> {
            progress.dismiss();

            if (id != null && !id.isEmpty()) {
                // The returned id is only checked for being non-empty. The chat screen is filled
                // from the profile that is already fetched, and the user id is used as the title
                // when the name is null or empty. is_reg_user is true only for the user type
                // user_registered, ignoring case.
                ProfileModel profileModel = viewModel.fetchedProfile.getValue();

                Intent intent = new Intent(this, PrivateChatActivity.class);

                String title = profileModel.getName() != null && !profileModel.getName().isEmpty() ? profileModel.getName() : profileModel.getUserId();

                intent.putExtra("img_url", profileModel.getImageUrl());
                intent.putExtra("user_handle", profileModel.getUserId());
                intent.putExtra("title", title);
                intent.putExtra("is_reg_user", profileModel.getUserType().equalsIgnoreCase("user_registered"));

                progress.dismiss();

                startActivity(intent);
            }
        });

        // Both a sent and a not-sent request end the wait and show their message in the alert. A
        // null or empty message only closes the progress.
        messageViewModel.requestSent.observe(this, msg -> {
            progress.dismiss();

            if (msg != null && !msg.isEmpty()) {
                showAlert(msg);
            }
        });

        messageViewModel.requestNotSent.observe(this, msg -> {
            progress.dismiss();

            if (msg != null && !msg.isEmpty()) {
                showAlert(msg);
            }
        });
    }

    private void showAlert(String msg) {

        // With infinite duration enabled, the alert stays until it is swiped away.
        Alerter.create(this)
                .setTitle("Chat Request")
                .setTitleAppearance(R.style.AlertTitle)
                .setText(msg)
                .setTextAppearance(R.style.AlertBody)
                .setBackgroundColorRes(R.color.colorAccent)
                .setIcon(R.mipmap.ic_report_icon)
                .setIconColorFilter(ContextCompat.getColor(this, R.color.colorPrimary))
                .enableInfiniteDuration(true)
                .enableSwipeToDismiss()
                .show();
    }

    /**
     * init components and fetch data
     */
    private void initViews() {
        loadingLayout = findViewById(R.id.loadingLayout);
        tvError = findViewById(R.id.tv_error);
        contentBlock = findViewById(R.id.content_block);

        imgAvatar = findViewById(R.id.img_avatar);
        tvUserId = findViewById(R.id.tv_user_id);
        tvUserName = findViewById(R.id.tv_user_name);
        tvUserSince = findViewById(R.id.tv_user_since);
        tvUserUrl = findViewById(R.id.tv_user_url);
        tvPaid = findViewById(R.id.tv_paid);
        tvCollected = findViewById(R.id.tv_collected);

        btnEditName = findViewById(R.id.btn_edit_name);
        btnEditUrl = findViewById(R.id.btn_edit_url);
        btn_change_photo = findViewById(R.id.btn_change_photo);
        btn_send_message = findViewById(R.id.btn_send_message);

        btnEditName.setOnClickListener(this);
        btnEditUrl.setOnClickListener(this);
        btn_change_photo.setOnClickListener(this);
        btn_send_message.setOnClickListener(this);

        // Own profile shows the edit and photo buttons and hides messaging; another user's profile
        // shows the reverse. populateViews hides further blocks for free accounts, including the
        // photo button.
        if (isCurrentUser) {
            btnEditName.setVisibility(View.VISIBLE);
            btnEditUrl.setVisibility(View.VISIBLE);

            btn_send_message.setVisibility(View.GONE);
            btn_change_photo.setVisibility(View.VISIBLE);
        } else {
            btnEditName.setVisibility(View.GONE);
            btnEditUrl.setVisibility(View.GONE);

            btn_send_message.setVisibility(View.VISIBLE);
            btn_change_photo.setVisibility(View.GONE);
        }

        // The content stays hidden behind the loading layout until profileFetched reports true.
        contentBlock.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);

        // fetch profile data
        viewModel.fetchProfile(userId);
    }

    // Toolbar
    // ------------------------------------------------------------------------------------------------------------------------------------------

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.back));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_back);

            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.title_text_color));
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
    }

    // utils
    // ------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * parse and render profile data
     */
    @SuppressLint("SimpleDateFormat")
    private void populateViews() {
        if (viewModel.fetchedProfile.getValue() != null) {
            ProfileModel profile = viewModel.fetchedProfile.getValue();

            // For a free account (type user) the name, URL, photo button and paid blocks are
            // hidden. Any other type hides only the collected block.
            isFreeUser = profile.getUserType().equals("user");

            // block for registered user
            if (!isFreeUser) {
                findViewById(R.id.collected_block).setVisibility(View.GONE);
            }// block for Free user
            else {
                findViewById(R.id.userNameBlock).setVisibility(View.GONE);
                findViewById(R.id.urlBlock).setVisibility(View.GONE);
                btn_change_photo.setVisibility(View.GONE);
                findViewById(R.id.paid_block).setVisibility(View.GONE);
            }

            // save current user profile to preferences
            if (isCurrentUser)
                LocalData.User.saveUser(profile);

            // avatar image
            loadAvatar(profile.getImageUrl());

            // profile details
            tvUserId.setText(profile.getUserId());

            // A non-empty name is shown as it is. Otherwise the own profile shows the set-name
            // prompt and another user's shows name-not-available. The URL below follows the same
            // rule with its own strings.
            if (profile.getName() != null && (!profile.getName().isEmpty() || profile.getName().equalsIgnoreCase(getString(R.string.set_name)))) {
                tvUserName.setText(profile.getName());
            } else if (isCurrentUser) {
                tvUserName.setText(R.string.set_name);
            } else {
                tvUserName.setText(R.string.name_not_availble);
            }

            if (profile.getUrl() != null && (!profile.getUrl().isEmpty() || profile.getUrl().equalsIgnoreCase(getString(R.string.set_your_url)))) {
                tvUserUrl.setText(profile.getUrl());
            } else if (isCurrentUser) {
                tvUserUrl.setText(R.string.set_your_url);
            } else {
                tvUserUrl.setText(R.string.url_not_availble);
            }

            // The pattern gives abbreviated month, day, four-digit year and 12-hour time with an
            // AM/PM marker. Locale.US keeps month names and the marker in English whatever the
            // device language. format(Object) accepts a Date or a millisecond Number.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);
            String dateString = sdf.format(profile.getCreationTimestamp());
            tvUserSince.setText(dateString);

            // Joining with an empty string turns the count into text. A plain int passed to
            // setText would be read as a string resource id.
            tvPaid.setText(profile.getRewardsPaid() + "");
            tvCollected.setText(profile.getRewardsCollected() + "");
        }
    }

    // OnClickListener
    // ------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // These are separate ifs, but each compares against a different id, so at most one branch
        // runs per click.
        if (v.getId() == R.id.btn_edit_name)
            showEditDialog(true);

        if (v.getId() == R.id.btn_edit_url)
            showEditDialog(false);

        if (v.getId() == R.id.btn_change_photo)
            showProfileDialog();

        // The progress opens before the request; whichever of the three messageViewModel observers
        // fires closes it.
        if (v.getId() == R.id.btn_send_message) {
            progress = Progress.show(getSupportFragmentManager(), getString(R.string.loading_chat), getString(R.string.loading_chat_msg));
            messageViewModel.requestForPrivateMessages(userId);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1000 is the request code used by checkCameraPermission. After a grant the photo sheet
        // that was held back is opened again; otherwise a toast says the permission is required.
        if (requestCode == 1000) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                showProfileDialog();
            else
                Util.showToast(R.string.permission_required);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or cropper ends here with nothing more done, before either branch
        // below is checked.
        if (resultCode == RESULT_CANCELED) return;

        // Two steps: the picker's result starts the cropper, and the cropper's result comes back
        // here under CROP_IMAGE_ACTIVITY_REQUEST_CODE. The crop is fixed to a 1:1 ratio and JPEG
        // output, with 300 by 300 requested as the output size.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            // Get the first picked image
            Image image = ImagePicker.getFirstImageOrNull(data);

            // Starting cropper
            CropImage.activity(Uri.fromFile(new File(image.getPath())))
                    .setAspectRatio(1, 1)
                    .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setRequestedSize(300, 300)
                    .start(this);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Read before the result code is checked, because the error branch below also needs it
            // to report the cropper's failure.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                if (result != null && result.getUri().getPath() != null && !result.getUri().getPath().isEmpty()) {
                    // The cropped file is shown locally at once, and then uploaded. The
                    // profileUpdated observer later closes the progress and fetches the profile
                    // again, so the shown image is replaced by the server's.
                    loadAvatar(result.getUri().getPath());

                    progress = Progress.show(getSupportFragmentManager(), getString(R.string.user_profile), getString(R.string.updating_photo));

                    // Uploading avatar image
                    viewModel.uploadPhoto(result.getUri().getPath());
                } else {
                    Util.showToast(R.string.cropper_error);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError().printStackTrace();
                Util.showToast(R.string.cropper_error);
            }
        }
    }

    /**
     * Takes either a remote URL or a local file path. It shows the placeholder while loading,
     * crops the image to a circle, and with DATA keeps the fetched data on disk before decoding.
     */
    private void loadAvatar(String url) {
        Glide.with(this)
                .load(url)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.ic_user_avatar)
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.DATA))
                .into(imgAvatar);
    }

    /**
     * dialog for update name and url
     *
     * @param forName - updating name or url
     */
    private void showEditDialog(boolean forName) {
        // Reuses one general modal layout and shows only the title, the edit field and the two
        // buttons. The same dialog edits either the name or the URL, depending on forName.
        @SuppressLint("InflateParams")
        View view = getLayoutInflater().inflate(R.layout.dialog_modal_custom, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setView(view);

        TextView title = view.findViewById(R.id.title);
        title.setText(forName ? R.string.edit_name : R.string.edit_url);
        title.setVisibility(View.VISIBLE);

        AppCompatButton btn_negative = view.findViewById(R.id.btn_negative);
        btn_negative.setText(R.string.cancel);
        btn_negative.setVisibility(View.VISIBLE);
        btn_negative.setOnClickListener(v -> alertDialog.cancel());

        EditText editText = view.findViewById(R.id.editText);
        editText.setVisibility(View.VISIBLE);

        AppCompatButton btn_positive = view.findViewById(R.id.btn_positive);
        btn_positive.setText(R.string.update);
        btn_positive.setVisibility(View.VISIBLE);
        btn_positive.setOnClickListener(v -> {
            // Update Name/url
            if (!editText.getText().toString().isEmpty()) {
                ProfileModel profile = viewModel.fetchedProfile.getValue();
                if (forName) {
                    progress = Progress.show(getSupportFragmentManager(), getString(R.string.user_profile), getString(R.string.updating_name));

                    viewModel.updateProfile(editText.getText().toString(), profile.getUrl() != null ? profile.getUrl() : "");
                } else {
                    progress = Progress.show(getSupportFragmentManager(), getString(R.string.user_profile), getString(R.string.updating_url));

                    viewModel.updateProfile(profile.getName() != null ? profile.getName() : "", editText.getText().toString());
                }
            }
            alertDialog.cancel();
        });

        alertDialog = builder.create();

        // The dialog is not shown while the activity is finishing.
        if (!isFinishing()) alertDialog.show();
    }

    /**
     * show dialog user profile photo via camera or gallery
     */
    private void showProfileDialog() {
        // Without camera permission, checkCameraPermission requests it and nothing opens. After a
        // grant, onRequestPermissionsResult calls this again. The check applies to the gallery
        // choice as well as the camera.
        if (checkCameraPermission()) {
            View view = View.inflate(this, R.layout.bottom_sheet_dialog, null);
            BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme);
            dialog.setContentView(view);

            TextView camera = view.findViewById(R.id.tvCamera);
            TextView gallery = view.findViewById(R.id.tvGallery);

            camera.setOnClickListener(v -> {
                takePhotoFromCamera();
                dialog.dismiss();
            });

            gallery.setOnClickListener(v -> {
                choosePhotoFromGallery();
                dialog.dismiss();
            });

            dialog.show();
        }
    }

    private void choosePhotoFromGallery() {
        ImagePicker.create(this).returnMode(ReturnMode.CAMERA_ONLY)
                .folderMode(true)
                .includeVideo(false)
                .single()
                .showCamera(true)
                .imageDirectory(getString(R.string.app_name))
                .enableLog(false)
                .theme(R.style.GalleryTheme)
                .start();
    }

    private void takePhotoFromCamera() {
        ImagePicker.cameraOnly().start(this);
    }

    /**
     * check camera permission before open camera
     *
     * @return permission granted or denied
     */
    private boolean checkCameraPermission() {
        // Returns false whenever the permission is missing, after starting the request under code
        // 1000, which onRequestPermissionsResult matches.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1000);

            return false;
        }

        return true;
    }

}
