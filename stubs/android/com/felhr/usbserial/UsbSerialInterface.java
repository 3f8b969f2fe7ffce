package com.felhr.usbserial;

/**
 * Stand-in for the USB serial library's interface, which no registry serves here; written from
 * FTDI's use: the line setting codes and the read callback.
 */
public interface UsbSerialInterface {
    int DATA_BITS_5 = 5;
    int DATA_BITS_6 = 6;
    int DATA_BITS_7 = 7;
    int DATA_BITS_8 = 8;

    int STOP_BITS_1 = 1;
    int STOP_BITS_15 = 3;
    int STOP_BITS_2 = 2;

    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_MARK = 3;
    int PARITY_SPACE = 4;

    int FLOW_CONTROL_OFF = 0;
    int FLOW_CONTROL_RTS_CTS = 1;
    int FLOW_CONTROL_DSR_DTR = 2;
    int FLOW_CONTROL_XON_XOFF = 3;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
