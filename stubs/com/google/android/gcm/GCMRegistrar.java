// Stand-in for Google's GCM client library (com.google.android.gcm), which the registries here do
// not serve. It keeps the app's registration id and a registered-on-server flag in the
// SharedPreferences "com.google.android.gcm"; register() makes up a new id locally and unregister()
// clears it, each delivering the result as a REGISTRATION intent to the app's push service.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";
    static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8)
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "stand-in:" + UUID.randomUUID());
        deliver(context, intent);
    }

    public static void unregister(Context context) {
        String old = getRegistrationId(context);
        storeRegistrationId(context, "");
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, old);
        deliver(context, intent);
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    static void storeRegistrationId(Context context, String id) {
        prefs(context).edit().putString(PROPERTY_REG_ID, id).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Sends the intent explicitly to the service in the app's package that extends GCMBaseIntentService. */
    private static void deliver(Context context, Intent intent) {
        String pkg = context.getPackageName();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Package " + pkg + " not found", e);
        }
        if (info.services != null) {
            for (ServiceInfo si : info.services) {
                try {
                    Class<?> c = Class.forName(si.name, false, context.getClassLoader());
                    if (GCMBaseIntentService.class.isAssignableFrom(c)) {
                        intent.setComponent(new ComponentName(pkg, si.name));
                        context.startService(intent);
                        return;
                    }
                } catch (ClassNotFoundException e) {
                    // not loadable here, so not the push service
                }
            }
        }
        throw new IllegalStateException("No service extending GCMBaseIntentService is declared in " + pkg);
    }
}
