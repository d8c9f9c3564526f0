/*
 * Processes incoming OneSignal pushes before they are shown. When the additional data parses into
 * a PushResponse, it updates the stored cashout and promotion values, the OneSignal tags and the
 * background, then sends a local webview.receiver broadcast. Afterwards only payloads with a title
 * are displayed, through an extender that makes the notification auto-cancel and drops a rate
 * button when rating is disabled.
 */
package torvito.receiver;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.PushResponse;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.util.SharedPreferencesUtil;

import com.onesignal.OneSignal;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;
import com.onesignal.NotificationExtenderService;

import java.util.List;

public class PushNotificationReceiver extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
        // Every notification with additional data is parsed; the saved values and the broadcast
        // depend only on the parsed response being non-null.
        PushResponse pushResponse = notification.payload.additionalData == null ? null
                : App.getGson().fromJson(notification.payload.additionalData.toString(), PushResponse.class);
        Logger.debug("OneSignal:\n" + notification.payload.additionalData);
        if (pushResponse != null) {
            ProfileResponse profile = ProfileBackend.loadProfile();
            SharedPreferencesUtil preferences = new SharedPreferencesUtil(getApplicationContext());

            // Both share values need the invite code, so without a loaded profile they keep their
            // previous stored values. Example: a cashout_share of share/{INVITE_CODE} with code
            // AB12 is saved as share/AB12.
            if (profile != null && profile.profile.invite_code != null) {
                if (pushResponse.cashout_image != null) {
                    preferences.putString("cashback_image", pushResponse.cashout_image.replace("{INVITE_CODE}", profile.profile.invite_code));
                }
                if (pushResponse.cashout_share != null) {
                    preferences.putString("cashback_url", pushResponse.cashout_share.replace("{INVITE_CODE}", profile.profile.invite_code));
                }
            }
            // Empty strings are skipped like nulls, so a push only overwrites these keys and never
            // clears them.
            if (pushResponse.cashout_coins != null && !pushResponse.cashout_coins.isEmpty()) {
                preferences.putString("cashout_coins", pushResponse.cashout_coins);
            }
            if (pushResponse.cashout_gem != null && !pushResponse.cashout_gem.isEmpty()) {
                preferences.putString("cashout_gem", pushResponse.cashout_gem);
            }
            if (pushResponse.cashout_name != null && !pushResponse.cashout_name.isEmpty()) {
                preferences.putString("cashout_name", pushResponse.cashout_name);
            }
            if (pushResponse.promote_type != null && !pushResponse.promote_type.isEmpty()) {
                // A rate promotion is not saved while rating is disabled; any other type is saved.
                if (!(pushResponse.promote_type.equals("rate") && Config.isRatingDisabled)) {
                    preferences.putString("promotion", pushResponse.promote_type);
                }
            }
            if (pushResponse.tag != null && !pushResponse.tag.isEmpty()) {
                OneSignal.sendTags(pushResponse.tag);
            }

            if (pushResponse.bg_link != null && !pushResponse.bg_link.isEmpty()) {
                loadBackground(pushResponse.bg_link);
            }

            // Sent after the preferences are written, so a listener that reads them sees the new
            // values.
            Intent intent = new Intent("webview.receiver");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        // When the title is null or empty, no extender is attached; both paths return true.
        if (notification.payload.title != null && !notification.payload.title.isEmpty()) {
            return extendNotification(notification);
        }

        // Returning true tells OneSignal not to display the notification itself, so an untitled
        // payload is processed but not shown.
        return true;
    }

    private boolean extendNotification(final OSNotificationReceivedResult notification) {
        NotificationExtenderService.OverrideSettings pushWearableEx = new NotificationExtenderService.OverrideSettings();
        // The extender runs when displayNotification builds the notification, and it reads the
        // payload captured from the enclosing call.
        pushWearableEx.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                builder.setAutoCancel(true);

                List<OSNotificationPayload.ActionButton> actions = notification.payload.actionButtons;
                if (actions != null) {
                    int i = 0;
                    for (OSNotificationPayload.ActionButton action : actions) {
                        // Index i of the payload button list is used as the index into the
                        // builder's actions, so both lists must be in the same order; only the
                        // first rate_id button is removed, matched without regard to case.
                        if (Config.isRatingDisabled && action.id.equalsIgnoreCase("rate_id")) {
                            builder.mActions.remove(i);
                            return builder;
                        }
                        i++;
                    }
                }

                return builder;
            }
        };
        displayNotification(pushWearableEx);

        return true;
    }

    private void loadBackground(String link) {
        // A new ProfileBackend is built from the application context on each call.
        ProfileBackend profileBackend = new ProfileBackend(getApplicationContext());
        profileBackend.requestGemUpdate(link);
    }
}
