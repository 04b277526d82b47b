/*
 * Reports this app's own signing certificates as lowercase hex SHA-256 digests, together with
 * whether the app is built debuggable. The result is a map with two keys, "sha256" and
 * "debuggable". On API 28 and above it reads SigningInfo: it takes the current APK signers when
 * there are multiple signers, and otherwise the certificate rotation history. Older releases read
 * the signatures array instead. The hex conversion uses a 16-entry lookup table.
 */
package saint.aurelius.the_loup_freres_island;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;

public final class SigningCertificates {
    public static final SigningCertificates INSTANCE = new SigningCertificates();

    /**
     * Lookup table indexed by one nibble, which is a value from 0 to 15.
     */
    public static final char[] HEX_DIGITS =
            "0123456789abcdef".toCharArray();

    private SigningCertificates() {
    }

    public static Map<String, Object> getSigningInfo(Context context)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {

        // Tests the debuggable bit in the application flags.
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        // Stays empty when no signatures are available
        List<?> signers = EmptyList.INSTANCE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
            );

            SigningInfo signingInfo = info.signingInfo;

            // With multiple signers there is no rotation history, so the current signers are used.
            // With a single signer the history is used, which can hold more than one certificate
            // after key rotation.
            Signature[] certSigs =
                    (signingInfo == null) ? null :
                            (signingInfo.hasMultipleSigners()
                                    ? signingInfo.getApkContentsSigners()
                                    : signingInfo.getSigningCertificateHistory());

            if (certSigs != null) {
                List<String> list = new ArrayList<>(certSigs.length);

                for (Signature sig : certSigs) {
                    // A digest is obtained for each certificate. NoSuchAlgorithmException
                    // propagates out to the caller.
                    MessageDigest digest =
                            MessageDigest.getInstance("SHA-256");

                    byte[] hashBytes = digest.digest(sig.toByteArray());
                    list.add(INSTANCE.bytesToHex(hashBytes));
                }

                signers = list;
            }
        } else {
            PackageInfo info = pm.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES
            );

            Signature[] sigs = info.signatures;

            if (sigs != null) {
                List<String> list = new ArrayList<>(sigs.length);

                for (Signature sig : sigs) {
                    MessageDigest digest =
                            MessageDigest.getInstance("SHA-256");

                    byte[] hashBytes = digest.digest(sig.toByteArray());
                    list.add(INSTANCE.bytesToHex(hashBytes));
                }

                signers = list;
            }
        }

        // Values are either a List of hex strings or a Boolean.
        return MapsKt.mapOf(new Pair<>("sha256", signers), new Pair<>("debuggable", debuggable));
    }

    private String bytesToHex(byte[] bytes) {
        char[] hexChars =
                new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            // Masking converts the signed byte to 0..255. For example, byte -1 becomes 255, which
            // gives "ff", and 0x3c gives 3 and 12, which gives "3c".
            int v = bytes[i] & 0xFF;

            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }

        return new String(hexChars);
    }
}
