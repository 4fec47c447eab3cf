package app.scan;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import guard.permission.PermissionChecker;

/**
 * All scan state is static and guarded by scanLock, so the seen set and result string are shared
 * by every caller in the process.
 */
public abstract class AppScanner {
    public static final String[] countedPrefixes = new String[]{
            decode("4d404e0f0343465a514a4106", 16),
            decode("4d06084943020a02010341", 86),
            decode("4d141a5b471c0c1517141a185b", 68),
            decode("491d151d1e1c5e5a1a1f030813185f", 73),
            decode("4d444a0b0e555c5e5a440f", 20),
            decode("4d3c327373342c2c77", 108),
            decode("4d6b652431766f69656320", 59),
            decode("4d7a74352e69696f37", 42),
            decode("4d757b3a3866796638", 37),
            decode("4d0806475916081a021f0d4d", 88),
            decode("4d2a24657b30206b69292c303b202b6c", 122),
            decode("4d4e4001004b49435b5b03", 30),
            decode("4d6f6120346f7a60626a2a", 63),
            decode("4d7f71303a7d7572787338", 47),
            decode("4d3a3475743f27346e", 106),
            decode("4d5957161a585045594e15", 9),
            decode("4d6d6322366d7a607d3c", 61),
            decode("4d5d53120c4d5046", 13),
            decode("4d414f0e0b515a00", 17),
            decode("4d646a2b3c667923", 52),
            decode("4d181657571c1809154f", 72),
            decode("4d4e4001014e5146514b4200", 30),
            decode("4d76783938717831", 38),
            decode("4d232d6c65242f36", 115),
            decode("4d101e5f5d1d170900051a41", 64),
            decode("4d000e4f4f04001f0357", 80),
            decode("4d49470603445f534e58530e", 25),
            decode("4d646a2b37706a7633", 52),
            decode("4d4d4302185f46485250474a07", 29),
            decode("4d2c226363223b3b3d3d232d6f", 124),
            decode("4d733e3e6569757631", 34),
            decode("4d5d53120b465e", 13),
            decode("4d404e0f124e575f5307", 16),
            decode("4d1b15544a091b04110a0d0518", 75),
            decode("4d7c7233247f6c37", 44),
            decode("4d525c1d174b495e555f434d51575c15", 2),
            decode("4d333d7c742c2c34262d363f7d", 99),
            decode("4d4a4405195e44581d", 26),
            decode("4d3d33727925263139397a", 109),
            decode("4d56581915485c5c07", 6),
            decode("4d030d4c53180b0a09021958", 83),
            decode("4d0f01404e080a0c0a0c04020a4a", 95),
            decode("4d020c4d43020e151f004b", 82),
            decode("4d101e5f53101812145d", 64),
            decode("4d030d4c4c070e02071a1e014a", 83)
    };
    public static final String[] excludedSuffixes = new String[]{
            decode("007132323c", 96)
    };
    public static final String[] userExcludedPrefixes = new String[]{
            decode("6d1e38393009003e3c26203d72", 105)
    };
    public static final ReentrantLock scanLock = new ReentrantLock();
    /**
     * This holds every non-empty package name from the last scan, system and user alike. It is
     * cleared at the start of each permitted scan.
     */
    public static final HashSet seenPackages = new HashSet();
    /**
     * This stays null until the first permitted scan. It is replaced, not appended to, on each
     * later scan.
     */
    public static StringBuilder result = null;

