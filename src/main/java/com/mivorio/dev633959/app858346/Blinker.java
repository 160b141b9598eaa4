/*
 * Repeats a callback every 500 milliseconds on the thread whose Handler it builds, until stopped.
 * start posts a tick that reschedules itself after each run, and stop clears the flag and removes
 * whatever post is pending.
 */
package com.mivorio.dev633959.app858346;

import android.os.Handler;

/**
 * Runs its tick on the main thread twice a second between start and stop.
 */
public class Blinker
{
    private static final long TICK_MILLIS = 500L;

    private final Handler handler = new Handler();
    private final Runnable tick;
    /**
     * Guards start so a second call does not post a second self-repeating chain, which would tick
     * twice as often.
     */
    private boolean running;

    public Blinker(final Runnable onTick)
    {
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                onTick.run();
                // The next tick is posted only after onTick returns, so the gap between ticks is
                // 500 milliseconds plus however long onTick takes.
                handler.postDelayed(this, TICK_MILLIS);
            }
        };
    }

    public void start()
    {
        if (!running)
        {
            running = true;
            handler.postDelayed(tick, TICK_MILLIS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
