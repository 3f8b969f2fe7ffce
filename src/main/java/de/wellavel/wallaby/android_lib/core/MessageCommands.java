/*
 * Defines the string keys under which ModuleManager routes messages. Modules return the keys they
 * want from messageKeys, and sendMessage looks receivers up by exact, case-sensitive string
 * equality. Only a constant's value matters for delivery, not its name. Changing a value moves
 * every sender and receiver that uses the constant together, while any code that writes the raw
 * string instead would stop matching. The class holds nothing but constants.
 */
package de.wellavel.wallaby.android_lib.core;

public final class MessageCommands {

    /**
     * Private, so the class is never instantiated and the constants are reached through the class
     * name.
     */
    private MessageCommands() {}

    /**
     * These two keys have different values, so a module registered for one is not called for
     * messages sent under the other.
     */
    public static final String MESSAGE_FTDI_SEND_MESSAGE      = "ftdiSendMessage";
    public static final String MESSAGE_FTDI_MESSAGE_RECEIVED  = "ftdiMessageReceived";

    public static final String MESSAGE_ALERT                  = "alert";

    /**
     * The WLAN status key is separate from the Bluetooth keys that follow.
     */
    public static final String MESSAGE_WLAN_STATUS            = "wlanStatus";
    /**
     * Each of the four Bluetooth states below has its own key, so a module that wants every
     * transition has to add all four to the set it returns from messageKeys.
     */
    public static final String MESSAGE_BLUETOOTH_STATE_TURNING_ON = "bluetoothStateTurningOn";
    public static final String MESSAGE_BLUETOOTH_STATE_ON         = "bluetoothStateon";
    public static final String MESSAGE_BLUETOOTH_STATE_TURNING_OFF = "bluetoothStateTurningOff";
    public static final String MESSAGE_BLUETOOTH_STATE_OFF        = "bluetoothStateOff";
    public static final String MESSAGE_PROMPT                 = "prompt";

    /**
     * The battery status key stands alone and is unrelated to the transfer keys below it.
     */
    public static final String MESSAGE_BATTERY_STATUS         = "batteryStatus";
    /**
     * Transfer keys are split per stage (request, progress, finished, cancel and, for downloads,
     * header and start), so registering for one stage delivers none of the others.
     */
    public static final String MESSAGE_UPLOAD_FILE_PROGRESS   = "uploadFileProgress";
    public static final String MESSAGE_UPLOAD_FILE_REQUEST    = "uploadFileRequest";
    public static final String MESSAGE_UPLOAD_FILE_FINISHED   = "uploadFileFinished";
    public static final String MESSAGE_DOWNLOAD_FILE_HEADER   = "downloadFileHeader";
    public static final String MESSAGE_DOWNLOAD_FILE_FINISHED = "downloadFileFinished";
    public static final String MESSAGE_DOWNLOAD_FILE_PROGRESS = "downloadFileProgress";
    public static final String MESSAGE_DOWNLOAD_FILE_REQUEST  = "downloadFileRequest";
    /**
     * The fetch-and-unpack group has a base key plus finished and failed keys, but no progress
     * key.
     */
    public static final String MESSAGE_FETCH_AND_UNPACK       = "fetchAndUnpack";
    public static final String MESSAGE_FETCH_AND_UNPACK_FINISHED  = "fetchAndUnpackFinished";
    public static final String MESSAGE_FETCH_AND_UNPACK_FAILED    = "fetchAndUnpackFailed";
    public static final String MESSAGE_DOWNLOAD_FILE_START    = "downloadFileStart";
    /**
     * The constant is named DISCARD but its value is downloadFileCancel; routing uses the value,
     * so this is the string that senders and receivers of the constant exchange.
     */
    public static final String MESSAGE_DOWNLOAD_FILE_DISCARD  = "downloadFileCancel";
    public static final String MESSAGE_UPLOAD_FILE_CANCEL     = "uploadFileCancel";
    /**
     * Loading a layout and loading a layout extension use two different keys.
     */
    public static final String MESSAGE_LOAD_LAYOUT            = "loadLayout";
    public static final String MESSAGE_LOAD_LAYOUT_EXTENSION  = "loadLayoutExtension";

