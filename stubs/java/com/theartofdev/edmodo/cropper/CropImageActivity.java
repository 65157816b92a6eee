// Stand-in for the Android Image Cropper library's CropImageActivity: asks for an image (any app
// that picks images), crops the largest centred area of the requested aspect ratio (the whole
// image when no ratio is fixed), saves it as a JPEG in the cache folder and returns its file Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity
{
    private static final int PICK_IMAGE_REQUEST_CODE = 200;
    // Larger pictures are decoded at a reduced size
    private static final int MAX_DECODED_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
        {
            // Only apps that pick content are offered; the library's chooser also lists camera
            // apps for taking a new picture.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(pick, null), PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE)
        {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Intent result = new Intent();
        try
        {
            result.putExtra(CropImage.EXTRA_RESULT_URI, crop(data.getData()));
            setResult(RESULT_OK, result);
        }
        catch (IOException e)
        {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            // The library returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error; this stub
            // returns RESULT_CANCELED instead.
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }

    private Uri crop(Uri source) throws IOException
    {
        Bitmap bitmap = decode(source);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Intent request = getIntent();
        int ratioX = request.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0);
        int ratioY = request.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 0);
        // No crop screen is shown: in the library the user moves and resizes the crop window,
        // while here the ratio alone fixes the area.
        if (request.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false) && ratioX > 0 && ratioY > 0)
        {
            // The largest centred rectangle of ratioX:ratioY
            int cropWidth = width;
            int cropHeight = (int) ((long) width * ratioY / ratioX);
            if (cropHeight > height)
            {
                cropHeight = height;
                cropWidth = (int) ((long) height * ratioX / ratioY);
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                                                 Math.max(1, cropWidth), Math.max(1, cropHeight));
            if (cropped != bitmap)
            {
                bitmap.recycle();
            }
            bitmap = cropped;
        }

        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file))
        {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
            {
                throw new IOException("Failed to write " + file);
            }
        }
        finally
        {
            bitmap.recycle();
        }
        return Uri.fromFile(file);
    }

    private Bitmap decode(Uri source) throws IOException
    {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(source))
        {
            BitmapFactory.decodeStream(in, null, bounds);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODED_SIDE)
        {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source))
        {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null)
        {
            throw new IOException("Not an image: " + source);
        }
        return bitmap;
    }
}
