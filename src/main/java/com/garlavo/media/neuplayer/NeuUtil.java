/*
 * Static helpers that turn NeuPlayer settings and formats into ExoPlayer track selector
 * parameters, content types and display names.
 */
package com.garlavo.media.neuplayer;

import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.Util;

import java.util.Locale;

/**
 * Conversions between NeuPlayer's types and the player's.
 */
final class NeuUtil {

    private NeuUtil() {}

    /**
     * The track selector parameters with the preferred languages and maximum bitrate of the given
     * NeuParameter; no bitrate limit (-1) means none.
     */
    static DefaultTrackSelector.Parameters ConvertNeuParameterToExoParameter(NeuParameter neuParameter,
                                                                            DefaultTrackSelector.Parameters parameters) {
        // Starts from the given parameters so all their other settings stay; a bitrate of zero or
        // less becomes Integer.MAX_VALUE, which sets no cap.
        return parameters.buildUpon()
                .setPreferredAudioLanguage(neuParameter.preferredAudioLanguage)
                .setPreferredTextLanguage(neuParameter.preferredTextLanguage)
                .setMaxVideoBitrate(neuParameter.maxStreamBitrate > 0 ? neuParameter.maxStreamBitrate : Integer.MAX_VALUE)
                .build();
    }

    @C.ContentType
    static int inferContentType(String dotExtension) {
        // Delegates to ExoPlayer's Util, which gives a C.TYPE_* value for the extension.
        return Util.inferContentType(dotExtension);
    }

    /**
     * A name for a track picker: size, bitrate and language, those known, joined with ", ".
     * Example: "1280x720, 2.50 Mbit, eng".
     */
    static String buildTrackName(Format format) {
        StringBuilder name = new StringBuilder();
        if (format.width > 0 && format.height > 0) {
            name.append(format.width).append('x').append(format.height);
        }
        if (format.bitrate > 0) {
            // The bitrate in bits per second is shown in megabits with two decimals: 2500000 gives
            // 2.50 Mbit.
            append(name, String.format(Locale.US, "%.2f Mbit", format.bitrate / 1000000f));
        }
        // The undetermined code und is left out, like a missing language.
        if (!TextUtils.isEmpty(format.language) && !"und".equals(format.language)) {
            append(name, format.language);
        }
        // A format with none of the three parts known is named unknown.
        return name.length() == 0 ? "unknown" : name.toString();
    }

    private static void append(StringBuilder name, String part) {
        if (name.length() > 0) {
            name.append(", ");
        }
        name.append(part);
    }
}
