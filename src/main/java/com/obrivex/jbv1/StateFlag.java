/*
 * Guards a running flag with a private lock. Setting running to false also clears the pending flag
 * under that same lock.
 */
package com.obrivex.jbv1;

class StateFlag {
    private final Object lock = new Object();
    private boolean running = false;
    boolean pending = false;

    boolean getRunning() {
        synchronized (lock) {
            return running;
        }
    }

    public void setRunning(boolean running) {
        synchronized (lock) {
            this.running = running;
            if (!running) {
                pending = false;
            }
        }
    }

}
