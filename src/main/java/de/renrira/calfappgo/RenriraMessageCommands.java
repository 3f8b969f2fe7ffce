/*
 * Holds string constants naming commands for API key updates, backend parameter reads and writes,
 * connection failures, native messages and switching between cloud and local backends; the private
 * constructor keeps the class from being instantiated.
 */
package de.renrira.calfappgo;

public final class RenriraMessageCommands {
    public static final String RENRIRA_APIKEY_UPDATE = "renriraApiKeyUpdate";
    /**
     * Values need not mirror constant names: this one is "renriraBackendParamRead", without
     * "Exchanger".
     */
    public static final String RENRIRA_BACKEND_PARAM_EXCHANGER_READ = "renriraBackendParamRead";
    /**
     * Pairs with the read command; its value likewise drops "Exchanger".
     */
    public static final String RENRIRA_BACKEND_PARAM_EXCHANGER_WRITE = "renriraBackendParamWrite";
    public static final String RENRIRA_CONNECTION_FAILED = "renriraConnectionFailed";
    public static final String RENRIRA_NATIVE_MESSAGE = "renriraNativeMessage";
    public static final String RENRIRA_SHOW_BACKEND_SWITCH_OVERLAY = "renriraShowBackendSwitchOverlay";
    public static final String RENRIRA_SWITCH_TO_CLOUD_BACKEND = "renriraSwitchToCloudBackend";
    public static final String RENRIRA_SWITCH_TO_LOCAL_BACKEND = "renriraSwitchToLocalBackend";

    private RenriraMessageCommands() {
    }
}
