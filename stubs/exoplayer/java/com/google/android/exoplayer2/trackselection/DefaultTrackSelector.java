/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.util.Util;

/**
 * Selects a video renderer's first group adaptively, and the track of an audio renderer's first
 * group in the preferred audio language (else its first track); a text renderer plays nothing. The
 * other parameters are kept as set.
 */
public class DefaultTrackSelector extends MappingTrackSelector {

    public static final class Parameters {

        public final String preferredAudioLanguage;
        public final String preferredTextLanguage;
        public final int maxVideoBitrate;

        Parameters(String preferredAudioLanguage, String preferredTextLanguage, int maxVideoBitrate) {
            this.preferredAudioLanguage = preferredAudioLanguage;
            this.preferredTextLanguage = preferredTextLanguage;
            this.maxVideoBitrate = maxVideoBitrate;
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder(this);
        }
    }

    public static final class ParametersBuilder {

        private String preferredAudioLanguage;
        private String preferredTextLanguage;
        private int maxVideoBitrate;

        private ParametersBuilder(Parameters initialValues) {
            preferredAudioLanguage = initialValues.preferredAudioLanguage;
            preferredTextLanguage = initialValues.preferredTextLanguage;
            maxVideoBitrate = initialValues.maxVideoBitrate;
        }

        public ParametersBuilder setPreferredAudioLanguage(String preferredAudioLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
            return this;
        }

        public ParametersBuilder setPreferredTextLanguage(String preferredTextLanguage) {
            this.preferredTextLanguage = preferredTextLanguage;
            return this;
        }

        public ParametersBuilder setMaxVideoBitrate(int maxVideoBitrate) {
            this.maxVideoBitrate = maxVideoBitrate;
            return this;
        }

        public Parameters build() {
            return new Parameters(preferredAudioLanguage, preferredTextLanguage, maxVideoBitrate);
        }
    }

    private final TrackSelection.Factory adaptiveTrackSelectionFactory;
    private Parameters parameters = new Parameters(null, null, Integer.MAX_VALUE);

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    @Override
    protected TrackSelection selectDefault(int rendererType, TrackGroupArray groups) {
        // Only the renderer's first group is looked at, while ExoPlayer's selector weighs every
        // group it is given.
        TrackGroup group = groups.get(0);
        if (rendererType == C.TRACK_TYPE_VIDEO) {
            // Every track of the group is kept and maxVideoBitrate is never applied, while
            // ExoPlayer's selector leaves out tracks above that limit or that the device cannot
            // play.
            int[] tracks = new int[group.length];
            for (int i = 0; i < tracks.length; i++) {
                tracks[i] = i;
            }
            return new AdaptiveTrackSelection(group, tracks);
        }
        if (rendererType == C.TRACK_TYPE_AUDIO) {
            for (int i = 0; i < group.length && parameters.preferredAudioLanguage != null; i++) {
                if (parameters.preferredAudioLanguage.equals(Util.normalizeLanguageCode(group.getFormat(i).language))) {
                    return new FixedTrackSelection(group, i);
                }
            }
            return new FixedTrackSelection(group, 0);
        }
        // Text and other renderers get no selection here, so preferredTextLanguage has no effect,
        // while ExoPlayer's selector picks a text track by language and flags.
        return null;
    }
}
