/*
 * Full-window transparent SurfaceView that works for a Resources owner, using the same top Z-order
 * and transparent setup as Logo. The constructor registers it as its own surface callback and
 * insets listener and asks for insets at once; after that, every behaviour is in native callbacks.
 * The static natives take the long handle that create() returns, so token links this view to one
 * native object. state is the public way in for a progress array, a result code and a foreground
 * flag, and update takes those same three values plus a scale and four ints.
 */
package org.lorvolin.dispatch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;

import java.io.InputStream;

public final class PrepView extends SurfaceView implements SurfaceHolder.Callback, View.OnApplyWindowInsetsListener {

    static {
        System.loadLibrary("LORVOLIN");
    }

    private final Activity activity;

    private final Resources owner;

    private long token;

    private boolean running;

    private boolean foreground = true;

    private int t;

    private int l;

    private int r;

    private int b;

    private int pointer = MotionEvent.INVALID_POINTER_ID;

    private boolean tracking;

    /**
     * Five zero entries at start, the same shape as the snapshot array in Resources.
     */
    private long[] snapshot = {0, 0, 0, 0, 0};

    private int result = -2;

    private boolean closed;

    /**
     * Takes a stream together with an explicit size and returns the bytes that the native code
     * reads.
     */
    private static native byte[] read(InputStream stream, int size);

    static native void failure(Throwable error);

    private static native long create();

    /**
     * Unlike Logo's render, which returns a long array, this one returns a single int and also
     * takes a status string.
     */
    private static native int render(long token, Surface surface, Bitmap image, String status);

    private static native void update(
            long token, long[] progress, int result, boolean foreground,
            float scale, int left, int top, int right, int bottom);

    private static native boolean hit(long token, float x, float y);

    private static native void stop(long token);

    private static native void release(long token);

    public PrepView(Activity activity, Resources owner) {
        super(activity);
        this.activity = activity;
        this.owner = owner;
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        getHolder().addCallback(this);
        // The listener is set before the request, so the insets dispatch that requestApplyInsets
        // triggers reaches onApplyWindowInsets even if the view was already given insets earlier.
        setOnApplyWindowInsetsListener(this);
        requestApplyInsets();
    }

    @Override
    public native WindowInsets onApplyWindowInsets(View view, WindowInsets insets);

    private native void begin();

    private native Bitmap atlas();

    @Override
    public native void surfaceCreated(SurfaceHolder holder);

    @Override
    public native void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

    @Override
    public native void surfaceDestroyed(SurfaceHolder holder);

    public native void state(long[] progress, int result, boolean foreground);

    @Override
    public native void onWindowFocusChanged(boolean value);

    private native void push();

    public native void close();

    @Override
    public native boolean onTouchEvent(MotionEvent event);
}
