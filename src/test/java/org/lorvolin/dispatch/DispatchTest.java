/*
 * Robolectric tests drive launches that show a SurfaceView overlay, found as the decor view's last
 * child, and a PrepView that fills a "resources" folder under the files directory before starting
 * another activity. Each test builds activities, hands new surface views a working Surface through
 * feed, then sends taps or lifecycle steps. It uses until to poll for results while running the
 * main looper. JUnit makes a new instance for each test, so the controller and activity fields are
 * never shared between tests.
 */
package org.lorvolin.dispatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.*;
import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest {

    /** The example game. */
    public static class Game extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            Brand.register(this);
        }
    }

    /**
     * The dialog stays open in field p so the example can check that the overlay outlasts it and
     * closes only after dismissal.
     */
    public static class Launcher extends Activity {
        Dialog p;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            (p = new Dialog(this)).show();
            Resources.launch(this, new Intent(this, Play.class));
        }
    }

    public static class Play extends Activity {
        Dialog p;
    }

    /**
     * The Play activity is built but not created; tests call setup themselves when they need it.
     */
    private final ActivityController<Play> controller = Robolectric.buildActivity(Play.class);
    private final Play activity = controller.get();

    /** Gives the view's callbacks a real surface, which Robolectric's holder lacks. */
    private static void feed(SurfaceView view) {
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        ShadowSurfaceView shadow = Shadow.extract(view);
        // Each registered callback gets the created and changed events, so code waiting for a
        // sized surface can run.
        for (SurfaceHolder.Callback callback : shadow.getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            // A 320 by 470 surface: the tap at 160, 235 lands at its centre, and the tap at 160,
            // 440 lands 30 pixels above its bottom edge.
            callback.surfaceChanged(holder, 0, 320, 470);
        }
    }

    /**
     * The condition is checked before the deadline, so it returns true at once if the condition
     * already holds. With a condition that never holds, this acts as a timed wait that keeps
     * idling the main looper about every 10 ms.
     */
    private static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper();
        }
        return true;
    }

    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static SurfaceView logo(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        // A null result means the overlay is gone, because another view is now the decor view's
        // last child.
        View last = root.getChildAt(root.getChildCount() - 1);
        return last instanceof SurfaceView ? (SurfaceView) last : null;
    }

    @Test
    @Config(application = Game.class)
    public void example() throws Exception {
        ActivityController<Launcher> game = Robolectric.buildActivity(Launcher.class).create();
        Launcher launcher = game.get();
        // The content view is taken before start; its private long[] field is read reflectively
        // once the next activity has started.
        View screen = ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        feed(logo(game.start().resume().visible().get()));
        // get(0) throws if nothing was logged under the tag, so this line also checks that
        // something was logged.
        System.out.println("logo overlay shown on " + ShadowLog.getLogsForTag("LORVOLIN").get(0).msg);
        assertTrue(until(() -> shadowOf(launcher).peekNextStartedActivity() != null, 9000));
        long[] progress = ReflectionHelpers.getField(screen, "snapshot");
        System.out.println("progress seen (files, count, bytes, total, ms): " + Arrays.toString(progress));
        for (File file : new File(launcher.getFilesDir(), "resources").listFiles()) {
            System.out.println("copied " + file.getName() + ": " + file.length() + " bytes");
        }
        Intent started = shadowOf(launcher).getNextStartedActivity();
        System.out.println("game started: " + started.getComponent().getShortClassName());
        // The call should time out, because the overlay must still be there after 2.2 s while the
        // dialog is open.
        assertFalse(until(() -> logo(launcher) == null, 2200));
        launcher.p.dismiss();
        assertTrue(until(() -> logo(launcher) == null, 9000));
        System.out.println("logo overlay ended");
        // Play set up on its own, not launched through Launcher, shows no overlay, and
        // Guard.require rejects it.
        assertNull(logo(controller.setup().get()));
        assertThrows(SecurityException.class, () -> Guard.require(activity));
    }

    @Test
    public void aTapOnTheLogoSkipsIt() throws Exception {
        controller.setup();
        new Logo(activity).foreground(true);
        SurfaceView overlay = logo(activity);
        // A 50 ms wait runs the looper before the surface is fed.
        until(() -> false, 50);
        feed(overlay);
        tap(overlay, 160, 235);
        assertTrue(until(() -> logo(activity) == null, 1500));
    }

    private PrepView launch() {
        Resources.launch(controller.setup().get(), new Intent());
        return (PrepView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void aFailureShowsAndATapOnRetryCopiesAgain() throws Exception {
        // A directory at the target file path makes the copy fail, and the test expects a log
        // entry from that failure.
        File blocker = new File(activity.getFilesDir(), "resources/level.txt");
        blocker.mkdirs();
        PrepView view = launch();
        feed(view);
        until(() -> false, 500);
        assertFalse(ShadowLog.getLogsForTag("LORVOLIN").isEmpty());
        assertTrue(blocker.delete());
        tap(view, 160, 440);
        assertTrue(until(activity::isFinishing, 9000));
        // After the retry, the file holds 20 bytes.
        assertEquals(20, blocker.length());
    }

    @Test
    public void pauseHoldsTheGameAndDestroyStopsItAndClosesTheLogo() throws Exception {
        // Brand is registered directly, because this test uses the default application.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Brand());
        PrepView view = launch();
        feed(view);
        controller.pause();
        // Pausing must not finish the activity within 300 ms.
        assertFalse(until(activity::isFinishing, 300));
        controller.stop().destroy();
        assertNull(view.getParent());
        assertNull(logo(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
