/*
 * Shows the remaining VIP roaming clicks as a percentage and a progress bar, and once none are
 * left switches the title to a countdown to the next click reset. The click counts pass through
 * Utils.decrypt and are parsed as integers on each bind. The countdown runnable and its Handler
 * are static, so cancelTimer, called at the start of each bind, stops whichever instance started
 * last.
 */
package torvito.adapter.model;

import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.backend.model.ProfileResponse;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moolocker.R;

import java.util.Locale;

public class OfferVip {
    /**
     * Shared across instances; cancelTimer is static, so callers can stop the countdown without an
     * instance.
     */
    private static UpdateTimerThread updateTimer;
    private static Handler handler;

    private ProfileResponse profile;
    private int percent;
    /**
     * Read by the runnable to decide whether to draw the limit text.
     */
    private boolean limitReached = false;

    public OfferVip(ProfileResponse profile) {
        this.profile = profile;
    }

    public void bind(ViewHolder holder, int position) {
        if (profile != null) {
            cancelTimer();

            // Integer.parseInt throws NumberFormatException if the text is not a whole number.
            int maxClicks = Integer.parseInt(Utils.decrypt(profile.profile.max_vpn_click));
            int currentClicks = Integer.parseInt(Utils.decrypt(profile.profile.current_vpn_click));
            // Integer share of clicks left, truncated: a max of 30 with 10 used gives 20*100/30 =
            // 66.
            percent = (maxClicks - currentClicks) * 100 / maxClicks;
            // Reaching the limit starts the reset countdown; otherwise the title shows the
            // percentage and no timer runs, because cancelTimer has already stopped the old one.
            if (maxClicks <= currentClicks) {
                limitReached = true;
                handler = new Handler();
                updateTimer = new UpdateTimerThread(holder);
                handler.postDelayed(updateTimer, 0);
            } else {
                limitReached = false;
                holder.titleView.setText(String.format(ResourcesUtil.getString(R.string.vip_roaming_click), percent));
            }

            if (holder.progressBar != null) {
                // The bar counts clicks left out of the maximum, not a percentage.
                holder.progressBar.setMax(maxClicks);
                holder.progressBar.setProgress(maxClicks - currentClicks);
            }

            if (holder.subContentView != null) {
                // Only users who are not VIP see the sub content, and only their container gets
                // the position tag.
                holder.subContentView.setVisibility(profile.profile.is_vip ? View.GONE : View.VISIBLE);
            }

            if (holder.container != null && !profile.profile.is_vip) {
                holder.container.setTag(position);
            }
        }
    }

    /**
     * Milliseconds until the next click reset, or -1 with no profile; e.g. a reset 90 s away gives
     * 90000.
     */
    public long getNextResetMillis() {
        if (profile == null) return -1;
        long nowSeconds = Utils.getNowSeconds();
        long next_vpn_click_reset = profile.profile.next_vpn_click_reset;

        return (next_vpn_click_reset - nowSeconds) * 1000;
    }

    public static void cancelTimer() {
        if (handler != null) {
            handler.removeCallbacks(updateTimer);
        }
    }

    private class UpdateTimerThread implements Runnable {
        private ViewHolder holder;

        private UpdateTimerThread(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            long millis = getNextResetMillis();
            // Rescheduling stops once the reset time has passed, leaving the last text drawn until
            // a rebind recomputes the counts.
            if (millis > 0) {
                if (holder.titleView != null) {
                    int seconds = (int) (millis / 1000) % 60;
                    int minutes = (int) ((millis / (1000 * 60)) % 60);
                    // Hours wrap at 24, so a reset 25 h away shows 01:00:00.
                    int hours = (int) ((millis / (1000 * 60 * 60)) % 24);

                    String diff = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);

                    if (limitReached) {
                        holder.titleView.setText(String.format(ResourcesUtil.getString(R.string.vip_roaming_limit), diff));
                    }
                }

                handler.postDelayed(this, 1000);
            }
        }
    }

    public static class ViewHolder {
        public View container;
        public TextView titleView;
        public ProgressBar progressBar;
        private TextView subContentView;

        public ViewHolder(View view) {
            container = view.findViewById(R.id.vip_container);
            titleView = (TextView) view.findViewById(R.id.vip_title);
            progressBar = (ProgressBar) view.findViewById(R.id.vip_progress);
            subContentView = (TextView) view.findViewById(R.id.vip_sub_content);
        }
    }
}
