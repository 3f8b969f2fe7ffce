/*
 * Runs repeated SSDP searches over Wi-Fi and forwards the collected device replies. A round starts
 * on an "ssdp" message or when connectivity reports CONNECTED: it opens or reuses a socket whose
 * background thread gathers matching replies, sends one search, and starts two timers. The
 * broadcast timer resends the search at growing intervals, and the response timer hands new
 * replies to sendResponse every two seconds. The listener thread appends to responses while timer
 * threads read and replace it, and oldResponses remembers what the round has already reported. A
 * disconnect or unload cancels both timers and closes the socket, which also ends the listener.
 */
package de.renrira.calfappgo.module;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.ActionSender;
import de.wellavel.wallaby.android_lib.utils.Logging;
import de.wellavel.wallaby.android_lib.utils.SimpleTimer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Searches the local Wi-Fi for devices by sending an SSDP M-SEARCH for "renrira:ta" and reports
 * the collected replies as "ssdpResponse" actions.
 */
public class SSDPDiscovery extends MessageModule {

    private static final String SSDP_RESPONSE = "ssdpResponse";
    private static final String SSDP = "ssdp";

    private static final String HTTP_200_OK = "HTTP/1.1 200 OK";
    private static final String RENRIRA_TA = "ST: renrira:ta";

    private static final String DEBUG_DATA = "HTTP/1.1 200 OK\nExt:\nCache Control: no-cache=\"Ext\", max-age = 300\nST: renrira:ta\nUSN: uuid:test-automat\nAL: <ta:control><http://10.111.1.44:8080\n\n____NEXT____\n";

    /**
     * The HOST header is completed at send time with the phone's Wi-Fi IPv4 address and
     * DISCOVER_MESSAGE_ROOT_DEVICE_APPENDIX, whose extra CRLF ends the request.
     */
    private static final String DISCOVER_MESSAGE_ROOT_DEVICE = "M-SEARCH * HTTP/1.1\r\n" +
            "ST: renrira:ta\r\n"+
            "MX: 3\r\n"+
            "MAN: \"ssdp:discover\"\r\n" +
            "HOST: ";

    private static final String DISCOVER_MESSAGE_ROOT_DEVICE_APPENDIX = ":8080\r\n\r\n";

    private static final String BROADCAST_ADDRESS = "255.255.255.255";

    private static final int BROADCAST_INTERVAL = 5 * 1000;
    private static final int RESPONSE_INTERVAL = 2 * 1000;
    private static final int PORT = 8080;

    private final String broadcastAddress;
    private final int broadcastPort;
    private MulticastSocket socket;
    private ActionSender actionSender;
    private BroadcastReceiver networkStateReceiver;

    /**
     * Delay until the next resend; it doubles after each timed send up to 30 s and returns to
     * BROADCAST_INTERVAL in cancelTimer.
     */
    private int broadcastInterval =  BROADCAST_INTERVAL;

    private SimpleTimer responseTimer;
    private SimpleTimer broadcastTimer;

    private List<String> responses;
    /**
     * Every reply already reported in the current round; null until the round's first report.
     */
    private List<String> oldResponses;

    public SSDPDiscovery(Application application, ModuleManager moduleManager, JsonData jsonData) throws InvalidModuleSettingsException {
        super(application, moduleManager, jsonData);
        this.responses = new ArrayList<>();
        actionSender = new ActionSender();
        // The broadcast goes to every host of the Wi-Fi unless a setting names another address.
        broadcastAddress = jsonData.obtainNonEmptyStringWithPath("broadcastAddress", BROADCAST_ADDRESS);
        broadcastPort = jsonData.obtainNonEmptyNumberWithPath("broadcastPort", PORT).intValue();
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add(SSDP);
        return super.messageKeys(keys);
    }

    @Override
    public void load() {
        super.load();
        registerToConnectionState();
    }

    @Override
    public void unload() {
        super.unload();
        cancelTimer();
        closeSocket();
        if (networkStateReceiver != null) {
            application.unregisterReceiver(networkStateReceiver);
            networkStateReceiver = null;
        }
    }

    @Override
    public void message(String key, JsonData payload) {
        // Only the "ssdp" key starts a round; the payload is not used.
        if(key.equals(SSDP)) {
            handleSSDPMessage();
        }
    }

