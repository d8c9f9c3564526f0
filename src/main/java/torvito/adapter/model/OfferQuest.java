/*
 * Shows a quest row with a progress bar and a live countdown to the quest end time in the profile,
 * and hides the row once that time has passed. bind and updateProfile each cancel the previous
 * runnable through stopTimer and post a fresh one on a new Handler. Because both are static, the
 * latest start from any instance replaces any earlier one. The runnable recomputes the time left
 * from the clock on every tick, so restarts don't drift.
 */
package torvito.adapter.model;

import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.backend.model.ProfileResponse;
import torvito.util.Utils;

import com.moolocker.R;

import java.util.Locale;

public class OfferQuest {
    /**
     * Static and shared by all instances; each start first stops the running one and then replaces
     * both, so only the latest runnable ever runs.
     */
    private static UpdateTimerThread updateTimer;
    private static Handler handler;

    private ViewHolder holder;
    /**
     * Set once the runnable has drawn a tick and cleared when time runs out; updateProfile
     * restarts the countdown only while this is false.
     */
    private boolean timerRunning = false;

    private ProfileResponse profile;

    public OfferQuest(ProfileResponse profile) {
        this.profile = profile;
    }

    public void bind(ViewHolder holder, int position) {
        // The row shows only with a profile and a quest still running; an ended quest hides it
        // without starting a timer.
        if (profile != null && getRemainingMillis() > 0) {
            holder.container.setVisibility(View.VISIBLE);
            this.holder = holder;

            //running timer
            stopTimer();
            handler = new Handler();
            updateTimer = new UpdateTimerThread(holder);
            handler.postDelayed(updateTimer, 0);

            if (holder.progressBar != null) {
                holder.progressBar.setMax(100);
                // achievePercentage is used directly against a max of 100.
                holder.progressBar.setProgress(profile.profile.quest.achievePercentage);
            }
        } else {
            holder.container.setVisibility(View.GONE);
        }
    }

    /**
     * Whole seconds to the end time, scaled to milliseconds: -1 with no profile, negative once the
     * end has passed, and e.g. an end 120 s ahead gives 120000.
     */
    private long getRemainingMillis() {
        if (profile == null) return -1;
        long nowSeconds = Utils.getNowSeconds();
        long quest_end_time = profile.profile.quest.quest_end_time;

        return (quest_end_time - nowSeconds) * 1000;
    }

    public void stopTimer() {
        if (handler != null) {
            handler.removeCallbacks(updateTimer);
        }
    }

    public void updateProfile(ProfileResponse profile) {
        this.profile = profile;

        // Restarts only when no tick is drawing and bind has supplied a holder; a countdown that
        // is already running just reads the new profile on its next tick.
        if (!timerRunning && holder != null) {
            stopTimer();
            handler = new Handler();
            updateTimer = new UpdateTimerThread(holder);
            handler.postDelayed(updateTimer, 0);
        }
    }

    private class UpdateTimerThread implements Runnable {
        private ViewHolder holder;
        private UpdateTimerThread(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            long millis = getRemainingMillis();
            if (millis <= 0) {
                timerRunning = false;
                if (holder != null && holder.container != null) {
                    holder.container.setVisibility(View.GONE);
                }
            } else {
                if (holder.subContent != null) {
                    int seconds = (int) (millis / 1000) % 60;
                    int minutes = (int) ((millis / (1000 * 60)) % 60);
                    int hours = (int) ((millis / (1000 * 60 * 60)) % 24);
                    // Days don't wrap, so 90061 s left shows 1:01:01:01 and 3661 s shows 01:01:01.
                    int day = (int) (millis / (1000 * 60 * 60 * 24));

                    String diff;
                    //show days only when at least one day is left
                    if (day > 0)
                        diff = String.format(Locale.US, "%d:%02d:%02d:%02d", day, hours, minutes, seconds);
                    else
                        diff = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);

                    holder.container.setVisibility(View.VISIBLE);
                    // quest.content is used as a format pattern with the time text as its
                    // argument.
                    holder.subContent.setText(String.format(profile.profile.quest.content, diff));

                    timerRunning = true;
                }

                // Reposts even when subContent is null, so the row still hides itself when time
                // runs out.
                handler.postDelayed(this, 1000);
            }
        }
    }

    public static class ViewHolder {
        public View container;
        public ProgressBar progressBar;
        private TextView subContent;

        public ViewHolder(View view) {
            container = view.findViewById(R.id.quest_container);
            progressBar = (ProgressBar) view.findViewById(R.id.quest_progress);
            subContent = (TextView) view.findViewById(R.id.quest_sub_content);
        }
    }
}
