/*
 * Finds a USB device matching a vendor and product id, obtains the user's permission for it and
 * hands it to a subclass through deviceFound(UsbDevice). Nothing happens until the
 * "applicationStart" message, which registers receivers for attach, detach and permission
 * broadcasts and then scans devices already plugged in. Each matching device goes through
 * checkPermissionConnectDevice, which either connects at once or asks for permission; the answer
 * comes back to the permission receiver. Detach and unload both end in closeConnection, which
 * subclasses extend, and the shared connection field marks whether a device is in use.
 */
package de.wellavel.wallaby.android_lib.module.logic.usb;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;
import de.wellavel.wallaby.android_lib.utils.ToastWriter;

import java.util.Map;
import java.util.Set;

public abstract class USBDeviceHandler extends MessageModule {

    /**
     * Guards the null check and close of connection, so two callers such as detach and unload
     * cannot close it twice.
     */
    private Object connectionLock = new Object();
    protected UsbManager usbManager;
    protected UsbDeviceConnection connection;

    /**
     * Kept as fields so unload can unregister the exact instances registered in message.
     */
    private BroadcastReceiver permissionReceiver;
    private BroadcastReceiver onAttachReceiver;
    private BroadcastReceiver onDetachReceiver;

    private static final String ACTION_USB_PERMISSION =
            "de.wellavel.wallaby.android_lib.USB_PERMISSION";
    private static final String DISABLE_DEVICE_FILTER = "disableDeviceFilter";
    /**
     * Read from the "disableDeviceFilter" JSON key; when true, every device passes the id check.
     */
    private boolean disableDeviceFilter = false;

    public USBDeviceHandler(Application application, ModuleManager moduleManager, JsonData json) {
        super(application, moduleManager, json);
        usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        disableDeviceFilter = json.obtainNonEmptyBooleanWithPath(DISABLE_DEVICE_FILTER, false);
    }

    /**
     * Example: with configured vendor 5 and product 7, a device reporting 5 and 8 is rejected, and
     * one reporting 5 and 7 is accepted.
     */
    private boolean checkVendorAndProductId(UsbDevice device) {
        if(disableDeviceFilter) {
            return true;
        }
        return device.getVendorId() == obtainVendorId() && device.getProductId() == obtainProductId();
    }

    private void subscribeOnAttachReceiver() {
        onAttachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    // Locks the anonymous receiver object, not the handler, so it only serializes
                    // this receiver's own callbacks.
                    synchronized (this) {
                        final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (Logging.hasInfoLogLevel()) {
                            Logging.info("USB device attached. VendorId: " + device.getVendorId() + "ProductId: " + device.getProductId());
                        }

                        if (checkVendorAndProductId(device)) {
                            UsbManager usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
                            checkPermissionConnectDevice(usbManager, device);
                        }
                    }
                }
            }
        };
        IntentFilter filterAttached = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Attach broadcasts only cover devices plugged in after registration; searchForUsb covers
        // those already present.
        application.registerReceiver(onAttachReceiver, filterAttached);
    }

    private void subscribeOnDetachReceiver() {
        onDetachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    synchronized (this) {
                        final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (Logging.hasInfoLogLevel()) {
                            Logging.info("USB device detached. VendorId: " + device.getVendorId() + " ProductId: " + device.getProductId());
                        }

                        if (checkVendorAndProductId(device)) {
                            Logging.debug("Device detached. Close connection.");
                            // Dispatches to the subclass override, so an FTDI subclass also closes
                            // its serial port and runs its deviceClosed hook.
                            closeConnection();
                            ToastWriter.writeErrorMessage(Resources.obtainStringResource(R.string.usbDeviceDisconnected), ToastWriter.DURATION_SHORT);
                        }
                    }
                }
            }
        };
        IntentFilter filterDetached = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        application.registerReceiver(onDetachReceiver, filterDetached);
    }

    private void subscribePermissionReceiver() {
        permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        // Only one connection is held at a time; a permission answer arriving
                        // while one is open is dropped.
                        if(connection != null) {
                            Logging.error("There is already a connection available.");
                            return;
                        }

                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if(!checkVendorAndProductId(device)) {
                            Logging.warn("Wrong device. Abort.");
                            return;
                        }

                        // A device is connected only when the broadcast reports the grant and the
                        // manager confirms it.
                        if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)){
                            if(device != null){
                                if(usbManager.hasPermission(device)) {
                                    deviceFound(device);
                                } else {
                                    Logging.error("Permission denied for device " + device);
                                }
                            } else {
                                Logging.error("No device set.");
                            }
                        }
                        else {
                            Logging.error("Permission denied for device " + device);
                        }
                    }
                }
            }
        };
        IntentFilter filterPermission = new IntentFilter(ACTION_USB_PERMISSION);
        application.registerReceiver(permissionReceiver, filterPermission);
    }

    /**
     * Receivers are unregistered before closing, so no late attach or permission broadcast can
     * reopen the device; this assumes applicationStart has registered all three.
     */
    @Override
    public void unload() {
        super.unload();

        synchronized (this) {
            application.unregisterReceiver(onDetachReceiver);
            application.unregisterReceiver(permissionReceiver);
            application.unregisterReceiver(onAttachReceiver);
            closeConnection();
        }
    }

    /**
     * Repeated calls are harmless: after the first, connection is null and nothing is closed.
     */
    protected void closeConnection() {
        synchronized (connectionLock) {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }

    /**
     * These ids are compared against each device's reported vendor and product id unless the
     * filter is disabled.
     */
    protected abstract int obtainVendorId();

    protected abstract int obtainProductId();

    /**
     * Only "applicationStart" is acted on; every other key is ignored here.
     */
    @Override
    public void message(String messageKey, JsonData json) {
        if(messageKey.equals("applicationStart")) {
            synchronized (this) {
                subscribeOnAttachReceiver();
                subscribeOnDetachReceiver();
                subscribePermissionReceiver();
                searchForUsb();
            }
        }
    }

    @Override
    public Set<String> messageKeys(Set<String> messages) {
        messages.add("applicationStart");
        return super.messageKeys(messages);
    }

    /**
     * Each matching device in the current list is passed on, so a device that already has
     * permission connects immediately without an attach broadcast.
     */
    private void searchForUsb() {
        UsbManager usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (Logging.hasInfoLogLevel()) {
                Logging.info("Found USB device. VendorId: " + device.getVendorId() + "ProductId: " + device.getProductId());
            }

            if(checkVendorAndProductId(device)) {
                checkPermissionConnectDevice(usbManager, device);
            }
        }
    }

    /**
     * When permission is already held, deviceFound runs synchronously. Otherwise the system shows
     * a permission dialog and later broadcasts the Intent built here, with the device and the
     * granted flag added as extras, to permissionReceiver.
     */
    private void checkPermissionConnectDevice(UsbManager usbManager, UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Permission to connect to device available. Connecting to device...");
                Logging.debug("Connect to USB device. VendorId: " + device.getVendorId() + "ProductId: " + device.getProductId());
            }

            deviceFound(device);
        }
        else {
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Permission to connect to device not available. Ask user for permission.");
            }

            PendingIntent permissionIntent = PendingIntent.getBroadcast(application, 0, new Intent(ACTION_USB_PERMISSION), 0);
            usbManager.requestPermission(device, permissionIntent);
        }
    }

    /**
     * Called only after permission is confirmed, either directly or from the permission receiver;
     * the FTDI implementation assigns connection here.
     */
    protected abstract void deviceFound(UsbDevice device);
}
