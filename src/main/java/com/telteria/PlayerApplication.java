package com.telteria;

import android.app.Application;
import android.content.Context;

/**
 * The application: it keeps its context for the helpers that are called without one
 * (ConnectivityUtils).
 */
public class PlayerApplication extends Application
{
    private static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = this;
    }

    static Context getContext()
    {
        return context;
    }
}
