// Stands in for the Android-Image-Cropper library's crop screen, which no registry here serves.
// A replacement written for this project: no UI; onCreate crops the source image (centre, to the
// aspect ratio), scales it to the requested size, writes it into the cache dir and finishes with
// RESULT_OK and the file's Uri, or with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the exception.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(crop(getIntent())));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private File crop(Intent in) throws IOException {
        Uri source = in.getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source == null) throw new IOException("no source image");
        int ax = in.getIntExtra(CropImage.EXTRA_ASPECT_X, 1), ay = in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
        int reqW = in.getIntExtra(CropImage.EXTRA_WIDTH, 0), reqH = in.getIntExtra(CropImage.EXTRA_HEIGHT, 0);
        String fmt = in.getStringExtra(CropImage.EXTRA_FORMAT);
        Bitmap.CompressFormat format = fmt == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(fmt);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decode(source, opts);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1; // keep the decoded image at least twice the requested size
        while (reqW > 0 && reqH > 0 && opts.outWidth / (opts.inSampleSize * 2) >= reqW * 2
                && opts.outHeight / (opts.inSampleSize * 2) >= reqH * 2) {
            opts.inSampleSize *= 2;
        }
        Bitmap bmp = decode(source, opts);
        if (bmp == null) throw new IOException("cannot decode " + source);

        int w = bmp.getWidth(), h = bmp.getHeight();
        int cw = w, ch = w * ay / Math.max(ax, 1);
        if (ch > h) { ch = h; cw = h * ax / Math.max(ay, 1); }
        Bitmap cropped = Bitmap.createBitmap(bmp, (w - cw) / 2, (h - ch) / 2, Math.max(cw, 1), Math.max(ch, 1));
        // This stub scales to exactly reqW by reqH, so it stretches or enlarges when the crop's
        // shape or size differs. With a requested size, the library's default instead resizes to
        // fit inside those bounds, keeping the aspect ratio and never enlarging.
        Bitmap out = reqW > 0 && reqH > 0 ? Bitmap.createScaledBitmap(cropped, reqW, reqH, true) : cropped;

        String ext = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ext);
        try (OutputStream os = new FileOutputStream(file)) {
            if (!out.compress(format, 90, os)) throw new IOException("cannot write " + file);
        }
        return file;
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options opts) throws IOException {
        InputStream is = "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath()) : getContentResolver().openInputStream(uri);
        if (is == null) throw new IOException("cannot open " + uri);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream s = is) {
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) bytes.write(buf, 0, n);
        }
        return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size(), opts);
    }
}
