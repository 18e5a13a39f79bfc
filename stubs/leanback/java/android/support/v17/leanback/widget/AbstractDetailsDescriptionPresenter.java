/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.widget;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shows a title and a subtitle; the subclass fills them in onBindDescription. */
public abstract class AbstractDetailsDescriptionPresenter extends Presenter {

    public static class ViewHolder extends Presenter.ViewHolder {
        private final TextView mTitle;
        private final TextView mSubtitle;

        ViewHolder(LinearLayout view, TextView title, TextView subtitle) {
            super(view);
            mTitle = title;
            mSubtitle = subtitle;
        }

        public TextView getTitle() {
            return mTitle;
        }

        public TextView getSubtitle() {
            return mSubtitle;
        }
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Built in code without the body view that the library's inflated layout has.
        LinearLayout view = new LinearLayout(parent.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(parent.getContext());
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        TextView subtitle = new TextView(parent.getContext());
        subtitle.setTextColor(Color.LTGRAY);
        view.addView(title);
        view.addView(subtitle);
        return new ViewHolder(view, title, subtitle);
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // Unlike the library, empty title or subtitle views are not hidden.
        onBindDescription((ViewHolder) viewHolder, item);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    protected abstract void onBindDescription(ViewHolder vh, Object item);
}
