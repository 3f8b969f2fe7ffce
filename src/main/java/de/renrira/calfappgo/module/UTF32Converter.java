/*
 * Decodes a Base64 "text" with the payload's "codepage", in the same way Http converts a terminal
 * display, and sends the payload back to "scan" with the string in "result" and "code" set to
 * "data".
 */
package de.renrira.calfappgo.module;

import android.app.Application;
import android.util.Base64;

import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;

import java.util.Set;

public class UTF32Converter extends MessageModule {

    private static final String CONVERT = "convert";

    private static final String CODEPAGE = "codepage";
    private static final String TEXT = "text";

    private static final String RESULT = "result";

    private static final String CODE = "code";
    private static final String DATA = "data";

    private static final String UTF_8 = "UTF-8";
    private static final String UTF_32_BE = "UTF-32BE";

    public UTF32Converter(Application application, ModuleManager moduleManager, JsonData jsonData) throws InvalidModuleSettingsException {
        super(application, moduleManager, jsonData);
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add(CONVERT);
        return super.messageKeys(keys);
    }

    @Override
    public void message(String key, JsonData payload) {
        String codepage = payload.obtainNonEmptyStringWithPath(CODEPAGE);
        String text = payload.obtainNonEmptyStringWithPath(TEXT);
        String result;
        try {
            byte[] decoded = Base64.decode(text.getBytes(), Base64.DEFAULT);
            // UTF-8 and UTF-32BE are decoded by Java directly; any other codepage keeps one byte
            // per 4-byte group, so 8 bytes yield 2 characters and 7 bytes yield 1, the leftover
            // bytes being dropped.
            if(codepage.equals(UTF_8) || codepage.equals(UTF_32_BE)) {
                result = new String(decoded, codepage);
            } else {
                // take the low byte of every 4-byte character
                byte[] converted = new byte[decoded.length/4];
                for (int i = 0; i < decoded.length/4; i++) {
                    converted[i] = decoded[i * 4 + 3];
                }
                result = new String(converted, codepage);
            }

        }
        catch(Exception e){
            // Any exception, such as invalid Base64 or a codepage name Java does not know, still
            // produces a reply, with "Unsupported Encoding" as the result.
            result = "Unsupported Encoding";
        }
        payload.writeValue(RESULT, result);
        payload.writeValue(CODE, DATA);
        // The reply is sent on the calling thread.
        this.moduleManager.sendMessage("scan", payload);
    }
}
