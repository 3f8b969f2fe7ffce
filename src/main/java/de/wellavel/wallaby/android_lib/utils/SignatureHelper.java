/*
 * Checks SHA256withRSA signatures over files, compressed settings payloads and plain strings, and
 * loads the RSA public key those checks take. A key comes from a Base64 value in the settings JSON
 * first, falling back to a DER file in the app's assets, both read as X.509 public key data.
 * Failures in key setup and verification are logged through Logging and returned as false or null.
 */
package de.wellavel.wallaby.android_lib.utils;

import android.util.Base64;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.module.logic.backend.websocket.ZippedData;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public final class SignatureHelper {

    /**
     * Keys come from an RSA key factory to match this algorithm; a key of another type fails
     * initVerify with InvalidKeyException.
     */
    private static final String CERTIFICATE_ALGORITHM = "SHA256withRSA";

    /**
     * Settings path holding the Base64 key. PUBLIC_KEY is the asset file name tried when that
     * value is absent or unusable.
     */
    private static final String CERTIFICATE = "_certificate";

    private static final String PUBLIC_KEY = "certificate.DER";

    private SignatureHelper() {

    }

    /**
     * The signature is Base64 text decoded here, and the whole file is read into memory and
     * verified in one update. A null read counts as invalid with no log line from this method, as
     * does a signature that simply does not match.
     */
    public static boolean validateFile(PublicKey publicKey, File fromFile, String signature) {
        if (fromFile == null || signature == null) {
            Logging.error("File or signature string is missing.");

            return false;
        }

        final byte[] rawSig = Base64.decode(signature, Base64.DEFAULT);

        Signature sig;

        try {
            sig = Signature.getInstance(CERTIFICATE_ALGORITHM);

            sig.initVerify(publicKey);
        } catch (NoSuchAlgorithmException e) {
            Logging.error("No such algorithm. Message: " + e.getMessage());

            return false;
        } catch (InvalidKeyException e) {
            Logging.error("Invalid public key.");

            return false;
        }

        final byte[] data = BaseApplication.getFileHandler().readBytes(fromFile);

        if (data == null) {
            return false;
        }

        try {
            sig.update(data);

            return sig.verify(rawSig);
        } catch (SignatureException e) {
            Logging.error(e.getMessage());

            return false;
        }
    }

    /**
     * The payload is Base64 of compressed bytes. The signature is checked against those decoded
     * bytes, not the inflated text, and only after it passes are they inflated by
     * ZippedData.inflateToString and returned. Null covers missing input, key problems and bad
     * signatures.
     */
    public static String validateSettings(PublicKey key, String payload, String signature) {

        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Validate settings...");
        }

        if (payload == null || signature == null) {
            Logging.error("Settings or signature string is missing.");

            return null;
        }

        final byte[] rawSig = Base64.decode(signature, Base64.DEFAULT);

        Signature sig;

        try {
            sig = Signature.getInstance(CERTIFICATE_ALGORITHM);

            sig.initVerify(key);
        } catch (NoSuchAlgorithmException e) {
            Logging.error("No such algorithm. Message: " + e.getMessage());

            return null;
        } catch (InvalidKeyException e) {
            Logging.error("Invalid public key.");

            return null;
        }

        final byte[] data = Base64.decode(payload.getBytes(), Base64.DEFAULT);

        try {
            sig.update(data);

            if (!sig.verify(rawSig)) {
                Logging.error("Signature is invalid");

                return null;
            }
        } catch (SignatureException e) {
            Logging.error("Signature has wrong format.");

            return null;
        }

        return ZippedData.inflateToString(data);
    }

    /**
     * Unlike validateSettings, the signature arrives already decoded and the payload is verified
     * as is. It uses payload.getBytes() in the platform default charset, UTF-8 on Android, so the
     * signer must sign the same encoding.
     */
    public static boolean validateString(PublicKey key, String payload, byte[] rawSig) {
        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Validate settings...");
        }

        if (rawSig == null || payload == null) {
            Logging.error("No string or signature string is given.");

            return false;
        }

        Signature sig;

        try {
            sig = Signature.getInstance(CERTIFICATE_ALGORITHM);

            sig.initVerify(key);
        } catch (NoSuchAlgorithmException e) {
            Logging.error("No such algorithm. Message: " + e.getMessage());

            return false;
        } catch (InvalidKeyException e) {
            Logging.error("Invalid public key.");

            return false;
        }

        try {
            sig.update(payload.getBytes());

            if (!sig.verify(rawSig)) {
                Logging.error("Signature is invalid");

                return false;
            }
        } catch (SignatureException e) {
            Logging.error("Signature has wrong format.");

            return false;
        }

        return true;
    }

    public static PublicKey readPublicKey() {
        return readCustomPublicKey(PUBLIC_KEY, CERTIFICATE);
    }

    public static PublicKey readPublicKey(JsonData jsonData) {
        return readCustomPublicKey(PUBLIC_KEY, CERTIFICATE, jsonData);
    }

    public static PublicKey readCustomPublicKey(String filePath, String key) {
        return readCustomPublicKey(filePath, key, null);
    }

    /**
     * A null jsonData means the current settings JSON from the settings store. For example, a
     * malformed Base64 value makes createPublicKey return null, so the asset at filePath is tried;
     * null is returned when both fail.
     */
    public static PublicKey readCustomPublicKey(String filePath, String key, JsonData jsonData) {
        PublicKey publicKey = null;

        if (jsonData == null) {
            jsonData = BaseApplication.getSettingsStore().getSettingsJson();
        }

        final String encodedKey = jsonData.obtainStringWithPath(key);

        if (encodedKey != null) {
            publicKey = createPublicKey(encodedKey);
        }

        if (publicKey == null) {
            publicKey = readPublicKeyFromFile(filePath);
        }

        return publicKey;
    }

    private static PublicKey readPublicKeyFromFile(String filePath) {
        final byte[] publicKey = BaseApplication.getFileHandler().readBytes(filePath, FileHandler.ASSETS);

        if (publicKey == null) {
            return null;
        }

        return createPublicKey(publicKey);
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input; this turns it into a
     * logged null.
     */
    private static PublicKey createPublicKey(String encodedPublicKey) {
        try {
            return createPublicKey(Base64.decode(encodedPublicKey, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            Logging.error("Invalid public key format.");

            return null;
        }
    }

    /**
     * Expects DER-encoded X.509 SubjectPublicKeyInfo bytes for an RSA key. Anything else is logged
     * and returns null.
     */
    public static PublicKey createPublicKey(byte[] encodedPublicKey) {
        final X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);

        try {
            final KeyFactory kf = KeyFactory.getInstance("RSA");

            return kf.generatePublic(publicKeySpec);
        } catch (NoSuchAlgorithmException e) {
            Logging.error("Invalid algorithm: " + e.getMessage());
        } catch (InvalidKeySpecException e) {
            Logging.error("Invalid key: " + e.getMessage());
        }

        return null;
    }
}
