/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 * It maps a source's track groups to the renderers by type (a group's MIME type: video/...,
 * audio/...) and selects each renderer's tracks: none for a disabled renderer, its override if it
 * has one, else the subclass's choice. A changed override or disabled renderer has the player
 * select again.
 */
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.List;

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
    private Runnable invalidationListener;

    /** Stand-in: what the player runs when its tracks are to be selected again. */
    public final void init(Runnable invalidationListener) {
        this.invalidationListener = invalidationListener;
    }

    public final void setRendererDisabled(int rendererIndex, boolean disabled) {
        if (rendererDisabledFlags.get(rendererIndex) != disabled) {
            rendererDisabledFlags.put(rendererIndex, disabled);
            invalidate();
        }
    }

    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        // The groups argument is ignored, and a change is signalled even when the override is
        // unchanged. ExoPlayer keys the override by those groups, applies it only while the
        // renderer has the same groups, and skips invalidation for an equal override.
        selectionOverrides.put(rendererIndex, override);
        invalidate();
    }

    public final void clearSelectionOverrides(int rendererIndex) {
        if (selectionOverrides.get(rendererIndex) != null) {
            selectionOverrides.remove(rendererIndex);
            invalidate();
        }
    }

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    /** Stand-in: maps the groups to the renderers of the given types and selects their tracks. */
    public final TrackSelectionArray selectTracks(int[] rendererTypes, TrackGroupArray trackGroups) {
        TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[rendererTypes.length];
        TrackSelection[] selections = new TrackSelection[rendererTypes.length];
        for (int renderer = 0; renderer < rendererTypes.length; renderer++) {
            List<TrackGroup> mapped = new ArrayList<>();
            for (int i = 0; i < trackGroups.length; i++) {
                // A group goes to every renderer whose type matches its first format's MIME
                // prefix, while ExoPlayer maps each group to just one renderer, chosen by how well
                // the renderers support it.
                if (trackType(trackGroups.get(i)) == rendererTypes[renderer]) {
                    mapped.add(trackGroups.get(i));
                }
            }
            TrackGroupArray groups = new TrackGroupArray(mapped.toArray(new TrackGroup[0]));
            rendererTrackGroups[renderer] = groups;
            SelectionOverride override = selectionOverrides.get(renderer);
            if (groups.length == 0 || rendererDisabledFlags.get(renderer)) {
                selections[renderer] = null;
            } else if (override != null && override.groupIndex < groups.length) {
                TrackGroup group = groups.get(override.groupIndex);
                selections[renderer] = override.tracks.length == 1 ? new FixedTrackSelection(group, override.tracks[0])
                        : new AdaptiveTrackSelection(group, override.tracks);
            } else {
                selections[renderer] = selectDefault(rendererTypes[renderer], groups);
            }
        }
        currentMappedTrackInfo = new MappedTrackInfo(rendererTrackGroups);
        return new TrackSelectionArray(selections);
    }

    /** Stand-in: the selection of a renderer of that type without an override, from its groups (one or more). */
    protected abstract TrackSelection selectDefault(int rendererType, TrackGroupArray groups);

    private void invalidate() {
        if (invalidationListener != null) {
            invalidationListener.run();
        }
    }

    private static int trackType(TrackGroup group) {
        String mimeType = group.getFormat(0).sampleMimeType;
        return mimeType.startsWith("video/") ? C.TRACK_TYPE_VIDEO
                : mimeType.startsWith("audio/") ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_UNKNOWN;
    }
}
