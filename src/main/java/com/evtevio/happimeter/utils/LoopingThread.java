package com.evtevio.happimeter.utils;

/**
 * Class : LoopingThread
 * <p>
 * Description : Helper class that will execute method in an interval process
 */
public class LoopingThread extends Thread {

    /*
     * Attributes
     */
    private int FPS;
    private Runnable method;
    private volatile boolean running;

    /*
     * Constructor
     */

    /**
     * Constructor
     *
     * @param FPS    executions of the method per second
     * @param method to run
     */
    public LoopingThread(int FPS, Runnable method) {
        this.FPS = FPS;
        this.method = method;
    }

    /*
     * Public methods
     */

    @Override
    public synchronized void start() {
        // Set before the thread starts so that run sees true on its first check.
        running = true;
        super.start();
    }

    /**
     * Method that stop the current thread
     */
    public void kill() {

        // Returns only after run has exited, so the method call in progress finishes first. join
        // is retried if interrupted. Called from the loop thread itself, it only ends the loop, as
        // that thread cannot wait for itself.
        if (running) {
            running = false;
            boolean failed = currentThread() != this;
            while (failed) {
                try {
                    join();
                    failed = false;
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void run() {

        long startTime;
        long endTime;
        long sleep;
        // Period in ms, using integer division: 30 FPS gives 33 ms. Above 1000 FPS the period is 0
        // and the loop never sleeps.
        long framePeriod = 1000 / FPS;

        while (running) {

            startTime = System.currentTimeMillis();

            // Exceptions from the method and interruptions of the sleep are swallowed, so the loop
            // continues until running becomes false.
            try {

                method.run();

                endTime = System.currentTimeMillis();

                // Sleeps only for the rest of the period; a run longer than the period starts the
                // next one at once.
                sleep = framePeriod - (endTime - startTime);
                if (sleep > 0) {
                    LoopingThread.sleep(sleep);
                }

            } catch (Exception exception) {
            }
        }
    }

    public boolean isRunning() {
        return running;
    }
}
