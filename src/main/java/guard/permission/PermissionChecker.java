package guard.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Process;

public abstract class PermissionChecker {

    static {
        decode("4b2d23626e2e2b373c272c6b7f34363e253b213b2720614823302a37263c26342c2128203a3f302122", 34);
    }

    public static boolean checkPermission(Context context) {
        int protectionLevel;
        try {
            // Any lookup failure or missing entry counts as allowed. The method returns false only
            // when the runtime check below fails.
            PermissionInfo permissionInfo = context.getPackageManager().getPermissionInfo(decode("4b2927666a2a2f333823286f7b30323a213f253f2324654c27342e332238223028252c243e3b342526", 38), 0);
            if (permissionInfo == null) {
                return true;
            }
            // A permission declared by a package other than the expected one is treated as granted
            // without checking.
            if (!decode("491d18040f141f", 17).equals(permissionInfo.packageName)) {
                return true;
            }
            protectionLevel = permissionInfo.protectionLevel;
        } catch (Exception unused) {
            return true;
        }
        // The low four bits of protectionLevel hold the base protection. The runtime check applies
        // only when that base is 1 (dangerous). For example, 0x11 & 15 is 1 and gets checked,
        // while 0x12 & 15 is 2 and passes.
        if ((protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) != PermissionInfo.PROTECTION_DANGEROUS) {
            return true;
        }
        // A result of 0 is PackageManager.PERMISSION_GRANTED for this process's pid and uid.
        return context.checkPermission(decode("4b323c7d7131342823383374602b29213a243e24383f7e573c2f35283923392b333e373f25202f3e3d",61), Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }


    // Decodes a hex string whose bytes are XOR-chained with the given key
    public static String decode(String inputStr1, int key) {
        try {
            // Each output byte takes two lowercase hex characters. An odd trailing character is
            // ignored, and uppercase digits give indexOf -1, which corrupts the byte.
            int length = inputStr1.length() / 2;
            char[] charArray = inputStr1.toCharArray();
            String str = "0123456789abcdef";
            byte[] bArr = new byte[length];
            for (int i = 0; i < length; i++) {
                int i2 = i * 2;
                bArr[i] = (byte) ((str.indexOf(charArray[i2]) << 4) | str.indexOf(charArray[i2 + 1]));
            }
            // Bytes after the first are XORed with their already decoded predecessor and with key
            // ^ 3. The first byte uses the fixed 40 instead, so the key never affects it.
            byte b2 = (byte) (key ^ 3);
            bArr[0] = (byte) (bArr[0] ^ 40);
            for (int i3 = 1; i3 < length; i3++) {
                bArr[i3] = (byte) (bArr[i3] ^ (bArr[i3 - 1] ^ b2));
            }
            return new String(bArr, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, such as an empty input making bArr[0] out of range, the result is an
            // empty string.
            return "";
        }
    }
}
