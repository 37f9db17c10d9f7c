/*
 * Exposes the installed package's versionCode and versionName to the web layer through the
 * Capacitor plugin LaAppInfo. getInfo reads the package's own PackageInfo and resolves the call
 * with both fields, or rejects it when the package manager cannot find the package.
 */
package com.telnora.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Version native de l'APK (versionCode entier, versionName).
 * `versionCode` est en `long` sur API 28+.
 */
@CapacitorPlugin(name = "LaAppInfo")
public class AppInfoPlugin extends Plugin {

    @PluginMethod
    public void getInfo(PluginCall call) {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // API 28 (P) and later expose the long version code; older releases only have the int
            // field, which is widened to long so the JS side always gets one number type.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
            JSObject result = new JSObject();
            result.put("versionCode", versionCode);
            result.put("versionName", info.versionName);
            call.resolve(result);
        } catch (PackageManager.NameNotFoundException e) {
            // The rejection carries only this message, and no partial result is resolved.
            call.reject("version inconnue");
        }
    }
}
