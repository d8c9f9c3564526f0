/*
 * Supplies the "more" card in the history list. bind stores the row's adapter position as the tap
 * area's tag, so code reading that tag can tell which row was tapped.
 */
package torvito.adapter.model;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.RelativeLayout;

import com.moolocker.R;

public class HistoryMore {

    private int position;

    public int getPosition() {
        return position;
    }

    public void bind(ViewHolder holder, int position) {
        if (holder.tapArea != null) {
            holder.tapArea.setTag(position);
        }
    }

    public static class ViewHolder {
        public CardView card;
        public RelativeLayout tapArea;

        public ViewHolder(View view) {
            card = (CardView) view.findViewById(R.id.card);
            View tap = view.findViewById(R.id.tap);
            // Only a RelativeLayout is kept. Any other view, or none at all, leaves tapArea null,
            // and bind then skips tagging.
            if (tap != null && tap instanceof RelativeLayout) {
                tapArea = (RelativeLayout) tap;
            }
        }
    }
}
