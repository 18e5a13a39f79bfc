/*
 * Serializable list item pairing a display name with one of an audio track, text track or quality
 * level; the constructor used decides which one is set. Being Serializable lets a list of these
 * travel through the selector fragment's argument Bundle.
 */
package com.garlavo.media.tv.data;

import com.garlavo.media.core.model.AudioTrack;
import com.garlavo.media.core.model.QualityLevel;
import com.garlavo.media.core.model.TextTrack;

import java.io.Serializable;

public class VideoAttributeData implements Serializable {

    private String displayName;

    private QualityLevel qualityLevel;

    private AudioTrack audioTrack;

    private TextTrack textTrack;

    public VideoAttributeData(AudioTrack audioTrack, String displayName) {
        this.audioTrack = audioTrack;
        this.displayName = displayName;
    }

    public VideoAttributeData(TextTrack textTrack, String displayName) {
        this.textTrack = textTrack;
        this.displayName = displayName;
    }

    public VideoAttributeData(QualityLevel qualityLevel, String displayName) {
        this.qualityLevel = qualityLevel;
        this.displayName = displayName;
    }

    /**
     * Checks the audio track first, then the text track, then the quality level, and turns the
     * first non-null one's identifier into a String by concatenation. For example, a text track
     * with identifier 3 gives "3". With no field set it falls back to an empty string.
     */
    public String getId() {
        return audioTrack != null ?
                audioTrack.identifier + "" : textTrack != null ?
                textTrack.identifier + "" : qualityLevel != null ?
                qualityLevel.identifier + "" : "";
    }

    public String getDisplayName() {
        return displayName;
    }
    public QualityLevel getQualityLevel() {
        return qualityLevel;
    }

    public AudioTrack getAudioTrack() {
        return audioTrack;
    }

    public TextTrack getTextTrack() {
        return textTrack;
    }

}
