/*
 * Runnable that captures a Logo, a Surface and a long handle when it is built; all three are
 * final, so its native run always sees them unchanged.
 */
package org.lorvolin.dispatch;

import android.view.Surface;

class LogoRenderJob implements Runnable {

    static {
        System.loadLibrary("LORVOLIN");
    }

    final long owned;

    final Surface surface;

    final Logo logo;

    LogoRenderJob(Logo logo, long owned, Surface surface) {
        this.owned = owned;
        this.surface = surface;
        this.logo = logo;
    }

    @Override
    public native void run();
}
