/*
 * Runs the unzip and install steps for an update archive that is already decoded.
 */
package com.misatra.tarot;

class ExpandRunner implements Runnable {
    @Override
    public void run() {
        UpdateManager.expandUpdate();
    }
}
