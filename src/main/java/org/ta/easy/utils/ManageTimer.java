/*
 * Runs a repeating task on its own thread. Each tick calls doThis with the handler given at
 * construction, then sleeps mWait milliseconds, for as long as checkThis returns true. onPause,
 * onResume and onStop set flags under mLock, which the loop reads after each tick. The loop ends
 * by sending an empty message to the handler. onStart starts the thread, building a fresh one when
 * the previous one has already run.
 */
package org.ta.easy.utils;

import android.os.Handler;
import android.os.Looper;

public abstract class ManageTimer implements Runnable
{
    private Handler mHandler;
    private Thread mThread;
    private volatile boolean mPause, mFinish, mStop;
    /**
     * Default delay between ticks, in milliseconds, when no wait is given.
     */
    private long mWait = 20L;
    private final Object mLock = new Object();

    protected ManageTimer(Handler handler)
    {
        mHandler = handler;
        init();
    }

    protected ManageTimer(Handler handler, long onWait)
    {
        mHandler = handler;
        mWait = onWait;
        init();
    }

    private void init()
    {
        mPause = false;
        mFinish = false;
        mStop = false;
        // A Thread can start only once, so onStart makes a new one for each later run.
        mThread = new Thread(this);
    }

    @Override
    public void run()
    {
        // Gives the worker thread its own Looper, which is quit at the end of run.
        Looper.prepare();
        do
        {
            while(checkThis())
            {
                try
                {
                    doThis(mHandler);
                    // Pause and stop are checked only after doThis and the sleep, so a tick in
                    // progress always completes.
                    Thread.sleep(mWait);
                }
                catch (InterruptedException e)
                {
                    // An interrupt during doThis or the sleep ends the thread at once, without
                    // sending the finish message.
                    mThread.interrupt();
                    return;
                }

                synchronized (mLock)
                {
                    // Waits in a loop so a spurious wakeup does not end the pause. onResume and
                    // onStop notify.
                    while (mPause)
                    {
                        try
                        {
                            mLock.wait();
                        }
                        catch (InterruptedException e)
                        {
                            return;
                        }
                    }
                    if (mStop) break;
                }
            }

            // The empty message signals the end of the run, whether checkThis turned false or
            // onStop was called.
            mHandler.sendMessage(mHandler.obtainMessage());
            mFinish = true;
        }
        while (!mFinish);
        // The self-interrupt makes isActive report false, and the quit looper lets the thread end,
        // so it no longer holds its owner.
        threadStop();
        Looper.myLooper().quit();
        Looper.loop();
    }

    public void onStart()
    {
        if(!isActive())
        {
            // init also resets the flags, so a timer stopped earlier can run again.
            if(mThread.getState() != Thread.State.NEW) init();
            mThread.start();
        }
    }

    public boolean isPause()
    {
        // Reports paused only while neither stop nor finish is set.
        return mPause && !mStop && !mFinish;
    }

    public void onPause()
    {
        synchronized (mLock)
        {
            // There is no notify here; the pause takes effect when the worker next reaches the
            // pause check.
            mPause = true;
            mStop = false;
        }
    }

    public void onStop()
    {
        synchronized (mLock)
        {
            mPause = false;
            mStop = true;
            mLock.notifyAll();
        }
    }

    public void onResume()
    {
        synchronized (mLock)
        {
            mPause = false;
            mStop = false;
            mFinish = false;
            mLock.notifyAll();
        }
    }

    public boolean isActive()
    {
        return !mThread.isInterrupted() && mThread.isAlive();
    }

    private void threadStop()
    {
        if(!mThread.isInterrupted() && mThread.isAlive())
            mThread.interrupt();
    }

    public abstract boolean checkThis();

    public abstract void doThis(Handler mHandler);
}
