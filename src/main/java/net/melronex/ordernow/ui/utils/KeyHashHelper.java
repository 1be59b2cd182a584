/*
 * Derives a short hash string for each signature the app's package is signed with. getKeyHashes
 * reads the package name and signatures through the wrapped context and passes each pair to
 * computeHash, which digests them and shortens the result.
 */
package net.melronex.ordernow.ui.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public class KeyHashHelper extends ContextWrapper {
    public static final String TAG = KeyHashHelper.class.getSimpleName();

    public KeyHashHelper(Context base) {
        super(base);
    }

    /**
     * The input is the package name, one space, then the signature's character form. SHA-256 of
     * its UTF-8 bytes is cut to the first 9 bytes and base64-encoded. Returns null only when
     * SHA-256 is unavailable; each result is also written to the debug log.
     */
    private static String computeHash(String pkg, String sig) {
        String value = pkg + " " + sig;
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(value.getBytes(StandardCharsets.UTF_8));
            byte[] digest = messageDigest.digest();

            digest = Arrays.copyOfRange(digest, 0, 9);

            // 9 bytes encode to 12 base64 characters; the first 11 are kept
            String hash = Base64.encodeToString(digest,
                    Base64.NO_PADDING | Base64.NO_WRAP
            ).substring(0, 11);

            Log.d(KeyHashHelper.TAG, String.format("pkg: %s -- hash: %s", pkg, hash));
            return hash;

        } catch (NoSuchAlgorithmException e) {
            Log.e(KeyHashHelper.TAG, "hash:NoSuchAlgorithm", e);
        }

        return null;
    }

    /**
     * Returns one hash per signature, in the order PackageManager lists them; if the package
     * lookup fails, the list comes back empty rather than null.
     */
    public ArrayList<String> getKeyHashes() {
        ArrayList<String> keyHashes = new ArrayList<>();

        try {
            String pkg = this.getPackageName();

            PackageManager manager = this.getPackageManager();
            @SuppressLint("PackageManagerGetSignatures")
            PackageInfo packageInfo = manager.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;

            for (Signature signature : signatures) {
                String hash = computeHash(pkg, signature.toCharsString());

                if(hash != null) {
                    keyHashes.add(hash);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(KeyHashHelper.TAG, "Unable to find package to obtain hash.", e);
        }

        return keyHashes;
    }
}
