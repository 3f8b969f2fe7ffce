/*
 * Fakes a USB serial scale in Robolectric's UsbManager and checks that a line read through
 * FTDIUtf8Receiver becomes a single message, a local context value and the action named in the
 * screen's interaction, and that detaching the device closes the connection with a short notice.
 * connection reads the private connection field of USBDeviceHandler from the loaded
 * FTDIUtf8Receiver, so null means no device is open. A second test checks that the app starts
 * WallabyModuleForegroundService with its notification, and that the service's Clock registers a
 * time-tick receiver.
 */
package de.renrira.calfappgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FTDIUtf8Receiver;
import de.wellavel.wallaby.android_lib.module.logic.usb.USBDeviceHandler;
import de.wellavel.wallaby.android_lib.services.WallabyModuleForegroundService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * J21 a USB serial scale and J22 the module service.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbAndServiceTest {
    private AppHarness app;

    @After
    public void stop() {
        app.stop();
    }

    /**
     * An FTDI serial chip as the settings name it: one interface with a bulk endpoint each way.
     */
    private static UsbDevice scale() {
        UsbInterface serial = new UsbInterface(0, 0, "serial", 0xFF, 0xFF, 0xFF);
        // By the USB standard, address 0x81 has the direction bit set, so it is the IN endpoint
        // and 0x02 the OUT one; both take 64-byte packets.
        serial.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[]{serial});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1027, 24577, 0, 0, 0, "FTDI", "FT232R", "1.0",
                new UsbConfiguration[]{configuration}, "A1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "A1";
            }
        });
    }

    private static UsbDeviceConnection connection() throws Exception {
        Field connection = USBDeviceHandler.class.getDeclaredField("connection");
        connection.setAccessible(true);
        // Reads the private field by reflection; renaming it in USBDeviceHandler makes
        // getDeclaredField throw.
        return (UsbDeviceConnection) connection.get(BaseApplication.obtainModuleManager().obtainMessageModule(FTDIUtf8Receiver.class));
    }

    @Test
    public void charactersFromTheScaleEndInOneMessageAndTheViewsAction() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        UsbDevice scale = scale();
        // The device is added with permission already granted, so the receiver can open it without
        // a prompt.
        shadowOf((UsbManager) application.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(scale, true);
        app = new AppHarness("ftdiMessageReceived", "action", "newContext", "message");
        app.send("screen", new JsonData("{\"ui\": {\"name\": \"test_screen_usb\"}, \"interaction\": {\"scale\": {\"enteraction\": \"weighed\"}}}"));
        app.runFor(100);
        // The screen with the USB view brings up the receiver, which opens the device during the
        // 100 ms run.
        assertNotNull(connection());

        // A packet from the chip: two modem status bytes, then the scale's line and its line ends.
        byte[] packet = new byte[64];
        // Every byte after the scale's line is a line end, so the packet ends in many empty lines.
        java.util.Arrays.fill(packet, (byte) '\n');
        packet[0] = 0x01;
        packet[1] = 0x60;
        System.arraycopy("K415\r".getBytes(StandardCharsets.UTF_8), 0, packet, 2, 5);
        shadowOf(connection()).writeIncomingData(packet);
        assertTrue(app.runUntil(() -> app.last("action") != null));
        assertEquals("K415", app.last("ftdiMessageReceived").obtainStringWithPath("message"));
        // Only one message despite all those line ends shows that empty lines are not reported.
        assertEquals(1, app.messages.stream().filter(m -> m.key().equals("ftdiMessageReceived")).count());
        assertEquals("weighed", app.last("action").obtainStringWithPath("name"));
        // The read line is put into the context as _local.value.
        assertEquals("K415", app.last("newContext").obtainStringWithPath("_local.value"));

        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        detached.putExtra(UsbManager.EXTRA_DEVICE, scale);
        application.sendBroadcast(detached);
        app.runFor(0);
        assertNull(connection());
        assertEquals("USB device disconnected", app.last("message").obtainStringWithPath("title"));
        // The detach broadcast closes the connection and posts a short message with this title.
        assertEquals("short", app.last("message").obtainStringWithPath("duration"));
    }

    @Test
    public void serviceStartsFromTheSettingsWithItsNotificationAndModules() {
        app = new AppHarness();
        // Starting the app starts the service named in the settings; its intent is taken here to
        // build the service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WallabyModuleForegroundService.class.getName(), started.getComponent().getClassName());
        // Counted before the service runs, so the check below shows only the service's own
        // receiver.
        int tickReceivers = receivers(Intent.ACTION_TIME_TICK);

        // Creates the service and delivers one start command, with flags 0 and start id 1.
        ServiceController<WallabyModuleForegroundService> service = Robolectric.buildService(WallabyModuleForegroundService.class, started).create().startCommand(0, 1);
        assertEquals("Service running", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));
        // The service's Clock heard applicationStart and applicationResume and listens to the time.
        assertEquals(tickReceivers + 1, receivers(Intent.ACTION_TIME_TICK));
        service.destroy();
    }

    private static int receivers(String action) {
        // Counts the registered receivers whose intent filter includes the given action.
        return (int) shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(action)).count();
    }
}
