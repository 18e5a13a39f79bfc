/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.widget;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;

/** Shows every action as a button with the action's icon above its label. */
public class ControlButtonPresenterSelector extends PresenterSelector {
    private final Presenter mPresenter = new ControlButtonPresenter();

    @Override
    public Presenter getPresenter(Object item) {
        return mPresenter;
    }

    private static final class ControlButtonPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            Button button = new Button(parent.getContext());
            button.setAllCaps(false);
            button.setTextColor(Color.WHITE);
            button.setFocusable(true);
            return new ViewHolder(button);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            Action action = (Action) item;
            Button button = (Button) viewHolder.view;
            button.setText(action.getLabel1());
            button.setCompoundDrawablesWithIntrinsicBounds(null, action.getIcon(), null, null);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
