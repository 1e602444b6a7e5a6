/*
 * Maps each action name carried in JSON to a Java constant through Gson's SerializedName, so a
 * field of this type is read and written as the quoted string rather than the constant's
 * identifier. The wire strings are case-sensitive and follow no single style, mixing lowercase,
 * camelCase, underscores and a colon prefix, so each must be matched exactly. Gson yields null
 * rather than an error for an enum string it cannot map, so code that reads an Action from a
 * message has to handle a null value.
 */
package com.torlelin.cloud.v2.screen;

import com.google.gson.annotations.SerializedName;

/**
 * Constant identifiers can be renamed without changing the JSON form, but editing any annotation
 * string changes what peers must send and receive. No two constants may share a string, because
 * Gson looks constants up by it.
 */
public enum Action {
    @SerializedName("connectionEstablished")
    CONNECTION_ESTABLISHED,

    @SerializedName("mouseup")
    MOUSE_UP,

    @SerializedName("mousedown")
    MOUSE_DOWN,

    @SerializedName("mousemove")
    MOUSE_MOVE,

    @SerializedName("mousewheel")
    MOUSE_WHEEL,

    @SerializedName("keyup")
    KEYUP,

    @SerializedName("keydown")
    KEYDOWN,

    /**
     * keyDownRaw differs from keydown in case and suffix, yet the two stay distinct constants,
     * because the exact camelCase spelling is part of the wire contract.
     */
    @SerializedName("keyDownRaw")
    KEYDOWN_RAW,

    @SerializedName("keypress")
    KEYPRESS,

    @SerializedName("paste")
    PASTE,

    /**
     * An enum constant carries no payload, so any quality or refresh value these actions set has
     * to travel elsewhere in the message.
     */
    @SerializedName("setquality")
    SET_QUALITY,

    @SerializedName("setrefresh")
    SET_REFRESH,

    @SerializedName("setautorefresh")
    SET_REFRESH_AUTO,

    @SerializedName("getrefreshrate")
    GET_REFRESH_RATE,

    @SerializedName("startlog")
    START_LOG,

    @SerializedName("stoplog")
    STOP_LOG,

    @SerializedName("reportstartrecording")
    START_REPORT_RECORDING,

    @SerializedName("reportstoprecording")
    STOP_REPORT_RECORDING,

    @SerializedName("reportclear")
    CLEAR_REPORT,

    @SerializedName("reportsave")
    SAVE_REPORT,

    @SerializedName("startmonitor")
    START_MONITORING,

    @SerializedName("startrecordingwithlog")
    START_REPORT_WITH_LOG_RECORDING,

    @SerializedName("resetvideorecording")
    RESET_VIDEO_RECORDING,

    @SerializedName("stopmonitor")
    STOP_MONITORING,

    @SerializedName("startmonitorbattery")
    START_MONITORING_BATTERY,

    @SerializedName("stopmonitorbattery")
    STOP_MONITORING_BATTERY,

    @SerializedName("startnvstat")
    START_NVSTAT_COLLECTION,

    @SerializedName("stopnvstat")
    STOP_NVSTAT_COLLECTION,

    @SerializedName("nvapplyorcancelprofile")
    NV_APPLY_OR_CANCEL_PROFILE,

    /**
     * These three wire names use underscores, unlike the entries around them, and must be sent
     * exactly so.
     */
    @SerializedName("nv_pcap_start")
    NV_START_PCAP_CAPTURE,

    @SerializedName("nv_pcap_stop")
    NV_STOP_PCAP_CAPTURE,

    @SerializedName("nv_pcap_get_status")
    NV_GET_STATUS_PCAP_CAPTURE,

    @SerializedName("getcopycontent")
    GET_COPY_CONTENT,

    @SerializedName("tmWorkspaceToken")
    TM_GET_WORKSPACE_TOKEN,

    @SerializedName("simcardinfo")
    GET_SIM_CARD_INFO,

    @SerializedName("uploadapp")
    UPLOAD_APP,

    @SerializedName("installServerApp")
    INSTALL_SERVER_APP,

    @SerializedName("uninstallApp")
    UNINSTALL_APP,

    @SerializedName("launchServerApp")
    LAUNCH_SERVER_APP,

    @SerializedName("launchUrl")
    LAUNCH_URL,

    @SerializedName("keepdevice")
    KEEP_DEVICE,

    @SerializedName("release")
    RELEASE,

    @SerializedName("extendreservation")
    EXTEND_RESERVATION,

    @SerializedName("reportproblem")
    REPORT_PROBLEM,

    @SerializedName("clientviewportsize")
    SET_CLIENT_VIEWPORT_SIZE,

    @SerializedName("screenReceivedAck")
    SCREEN_RECEIVED_ACK,

    @SerializedName("startVideoRecording")
    START_VIDEO_RECORDING,

    @SerializedName("stopVideoRecording")
    STOP_VIDEO_RECORDING,

    @SerializedName("setmockauthreply")
    SET_MOCK_AUTH_REPLY,

    @SerializedName("setlocation")
    SET_LOCATION,

