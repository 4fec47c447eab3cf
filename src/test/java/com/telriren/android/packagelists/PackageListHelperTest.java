package com.telriren.android.packagelists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.scan.AppScanner;

/** The jobs as the helper's native caller reaches them: its private static methods, by reflection. */
@RunWith(RobolectricTestRunner.class)
public class PackageListHelperTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppScanner.result = null;
        AppScanner.seenPackages.clear();
    }

    /**
     * The methods are private and static, so setAccessible is required and invoke takes a null
     * receiver. A failure inside the method arrives wrapped in InvocationTargetException.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = PackageListHelper.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private boolean isPackageListed(String packageName) throws Exception {
        return (Boolean) call("isPackageListed", new Class<?>[]{Context.class, String.class}, app, packageName);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void getPackageNamesWritesAnEntryForEachPackage() throws Exception {
        install("com.example.one");
        String names = (String) call("getPackageNames", new Class<?>[]{Context.class}, app);
        assertTrue(names.contains("com.example.one" + AppScanner.decode("14", 34) + AppScanner.decode("03", 33)));
    }

    @Test
    public void isPackageListedScansFirstAndAnswersForSeenNamesOnly() throws Exception {
        install("com.example.seen");
        // The first lookup runs a scan itself. Unseen names, the empty string and null all answer
        // false rather than throw.
        assertTrue(isPackageListed("com.example.seen"));
        assertFalse(isPackageListed("com.example.unseen"));
        assertFalse(isPackageListed(""));
        assertFalse(isPackageListed(null));
    }

    @Test
    public void resetScanResultEmptiesTheResultSoTheNextLookupScansAfresh() throws Exception {
        install("com.example.before");
        assertTrue(isPackageListed("com.example.before"));
        install("com.example.after");
        // A lookup reuses the existing result, so a package installed after the scan stays unseen
        // until a reset.
        assertFalse(isPackageListed("com.example.after"));

        call("resetScanResult", new Class<?>[0]);

        // A reset leaves an empty result rather than null, and the next lookup scans again.
        assertEquals("", AppScanner.result.toString());
        assertTrue(isPackageListed("com.example.after"));
    }

    @Test
    public void concurrentScansAndResetsLeaveEachScanItsWholeText() throws Exception {
        for (int i = 0; i < 20; i++) {
            install("com.example.app" + i);
        }
        String whole = AppScanner.scanInstalledPackages(app);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            // This task resets in a loop until shutdownNow interrupts it. With four threads,
            // resets run alongside up to three scans.
            pool.submit(() -> {
                while (!Thread.interrupted()) {
                    call("resetScanResult", new Class<?>[0]);
                }
                return null;
            });
            List<Future<Object>> scans = new ArrayList<>();
            for (int i = 0; i < 100; i++) {
                scans.add(pool.submit(() -> call("getPackageNames", new Class<?>[]{Context.class}, app)));
            }
            for (Future<Object> scan : scans) {
                // Every scan must return the full text seen before the pool started, so a reset
                // must never cut off or mix a scan's output. Future.get rethrows failures wrapped
                // in ExecutionException.
                assertEquals(whole, scan.get());
            }
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void getRunningPackagesListsEachTasksBasePackageInOrder() throws Exception {
        Class<?>[] types = {Context.class, ActivityManager.class};
        ActivityManager manager = app.getSystemService(ActivityManager.class);
        // A null manager and a manager with no tasks both give an empty string.
        assertEquals("", call("getRunningPackages", types, app, null));
        assertEquals("", call("getRunningPackages", types, app, manager));

        List<RunningTaskInfo> tasks = new ArrayList<>();
        for (String packageName : new String[]{"com.example.a", "com.example.b", "com.example.a"}) {
            RunningTaskInfo task = new RunningTaskInfo();
            task.baseActivity = new ComponentName(packageName, packageName + ".Main");
            tasks.add(task);
        }
        shadowOf(manager).setTasks(tasks);
        // Running packages are joined with their own decoded separator. Order is kept and
        // duplicates are not merged.
        String separator = AppScanner.decode("02", 6);
        assertEquals("com.example.a" + separator + "com.example.b" + separator + "com.example.a",
                call("getRunningPackages", types, app, manager));
    }
}
