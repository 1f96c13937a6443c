// Stands in for the esafirm ImagePicker library, which no registry here serves. A small
// replacement written for this project from the app's callers: start() opens the system image
// picker (ACTION_GET_CONTENT, image/*) or the camera (ACTION_IMAGE_CAPTURE) for a result; the
// result is read back as a file: a file:// Uri as it is, a content:// Uri or the camera's
// "data" bitmap copied into the app's cache dir. The gallery options (folder mode, theme, ...)
// are accepted and have no effect on the system picker.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePicker {
    private static final int REQUEST_CODE = 4701;
    private static Context appContext;

    private final Activity activity;

    private ImagePicker(Activity activity) { this.activity = activity; }

    public static ImagePicker create(Activity activity) { return new ImagePicker(activity); }

    public static CameraOnly cameraOnly() { return new CameraOnly(); }

    public ImagePicker returnMode(ReturnMode mode) { return this; }
    public ImagePicker folderMode(boolean folderMode) { return this; }
    public ImagePicker includeVideo(boolean includeVideo) { return this; }
    public ImagePicker single() { return this; }
    public ImagePicker showCamera(boolean show) { return this; }
    public ImagePicker imageDirectory(String directory) { return this; }
    public ImagePicker enableLog(boolean enable) { return this; }
    public ImagePicker theme(int themeRes) { return this; }

    /** Opens the system picker for one image. */
    public void start() {
        appContext = activity.getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Opens the camera; its result is read from the returned Uri or "data" thumbnail. */
    public static class CameraOnly {
        public void start(Activity activity) {
            appContext = activity.getApplicationContext();
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE);
        }
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null;
    }

    /** The picked image as a file, or null when the result holds none or it cannot be read. */
    public static Image getFirstImageOrNull(Intent data) {
        if (data == null) return null;
        try {
            Uri uri = data.getData();
            if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
                return new Image(uri.getPath());
            }
            Context context = context();
            if (context == null) return null;
            File out = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
            if (uri != null) {
                InputStream in = context.getContentResolver().openInputStream(uri);
                if (in == null) return null;
                try (InputStream src = in; OutputStream dst = new FileOutputStream(out)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = src.read(buf)) > 0; ) dst.write(buf, 0, n);
                }
                return new Image(out.getAbsolutePath());
            }
            Object thumb = data.getExtras() == null ? null : data.getExtras().get("data");
            if (thumb instanceof Bitmap) {
                try (OutputStream dst = new FileOutputStream(out)) {
                    ((Bitmap) thumb).compress(Bitmap.CompressFormat.JPEG, 95, dst);
                }
                return new Image(out.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Context context() {
        if (appContext != null) return appContext;
        try { // the process's Application when start() ran in an earlier process
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