    @SerializedName("clearlocation")
    CLEAR_LOCATION,

    @SerializedName("simulatecapture")
    SIMULATE_CAPTURE,

    @SerializedName("setDevicePasscode")
    SET_DEVICE_PASSCODE,

    @SerializedName("clearDevicePasscode")
    CLEAR_DEVICE_PASSCODE,

    @SerializedName("getPasscodeInfo")
    GET_DEVICE_PASSCODE_INFO,

    @SerializedName("connectbluetooth")
    CONNECT_BLUETOOTH,

    @SerializedName("getbluetoothstate")
    GET_BLUETOOTH_STATE,

    @SerializedName("getVoiceOverStatus")
    GET_VOICE_OVER_STATE,

    @SerializedName("startaudioplay")
    START_AUDIO_PLAY,

    @SerializedName("startaudiorecord")
    START_AUDIO_RECORD,

    @SerializedName("stopaudioplay")
    STOP_AUDIO_PLAY,

    @SerializedName("stopaudiorecord")
    STOP_AUDIO_RECORD,

    @SerializedName("startaudiostream")
    START_AUDIO_STREAM,

    @SerializedName("stopaudiostream")
    STOP_AUDIO_STREAM,

    @SerializedName("reboot")
    REBOOT_DEVICE,

    @SerializedName("close_app")
    CLOSE_APP,

    @SerializedName("requestapplications")
    REQUEST_CLOUD_APPLICATIONS,

    @SerializedName("requestDeviceApplications")
    REQUEST_DEVICE_APPLICATIONS,

    @SerializedName("getdump")
    GET_DUMP,

    @SerializedName("getalldumps")
    GET_ALL_DUMPS,

    @SerializedName("getuniquexpath")
    GET_UNIQUE_XPATH,

    @SerializedName("switchtostaw")
    SWITCH_TO_STAW,

    @SerializedName("setApplicationInFocus")
    SET_APPLICAtION_ON_FOCUS,

    @SerializedName("shareViewLink")
    SHARE_VIEW_LINK,

    @SerializedName("getdeviceinstalledapplications")
    GET_DEVICE_INSTALLED_APPLICATIONS,

    @SerializedName("accessibilitystart")
    ACCESSIBILITY_START,

    @SerializedName("accessibilitystop")
    ACCESSIBILITY_STOP,

    @SerializedName("accessibilityprevious")
    ACCESSIBILITY_PREVIOUS,

    @SerializedName("accessibilitynext")
    ACCESSIBILITY_NEXT,

    @SerializedName("accessibilitypreform")
    ACCESSIBILITY_PREFORM,

    @SerializedName("fetchNetworkVirtualizationState")
    FETCH_NV_STATE,

    @SerializedName("requestNvWifissid")
    REQUEST_NV_WIFI_SSID,

    @SerializedName("rdbDownloadLink")
    RDB_DOWNLOAD_LINK,

    @SerializedName("harAvailability")
    GET_HAR_RECORDING_AVAILABILITY,

    @SerializedName("tunClientDownloadLink")
    TUN_CLIENT_DOWNLOAD_LINK,

    @SerializedName("stopNetworkTunnel")
    STOP_NETWORK_TUNNEL,

    /**
     * startTestRecording and stopTestRecording map to START_RECORDER and STOP_RECORDER, while the
     * same words prefixed with auto: map to START_TEST_RECORDING and STOP_TEST_RECORDING below, so
     * the prefix alone decides which constant a message gets.
     */
    @SerializedName("startTestRecording")
    START_RECORDER,

    @SerializedName("stopTestRecording")
    STOP_RECORDER,

    @SerializedName("auto:startTestRecording")
    START_TEST_RECORDING,

    @SerializedName("auto:stopTestRecording")
    STOP_TEST_RECORDING,

    @SerializedName("startTransaction")
    START_TRANSACTION,

    @SerializedName("stopTransaction")
    STOP_TRANSACTION,

    @SerializedName("saveTransaction")
    SAVE_TRANSACTION,

    /**
     * The wire name openPerformanceTransactionReport and the identifier GET_TRANSACTION_LINK
     * differ in wording, so search by the string when tracing messages.
     */
    @SerializedName("openPerformanceTransactionReport")
    GET_TRANSACTION_LINK,

    @SerializedName("getLangAndRegionInfo")
    GET_LANG_AND_REGION_INFO,

    @SerializedName("setLangAndRegion")
    SET_LANG_AND_REGION,

    @SerializedName("updateUserData")
    UPDATE_USER_DATA,

    @SerializedName("codeExport")
    CODE_EXPORT,

    @SerializedName("runTest")
    RUN_TEST,

    @SerializedName("stopTest")
    STOP_TEST,

    @SerializedName("subscribeAccessibility")
    SUBSCRIBE_ACCESSIBILITY_EVENTS,

    /**
     * As the last constant it has no trailing comma, so appending a new action means adding one
     * here.
     */
    @SerializedName("unsubscribeAccessibility")
    UNSUBSCRIBE_ACCESSIBILITY_EVENTS
}
