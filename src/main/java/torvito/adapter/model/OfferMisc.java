/*
 * Drives an offer row with three optional actions (watch video, enter code, daily spin) whose
 * visibility follows the cached notice, and runs two one-second countdowns on a static Handler
 * shared by every instance. bind shows or hides each layout and starts a countdown only when that
 * countdown's running flag is false. Each runnable reposts itself until its time is up, then
 * clears its flag and sets a validity flag in preferences. updateProfile swaps in fresh profile
 * data and resets the spin countdown to its full length. clearTimers cancels both runnables and
 * resets the flags so the next bind starts them again.
 */
package torvito.adapter.model;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import torvito.core.Logger;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moolocker.R;

import java.util.Calendar;
import java.util.Locale;

public class OfferMisc {
    private static int secondsPerDay = 24*60*60;
    /**
     * Static, so every instance and its runnables use the store made by the latest constructor;
     * clearTimers checks it for null because it stays null until an instance is built.
     */
    private static SharedPreferencesUtil prefs = null;

    /**
     * Created when the class loads and shared by all instances, so removeCallbacks in clearTimers
     * drops only the runnables this instance posted, not those of other instances.
     */
    private static Handler handler = new Handler();
    private UpdateTimerThread updateTimer;
    private ResetVideoTimerThread resetVideoTimer;

    private NoticeResponse notice;
    private ProfileResponse profile;

    /**
     * Seconds left on the spin countdown; the gem runnable reads it through getGemRemainingMillis
     * and lowers it by one per tick, while bind and updateProfile reset it to gem_reset_duration.
     */
    private int gemCountdown = 0;
    /**
     * True while a runnable is scheduled; bind checks these so rebinding a recycled row doesn't
     * post a second runnable, which would decrement gemCountdown twice a second.
     */
    private boolean gemTimerRunning = false;
    private boolean videoTimerRunning = false;

    /**
     * Last holder given to bind; until the first bind, updateProfile only stores the profile and
     * countdown and draws nothing.
     */
    private ViewHolder holder;

    public OfferMisc(ProfileResponse profile) {
        this.profile = profile;
        prefs = new SharedPreferencesUtil(App.getInstance());
    }

    /**
     * Stops both countdowns and marks spin and video as usable again, so the next bind starts them
     * anew.
     */
    public void clearTimers() {
        if (handler != null) {
            handler.removeCallbacks(updateTimer);
            handler.removeCallbacks(resetVideoTimer);
        }
        gemTimerRunning = false;
        videoTimerRunning = false;

        if (prefs != null) {
            //mark spin and video as valid again
            prefs.putBoolean("is_spin_valid", true);
            prefs.putBoolean("is_video_valid", true);
        }
    }

    public void updateProfile(ProfileResponse profile) {
        this.profile = profile;
        // Resets the spin countdown to the full duration, e.g. 3600 shows 01:00:00 on the next
        // tick; a gem runnable that is already ticking simply picks up the new value.
        gemCountdown = profile.profile.gem_reset_duration;
        // Starts the video countdown only once, and only after a bind that found a cached notice;
        // the runnable clears the flag when the stored reset time has passed.
        if (!videoTimerRunning && holder != null && notice != null) {
            videoTimerRunning = true;
            resetVideoTimer = new ResetVideoTimerThread(holder);
            handler.postDelayed(resetVideoTimer, 0);
        }

        if (holder != null && holder.gemText != null && this.profile != null) {
            holder.gemText.setText(this.profile.profile.gems);
        }
    }

