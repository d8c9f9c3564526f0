package torvito.adapter.model;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.moolocker.R;

/**
 * Trailing "more" row of an overflow strip. The type tells the listener which list to open.
 */
public class OfferMore {

    private int type;

    public OfferMore(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void bind(ViewHolder holder, int position) {
        if (holder.tap != null) {
            holder.tap.setTag(position);
        }
        if (holder.button != null) {
            holder.button.setTag(position);
        }
    }

    public static class ViewHolder {
        public RelativeLayout tap;
        public Button button;

        public ViewHolder(View view) {
            tap = (RelativeLayout) view.findViewById(R.id.tap);
            button = (Button) view.findViewById(R.id.button);
        }
    }
}