    private void handleSSDPMessage() {
        // Without Wi-Fi this returns before touching timers or the socket, so a round already
        // running keeps going.
        if(!checkWifiOnAndConnected()) {
            return;
        }
        // Clearing the reported set makes the round's first report list every device again,
        // including ones sent before.
        this.oldResponses = null;
        cancelTimer();
        initializeSocket();
        // This first search runs while broadcastTimer is null, so it does not double the interval.
        // Timed sends then grow it 5000 → 10000 → 20000 → 30000 ms and stay at 30 s, giving
        // searches at 0, 5, 15, 35, 65, 95 s.
        sendSSDPBroadcast();
        updateBroadcastTimer(BROADCAST_INTERVAL);
        updateResponseTimer(RESPONSE_INTERVAL);
    }

    /**
     * Register to connectivity changes.
     */
    private void registerToConnectionState() {
        networkStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only DISCONNECTED and CONNECTED act; other states are just logged. CONNECTED on
                // a non-Wi-Fi network starts nothing, because handleSSDPMessage checks for Wi-Fi
                // first.
                NetworkInfo info = intent.getExtras().getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State state = info.getState();
                if(Logging.hasDebugLogLevel()) {
                    Logging.debug("Connectivity state changed to: " + state.toString());
                }
                if (state == NetworkInfo.State.DISCONNECTED) {
                    cancelTimer();
                    closeSocket();
                } else if (state == NetworkInfo.State.CONNECTED) {
                    handleSSDPMessage();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        application.registerReceiver(networkStateReceiver, filter);
    }

    /**
     * Synchronized because the response timer and a failed broadcast thread can both call it. The
     * round's first call adopts the current list and always sends, even an empty string when
     * nothing answered; later calls append only unreported replies and send nothing if none are
     * new. Each report lists the round's every reply: with A reported and B new it is
     * "A____NEXT____B____NEXT____".
     */
    private synchronized void sendResponse() {
        boolean send = false;

        if(oldResponses != null) {
            for(String response : responses) {
                if(!oldResponses.contains(response)) {
                    oldResponses.add(response);
                    send = true;
                }
            }
            if(!send) {
                return;
            }
        } else {
            oldResponses = responses;
        }
        StringBuffer sb = new StringBuffer();
        for(String device : oldResponses) {
            sb.append(device);
            if(device.indexOf("____NEXT____") == -1) {
                sb.append("____NEXT____");
            }
        }
        // A fresh list is started for the listener; after the first report the previous list lives
        // on as oldResponses.
        responses = new ArrayList<>();
        actionSender.sendActionWithPayloadMessage(SSDP_RESPONSE, sb.toString(), SSDP_RESPONSE, true);
    }

    private void cancelTimer() {
        if(responseTimer != null) {
            responseTimer.cancel();
            responseTimer = null;
        }
        if(broadcastTimer != null) {
            broadcastTimer.cancel();
            broadcastTimer = null;
            // The interval resets only when a broadcast timer existed, so the next round again
            // starts at 5 s.
            broadcastInterval = BROADCAST_INTERVAL;
        }
    }

    private void updateResponseTimer(int interval) {
        if(responseTimer != null) {
            responseTimer.cancel();
            responseTimer = null;
        }
        // Period and first delay are both interval, so reports repeat at that rate until
        // cancelTimer.
        responseTimer = new SimpleTimer();
        responseTimer.schedule(() -> {
            sendResponse();
        }, interval, interval);
    }

    private void updateBroadcastTimer(int interval) {
        if(broadcastTimer != null) {
            broadcastTimer.cancel();
            broadcastTimer = null;
        }
        // sendSSDPBroadcast calls this with the grown interval after every timed send, so each
        // timer instance usually fires once before being replaced.
        broadcastTimer = new SimpleTimer();
        if(Logging.hasDebugLogLevel()) {
            Logging.debug("Send next ssdp broadcast in: " + interval);
        }
        broadcastTimer.schedule(() -> {
            sendSSDPBroadcast();
        }, interval, interval);
    }


    private void initializeSocket() {
        // An open socket is kept, so a new round reuses it and its listener thread instead of
        // starting a second one.
        if(socket != null && !socket.isClosed())  {
            return;
        }
        try {
            createSocket();
        } catch (IOException e) {
            Logging.error("Could not create socket: " + e.getMessage());
            closeSocket();
            return;
        }
        new Thread(() -> {
            try {
                listenForResponse();
            } catch (IOException e) {
                // Listening ends when the socket is closed or missing.
            }
        }).start();
    }

    private void createSocket() throws IOException {
        if(Logging.hasDebugLogLevel()) {
            Logging.debug("Create new socket.");
        }

        // Port 8080 is bound when the probe finds it free, otherwise the system picks a free port;
        // searches leave from this socket, so replies to the sender's port reach the listener.
        if(available(PORT)) {
            this.socket = new MulticastSocket(PORT);
        } else {
            this.socket = new MulticastSocket(0);
        }
        this.socket.setReuseAddress(true);
        // Broadcast permission is needed to send to 255.255.255.255.
        this.socket.setBroadcast(true);
    }

    private void closeSocket() {
        if(Logging.hasDebugLogLevel()) {
            Logging.debug("Close socket.");
        }
        if(socket != null) {
            socket.close();
            socket = null;
        }
    }

    private void listenForResponse() throws IOException {
        while(true) {
            // A fresh 8192-byte buffer for each datagram; a longer datagram is cut to that size.
            byte[] buff = new byte[8192];
            DatagramPacket packet = new DatagramPacket(buff, buff.length);
            // Throws once closeSocket has cleared the field.
            if(socket == null) {
                throw new IOException("No socket available.");
            }
            socket.receive(packet);
            String str = new String(packet.getData(),0,packet.getLength());
            // Only 200 OK replies for "renrira:ta" are kept. Duplicates are dropped, so a device
            // that answers repeatedly is listed once.
            if (str.startsWith(HTTP_200_OK) && str.contains(RENRIRA_TA)) {
                // remove DATE line, otherwise every response will be sent to the frontend.
                str = removeDate(str);
                if(!responses.contains(str)) {
                    responses.add(str);
                }
            }
        }
    }

    // remove the date header var, cause every response is unique.
    private String removeDate(String response) {
        // Only lines starting exactly with "DATE: " (upper case, with the space) are dropped.
        // split discards trailing empty strings, so a reply's closing blank lines go too; every
        // reply passes through here, so repeats from one device still compare equal.
        List<String> parameters = Arrays.asList(response.split("\r\n"));
        StringBuilder stringBuilder = new StringBuilder();
        for(int i = 0; i < parameters.size(); i++) {
            if(!parameters.get(i).startsWith("DATE: ")) {
                stringBuilder.append(parameters.get(i));
            }
            if(i != parameters.size()-1) {
                stringBuilder.append("\r\n");
            }
        }
        return stringBuilder.toString();
    }

    private void sendSSDPBroadcast()  {
        // Without an open socket nothing is sent and the interval does not grow.
        if(socket == null || socket.isClosed()) {
            return;
        }
        // The send runs on its own thread because this may be called on the main thread, for
        // example from the connectivity receiver, where Android forbids network I/O.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    InetAddress group = InetAddress.getByName(broadcastAddress);
                    String ip = obtainIpAddress();
                    if(ip == null || ip.isEmpty()) {
                        Logging.error("NO IP!");
                        return;
                    }
                    byte[] msg = (DISCOVER_MESSAGE_ROOT_DEVICE + ip + DISCOVER_MESSAGE_ROOT_DEVICE_APPENDIX).getBytes("UTF-8");
                    DatagramPacket packet = new DatagramPacket(msg, msg.length, group, broadcastPort);
                    if(Logging.hasDebugLogLevel()) {
                        Logging.debug("Sending ssdp broadcast.");
                    }
                    if(socket == null) {
                        Logging.error("Broadcast failed. Socket not initialized.");
                        return;
                    }
                    socket.send(packet);
                } catch (IOException e) {
                    Logging.error("Broadcast failed");
                    // A failed send reports the replies gathered so far at once instead of waiting
                    // for the response timer.
                    sendResponse();
                }
            }
        }).start();
        // The interval grows right away on the calling thread, before the send finishes.
        if(broadcastTimer != null) {
            broadcastInterval = Math.min(broadcastInterval*2, 1000 * 30);
            updateBroadcastTimer(broadcastInterval);
        }
    }

    private String obtainIpAddress() {
        WifiManager wm = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
    }

    private boolean checkWifiOnAndConnected() {
        ConnectivityManager connManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // Only an active Wi-Fi network passes; mobile data or no network stops the round before it
        // starts.
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            if(Logging.hasDebugLogLevel()) {
                Logging.debug("WIFI connected");
            }
            return true;
        } else {
            if(Logging.hasDebugLogLevel()) {
                Logging.debug("WIFI NOT connected");
            }
            return false;
        }
    }

    public static boolean available(int port) {
        // Probes the port by binding a throwaway socket, which try-with-resources closes at once;
        // a failed bind means the port is taken.
        try (DatagramSocket ds = new DatagramSocket(port)) {
            ds.setReuseAddress(true);
            return true;
        } catch (IOException e) {
        }
        return false;
    }
}
