/*
 * Reads text from an FTDI USB serial device and assembles it into messages, sending each completed
 * one as "ftdiMessageReceived". Incoming byte chunks are decoded as UTF-8 and fed character by
 * character into a buffer shared by the read callback. Characters matching the end pattern flush
 * the buffer as one message, characters matching the character pattern are appended, and all
 * others are discarded. Both patterns can be set in the configuration.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Application;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.logic.usb.FTDI;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.UnsupportedEncodingException;

public class FTDIUtf8Receiver extends FTDI {
    private static final String CHAR_MATCH_REGEX = "charMatchRegex";
    private static final String MESSAGE_END_REGEX = "messageEndRegex";
    private static final String UTF_8 = "UTF-8";
    private final String charMatchRegex;
    private final String messageEndRegex;

    public FTDIUtf8Receiver(Application application, ModuleManager moduleManager, JsonData configData) {
        super(application, moduleManager, configData);

        // By default only digits and word characters are kept, and a newline, carriage return, tab
        // or NUL ends a message.
        charMatchRegex = configData.obtainNonEmptyStringWithPath(CHAR_MATCH_REGEX, "\\d|\\w");
        messageEndRegex = configData.obtainNonEmptyStringWithPath(MESSAGE_END_REGEX, "(\n|\r|\t|\0).*");
    }

    @Override
    protected void deviceFound(UsbSerialDevice serialDevice) {
        // Buffer shared by all reads of this device, so one message may span several chunks.
        final StringBuffer tmpMessage = new StringBuffer();
        serialDevice.read(new UsbSerialInterface.UsbReadCallback() {
            @Override
            public void onReceivedData(byte[] bytes) {
                String chunk = null;
                try {
                    chunk = new String(bytes, UTF_8);
                } catch (UnsupportedEncodingException e) {
                    Logging.warn("Invalid usb serialDevice message received.");
                    return;
                }
                // A chunk may hold several characters; each is matched on its own.
                for (int i = 0; i < chunk.length(); i = chunk.offsetByCodePoints(i, 1)) {
                    received(chunk.substring(i, chunk.offsetByCodePoints(i, 1)));
                }
            }

            private void received(String message) {
                // Patterns must match the whole single character; for input "AB12\r\n" the
                // carriage return sends "AB12", and the following newline finds the buffer empty
                // and is ignored.
                if (message.matches(messageEndRegex)) {
                    // ignore empty messages
                    if (tmpMessage.length() == 0) {
                        return;
                    }

                    final String finishedMessage = tmpMessage.toString();
                    tmpMessage.setLength(0);

                    if (Logging.hasDebugLogLevel()) {
                        Logging.debug("Usb serialDevice message received:" + message);
                    }

                    JsonData payload = new JsonData();
                    payload.writeValue("message", finishedMessage);
                    moduleManager.sendMessage("ftdiMessageReceived", payload);
                } else if (message.matches(charMatchRegex)) {
                    tmpMessage.append(message.trim());
                }
            }
        });
    }

    @Override
    protected void deviceClosed() {
        // nothing to do here
    }
}
