/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.trackselection;

/** Selects tracks by the preferred languages and the maximum video bitrate of its parameters. */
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
}
