/*
 * Runnable holding a PrepFrameTask together with its own handle and an int outcome, all final and
 * set only once, for its native run to read.
 */
package org.lorvolin.dispatch;

class PrepFrameStep implements Runnable {

    static {
        System.loadLibrary("LORVOLIN");
    }

    final long owned;

    final int outcome;

    final PrepFrameTask task;

    PrepFrameStep(PrepFrameTask task, long owned, int outcome) {
        this.owned = owned;
        this.outcome = outcome;
        this.task = task;
    }

    @Override
    public native void run();
}
