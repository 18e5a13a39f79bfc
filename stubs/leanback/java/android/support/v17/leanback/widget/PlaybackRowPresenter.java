/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.widget;

/** The presenter of a playback fragment's controls row. */
public abstract class PlaybackRowPresenter extends RowPresenter {
}
