/*
 * Static helpers that bind a context to CommunicationService and turn the returned binder into a
 * CommunicationInterface.
 */
package de.selvilor.mystone.comm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import unnamed.CommunicationInterface;

public abstract class ServiceConnector {
    public static void bindService(Context context, ServiceConnection connection) {
        // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive while the
        // binding lasts.
        context.bindService(new Intent(context, CommunicationService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public static void unbindService(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    /**
     * The cast only works for the in-process LocalBinder. With a null handler nothing is
     * initialized and null is returned.
     */
    public static CommunicationInterface obtainInterface(IBinder service, Handler activityHandler) {
        if (activityHandler != null) {
            return ((CommunicationService.LocalBinder) service).initInterface(activityHandler);
        }
        Log.e("ControlCenter", "Null activity handler");
        return null;
    }

    /**
     * Compares fully qualified class names, which lets a ServiceConnection callback tell this
     * service apart from others.
     */
    public static boolean isCommunicationService(ComponentName name) {
        return name.getClassName().equals(CommunicationService.class.getName());
    }
}
