/*
 * Holds the process-wide Custom Tabs client and session in static fields. When the browser's
 * Custom Tabs service connects, the callback hands warm-up to BackgroundThreadInvoker.runAsync
 * instead of running it inline. warmUp warms the browser and stores the client. Then, under the
 * static lock, it creates a session only if none exists, so concurrent connections end up sharing
 * one session.
 */
package net.talveren.gamelib.core.internal;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.concurrent.locks.ReentrantLock;

import net.talveren.gamelib.core.BackgroundThreadInvoker;

public final  class  CustomTabConnection  extends  CustomTabsServiceConnection  {

    public  static  CustomTabsClient  client;
    public  static  CustomTabsSession  session;

    public  static  final  ReentrantLock  lock =  new  ReentrantLock();

    public  static  void  warmUp( CustomTabsClient  client )  {
        client.warmup(0L);
        CustomTabConnection.client = client;
        lock.lock();
        try  {
            if (CustomTabConnection.session ==  null  && CustomTabConnection.client !=  null )  {
                CustomTabConnection.session = CustomTabConnection.client.newSession( null );
            }
        }  finally  {
            lock.unlock();
        }
    }

    @Override
    public  void  onCustomTabsServiceConnected( ComponentName name, CustomTabsClient client )  {
        BackgroundThreadInvoker.runAsync( () -> CustomTabConnection.warmUp(client) );
    }

    @Override
    public  void  onServiceDisconnected( ComponentName name )  {}

}
