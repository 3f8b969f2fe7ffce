package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the USB serial library's device class, which no registry serves here; written from
 * FTDI's use, with only the members it calls. It drives an FTDI serial chip over the device
 * connection: the line settings go out as FTDI vendor control requests, and a reader thread takes
 * the bulk-in packets by USB requests, drops the two modem status bytes that start each one and
 * hands on the rest.
 */
public class UsbSerialDevice implements UsbSerialInterface {
    private static final int REQUEST_TYPE_OUT = 0x40;
    private static final int RESET = 0x00;
    private static final int SET_FLOW_CONTROL = 0x02;
    private static final int SET_BAUD_RATE = 0x03;
    private static final int SET_DATA = 0x04;
    private static final int FTDI_BASE_CLOCK = 3000000;
    private static final int TIMEOUT = 100;
    private static final int STATUS_BYTES = 2;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private int dataBits = DATA_BITS_8;
    private int parity = PARITY_NONE;
    private int stopBits = STOP_BITS_1;
    private volatile Thread reader;

    protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /**
     * Null without a device or a connection.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null || device.getInterfaceCount() == 0) {
            return null;
        }
        return new UsbSerialDevice(device, connection);
    }

    public boolean open() {
        usbInterface = device.getInterface(0);
        if (!connection.claimInterface(usbInterface, true)) {
            return false;
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = endpoint;
            }
        }
        return control(RESET, 0, 0) >= 0 && inEndpoint != null;
    }

    public void close() {
        reader = null;
        if (usbInterface != null) {
            connection.releaseInterface(usbInterface);
        }
    }

    public void setBaudRate(int baudRate) {
        int divisor = FTDI_BASE_CLOCK / baudRate;
        control(SET_BAUD_RATE, divisor & 0xFFFF, divisor >> 16);
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setData();
    }

    public void setParity(int parity) {
        this.parity = parity;
        setData();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setData();
    }

    public void setFlowControl(int flowControl) {
        int mode = flowControl == FLOW_CONTROL_RTS_CTS ? 0x01 : flowControl == FLOW_CONTROL_DSR_DTR ? 0x02 : flowControl == FLOW_CONTROL_XON_XOFF ? 0x04 : 0;
        control(SET_FLOW_CONTROL, 0, mode << 8);
    }

    /**
     * Reads on a thread of its own until close, one bulk-in packet per request, handing the data
     * of each to the callback.
     */
    public void read(final UsbReadCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                UsbRequest request = new UsbRequest();
                request.initialize(connection, inEndpoint);
                ByteBuffer packet = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
                while (reader == Thread.currentThread()) {
                    packet.clear();
                    if (!request.queue(packet) || connection.requestWait() != request) {
                        break;
                    }
                    if (packet.position() > STATUS_BYTES) {
                        callback.onReceivedData(Arrays.copyOfRange(packet.array(), STATUS_BYTES, packet.position()));
                    }
                }
                request.close();
            }
        }, "usb-serial-reader");
        thread.setDaemon(true);
        reader = thread;
        thread.start();
    }

    private void setData() {
        int stopBitsCode = stopBits == STOP_BITS_15 ? 1 : stopBits == STOP_BITS_2 ? 2 : 0;
        control(SET_DATA, dataBits | (parity << 8) | (stopBitsCode << 11), 0);
    }

    private int control(int request, int value, int index) {
        return connection.controlTransfer(REQUEST_TYPE_OUT, request, value, index, null, 0, TIMEOUT);
    }
}
