package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import guard.permission.PermissionChecker;

/** The scan's rules and its permission gate, under Robolectric's package manager. */
@RunWith(RobolectricTestRunner.class)
public class AppScannerTest {
    private Application app;
    private ShadowPackageManager pm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pm = shadowOf(app.getPackageManager());
        // The scanner keeps its result and seen names in static fields, so each test clears them
        // here; otherwise one test's scan would answer for the next.
        AppScanner.result = null;
        AppScanner.seenPackages.clear();
    }

    private void install(String packageName, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        pm.installPackage(info);
    }

    private List<String> scan() {
        String result = AppScanner.scanInstalledPackages(app);
        // Pattern.quote makes split treat the separator as literal text, so a regex metacharacter
        // in it cannot change where the result is cut.
        return Arrays.asList(result.split(Pattern.quote(AppScanner.decode("02", 51))));
    }

    private static String entry(String packageName) {
        // A listed package appears as its name followed by these two decoded pieces; the
        // assertions compare whole entries in this form.
        return packageName + AppScanner.decode("14", 34) + AppScanner.decode("03", 33);
    }

    private static String counted(String prefix, int count) {
        // A counted prefix appears as the prefix, a decoded joiner and the number of packages
        // under it, e.g. prefix, joiner, 6.
        return prefix + AppScanner.decode("04", 70) + count;
    }

    @Test
    public void countsSystemPrefixesAboveFiveAndSkipsUserExcludedPrefix() {
        // Six system packages sit under the first counted prefix and five under the second: only
        // the six earn a count line, and neither group is listed by name.
        String six = AppScanner.countedPrefixes[0];
        String five = AppScanner.countedPrefixes[1];
        for (int i = 0; i < 6; i++) {
            install(six + "six" + i, true);
        }
        for (int i = 0; i < 5; i++) {
            install(five + "five" + i, true);
        }
        String excluded = AppScanner.userExcludedPrefixes[0] + "hidden";
        install(excluded, false);
        install("com.example.user", false);

        List<String> entries = scan();

        assertTrue(entries.contains(entry("com.example.user")));
        assertTrue(entries.contains(counted(six, 6)));
        for (String e : entries) {
            assertFalse(e, e.startsWith(five) || e.startsWith(six + "six") || e.startsWith(excluded));
        }
        // The user-excluded package is left out of the text but is still recorded as seen.
        assertTrue(AppScanner.seenPackages.contains(excluded));
    }

    @Test
    public void systemPackagesOutsideTheSkipsAreListed() {
        String suffixed = "com.example.sys" + AppScanner.excludedSuffixes[0];
        String named = AppScanner.decode("4f22273b302b20", 113);
        install("com.example.sys", true);
        install(suffixed, true);
        install(named, true);
        // One package under the third counted prefix stays under the threshold, so it gives
        // neither a count line nor a named entry.
        install(AppScanner.countedPrefixes[2] + "one", true);

        List<String> entries = scan();

        assertTrue(entries.contains(entry("com.example.sys")));
        assertFalse(entries.contains(entry(suffixed)));
        assertFalse(entries.contains(entry(named)));
        for (String e : entries) {
            assertFalse(e, e.startsWith(AppScanner.countedPrefixes[2]));
        }
    }

    @Test
    public void writesAtMostOneHundredEntries() {
        for (int i = 0; i < 110; i++) {
            install("com.example.app" + i, false);
        }
        // With 110 user packages plus the test app itself, the output stops at exactly 100
        // entries.
        assertEquals(100, scan().size());
    }

    @Test
    public void fallsBackToTheIntentQueryAndGivesEmptyForNothing() {
        // With the test app removed the package list is empty and no launcher activity resolves,
        // which gives an empty string rather than null.
        pm.removePackage(app.getPackageName());
        assertEquals("", AppScanner.scanInstalledPackages(app));

        // When the package list is empty, the packages of activities resolved for this intent are
        // listed instead.
        Intent intent = new Intent(AppScanner.decode("4f66637f746f64232e6e7378627333266b7e746f68290a65616e", 53));
        intent.addCategory(AppScanner.decode("4f0a0f131803084f42021f140e1f5f48071014070d180e526708111e080e0812", 89));
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = "com.example.launcher";
        resolveInfo.activityInfo.name = "com.example.launcher.Main";
        resolveInfo.activityInfo.applicationInfo = new ApplicationInfo();
        resolveInfo.activityInfo.applicationInfo.packageName = "com.example.launcher";
        pm.addResolveInfoForIntent(intent, resolveInfo);

        assertEquals(Arrays.asList(entry("com.example.launcher")), scan());
    }

    /** The permission that the gate looks up, declared dangerous by the package it expects. */
    private static PermissionInfo gatePermission() {
        PermissionInfo permission = new PermissionInfo();
        permission.name = PermissionChecker.decode("4b2927666a2a2f333823286f7b30323a213f253f2324654c27342e332238223028252c243e3b342526", 38);
        permission.packageName = PermissionChecker.decode("491d18040f141f", 17);
        permission.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        return permission;
    }

    @Test
    public void gateChecksOnlyADangerousPermissionOfTheExpectedPackage() {
        PermissionInfo permission = gatePermission();
        // The gate reads only the base level in the low four bits. 0x12 has base 2, signature, so
        // the scan goes ahead.
        permission.protectionLevel = 0x12;
        pm.addPermissionInfo(permission);
        assertTrue(PermissionChecker.checkPermission(app));

        // 0x11 has base 1, dangerous, plus a flag bit; without the grant the gate denies the scan.
        permission.protectionLevel = 0x11;
        pm.addPermissionInfo(permission);
        assertFalse(PermissionChecker.checkPermission(app));

        // The same dangerous level declared by another package does not trigger the gate.
        permission.packageName = "com.example.other";
        pm.addPermissionInfo(permission);
        assertTrue(PermissionChecker.checkPermission(app));

        permission.packageName = gatePermission().packageName;
        pm.addPermissionInfo(permission);
        // Once the permission is granted, the dangerous declaration no longer blocks the scan.
        shadowOf(app).grantPermissions(PermissionChecker.decode("4b323c7d7131342823383374602b29213a243e24383f7e573c2f35283923392b333e373f25202f3e3d", 61));
        assertTrue(PermissionChecker.checkPermission(app));
    }

    @Test
    public void deniedGateKeepsThePreviousResultAndSeenSet() {
        install("com.example.first", false);
        String previous = AppScanner.scanInstalledPackages(app);

        pm.addPermissionInfo(gatePermission());
        install("com.example.second", false);

        // A denied scan returns null and leaves both the earlier result and the seen set as they
        // were.
        assertNull(AppScanner.scanInstalledPackages(app));
        assertEquals(previous, AppScanner.result.toString());
        assertTrue(AppScanner.seenPackages.contains("com.example.first"));
        assertFalse(AppScanner.seenPackages.contains("com.example.second"));
    }
}
