package example;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.telriren.android.packagelists.PackageListHelper;

/**
 * The library's start. Robolectric stands in for the device: this installs the packages named by
 * -Dinstalled (user) and -Dsystem (system), gives the activity manager one running task for each
 * -Dtasks name, then calls PackageListHelper's private static methods by reflection, as its native
 * caller does, and prints one line for each result.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageListExample {

    /**
     * A missing or blank property gives no names. Without the isEmpty check, splitting "" would
     * give one empty name. Commas may carry surrounding spaces, e.g. "a , b" gives a and b.
     */
    private static String[] names(String property) {
        String value = System.getProperty(property, "").trim();
        return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
    }

    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = PackageListHelper.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String property : new String[]{"installed", "system"}) {
            for (String packageName : names(property)) {
                PackageInfo info = new PackageInfo();
                info.packageName = packageName;
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = packageName;
                // Only names from -Dsystem get FLAG_SYSTEM, so the scan's system-package rules
                // apply to them alone.
                info.applicationInfo.flags = property.equals("system") ? ApplicationInfo.FLAG_SYSTEM : 0;
                shadowOf(app.getPackageManager()).installPackage(info);
            }
        }
        ActivityManager manager = app.getSystemService(ActivityManager.class);
        List<RunningTaskInfo> tasks = new ArrayList<>();
        for (String packageName : names("tasks")) {
            RunningTaskInfo task = new RunningTaskInfo();
            task.baseActivity = new ComponentName(packageName, packageName + ".Main");
            tasks.add(task);
        }
        // Each -Dtasks name becomes one task whose base activity is in that package, in the order
        // given.
        shadowOf(manager).setTasks(tasks);

        System.out.println("packages: " + call("getPackageNames", new Class<?>[]{Context.class}, app));
        // Each -Dlookup name prints its own line, true only for names the scan recorded as seen.
        for (String packageName : names("lookup")) {
            System.out.println("listed " + packageName + ": "
                    + call("isPackageListed", new Class<?>[]{Context.class, String.class}, app, packageName));
        }
        System.out.println("running: "
                + call("getRunningPackages", new Class<?>[]{Context.class, ActivityManager.class}, app, manager));
    }
}
