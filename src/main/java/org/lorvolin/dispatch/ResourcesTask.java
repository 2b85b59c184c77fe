/*
 * Runnable holding one Resources reference for its native run and carrying no other state.
 */
package org.lorvolin.dispatch;

class ResourcesTask implements Runnable {

    static {
        System.loadLibrary("LORVOLIN");
    }

    final Resources resources;

    ResourcesTask(Resources resources) {
        this.resources = resources;
    }

    @Override
    public native void run();
}
