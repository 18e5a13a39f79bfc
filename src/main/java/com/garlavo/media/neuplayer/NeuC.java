package com.garlavo.media.neuplayer;

import java.util.UUID;

/**
 * Shared constants for track sentinels, DRM schemes and QoS error reporting.
 */
public final class NeuC {
    public static final int TYPE_GARLAVO_OFFLINE_MP4 = 100;

    // Switch mode
    public static final int SWITCHMODEAUTO = 1;
    public static final int SWITCHMODEFIX = 2;

    /**
     * These match the sentinel indices used by TracksHelper and by TrackFormat.toString.
     */
    public static final int AUTO_SWITCH_GROUP_INDEX = 1024;
    public static final int AUTO_SWITCH_TRACK_INDEX = 1024;
    public static final int DISABLE_GROUP_INDEX = 2048;
    public static final int DISABLE_TRACK_INDEX = 2048;


    /**
     * Key systems accessed through {@code MediaDrm#isCryptoSchemeSupported(UUID)}.
     */
    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    /**
     * Both UUIDs are passed to MediaDrm scheme support checks.
     */
    public static final UUID PLAYREADY_UUID = new UUID(0x9A04F07998404286L, 0xAB92E65BE0885F95L);

    // Qos: Quality of Service Codes
    static final int QOSTYPESOURCE = 0x2710;         // Source Error, HTTP Error code in error
    static final int QOSTYPERENDER = 0x4E20;         // Render Error
    static final int QOSTYPEUNEXPECTED = 0x7530;     // Unexpected Error
    static final int QOSTYPEUNKNOWN = 0x15F90;         //Unknown Error

    // Qos: Qos Json Strings
    static final String QOSTYPESTRING = "code";                 // the final code here is qos code
    static final String QOSURLSTRING = "url";                   // the resource url failed
    static final String QOSHTTPCODESTRING = "httpCode";         // Http Code
    static final String QOSMESSAGESTRING = "message";           // Player Message to customer
    static final String QOSNATIVEMESSAGESTRING = "nativeMessage";  // Player Message for debugging
}