    public static String scanInstalledPackages(Context context) {
        scanLock.lock();
        try {
            // When the check fails, the previous result and seen set are kept untouched, and the
            // return value is null.
            if (!PermissionChecker.checkPermission(context)) {
                // The unlock happens here because this early return skips the unlock at the end of
                // the method.
                scanLock.unlock();
                return null;
            }
            result = new StringBuilder();
            seenPackages.clear();// clears the seen package set
            PackageManager pm = context.getPackageManager();
            String entryValue = decode("03", 33);
            List applications = pm.getInstalledPackages(0);
            // If the installed-packages query returns nothing, the scan falls back to resolving
            // activities for an intent. The loop below therefore accepts both PackageInfo and
            // ResolveInfo.
            if (applications.size() == 0) {
                Intent intent = new Intent(decode("4f66637f746f64232e6e7378627333266b7e746f68290a65616e", 53));
                intent.addCategory(decode("4f0a0f131803084f42021f140e1f5f48071014070d180e526708111e080e0812", 89));
                applications = pm.queryIntentActivities(intent, 0);
            }
            // With nothing from either query, the result is an empty string rather than null.
            if (applications.size() == 0) {
                String string = result.toString();
                scanLock.unlock();
                return string;
            }
            int listedCount = 0;
            HashMap prefixCounts = new HashMap();
            Iterator it = applications.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                ApplicationInfo applicationInfo = null;
                String packageName = null;
                if (next instanceof ResolveInfo) {
                    applicationInfo = ((ResolveInfo) next).activityInfo.applicationInfo;
                    packageName = ((ResolveInfo) next).activityInfo.packageName;
                } else if (next instanceof PackageInfo) {
                    applicationInfo = ((PackageInfo) next).applicationInfo;
                    packageName = applicationInfo != null ? applicationInfo.packageName : null;
                }
                if (!TextUtils.isEmpty(packageName)) {
                    // Names are recorded before any filtering, so excluded and counted packages
                    // still answer isPackageListed.
                    seenPackages.add(packageName);
                }
                if (applicationInfo != null && !TextUtils.isEmpty(packageName)) {
                    boolean skip = false;
                    if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {// checks if the package is a system package
                        String[] strArr = countedPrefixes;// checks if the package starts with any of the counted prefixes
                        int length = strArr.length;
                        int i2 = 0;
                        while (true) {
                            if (i2 >= length) {// if the package doesnt start with any of the counted prefixes, break
                                break;
                            }
                            String str2 = strArr[i2];
                            // Only the first matching prefix in array order is counted, so
                            // overlapping prefixes are never counted twice.
                            if (packageName.startsWith(str2)) {// if the package starts with any of the counted prefixes, increment the count
                                skip = true;
                                Integer num = (Integer) prefixCounts.get(str2);
                                if (num == null) {
                                    prefixCounts.put(str2, Integer.valueOf(1));
                                } else {
                                    prefixCounts.put(str2, Integer.valueOf(num.intValue() + 1));
                                }
                                break;
                            } else {
                                i2++;
                            }
                        }
                        for (String str3 : excludedSuffixes) {
                            if (packageName.endsWith(str3)) {
                                skip = true;
                                break;
                            }
                        }
                        // A system package that matches no counted prefix, no excluded suffix and
                        // not the single named package falls through to the listing below.
                        if (skip || decode("4f22273b302b20", 113).equals(packageName)) {// if the package starts with a counted prefix, ends with an excluded suffix or is the excluded package, continue
                            // This continue skips the listing below and goes to the next package.
                            continue;
                            // skips the rest of the code for this package
                            // reviews the next package in the list
                        }
                    }
                    String[] strArr2 = userExcludedPrefixes;// checks if the package starts with any of the user excluded prefixes
                    int length2 = strArr2.length;
                    boolean excluded = false;
                    for (int i3 = 0; i3 < length2; i3++) {
                        if (packageName.startsWith(strArr2[i3])) {
                            excluded = true;
                            break;
                        }
                    }
                    if (!excluded) {
                        listedCount++;
                        // The counter rises before the append, so at most 100 packages
                        // are written. Reaching the 101st ends the whole loop, which leaves
                        // later packages out of both the result and the seen set.
                        if (listedCount > 100) {// if more than 100 packages have been listed, stop scanning
                            break;
                        }
                        // A separator goes only between entries, so the string never starts
                        // with one.
                        if (result.length() > 0) {
                            result.append(decode("02", 51));
                        }
                        // Each entry is the package name, a fixed separator, then the
                        // fixed value decoded above.
                        result.append(packageName).append(decode("14", 34)).append(entryValue);
                    }
                }
            }
            for (String str4 : (Set<String>) prefixCounts.keySet()) {// iterates over the prefix counts map
                Integer num2 = (Integer) prefixCounts.get(str4);
                // Only prefixes matched by more than 5 system packages are reported. For example,
                // a count of 6 is appended after the user entries, while 5 is dropped. HashMap
                // order makes the order of these entries unpredictable.
                if (num2 != null && num2.intValue() > 5) {
                    if (result.length() > 0) {
                        result.append(decode("02", 61));
                    }
                    result.append(str4).append(decode("04", 70)).append(num2);
                }
            }
        } catch (Throwable th) {
        }
        // The text is taken while the lock is held, so another scan cannot replace the builder
        // before it is read.
        String string = result != null ? result.toString() : null;
        // Every path that reaches this line holds the lock exactly once from the lock() call at
        // the top.
        scanLock.unlock();
        return string;
    }

    /**
     * Each task contributes its base activity's package, so the same package can appear more than
     * once.
     */
    public static String describeRunningTasks(ActivityManager manager) {
        if (manager == null) {// if the manager is null, return an empty string
            return "";
        }
        // Integer.MAX_VALUE asks for every task the platform will report to this caller.
        List<RunningTaskInfo> tasks = manager.getRunningTasks(Integer.MAX_VALUE);
        if (tasks == null || tasks.size() == 0) {// if the list of tasks is null or empty, return an empty string
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (RunningTaskInfo next : tasks) {
            ComponentName componentName = next.baseActivity;
            if (componentName != null) {
                String packageName = componentName.getPackageName();
                if (sb.length() > 0) {// if the string builder is not empty, append a separator
                    sb.append(decode("02", 6));
                }
                sb.append(packageName);
            }
        }
        return sb.toString();
    }

    // Decodes a hex string whose bytes are XOR-chained with the given key
    public static String decode(String s, int key) {
        try {
            int len = s.length() / 2;
            char[] chs = s.toCharArray();
            byte[] bs = new byte[len];
            String hex = "0123456789abcdef";
            int i = 0;
            while (i < len) {
                bs[i] = (byte) ((hex.indexOf(chs[i * 2]) << 4) | hex.indexOf(chs[(i * 2) + 1]));
                ++i;
            }
            // This uses the same layout as the other decoder, but the key is mixed with 92 and the
            // first byte with 46. The two decoders are not interchangeable.
            byte xor = (byte) (((byte) key) ^ 92);
            bs[0] = (byte) (((byte) (46 ^ bs[0])));
            for (i = 1; i < len; ++i) {
                bs[i] = (byte) (bs[i] ^ (bs[i - 1] ^ xor));
            }
            return new String(bs, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
