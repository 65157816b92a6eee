package com.cysadex.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the device's EGL renderer (EGLImpl, whose natives Robolectric lacks): one display,
 * one config, and window surfaces and contexts that can be made current, swapped and destroyed;
 * nothing is drawn. Each context carries the renderer's GL, which is set up here likewise (Gl).
 */
@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class DeviceEgl {
    private static long next = 1;

    @Implementation
    protected static void _nativeClassInit() {
    }

    @Implementation
    protected synchronized EGLDisplay eglGetDisplay(Object display) {
        return (EGLDisplay) make("EGLDisplayImpl", 1);
    }

    @Implementation
    protected boolean eglInitialize(EGLDisplay display, int[] version) {
        if (version != null && version.length >= 2) {
            version[0] = 1;
            version[1] = 4;
        }
        return true;
    }

    @Implementation
    protected boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        if (configs != null && size > 0) {
            configs[0] = (EGLConfig) make("EGLConfigImpl", 1);
        }
        count[0] = 1;
        return true;
    }

    @Implementation
    protected EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        return (EGLSurface) make("EGLSurfaceImpl", next());
    }

    @Implementation
    protected EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
        return (EGLContext) make("EGLContextImpl", next());
    }

    @Implementation
    protected boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return true;
    }

    @Implementation
    protected boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }

    @Implementation
    protected boolean eglWaitGL() {
        return true;
    }

    @Implementation
    protected boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Implementation
    protected boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Implementation
    protected boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    private static synchronized long next() {
        return next++;
    }

    /** One of EGL's handle objects (package-private constructors taking the native handle). */
    private static Object make(String type, long handle) {
        try {
            return ReflectionHelpers.callConstructor(Class.forName("com.google.android.gles_jni." + type),
                    ClassParameter.from(long.class, handle));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The renderer's GL (GLImpl), which each EGL context carries: there is nothing to set up. */
    @Implements(className = "com.google.android.gles_jni.GLImpl", isInAndroidSdk = false)
    public static class Gl {
        @Implementation
        protected static void _nativeClassInit() {
        }
    }
}
