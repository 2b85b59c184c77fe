/*
 * Runnable bundling a PrepView, a Surface and a long handle that are fixed at construction;
 * because owned is a final copy, later changes to the view's token do not reach a task already
 * queued.
 */
package org.lorvolin.dispatch;

import android.view.Surface;

class PrepFrameTask implements Runnable {

    static {
        System.loadLibrary("LORVOLIN");
    }

    final long owned;

    final Surface surface;

    final PrepView prepView;

    PrepFrameTask(PrepView prepView, long owned, Surface surface) {
        this.owned = owned;
        this.surface = surface;
        this.prepView = prepView;
    }

    @Override
    public native void run();
}
