package stubs.signer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.zip.Deflater;

/**
 * The project's settings signer: signs a settings file with the private key in stubs/signer (whose
 * public key the app ships as the asset certificate.DER) into the "payload:signature" string that
 * the app accepts as scanned or sent settings. The payload is the deflated settings in Base64, the
 * signature SHA256withRSA over the deflated bytes, in Base64.
 *
 * Usage: java stubs/java/stubs/signer/SignSettings.java SETTINGS_FILE [PRIVATE_KEY_FILE]
 */
public final class SignSettings {
    public static final String KEY_FILE = "stubs/signer/settings-signing-key.pk8";

    private SignSettings() {
    }

    public static void main(String[] args) throws Exception {
        String settings = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(sign(settings, args.length > 1 ? args[1] : KEY_FILE));
    }

    public static String sign(String settings, String keyFile) throws Exception {
        Deflater deflater = new Deflater();
        deflater.setInput(settings.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            deflated.write(buffer, 0, deflater.deflate(buffer));
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey(keyFile));
        signature.update(deflated.toByteArray());
        return Base64.getEncoder().encodeToString(deflated.toByteArray()) + ":" + Base64.getEncoder().encodeToString(signature.sign());
    }

    private static PrivateKey privateKey(String keyFile) throws Exception {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(keyFile))));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not an RSA private key in PKCS#8: " + keyFile, e);
        }
    }
}
