package de.wellavel.wallaby.android_lib.module;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Answers the modules' permission requests ("permissionRequestCall", "permissionRequestSMS",
 * "permissionRequestCamera", "permissionRequestWifiState") with "<request>Granted" or
 * "<request>Denied", carrying back the request's callerRequestCode. A permission already held is
 * answered at once; otherwise the activity asks for it, and its "permissionRequestResult" answers.
 * The activity asks for one set of permissions at a time, so further requests wait their turn; a
 * result without the permission (the request was interrupted) counts as denied.
 */
public class Permission extends ActivityMessageModule {
    private static final String CALLER_REQUEST_CODE = "callerRequestCode";
    private static final String REQUEST_CODE = "requestCode";
    private static final Map<String, String> PERMISSIONS = new HashMap<>();

    static {
        PERMISSIONS.put("permissionRequestCall", Manifest.permission.CALL_PHONE);
        PERMISSIONS.put("permissionRequestSMS", Manifest.permission.SEND_SMS);
        PERMISSIONS.put("permissionRequestCamera", Manifest.permission.CAMERA);
        PERMISSIONS.put("permissionRequestWifiState", Manifest.permission.ACCESS_WIFI_STATE);
    }

    private final Queue<PendingRequest> waitingRequests = new ConcurrentLinkedQueue<>();
    /**
     * The request the activity is asking for, or null.
     */
    private PendingRequest currentRequest;
    private int nextRequestCode = 1;

    public Permission(Activity activity, ModuleManager moduleManager, JsonData settings) {
        super(activity, moduleManager, settings);
    }

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.addAll(PERMISSIONS.keySet());
        messageKeys.add("permissionRequestResult");
        return super.messageKeys(messageKeys);
    }

    @Override
    public void message(String name, JsonData data) {
        if (name.equals("permissionRequestResult")) {
            PendingRequest request;
            synchronized (waitingRequests) {
                request = currentRequest;
                if (request == null || request.requestCode != data.obtainNonEmptyNumberWithPath(REQUEST_CODE, -1).intValue()) {
                    return;
                }
                currentRequest = null;
            }
            // The handler writes each permission's name as a path, so it is read back as one.
            answer(request, data.obtainNonEmptyBooleanWithPath(PERMISSIONS.get(request.name), false));
        } else {
            waitingRequests.add(new PendingRequest(name, data));
        }
        askNext();
    }

    /**
     * Answers the waiting requests whose permission is held, and has the activity ask for the
     * first one whose permission is not, unless it is asking already.
     */
    private void askNext() {
        final PendingRequest request;
        synchronized (waitingRequests) {
            while (currentRequest == null && !waitingRequests.isEmpty()) {
                PendingRequest next = waitingRequests.poll();
                if (activity.checkSelfPermission(PERMISSIONS.get(next.name)) == PackageManager.PERMISSION_GRANTED) {
                    answer(next, true);
                } else {
                    next.requestCode = nextRequestCode++;
                    currentRequest = next;
                }
            }
            request = currentRequest;
            if (request == null || request.asked) {
                return;
            }
            request.asked = true;
        }
        BaseApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                activity.requestPermissions(new String[]{PERMISSIONS.get(request.name)}, request.requestCode);
            }
        });
    }

    private void answer(PendingRequest request, boolean granted) {
        if (Logging.hasDebugLogLevel()) {
            Logging.debug(request.name + (granted ? ": granted." : ": denied."));
        }
        JsonData answer = new JsonData();
        String callerRequestCode = request.data.obtainStringWithPath(CALLER_REQUEST_CODE);
        if (callerRequestCode != null) {
            answer.writeValue(CALLER_REQUEST_CODE, callerRequestCode);
        }
        moduleManager.sendMessage(request.name + (granted ? "Granted" : "Denied"), answer);
    }

    private static class PendingRequest {
        private final String name;
        private final JsonData data;
        private int requestCode;
        private boolean asked;

        private PendingRequest(String name, JsonData data) {
            this.name = name;
            this.data = data;
        }
    }
}
