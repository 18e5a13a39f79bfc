/*
 * Turns ExoPlayer load and playback errors into JSON strings that use the code, url, httpCode,
 * message and nativeMessage keys defined in NeuC. Both methods fill the same five keys. url and
 * httpCode stay empty strings unless they are known. If filling throws, the trace is printed and
 * the object is returned with whatever keys were already put.
 */
package com.garlavo.media.neuplayer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;

import org.json.JSONObject;

final class ConvertErrorMessage {
    /**
     * Only dataSpec, dataType and error are read; the other parameters are ignored.
     */
    static String FromLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason,
                                Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
                                long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
        String url = "";
        String httpCode = "";

        if (dataSpec != null) {
            url = dataSpec.uri.toString();
        }
        // The HTTP status is filled only for an InvalidResponseCodeException; for example, a 404
        // response gives httpCode "404".
        if (error instanceof HttpDataSource.InvalidResponseCodeException) {
            httpCode = String.valueOf(((HttpDataSource.InvalidResponseCodeException)error).responseCode);
        }

        // Names the kind of data that failed to load, and this label is later prefixed to the
        // exception text.
        String nativeMessage = "";
        if (dataType == C.DATA_TYPE_MEDIA) {
            nativeMessage = "DATA_TYPE_MEDIA";
        } else if (dataType == C.DATA_TYPE_MEDIA_INITIALIZATION) {
            nativeMessage = "DATA_TYPE_MEDIA_INITIALIZATION";
        } else if (dataType == C.DATA_TYPE_DRM) {
            nativeMessage = "DATA_TYPE_DRM";
        } else if (dataType == C.DATA_TYPE_MANIFEST) {
            nativeMessage = "DATA_TYPE_MANIFEST";
        } else if (dataType == C.DATA_TYPE_TIME_SYNCHRONIZATION) {
            nativeMessage = "DATA_TYPE_TIME_SYNCHRONIZATION";
        } else {
            nativeMessage = "DATA_TYPE_UNKNOWN";
        }

        JSONObject errorMSG = new JSONObject();
        try {
            // The code is always the source type, written as a decimal string, so 0x2710 becomes
            // "10000".
            errorMSG.put(NeuC.QOSTYPESTRING, String.valueOf(NeuC.QOSTYPESOURCE));
            errorMSG.put(NeuC.QOSURLSTRING, url);
            errorMSG.put(NeuC.QOSHTTPCODESTRING, httpCode);
            errorMSG.put(NeuC.QOSMESSAGESTRING, error.getLocalizedMessage());
            // Yields, for example, "DATA_TYPE_MANIFEST: " followed by the exception's toString().
            nativeMessage += ": " +  error.toString();
            errorMSG.put(NeuC.QOSNATIVEMESSAGESTRING, nativeMessage);
        } catch(Exception e1) {
            e1.printStackTrace();
        }

        return errorMSG.toString();
    }

    static String FromPlayerError(ExoPlaybackException error) {
        // A null error produces an empty JSON object, "{}".
        if (error == null) {
            JSONObject errorMSG = new JSONObject();
            return errorMSG.toString();
        }

        String nativeMessage = "";
        String url = "";
        String httpCode = "";
        int errorCode;
        // Maps the playback error type to a QoS code and label. Only source errors are checked for
        // an HTTP status, and url is never filled on this path.
        if (error.type == ExoPlaybackException.TYPE_SOURCE) {
            nativeMessage = "ExoPlaybackException.TYPE_SOURCE";
            errorCode = NeuC.QOSTYPESOURCE;

            // The HTTP status is read from the cause, but only when the cause is an
            // InvalidResponseCodeException.
            Throwable exception = error.getCause();
            if (exception instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException cause = (HttpDataSource.InvalidResponseCodeException) exception;
                httpCode = String.valueOf(cause.responseCode);
            }
        } else if (error.type == ExoPlaybackException.TYPE_RENDERER) {
            nativeMessage = "ExoPlaybackException.TYPE_RENDERER";
            errorCode = NeuC.QOSTYPERENDER;
        } else if (error.type == ExoPlaybackException.TYPE_UNEXPECTED) {
            nativeMessage = "ExoPlaybackException.TYPE_UNEXPECTED";
            errorCode = NeuC.QOSTYPEUNEXPECTED;
        } else {
            nativeMessage = "ExoPlaybackException.TYPE_UNKNOWN";
            errorCode = NeuC.QOSTYPEUNKNOWN;
        }

        JSONObject errorMSG = new JSONObject();
        try {
            errorMSG.put(NeuC.QOSTYPESTRING, String.valueOf(errorCode));
            errorMSG.put(NeuC.QOSURLSTRING, url);
            errorMSG.put(NeuC.QOSHTTPCODESTRING, httpCode);
            // If getCause() returns null, the exception thrown here is caught below, and the
            // result holds only code, url and httpCode.
            errorMSG.put(NeuC.QOSMESSAGESTRING, error.getCause().getLocalizedMessage());
            nativeMessage += ": " + error.getCause().toString();
            errorMSG.put(NeuC.QOSNATIVEMESSAGESTRING, nativeMessage);
        } catch(Exception e1) {
            e1.printStackTrace();
        }

        return errorMSG.toString();
    }
}
