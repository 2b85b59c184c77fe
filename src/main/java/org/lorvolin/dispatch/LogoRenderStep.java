/*
 * Runnable wrapping one LogoRenderJob, whose fields its native run reaches through job.
 */
package org.lorvolin.dispatch;

class LogoRenderStep implements Runnable {

    static {
        System.loadLibrary("LORVOLIN");
    }

    final LogoRenderJob job;

    LogoRenderStep(LogoRenderJob job) {
        this.job = job;
    }

    @Override
    public native void run();
}
