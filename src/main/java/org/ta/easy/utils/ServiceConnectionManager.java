/*
 * Binds to one Service class with BIND_AUTO_CREATE and tracks two flags: a bind is pending, and a
 * connection is up. Subclasses that override the connection callbacks must call super, or the
 * flags stop following the connection.
 */
package org.ta.easy.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class ServiceConnectionManager extends ContextWrapper
        implements ServiceConnection
{
    private final Class<? extends Service> service;
    private boolean mAttemptingToBind = false;
    private boolean mBound = false;

    public ServiceConnectionManager(Context base, Class<? extends Service> service)
    {
        super(base);
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder)
    {
        mAttemptingToBind = false;
        mBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
        mBound = false;
    }

    public ServiceConnectionManager bindToService()
    {
        // A second call while a bind is pending is ignored. The method returns this for chaining.
        if(!mAttemptingToBind)
        {
            mAttemptingToBind = true;
            bindService(new Intent(this, this.service), this,
                    Context.BIND_AUTO_CREATE);
        }
        return this;
    }

    public void unbindFromService()
    {
        // A pending bind that has not connected yet is unbound too.
        if(mBound || mAttemptingToBind)
        {
            // unbindService needs the same connection object given to bindService, which is this.
            unbindService(this);
            mBound = false;
        }
        mAttemptingToBind = false;
    }
}
