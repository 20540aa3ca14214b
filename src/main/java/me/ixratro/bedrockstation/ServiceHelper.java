/*
 * Static pass-throughs that forward startForeground, getSystemService and startForegroundService
 * to the component given, with one overload per concrete caller type.
 */
package me.ixratro.bedrockstation;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;

public final class ServiceHelper {
    /**
     * The three-argument startForeground that takes a service type is available from API 29.
     */
    public static void startForeground(ProxyService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    public static <T> T getSystemService(ProxyService proxyService, Class<T> serviceClass) {
        return proxyService.getSystemService(serviceClass);
    }

    public static <T> T getSystemService(MainActivity activity, Class<T> serviceClass) {
        return activity.getSystemService(serviceClass);
    }

    public static ComponentName startForegroundService(CountDownStartProxy activity, Intent serviceIntent) {
        return activity.startForegroundService(serviceIntent);
    }

    /**
     * Returns the ComponentName of the service that was started or was already running, as
     * Context.startForegroundService does.
     */
    public static ComponentName startForegroundService(MainActivity activity, Intent serviceIntent) {
        return activity.startForegroundService(serviceIntent);
    }
}
