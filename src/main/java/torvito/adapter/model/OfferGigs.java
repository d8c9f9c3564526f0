/*
 * Binds one gig task's title and coin text into a row and tags the container with the list
 * position for click handling. getId and getMemberId expose the task's ids to the code that
 * handles the click.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.TextView;

import torvito.backend.model.GigsTaskResponse;

import com.moolocker.R;

public class OfferGigs{
    private final GigsTaskResponse task;

    public OfferGigs(GigsTaskResponse task) {
        this.task = task;
    }

    public void bindView(ViewHolder holder, int position) {
        if (holder.title != null) {
            holder.title.setText(task.title);
        }

        if (holder.coin != null) {
            // The coins value is passed to setText as it comes from the response.
            holder.coin.setText(task.coins);
        }

        if (holder.container != null) {
            // The position tag lets a click listener map the tapped container back to this item.
            holder.container.setTag(position);
        }
    }

    public String getId(){
        return task.id;
    }

    public String getMemberId(){
        return task.member_id;
    }

    public static class ViewHolder {
        public View container;
        public TextView title;
        private TextView coin;

        public ViewHolder(View v) {
            container = v.findViewById(R.id.gig_tasks_container);
            title = (TextView) v.findViewById(com.moolocker.R.id.title);
            coin = (TextView) v.findViewById(R.id.coin);
        }
    }
}
