/*
 * Lays a full-window transparent SurfaceView over an activity and ties it to a native object whose
 * handle comes from create(). The constructor first binds to a startup dialog, then allocates the
 * handle, and only then attaches the view, so if either of the first two steps throws, the window
 * is left unchanged. Surface, touch, focus and dismissal callbacks all enter native methods. The
 * static natives take the handle as their first argument, and token is the only place it is kept.
 */
package org.lorvolin.dispatch;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.reflect.Field;

public final class Logo implements SurfaceHolder.Callback, DialogInterface.OnDismissListener {

    static {
        System.loadLibrary("LORVOLIN");
    }

    private final Activity activity;
    private final SurfaceView view;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whatever
     * thread posts it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Handle returned by create(); zero is rejected in the constructor, so a built Logo always
     * starts with a non-zero value.
     */
    private long token;
    private int pointer = MotionEvent.INVALID_POINTER_ID;
    private boolean active;
    private boolean closed;
    private boolean started;
    private boolean tracking;

    private final ViewTreeObserver.OnWindowFocusChangeListener focus =
            new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public native void onWindowFocusChanged(boolean focused);
            };

    /**
     * Dialog read reflectively from the activity's field {@code p}; while it is
     * showing, this logo listens for its dismissal.
     */
    private Dialog startup;
    private boolean waitingStartup;

    public Logo(Activity activity) {
        try {
            // getDeclaredField searches only the runtime class itself, not its superclasses, so
            // the activity's own class must declare p.
            Field field = activity.getClass().getDeclaredField("p");
            field.setAccessible(true);
            // A non-Dialog value throws ClassCastException, which the catch below does not handle,
            // so it propagates to the caller.
            this.startup = (Dialog) field.get(activity);
            if (startup != null && startup.isShowing()) {
                this.waitingStartup = true;
                startup.setOnDismissListener(this);
            } else {
                // Cleared so that startup is non-null only when this logo has registered itself as
                // that dialog's dismiss listener.
                this.startup = null;
            }
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails here, before the native handle is allocated or
            // the view is added.
            throw new IllegalStateException("Startup window binding", e);
        }
        this.activity = activity;
        token = create();
        if (token == 0) {
            throw new IllegalStateException("Logo allocation");
        }

        view = new SurfaceView(activity) {
            @Override
            public native boolean onTouchEvent(MotionEvent event);
        };
        // Drawing the surface above the window with a transparent format lets the activity show
        // through any pixels the native code leaves clear.
        view.setZOrderOnTop(true);
        view.getHolder().setFormat(PixelFormat.TRANSPARENT);
        view.getHolder().addCallback(this);
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        // Added straight to the decor view with MATCH_PARENT on both axes, so the overlay covers
        // the whole window and sits on top of the content.
        root.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        view.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
    }

    private static native long create();

    @Override
    public native void surfaceCreated(SurfaceHolder holder);

    @Override
    public native void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

    @Override
    public native void surfaceDestroyed(SurfaceHolder holder);

    public native void foreground(boolean foreground);

    @Override
    public native void onDismiss(DialogInterface dialog);

    private native void completed();

    private native boolean input(MotionEvent event);

    private native void present();

    private static native void release(long logo);

    private static native long[] render(long logo, Surface surface, Bitmap bitmap);

    private static native void presentation(
            long logo, boolean foreground, float scale, int left, int top, int right, int bottom);

    private static native boolean hit(long logo, float x, float y);

    private static native void stop(long logo);

    public native void close();

}
