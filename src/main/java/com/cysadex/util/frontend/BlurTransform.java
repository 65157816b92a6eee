/*
 * Produces a blurred, quarter-size copy of a bitmap, either as a Picasso transformation or
 * directly through blur(). applyBlur shrinks the source, forces ARGB_8888, recycles the source,
 * then runs the RenderScript intrinsic blur into a new bitmap. blur() then copies that result into
 * a fresh ARGB_8888 bitmap. The RenderScript context made in the constructor is destroyed at the
 * end of applyBlur.
 */
package com.cysadex.util.frontend;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

public class BlurTransform implements Transformation {
    private final RenderScript renderScript;

    /**
     * Width and height are each multiplied by this and rounded, so a 1000x600 source is blurred at
     * 250x150.
     */
    private static final float SCALE = 0.25f; // determines scale from original bitmap
    private static final float RADIUS = 25.0f; // max allowed blur radius

    public BlurTransform(Context context) {
        renderScript = RenderScript.create(context);
    }

    private Bitmap RGB565toARGB888(Bitmap thisImg) {
        int numPixels = thisImg.getWidth() * thisImg.getHeight();

        int[] pixels = new int[numPixels];

        //Get pixels.  Each int is the color values for one pixel.
        thisImg.getPixels(pixels, 0, thisImg.getWidth(), 0, 0, thisImg.getWidth(), thisImg.getHeight());

        //Create another image in the same size
        Bitmap thatImg = Bitmap.createBitmap(thisImg.getWidth(), thisImg.getHeight(), Bitmap.Config.ARGB_8888);
        //set pixels
        thatImg.setPixels(pixels, 0, thatImg.getWidth(), 0, 0, thatImg.getWidth(), thatImg.getHeight());

        return thatImg;
    }

    private Bitmap scaleDown(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * SCALE), Math.round(bitmap.getHeight() * SCALE), false);
    }

    private Bitmap getAsARGB_8888(Bitmap bitmap) {
        if(bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            // The blur runs with a four-byte-per-pixel element, so other configs are copied into a
            // mutable ARGB_8888 bitmap.
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            return bitmap;
        }
    }

    private Bitmap applyBlur(Bitmap image){

        // Work on the scaled bitmap and release the original
        Bitmap scaled = getAsARGB_8888(scaleDown(image));
        // Recycled once the scaled copy exists, so the bitmap passed in is unusable after this
        // method returns.
        image.recycle();
        Bitmap outBitmap = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, scaled, Allocation.MipmapControl.MIPMAP_NONE,1);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, outBitmap);

        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        theIntrinsic.setRadius(RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outBitmap);
        renderScript.destroy();
        tmpIn.destroy();
        tmpOut.destroy();

        return outBitmap;
    }

    public Bitmap blur(Bitmap originalBitmap) {
        // Copies the blurred pixels into a second ARGB_8888 bitmap of the same size.
        return RGB565toARGB888(applyBlur(originalBitmap));
    }

    @Override
    public Bitmap transform(Bitmap source) {
        return applyBlur(source);
    }

    @Override
    public String key() {
        // Every instance returns this same constant, which Picasso uses to tell transformed
        // results apart in its cache.
        return "blur";
    }
}
