/*
 * Handles the video-limit reset alarm. Unless the intent says the user was already notified, a
 * pending reset restores the stored count of videos left. In every case a notification is shown
 * that opens the video page of ProfileActivity.
 */
package torvito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import torvito.activity.ProfileActivity;
import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.common.CustomNotification;
import torvito.core.Logger;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;

import com.moolocker.R;

public class ResetVideoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("ResetVideoReceiver:" + intent.getBooleanExtra("video_notified", false));
        if (!intent.getBooleanExtra("video_notified", false)) {
            SharedPreferencesUtil preferences = new SharedPreferencesUtil(context);
            NoticeResponse noticeU = NoticeBackend.getCachedUpdate();
            // The cached limit is used when it is positive and 40 otherwise; a limit of 0 gives
            // 40, a limit of 25 gives 25.
            int VIDEO_COUNTER = (noticeU != null) && (noticeU.video.limit > 0) ? noticeU.video.limit : 40;
            //reset limits for video

            if (preferences.getInt("video_set_reset_time", 0) > 0) {
                preferences.putInt("viedo_watched_left", VIDEO_COUNTER);
                // Removing the reset time makes a repeated alarm leave the count alone until a new
                // reset time is stored.
                preferences.remove("video_set_reset_time");
            }
        }
        Logger.debug("ResetVideoReceiver alarm video");
        ResourcesUtil.setContext(context);

        String contentTitle = "\uD83D\uDEA8 " + ResourcesUtil.getString(R.string.video_limit_reset_title);
        String contentText = ResourcesUtil.getString(R.string.video_limit_reset_content) + "\uD83C\uDFAC\uD83D\uDC8E";

        Intent myIntent = new Intent(context, ProfileActivity.class);
        myIntent.putExtra("profile.viewpager.page", "video");

        CustomNotification.show(context, "resetLimit", contentTitle, contentText, myIntent);
    }
}
