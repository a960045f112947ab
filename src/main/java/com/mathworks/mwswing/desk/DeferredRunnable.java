package com.mathworks.mwswing.desk;

import javax.swing.SwingUtilities;

/**
 * A Runnable, given to SwingUtilities.invokeLater, that does its task only after passing through
 * the event queue a number of times (its phases), so that the events queued meanwhile are handled
 * first.
 */
abstract class DeferredRunnable implements Runnable {
    private int fPhases;

    /**
     * Does the task on the first run.
     */
    DeferredRunnable() {
        this(1);
    }

    /**
     * @param phases the number of runs, the first included, before the task is done
     */
    DeferredRunnable(int phases) {
        fPhases = phases;
    }

    public void run() {
        if (--fPhases > 0) {
            SwingUtilities.invokeLater(this);
        } else {
            doTask();
        }
    }

    protected abstract void doTask();
}
