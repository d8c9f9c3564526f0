/*
 * Shows a local notification that leads to the offer page: when its broadcast arrives, it builds a
 * localized title and text from string resources, each with escaped characters attached, and
 * passes them to CustomNotification with an intent for ProfileActivity.
 */
package torvito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import torvito.activity.ProfileActivity;
import torvito.common.CustomNotification;
import torvito.util.ResourcesUtil;

import com.moolocker.R;

public class DailyGemReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Set before the lookups below so that ResourcesUtil can resolve the strings.
        ResourcesUtil.setContext(context);

        String title = "\uD83C\uDF08 " + ResourcesUtil.getString(R.string.daily_gem_title_notification);
        String content = ResourcesUtil.getString(R.string.daily_gem_content_notification) + " \uD83C\uDFC3\uD83C\uDF81";

        Intent myIntent = new Intent(context, ProfileActivity.class);
        myIntent.putExtra("profile.viewpager.page", "offer");

        CustomNotification.show(context, "DailyGemReceiver", title, content, myIntent);
    }
}
