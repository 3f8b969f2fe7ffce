/*
 * Configures and opens a USB serial port through the felhr usbserial library for a device picked
 * by vendor and product id. The constructor reads the ids and line settings from the module's JSON
 * once. When the base handler has a permitted device, it calls deviceFound(UsbDevice), which opens
 * the raw connection, wraps it in a UsbSerialDevice, applies those settings and passes the port to
 * the subclass hook. closeConnection reverses this: the subclass hook runs first, then the serial
 * port closes, then the base class releases the raw connection.
 */
package de.wellavel.wallaby.android_lib.module.logic.usb;

import android.app.Application;
import android.hardware.usb.UsbDevice;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

public abstract class FTDI extends USBDeviceHandler {

    protected static final String MESSAGE = "message";

    /**
     * Both ids default to 0; unless the base handler's device filter is disabled, only a device
     * reporting exactly these values is accepted.
     */
    private int productId;
    private int vendorId;

    private int baudRate;
    private int dataBits;
    private String parityString;
    private int parity;
    private String flowControlString;
    private int flowControl;
    private int stopBits;
    private UsbSerialDevice serialDevice;

    private static final String PRODUCT_ID = "productId";
    private static final String VENDOR_ID = "vendorId";
    private static final String BAUD_RATE = "baudRate";
    private static final String DATA_BITS = "dataBits";
    private static final String PARITY = "parity";
    private static final String NONE = "none";
    private static final String ODD = "odd";
    private static final String EVEN = "even";
    private static final String MARK = "mark";
    private static final String SPACE = "space";
    private static final String FLOW_CONTROL = "flowControl";
    private static final String RTS_CTS = "RTS_CTS";
    private static final String DSR_DTR = "DSR_DTR";
    private static final String XON_XOFF = "XON_XOFF";
    private static final String STOP_BITS = "stopBits";
    private int position = 0;

    public FTDI(Application application, ModuleManager moduleManager, JsonData json) {
        super(application, moduleManager, json);

        productId = json.obtainNonEmptyNumberWithPath(PRODUCT_ID, 0).intValue();
        vendorId = json.obtainNonEmptyNumberWithPath(VENDOR_ID, 0).intValue();

        // Numeric settings fall back to 9600 baud, 8 data bits and 1 stop bit when the JSON lacks
        // them; other stop-bit values go to the port unchanged.
        baudRate = json.obtainNonEmptyNumberWithPath(BAUD_RATE, 9600).intValue();
        dataBits = json.obtainNonEmptyNumberWithPath(DATA_BITS, 8).intValue();
        stopBits = json.obtainNonEmptyNumberWithPath(STOP_BITS, 1).intValue();
        if(stopBits == 15) stopBits = UsbSerialInterface.STOP_BITS_15; // 15 in the configuration stands for 1.5 stop bits

        // parity codes: 0 none, 1 odd, 2 even, 3 mark, 4 space
        parityString = json.obtainNonEmptyStringWithPath(PARITY, NONE);
        // Matching is exact and case-sensitive, so any other text, such as "Odd", leaves parity at
        // none.
        if(parityString.equals(ODD)) {
            parity = UsbSerialInterface.PARITY_ODD;
        } else if(parityString.equals(EVEN)) {
            parity = UsbSerialInterface.PARITY_EVEN;
        } else if(parityString.equals(MARK)) {
            parity = UsbSerialInterface.PARITY_MARK;
        } else if(parityString.equals(SPACE)) {
            parity = UsbSerialInterface.PARITY_SPACE;
        } else {
            parity = UsbSerialInterface.PARITY_NONE;
        }

        // flow control codes: 0 off, 1 RTS/CTS, 2 DSR/DTR, 3 XON/XOFF
        flowControlString = json.obtainNonEmptyStringWithPath(FLOW_CONTROL, NONE);
        // The strings must match the constants exactly; anything else, including the default
        // "none", turns flow control off.
        if(flowControlString.equals(RTS_CTS)) {
            flowControl = UsbSerialInterface.FLOW_CONTROL_RTS_CTS;
        } else if(flowControlString.equals(DSR_DTR)) {
            flowControl = UsbSerialInterface.FLOW_CONTROL_DSR_DTR;
        } else if(flowControlString.equals(XON_XOFF)) {
            flowControl = UsbSerialInterface.FLOW_CONTROL_XON_XOFF;
        } else {
            flowControl = UsbSerialInterface.FLOW_CONTROL_OFF;
        }
    }

    public UsbSerialDevice getSerialDevice() {
        return serialDevice;
    }

    /**
     * Adds its own key before delegating, so the set ends up holding both this key and the base
     * class's "applicationStart".
     */
    @Override
    public Set<String> messageKeys(Set<String> messages) {
        messages.add("ftdiSendMessage");
        return super.messageKeys(messages);
    }

    @Override
    protected int obtainVendorId() {
        return vendorId;
    }

    @Override
    protected int obtainProductId() {
        return productId;
    }

    /**
     * The subclass hook runs while serialDevice is still set, so it can use getSerialDevice before
     * the port is closed; the raw connection is released last by the base class.
     */
    @Override
    protected void closeConnection() {
        deviceClosed();
        if (serialDevice != null) {
            serialDevice.close();
            serialDevice = null;
        }
        super.closeConnection();
    }

    protected abstract void deviceClosed();

    @Override
    protected void deviceFound(UsbDevice device) {

        if (Logging.hasDebugLogLevel()) {
            Logging.debug("New usb serialDevice found. Connect to device with parameters:");
            Logging.debug("BaudRate: " + baudRate);
            Logging.debug("DataBits: " + dataBits);
            Logging.debug("Parity: " + parityString);
            Logging.debug("StopBits: " + stopBits);
            Logging.debug("FlowControl: " + flowControlString);
        }

        // The connection field is assigned before the checks below, so it stays non-null even if
        // they return early; the base permission receiver then treats the device as already
        // connected.
        connection = usbManager.openDevice(device);
        serialDevice = UsbSerialDevice.createUsbSerialDevice(device, connection);
        if (serialDevice == null) {
            Logging.error("Device is no usb serial device.");
            return;
        }
        if (!serialDevice.open()) {
            Logging.error("Could not open usb serial device.");
            return;
        }
        serialDevice.setBaudRate(baudRate);
        serialDevice.setDataBits(dataBits);
        serialDevice.setParity(parity);
        serialDevice.setFlowControl(flowControl);
        serialDevice.setStopBits(stopBits);
        serialDevice.setFlowControl(flowControl);

        // Only reached when the port opened; the subclass receives it fully configured.
        deviceFound(serialDevice);
    }

    protected abstract void deviceFound(UsbSerialDevice serialDevice);

}
