// Stand-in for the barcodescanner library's ZXingScannerView: shows the back camera's preview
// with a square viewfinder border, decodes QR codes from the preview frames with zxing core and
// hands the first one found to the ResultHandler; resumeCameraPreview looks for the next one.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

public class ZXingScannerView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback
{
    public interface ResultHandler
    {
        void handleResult(Result rawResult);
    }

    private final SurfaceView preview;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Only QR codes are decoded; the library's view by default tries every format zxing can read.
     */
    private final QRCodeReader reader = new QRCodeReader();

    private Camera camera;
    private boolean surfaceReady;
    private ResultHandler resultHandler;

    public ZXingScannerView(Context context)
    {
        this(context, null);
    }

    public ZXingScannerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GREEN);
        borderPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    public void setResultHandler(ResultHandler resultHandler)
    {
        this.resultHandler = resultHandler;
    }

    public void setBorderColor(int borderColor)
    {
        borderPaint.setColor(borderColor);
        invalidate();
    }

    /** Opens the back camera and starts its preview. */
    public void startCamera()
    {
        if (camera != null)
        {
            return;
        }
        try
        {
            // The camera is opened on the calling thread; the library opens it on a background
            // thread.
            camera = Camera.open();
        }
        catch (RuntimeException e)
        {
            camera = null;
        }
        startPreview();
    }

    public void stopCamera()
    {
        if (camera != null)
        {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Hands the next QR code found to this handler. */
    public void resumeCameraPreview(ResultHandler resultHandler)
    {
        this.resultHandler = resultHandler;
        if (camera != null)
        {
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        surfaceReady = false;
        if (camera != null)
        {
            camera.stopPreview();
        }
    }

    private void startPreview()
    {
        if (camera == null || !surfaceReady)
        {
            return;
        }
        try
        {
            camera.setPreviewDisplay(preview.getHolder());
            // The rotation is fixed at 90 degrees, where the library works it out from the
            // display's rotation.
            camera.setDisplayOrientation(90);
            camera.startPreview();
            camera.setOneShotPreviewCallback(this);
        }
        catch (IOException | RuntimeException e)
        {
            stopCamera();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera)
    {
        if (camera == null || data == null || resultHandler == null)
        {
            return;
        }
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        Result result = null;
        try
        {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false);
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        }
        catch (NotFoundException e)
        {
            // No QR code in this frame
        }
        catch (ReaderException | RuntimeException e)
        {
            // A damaged or partly seen code: try the next frame
        }
        finally
        {
            reader.reset();
        }

        if (result != null)
        {
            // No more frames until resumeCameraPreview
            ResultHandler handler = resultHandler;
            resultHandler = null;
            final Result found = result;
            post(() -> handler.handleResult(found));
        }
        else
        {
            frameCamera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        // The viewfinder: a centred square of 5/8 of the shorter side
        int side = Math.min(getWidth(), getHeight()) * 5 / 8;
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        canvas.drawRect(left, top, left + side, top + side, borderPaint);
    }
}