    public void bind(ViewHolder holder, int position) {
        // Re-read on every bind so layout visibility follows the latest cached notice; the video
        // runnable also reads this field when it writes its banner.
        notice = NoticeBackend.getCachedUpdate();
        this.holder = holder;
        // Running countdowns move to the holder now showing this row.
        if (updateTimer != null) updateTimer.holder = holder;
        if (resetVideoTimer != null) resetVideoTimer.holder = holder;
        // The watch row shows only when the notice enables video, and it carries the row position
        // as its tag.
        if (notice != null && notice.video.enable && holder.watchLayout != null) {
            holder.watchLayout.setTag(position);
            holder.watchLayout.setVisibility(View.VISIBLE);

            //start timer here
            if (profile != null && !videoTimerRunning) {
                videoTimerRunning = true; // for restart
                resetVideoTimer = new ResetVideoTimerThread(holder);
                handler.postDelayed(resetVideoTimer, 0);
            }
        } else if (holder.watchLayout != null) {
            holder.watchLayout.setVisibility(View.GONE);
        }

        if (holder.moocodeLayout != null) {
            if (notice != null && notice.code.enable) {
                holder.moocodeLayout.setVisibility(View.VISIBLE);
                holder.moocodeLayout.setTag(position);
            } else {
                holder.moocodeLayout.setVisibility(View.GONE);
            }
        }

        // The spin row needs a notice that allows the daily gem; otherwise it is hidden and no gem
        // countdown starts.
        if (holder.spinLayout != null && notice != null && notice.allow_daily_gem) {
            holder.spinLayout.setVisibility(View.VISIBLE);
            holder.spinLayout.setTag(position);

            // The countdown needs both a last-claim value and a positive duration; otherwise the
            // spin text shows the claim string at once.
            if (profile != null && profile.profile.last_free_gem != null && profile.profile.gem_reset_duration > 0) {
                //running timer if not yet
                if (!gemTimerRunning) {
                    gemCountdown = profile.profile.gem_reset_duration; // for restart
                    gemTimerRunning = true;
                    updateTimer = new UpdateTimerThread(holder);
                    handler.postDelayed(updateTimer, 0); // running timer
                }
            } else {
                holder.spinText.setText(R.string.claim_daily_gem);
            }

            if (holder.gemText != null && profile != null) {
                holder.gemText.setText(profile.profile.gems);
            }
        } else if (holder.spinLayout != null) {
            holder.spinLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns -1 with no profile, else the spin countdown in milliseconds, e.g. gemCountdown 90
     * gives 90000.
     */
    public long getGemRemainingMillis() {
        if (profile == null) return -1;
        int resetCurrentTime = Integer.parseInt(profile.profile.last_free_gem) + gemCountdown;
        return gemCountdown * 1000L;
    }

    /**
     * Counts down to the video reset time kept in preferences and redraws the watch banner each
     * second; bind repoints its holder to whichever row is bound.
     */
    private class ResetVideoTimerThread implements Runnable {
        private ViewHolder holder;
        private ResetVideoTimerThread(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            // Epoch seconds of the next video reset; a missing key reads as 0, which counts as
            // already passed.
            int resetTime = prefs.getInt("video_set_reset_time", 0);

            // e.g. a reset time 3725 s ahead gives 3725000 ms, shown as 01:02:05.
            long millis = (resetTime - Utils.getNowSeconds()) * 1000L;
            // Time is up: show the plain banner, mark video usable and stop reposting, so a later
            // bind or updateProfile can start a fresh run.
            if (millis <= 0) {
                holder.watchText.setText(String.format(ResourcesUtil.getString(R.string.video_watched_banner),
                        notice.video.per_gem, profile.profile.videos_gem, profile.profile.videos_watched, notice.video.per_gem
                ));

                prefs.putBoolean("is_video_valid", true);
                videoTimerRunning = false;

                /*************** VIDEO_SET_RESET_TIME ***************/
                if (resetTime > 0) {
                    Calendar videoSetReset = Utils.getCalendarFromSeconds(resetTime);
                    Calendar now = Calendar.getInstance();

                    //the time will be reset here
                    if (now.after(videoSetReset)) {
                        NoticeResponse notice = NoticeBackend.getCachedUpdate();
                        int viedoWatchedLeft = 40;
                        if (notice != null && notice.video.limit > 0) {
                            viedoWatchedLeft = notice.video.limit;
                        }

                        //update VIDEO_SET_RESET_TIME in preferences
                        prefs.putInt("viedo_watched_left", viedoWatchedLeft);
                        prefs.remove("video_set_reset_time");

                        Logger.log("ResetVideo:VIDEO_SET_RESET_TIME:");
                    }
                }
                /*************** VIDEO_SET_RESET_TIME ***************/
            } else {
                videoTimerRunning = true;
                if (holder.spinText != null) {
                    int seconds = (int) (millis / 1000) % 60;
                    int minutes = (int) ((millis / (1000 * 60)) % 60);
                    // Hours wrap at 24, so 90000 s left shows 01:00:00.
                    int hours = (int) ((millis / (1000 * 60 * 60)) % 24);

                    String remainingTime = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);

                    holder.watchText.setText(
                            String.format(ResourcesUtil.getString(R.string.video_watched_banner_timer),
                                    notice.video.per_gem, profile.profile.videos_gem,
                                    profile.profile.videos_watched, notice.video.per_gem, remainingTime
                            ));
                }

                handler.postDelayed(this, 1000);
            }
        }
    }

    /**
     * Ticks the spin countdown once per second from gemCountdown.
     */
    private class UpdateTimerThread implements Runnable {
        private ViewHolder holder;


        private UpdateTimerThread(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            long millis = getGemRemainingMillis();
            // At zero the spin becomes claimable: the preference flag is set and the runnable
            // stops, leaving bind free to start a new one.
            if (millis <= 0) {
                holder.spinText.setText(R.string.claim_daily_gem);

                prefs.putBoolean("is_spin_valid", true);
                gemTimerRunning = false;
            } else {
                gemTimerRunning = true;
                if (holder.spinText != null) {
                    int seconds = (int) (millis / 1000) % 60;
                    int minutes = (int) ((millis / (1000 * 60)) % 60);
                    int hours = (int) ((millis / (1000 * 60 * 60)) % 24);
                    String diff = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
                    holder.spinText.setText(String.format(ResourcesUtil.getString(R.string.claim_daily_gem_time), diff));
                }
                // Decremented after drawing, so a countdown of 3 shows 00:00:03, 00:00:02,
                // 00:00:01 and then the claim text on the fourth tick.
                gemCountdown--;
                handler.postDelayed(this, 1000);
            }
        }
    }

    /**
     * Looks up the row's views once; a lookup is null when the inflated layout lacks that id,
     * which is why bind checks the layouts and gem text before use.
     */
    public static class ViewHolder {
        public LinearLayout container;
        public LinearLayout moocodeLayout;
        public LinearLayout watchLayout;
        public LinearLayout spinLayout;

        // Group watch timer
        public TextView watchText;

        // Spin timer
        public TextView spinText;
        private TextView gemText;

        public ViewHolder(View view) {
            watchLayout = (LinearLayout) view.findViewById(R.id.watch);
            watchText = (TextView) view.findViewById(R.id.watch_text);

            spinLayout = (LinearLayout) view.findViewById(R.id.spin);
            spinText = (TextView) view.findViewById(R.id.spin_text);

            gemText = (TextView) view.findViewById(R.id.gem);
            moocodeLayout = (LinearLayout) view.findViewById(R.id.moocode);
        }
    }
}
