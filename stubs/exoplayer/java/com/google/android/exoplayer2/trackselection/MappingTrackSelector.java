/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 * The sources of this stand-in expose no track groups, so no renderer gets a selection; the
 * overrides and disabled renderers are kept as set.
 */
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector {

    /** The track groups mapped to each renderer. */
    public static final class MappedTrackInfo {

        public final int length;
        private final TrackGroupArray[] trackGroups;

        MappedTrackInfo(TrackGroupArray[] trackGroups) {
            this.trackGroups = trackGroups;
            this.length = trackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }
    }

    /** Plays the given tracks of one group instead of the default choice. */
    public static final class SelectionOverride {

        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }

    private final SparseBooleanArray rendererDisabledFlags = new SparseBooleanArray();
    private final SparseArray<SelectionOverride> selectionOverrides = new SparseArray<>();
    private MappedTrackInfo currentMappedTrackInfo;

    public final void setRendererDisabled(int rendererIndex, boolean disabled) {
        rendererDisabledFlags.put(rendererIndex, disabled);
    }

    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        selectionOverrides.put(rendererIndex, override);
    }

    public final void clearSelectionOverrides(int rendererIndex) {
        selectionOverrides.remove(rendererIndex);
    }

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    /** Stand-in: maps the given groups of each renderer and returns their (empty) selections. */
    public final TrackSelectionArray selectTracks(TrackGroupArray[] rendererTrackGroups) {
        currentMappedTrackInfo = new MappedTrackInfo(rendererTrackGroups);
        return new TrackSelectionArray(new TrackSelection[rendererTrackGroups.length]);
    }
}
