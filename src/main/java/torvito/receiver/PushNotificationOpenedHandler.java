/*
 * Handles taps on OneSignal push notifications and on their buttons. The payload's additional data
 * is parsed into a PushResponse first. A button press runs its own action, which shares the
 * profile, opens the conversation list or a Facebook page, or opens the store listing, and then
 * stops; any other button id does nothing. The faq button, a rate button while rating is disabled,
 * and a tap on the notification body fall through and open ProfileActivity with the page and link
 * taken from the response.
 */
package torvito.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import torvito.activity.ProfileActivity;
import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.PushResponse;
import torvito.core.App;
import torvito.core.Config;
import torvito.util.Utils;

import com.onesignal.OSNotificationAction;
import com.onesignal.OneSignal;
import com.onesignal.OSNotificationOpenResult;

import io.intercom.android.sdk.Intercom;

public class PushNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        private final Context context;

        /**
         * These are final with constant values, which lets the switch below use them as case
         * labels.
         */
        private final String shareIdKey = "share_id";
        private final String faqIdKey = "faq_id";
        private final String helpIdKey = "help_id";

        public PushNotificationOpenedHandler(Context context) {
            this.context = context;
        }

        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            PushResponse response = null;
            if (result.notification.payload != null && result.notification.payload.additionalData != null) {
                response = App.getGson().fromJson(result.notification.payload.additionalData.toString(), PushResponse.class);
            }

            Intent intent_link = new Intent(context, ProfileActivity.class);
            if (result.action.type == OSNotificationAction.ActionType.ActionTaken) {
                Log.i("OneSignalActionBar", "Button pressed with id: " + result.action.actionID);
                ProfileResponse profile = ProfileBackend.loadProfile();
                // While this stays true the method returns after the switch without opening
                // ProfileActivity; only the faq case and disabled rating clear it.
                boolean isNeedAction = true;

                switch (result.action.actionID) {
                    case shareIdKey:
                        if (profile != null) {
                            Utils.shareProfile(context, profile);
                        }
                        break;

                    case faqIdKey:
                        intent_link.putExtra("profile.viewpager.page", "faq");
                        isNeedAction = false;
                        break;

                    case helpIdKey:
                        // When Intercom is enabled for the profile, the conversation list replaces
                        // the Facebook page and the method returns at once.
                        if (profile != null && profile.profile.intercom) {
                            Intercom.client().displayConversationsList();
                            return;
                        }
                        Utils.openFacebookPage(context);
                        break;

                    case "rate_id":
                        if (!Config.isRatingDisabled) {
                            Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Utils.getPackageName()));
                            // Needed because the handler starts activities from a plain Context
                            // rather than from an Activity.
                            rate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(rate);
                        } else {
                            isNeedAction = false;
                        }
                        break;
                }

                if (isNeedAction) {
                    return;
                }
            }

            // Reached after a body tap or a cleared flag; a page from the payload overrides the
            // faq page set above.
            if (response != null) {
                if (response.page != null && !response.page.isEmpty()) {
                    intent_link.putExtra("profile.viewpager.page", response.page);
                }

                if (response.link != null && !response.link.isEmpty()) {
                    intent_link.putExtra("other_url", response.link);
                }
            }

            intent_link.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(intent_link);
        }
    }