    /**
     * RECORD_VIDEO_START and RECORD_VIDEO_STARTED differ by two letters but are separate keys, as
     * are STOP and FINISHED, so a command and its confirmation reach different registrations.
     */
    public static final String MESSAGE_RECORD_VIDEO_START     = "recordVideoStart";
    public static final String MESSAGE_RECORD_VIDEO_STARTED   = "recordVideoStarted";
    public static final String MESSAGE_RECORD_VIDEO_STOP      = "recordVideoStop";
    public static final String MESSAGE_RECORD_VIDEO_FINISHED  = "recordVideoFinished";
    public static final String MESSAGE_RECORD_VIDEO_ERROR     = "recordVideoError";

    public static final String MESSAGE_NEW_SETTINGS           = "newSettings";
    public static final String MESSAGE_MESSAGE                = "message";
    public static final String MESSAGE_ACTION                 = "action";
    public static final String MESSAGE_ACTION_NOT_FOUND       = "actionNotFound";
    public static final String MESSAGE_SCREEN                 = "screen";
    public static final String MESSAGE_CALL                   = "call";
    public static final String MESSAGE_SMS                    = "sms";
    public static final String MESSAGE_DATABASE_CORRUPT_DROP_TABLE = "databaseCorruptDropTable";
    /**
     * This key and CONFIGURATION_CHANGED further down have different values, so a receiver of one
     * is not called for the other.
     */
    public static final String MESSAGE_CONFIGURATION_CHANGE   = "configurationChange";
    public static final String MESSAGE_RFID_SCANNED           = "rfidScanned";
    public static final String MESSAGE_BARCODE_SCANNED        = "barcodeScanned";
    /**
     * These two keyboard keys are separate from the keyboardWill and keyboardDid keys declared at
     * the end of the class.
     */
    public static final String MESSAGE_KEYBOARD_SHOW          = "keyboardShow";
    public static final String MESSAGE_KEYBOARD_HIDE          = "keyboardHide";
    public static final String MESSAGE_TRIGGER                = "trigger";
    public static final String MESSAGE_EVENT                  = "event";
    public static final String MESSAGE_END                    = "end";
    /**
     * memoryWarning and rawMemoryWarning, declared further down, are independent keys with
     * separate receiver sets.
     */
    public static final String MESSAGE_MEMORY_WARNING         = "memoryWarning";
    public static final String MESSAGE_OPEN_URL               = "openURL";
    public static final String MESSAGE_OPEN_CALENDAR          = "openCalendar";
    public static final String MESSAGE_SCAN                   = "scan";
    public static final String MESSAGE_REQUEST_ORIENTATION    = "requestOrientation";
    public static final String MESSAGE_OPEN_MENU              = "openMenu";
    public static final String MESSAGE_CLOSE_MENU             = "closeMenu";
    public static final String MESSAGE_TOGGLE_MENU            = "toggleMenu";
    /**
     * Each open request (URL, calendar, PDF) has its own key rather than one shared key with a
     * type field.
     */
    public static final String MESSAGE_OPEN_PDF               = "openPDF";
    public static final String MESSAGE_PLAY_SOUND             = "playSound";
    public static final String MESSAGE_NEW_CONTEXT            = "newContext";
    public static final String MESSAGE_LOCALS_UPDATE          = "localsUpdate";
    public static final String MESSAGE_TICK                   = "tick";
    public static final String MESSAGE_CONTEXT_UPDATE         = "contextUpdate";
    public static final String MESSAGE_INTERACTION_UPDATE     = "interactionUpdate";
    public static final String MESSAGE_INTERACTION_VALUE_UPDATE = "interactionValueUpdate";
    public static final String MESSAGE_LAYOUT_READY           = "layoutReady";
    public static final String MESSAGE_TAKE_SCREENSHOT        = "takeScreenshot";
    public static final String MESSAGE_TAKE_SCREENSHOT_RESULT = "takeScreenshotResult";
    public static final String MESSAGE_ACTIVITY_RESULT        = "activityResult";
    public static final String MESSAGE_LAYOUT_IS_SHOWN       = "layoutIsShown";
    /**
     * connect, reconnect, connected, disconnected and connectionError are five distinct keys; a
     * module tracking all connection changes has to list each of them.
     */
    public static final String MESSAGE_CONNECTED             = "connected";
    public static final String MESSAGE_RECONNECT             = "reconnect";
    public static final String MESSAGE_CONNECT               = "connect";
    public static final String MESSAGE_DISCONNECTED          = "disconnected";
    public static final String MESSAGE_CONNECTION_ERROR      = "connectionError";
    public static final String MESSAGE_INCOMPATIBLE_VERSION  = "incompatibleVersion";
    /**
     * The send key and its success key are separate, so a sender has to register for the success
     * key to be called for it.
     */
    public static final String MESSAGE_WEBSOCKET_LIGHT_SEND  = "websocketLightSend";
    public static final String MESSAGE_WEBSOCKET_LIGHT_SEND_SUCCESS  = "websocketLightSendSuccess";
    /**
     * This is the counterpart of CONFIGURATION_CHANGE above: a different value and therefore a
     * different receiver set.
     */
    public static final String MESSAGE_CONFIGURATION_CHANGED  = "configurationChanged";
    public static final String MESSAGE_RELOAD_SCREEN          = "reloadScreen";
    public static final String MESSAGE_RECONFIGURE_SCREEN     = "reconfigureScreen";
    public static final String MESSAGE_PREPARE_RECONFIGURE_SCREEN     = "prepareReconfigureScreen";
    public static final String MESSAGE_SETTINGS_SCAN_SHOW = "settingsScanShow";
    public static final String MESSAGE_SETTINGS_SCAN_HIDE = "settingsScanHide";
    public static final String MESSAGE_WRITE_CONTEXT = "writeContext";
    public static final String MESSAGE_BACKEND_EMPTY_QUEUE = "backendEmptyQueue";
    public static final String MESSAGE_BACKEND_RESTART = "backendRestart";
    public static final String MESSAGE_BACKEND_RESPONSE_RECEIVED = "backendResponseReceived";
    /**
     * Both backend request constants end in SEND while their values use the word Sent; code that
     * matches on the string has to use the value as written here.
     */
    public static final String MESSAGE_BACKEND_REQUEST_SEND = "backendRequestSent";
    public static final String MESSAGE_BACKEND_REQUEST_SEND_FAILED = "backendRequestSentFailed";
    /**
     * ModuleManager.reloadModule sends moduleWillReload and then applicationPause before
     * rebuilding modules, and applicationResume and then moduleDidReload afterwards;
     * applicationStart and applicationDestroy are not sent on that path.
     */
    public static final String MESSAGE_APPLICATION_RESUME = "applicationResume";
    public static final String MESSAGE_MODULE_WILL_RELOAD = "moduleWillReload";
    public static final String MESSAGE_MODULE_DID_RELOAD = "moduleDidReload";
    public static final String MESSAGE_APPLICATION_PAUSE = "applicationPause";
    public static final String MESSAGE_APPLICATION_DESTROY = "applicationDestroy";
    public static final String MESSAGE_APPLICATION_START = "applicationStart";
    /**
     * The loadFile keys form their own request, progress, finished and cancel group, separate from
     * the upload and download keys.
     */
    public static final String MESSAGE_LOAD_FILE_PROGRESS = "loadFileProgress";
    public static final String MESSAGE_LOAD_FILE_REQUEST = "loadFileRequest";
    public static final String MESSAGE_LOAD_FILE_FINISHED = "loadFileFinished";
    public static final String MESSAGE_RAW_MEMORY_WARNING = "rawMemoryWarning";
    public static final String MESSAGE_LOAD_FILE_REQUEST_CANCEL = "loadFileRequestCancel";
    public static final String MESSAGE_UNEXPECTED_ERROR = "unexpectedError";
    public static final String MESSAGE_ACTIVATE_NOTIFICATION = "activateNotification";
    public static final String MESSAGE_BACK_PRESSED = "backPressed";
    public static final String MESSAGE_SWITCH_TORCH_OFF = "switchTorchOff";
    public static final String MESSAGE_SWITCH_TORCH_ON = "switchTorchOn";
    /**
     * The four keyboard Will and Did keys are distinct from each other and from keyboardShow and
     * keyboardHide.
     */
    public static final String MESSAGE_KEYBOARD_DID_SHOW = "keyboardDidShow";
    public static final String MESSAGE_KEYBOARD_DID_HIDE = "keyboardDidHide";
    public static final String MESSAGE_KEYBOARD_WILL_HIDE = "keyboardWillHide";
    public static final String MESSAGE_KEYBOARD_WILL_SHOW= "keyboardWillShow";
    public static final String MESSAGE_CLOSE_APPLICATION_OPEN_LAUNCHER= "closeApplicationOpenLauncher";

}
