package com.telriren.android.packagelists;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import app.scan.AppScanner;

public class PackageListHelper {
    /**
     * Empties the shared builder, when there is one, and clears the seen set under the scan lock,
     * so the next isPackageListed scans afresh and a scan in another thread is never cut short.
     */
    private static void resetScanResult() {
        AppScanner.scanLock.lock();
        StringBuilder builder = AppScanner.result;
        if (builder != null) {
            builder.setLength(0);
        }
        AppScanner.seenPackages.clear();
        AppScanner.scanLock.unlock();
    }

    private static boolean isPackageListed(Context ctx, String packageName) {
        boolean isListed = false;
        boolean locked = false;
        try {
            // Waits at most 50 ms for the scan lock, so a long scan in another thread makes this
            // return false instead of blocking the caller.
            locked = AppScanner.scanLock.tryLock(50L, TimeUnit.MILLISECONDS);
            if (locked) {
                // An empty seen set triggers a full scan first. Because the lock is reentrant, the
                // nested lock inside the scan succeeds on this thread.
                if (AppScanner.seenPackages.size() == 0) {
                    AppScanner.scanInstalledPackages(ctx);
                }
                // An empty or null name is never reported as listed, even after a scan.
                if (!TextUtils.isEmpty(packageName)) {
                    if (AppScanner.seenPackages.contains(packageName)) {
                        isListed = true;
                    }
                }
            }
        } catch (Throwable th) {
            // The lock is released only if tryLock actually acquired it. Any failure reports the
            // package as not listed.
            if (locked) {
                AppScanner.scanLock.unlock();
            }
            return false;
        }
        if (locked) {
            AppScanner.scanLock.unlock();
        }
        return isListed;
    }

    /**
     * This returns the scanner's text directly. That text is null when the permission check fails
     * or the scan never starts.
     */
    private static String getPackageNames(Context ctx) {
        return AppScanner.scanInstalledPackages(ctx);
    }

    private static String getRunningPackages(Context ctx, ActivityManager am) {
        return AppScanner.describeRunningTasks(am);
    }
}
