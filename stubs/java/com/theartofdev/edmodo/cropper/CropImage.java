// Stand-in for the Android Image Cropper library's CropImage: builds the request that starts
// CropImageActivity (pick an image, crop it to the aspect ratio) and reads its result.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public final class CropImage
{
    /** Request code of the crop activity's result. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 0x2C1;

    static final String EXTRA_ASPECT_RATIO_X = "com.theartofdev.edmodo.cropper.ASPECT_RATIO_X";
    static final String EXTRA_ASPECT_RATIO_Y = "com.theartofdev.edmodo.cropper.ASPECT_RATIO_Y";
    static final String EXTRA_FIX_ASPECT_RATIO = "com.theartofdev.edmodo.cropper.FIX_ASPECT_RATIO";
    static final String EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI";
    static final String EXTRA_RESULT_ERROR = "com.theartofdev.edmodo.cropper.RESULT_ERROR";

    private CropImage()
    {
    }

    /** A crop of an image the user picks. */
    public static ActivityBuilder activity()
    {
        return new ActivityBuilder();
    }

    /** The result the crop activity returned, or null when there is none. */
    public static ActivityResult getActivityResult(Intent data)
    {
        if (data == null)
        {
            return null;
        }
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                                  (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR));
    }

    public static final class ActivityBuilder
    {
        private int aspectRatioX;
        private int aspectRatioY;
        private boolean fixAspectRatio;

        ActivityBuilder()
        {
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY)
        {
            if (aspectRatioX <= 0 || aspectRatioY <= 0)
            {
                throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
            }
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            this.fixAspectRatio = true;
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio)
        {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }

        /** Starts the crop activity; its result goes to the fragment's onActivityResult. */
        public void start(Context context, Fragment fragment)
        {
            fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        Intent getIntent(Context context)
        {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(EXTRA_ASPECT_RATIO_X, aspectRatioX);
            intent.putExtra(EXTRA_ASPECT_RATIO_Y, aspectRatioY);
            intent.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
            return intent;
        }
    }

    public static final class ActivityResult
    {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error)
        {
            this.uri = uri;
            this.error = error;
        }

        /** The file Uri of the cropped image. */
        public Uri getUri()
        {
            return uri;
        }

        public Exception getError()
        {
            return error;
        }
    }
}
