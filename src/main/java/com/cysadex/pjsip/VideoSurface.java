package com.cysadex.pjsip;

import android.content.Context;
import android.graphics.Canvas;
import android.opengl.EGL14;
import android.util.AttributeSet;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.cysadex.log.Logger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * View class that renders video through EGL.
 */
public class VideoSurface extends SurfaceView implements SurfaceHolder.Callback
{
    private static final Logger log = new Logger(VideoSurface.class);

    /**
     * These are shared by every instance and set once by the static initializer. They stay null if
     * EGL setup failed, and then every static helper below returns early.
     */
    private static EGLDisplay sEGLDisplay;
    private static EGLConfig sEGLConfig;
    private static int sGLMajor;
    private static int sGLMinor;

    private EGLSurface mSurface;
    private EGLContext eglContext;

    //initialize the OpenGL ES 2.0 instance once,
    //this is created as a static so it's only called once at application startup
    static
    {
        log.i("Initialize OpenGL ES 2.0 at start-of-day");
        initEGL(2, 0);
    }

    void init(Context context)
    {
    	log.i("Created VideoSurface object ", this);

        getHolder().addCallback(this);
        // The listener is only built outside edit mode. Every enable and disable is guarded the
        // same way, because the field is otherwise null.
        if (!isInEditMode())
        {
            orientationListener = new OrientationEventListener(context) {
                private boolean awaitingInitialOrientation = true;

                @Override
                public void onOrientationChanged(int orientation) {

                    if (orientation == ORIENTATION_UNKNOWN) {
                        log.v("Unknown orientation value ", orientation);
                        return;
                    }

                    // The first known reading is always taken. After that, readings outside
                    // CameraRotationUtils.inActiveRange are ignored and the current rotation is
                    // kept.
                    if (!awaitingInitialOrientation &&
                        !CameraRotationUtils.inActiveRange(orientation)) {
                        return;
                    }
                    awaitingInitialOrientation = false;

                    // Rounds the sensor angle to the nearest multiple of 90 using integer
                    // division: 44 gives 0, 45 gives 90, 314 gives 270, and 315 wraps to 0.
                    int natural =
                        (((orientation + 45) / 90 * 90) % 360);
                    // Adds the display rotation (0 to 3 quarter turns) in degrees. For example,
                    // natural 270 with rotation 1 gives 360 % 360 = 0.
                    int newRotation = (natural +
                        ( (((WindowManager)VideoSurface.this.getContext()
                                   .getSystemService(Context.WINDOW_SERVICE))
                           .getDefaultDisplay().getRotation() * 90))) % 360;

                    // Native code is only told about real changes. mRenderRotation starts at 0, so
                    // an initial reading of 0 sends nothing.
                    if (newRotation == VideoSurface.this.mRenderRotation) {
                        return;
                    }
                    log.i("Changing render rotation from ",
                          VideoSurface.this.mRenderRotation,
                          " to ", newRotation);
                    VideoSurface.this.mRenderRotation = newRotation;
                    VideoSurface.this.nativeSetRotation(
                        VideoSurface.this.mRenderRotation);
                }
            };
        }
    }

    public VideoSurface(Context context)
    {
        super(context);
        init(context);
    }

    public VideoSurface(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public VideoSurface(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        log.i("surfaceCreated() for ", this);

        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

        // Create an EGL surface and report it to the native layer.
        // The EGL context is only created later, in setContext().
        mSurface = createEGLSurface(this);
        log.i("create EGL surface ", mSurface, " for view ", this);
        if (!isInEditMode())
        {
            orientationListener.enable();
        }
        // mSurface is assigned before this call so the native layer receives it. If creation
        // failed, a null surface is reported.
        reportConfiguration(this); // report the view and surface to the native layer
    }

    private void destroySurfaceAndContext()
    {
        log.i("surfaceDestroyed()");

        EGL10 egl = (EGL10) EGLContext.getEGL();
        // Fields are nulled after destroying, so when onDestroy runs after surfaceDestroyed, the
        // second call does nothing to EGL.
        if (mSurface != null)
        {
            log.i("destroy EGL surface ", mSurface);
            // The surface is destroyed before the context it may be current with.
            egl.eglDestroySurface(sEGLDisplay, mSurface);
            mSurface = null;
        }

        if (eglContext != null)
        {
            log.i("destroy EGL context ", eglContext);
            egl.eglDestroyContext(sEGLDisplay, eglContext);
            eglContext = null;
        }
        if (!isInEditMode())
        {
            orientationListener.disable();
        }
    }

    /**
     * Destroys the EGL surface and context and unregisters the view from the native layer.
     */
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        destroySurfaceAndContext();
        // unregister surface from the native layer
        reportConfiguration(null);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        log.d("surfaceChanged(size=", width, "x", height, ")");

        // Re-report the configuration so the native layer learns of the
        // display change.
        reportConfiguration(this);
    }

    private void reportConfiguration(SurfaceView vs)
    {
        // The size comes from the view itself, not from the width and height passed to
        // surfaceChanged.
        int width = getWidth();
        int height = getHeight();
        log.i("report video configuration view=", this, " surface=", mSurface,  " width=", width, " height=", height);
        nativeReportConfiguration(vs, mSurface, width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Doesn't actually draw anything (buffer flipping is done elsewhere)
    }

    /**
     * Swaps the EGL buffers of this view's surface onto the display.
     */
    public void flipBuffers()
    {
        flipEGL(mSurface);
    }

    /**
     * Creates the EGL context if there is none yet and makes it current with this view's surface.
     * @return false if there is no surface yet or the context could not be created or associated
     */
    public boolean setContext()
    {
        // Once a context exists, this returns true at once. Making it current happens only on the
        // call that created it, on that caller's thread.
        if (eglContext == null)
        {
            if (mSurface == null)
            {
                log.e("no surface yet - don't try to create context");
                return false; //not ready yet
            }

            // Create the EGL context and associate it with our surface
            eglContext = createEGLContext();
            if (eglContext == null)
            {
                log.e("Failed to create EGL context, abandoning setContext()");
                return false;
            }
            log.i("set OpenGL context for ", this, " to ", eglContext, " with EGL surface ", mSurface);
            // Ensure this thread has this Context current so native code is implicitly using it
            if (!associateEGLSurfaceContext(mSurface, eglContext))
            {
                log.e("Failed to associate surface and context for " + this);
                return false;
            }
        }
        return true;
    }

    /**
     * Initializes the EGL display and config for the requested OpenGL ES version, or does nothing if already initialized.
     * @param major OpenGL ES major version (1 or 2)
     * @param minor OpenGL ES minor version
     */
    private static void initEGL(int major, int minor)
    {
        if (sEGLDisplay == null)
        {
            log.i("Starting up OpenGL ES, requested ", major, ".", minor);
            try
            {
                EGL10 egl = (EGL10) EGLContext.getEGL();
                EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                // The EGL version numbers written into the array are not kept.
                egl.eglInitialize(display, new int[2]);

                // Any major version other than 1 or 2 puts 0 in the renderable-type attribute.
                int[] attrib_list = new int[]
                {
                    EGL10.EGL_RENDERABLE_TYPE, major == 2 ? EGL14.EGL_OPENGL_ES2_BIT : (major == 1 ?	EGL14.EGL_OPENGL_ES_BIT : 0),
                    EGL10.EGL_NONE
                };
                // Only the first matching config is requested and used.
                EGLConfig[] configs = new EGLConfig[1];
                int[] num_configs = new int[1];
                if (!egl.eglChooseConfig(display, attrib_list, configs, 1, num_configs) || num_configs[0] == 0)
                {
                    log.e("No EGL config available");
                    return;
                }
                EGLConfig cfg = configs[0];
                // The statics are set only after a config is found, so any failure leaves
                // sEGLDisplay null.
                sEGLDisplay = display;
                sEGLConfig  = cfg;
                sGLMajor = major;
                sGLMinor = minor;
                log.i("EGL setup complete, version ", sGLMajor, ".", sGLMinor);
            }
            catch (Exception e)
            {
                log.exception("EGL setup failed: ", e);
            }
        }
    }

    /**
     * Creates an EGL context for the OpenGL ES major version chosen in initEGL.
     * @return the created EGLContext, or null on failure
     */
    public static EGLContext createEGLContext()
    {
        log.i("Create EGL context..");

        if (sEGLDisplay == null)
        {
            log.e("No EGL display available");
            return null;
        }
        EGL10 egl = (EGL10) EGLContext.getEGL();
        
        int[] context_attrib_list = new int[]
        {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, sGLMajor,
            EGL10.EGL_NONE
        };

        // No shared context is used, and the client version is the major version chosen in
        // initEGL. EGL_NO_CONTEXT is returned to callers as null.
        EGLContext eglContext = egl.eglCreateContext(sEGLDisplay, sEGLConfig, EGL10.EGL_NO_CONTEXT, context_attrib_list);

        log.i("..created ", eglContext);
        if (eglContext == EGL10.EGL_NO_CONTEXT)
        {
            log.e("Couldn't create EGL context, EGL10 instance=" + egl);
            return null;
        }
        
        return eglContext;
    }

    /**
     * Creates an EGLSurface wrapping the input View for rendering into.
     * @param view the view to render into
     */
    static public EGLSurface createEGLSurface(VideoSurface view)
    {
        if (sEGLDisplay == null || sEGLConfig == null)
        {
            log.e("No EGL display or config available");
            return null;
        }

        EGL10 egl = (EGL10) EGLContext.getEGL();

        log.i("Creating new EGL Surface from given View (", view, ") for display=", sEGLDisplay, " config=", sEGLConfig);
        // Starts as EGL_NO_SURFACE so that an IllegalArgumentException from eglCreateWindowSurface
        // ends in the null return below.
        EGLSurface surface = EGL10.EGL_NO_SURFACE;

        try
        {
            // create surface
            surface = egl.eglCreateWindowSurface(sEGLDisplay, sEGLConfig, view, null);
        } catch (IllegalArgumentException e)
        {
            log.e("Exception creating EGL surface: " + e);
        }
        if (surface == EGL10.EGL_NO_SURFACE)
        {
            log.e("Couldn't create surface");
            return null;
        }

        log.i("Created new EGL Surface ", surface);
        return surface;
    }

    /**
     * Makes the given context current with the given EGL Surface on the calling thread.
     */
    public static boolean associateEGLSurfaceContext(EGLSurface surface, EGLContext ctx)
    {
        log.i("Associate EGL surface ", surface, " with context ", ctx);
        if (sEGLDisplay == null)
        {
            log.e("No EGL display available");
            return false;
        }
        if (surface == null)
        {
            log.e("No surface provided!");
            return false;
        }
        if (ctx == null)
        {
            log.e("No EGLContext provided!");
            return false;
        }
        EGL10 egl = (EGL10) EGLContext.getEGL();
        // The same surface is used for drawing and reading, and the binding applies only to the
        // calling thread.
        if (!egl.eglMakeCurrent(sEGLDisplay, surface, surface, ctx))
        {
            log.e("Failed making EGL Context current");
            return false;
        }

        return true;
    }
    
    public static void flipEGL(EGLSurface surface)
    {
        if (sEGLDisplay == null)
        {
            log.e("No EGL display available");
            return;
        }
        if (surface == null)
        {
            log.w("No surface");
            return;
        }
        try
        {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            // Native and GL rendering are waited for before the swap so that queued drawing is
            // finished first. Exceptions are logged, not thrown, so a failed swap never reaches
            // the caller.
            egl.eglWaitNative(EGL10.EGL_CORE_NATIVE_ENGINE, null);
            egl.eglWaitGL();
            egl.eglSwapBuffers(sEGLDisplay, surface);
        }
        catch (Exception e)
        {
            log.exception("Exception in flipEGL(" + surface + "): ", e);
        }
    }

    public void onDestroy()
    {
        log.i("onDestroy");
        // Removed first so that no further surface callbacks arrive for this view while it is
        // being torn down.
        getHolder().removeCallback(this);
        destroySurfaceAndContext();

        // As in surfaceDestroyed - unregister the view from the native layer
        reportConfiguration(null);
    }

    //JNI natives
    static native void nativeReportConfiguration(SurfaceView vs, EGLSurface sf, int w, int h);

    native void nativeSetRotation(int degrees);

    public static native int timeSinceRX(int streamId);

    private OrientationEventListener orientationListener;
    /**
     * Degrees, always 0, 90, 180 or 270 as computed in the listener, which both reads and writes
     * it.
     */
    int mRenderRotation;
}
