/*
 * Welcome screen with Facebook and mobile-number sign-in buttons and an invite link, whose taps go
 * to the host through the Listener interface. The host can later call showInviteLink to swap the
 * link text, and showReferral to replace the main image with a referrer's avatar and greeting.
 * Both check each view for null, so calls before onCreateView leave the views alone. Click
 * listeners are attached in onStart and cleared in onDestroy, together with the host reference.
 */
package torvito.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.backend.model.InviteResponse;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.Config;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moolocker.R;
import com.squareup.picasso.Callback;

public class WelcomeFragment extends Fragment implements View.OnClickListener {

    //Layout
    private ImageView mainImage;
    private TextView titleText;
    private View facebookButton;
    private View mobileButton;
    private TextView inviteLink;
    private View referralLayout;
    private ImageView referralAvatar;
    private ProgressBar referralProgress;

    /**
     * True until showInviteLink runs. Each invite tap passes the current value, so the host can
     * tell which link text was shown.
     */
    private boolean inviteEnabled = true;

    //Listener
    private Listener listener;

    /**
     * Create new instance of Fragment
     *
     * @param args Arguments to pass into Fragment
     * @return New instance of Fragment
     */
    public static WelcomeFragment newInstance(Bundle args) {
        //Arguments
        if (args == null) {
            args = new Bundle();
        }
        //Create
        WelcomeFragment fragment = new WelcomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracked once per fragment creation, not each time the view is rebuilt.
        Analytics.trackScreen("WelcomeFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_welcome, container, false);
        mainImage = (ImageView) v.findViewById(R.id.main_image);
        titleText = (TextView) v.findViewById(R.id.title);
        facebookButton = v.findViewById(R.id.btn_fb);
        mobileButton = v.findViewById(R.id.btn_mobile_number);
        ((TextView) v.findViewById(R.id.welcom_sub_text)).setText(ResourcesUtil.getText(R.string.welcome_sub));
        inviteLink = (TextView) v.findViewById(R.id.invite_link);
        // Hidden when Config.isMoojoy is set. It still gets a click listener in onStart, but a
        // gone view receives no taps.
        if (Config.isMoojoy) {
            inviteLink.setVisibility(View.GONE);
        }
        referralLayout = v.findViewById(R.id.referral_layout);
        referralAvatar = (ImageView) v.findViewById(R.id.referral_avatar);
        referralProgress = (ProgressBar) v.findViewById(R.id.referral_avatar_progress);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Listener leaves this null, and onClick then ignores every
        // tap.
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so listeners are set again after a stop; they are only removed in
        // onDestroy.
        facebookButton.setOnClickListener(this);
        mobileButton.setOnClickListener(this);
        inviteLink.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the host here means taps after destroy do nothing, even if a view still fires
        // one.
        listener = null;
        facebookButton.setOnClickListener(null);
        mobileButton.setOnClickListener(null);
        inviteLink.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.btn_fb:
                    listener.onFacebookClick();
                    break;
                case R.id.btn_mobile_number:
                    listener.onMobileNumberClick();
                    break;
                case R.id.invite_link:
                    listener.onInviteLinkClick(inviteEnabled);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Interface to route click back to activity
     */
    public interface Listener {
        void onFacebookClick();

        void onMobileNumberClick();

        void onInviteLinkClick(boolean inviteEnabled);
    }

    public void showInviteLink() {
        if (inviteLink != null) {
            // Cleared only when the link view exists, so a call before onCreateView changes
            // neither the flag nor the text.
            inviteEnabled = false;
            // The new text is a format string filled with the app name.
            inviteLink.setText(String.format(ResourcesUtil.getString(moo.locker.R.string.welcome_redirect_link), Utils.getAppName()));
        }
    }

    public void showReferral(InviteResponse response) {
        // The main image and referral layout swap even when response is null. The avatar loads
        // only with a non-null avatar url, and its progress bar hides on both success and error;
        // without an avatar, the bar keeps its layout state.
        if (mainImage != null) {
            mainImage.setVisibility(View.GONE);
        }
        if (referralLayout != null) {
            referralLayout.setVisibility(View.VISIBLE);
        }
        if (response != null && response.avatar != null) {
            if (referralAvatar != null) {
                App.getPicasso().load(response.avatar).into(referralAvatar, new Callback() {
                    @Override
                    public void onSuccess() {
                        if (referralProgress != null) {
                            referralProgress.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError() {
                        if (referralProgress != null) {
                            referralProgress.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
        // A null response leaves the title as it is. With a response, the title shows the
        // referrer's name and coin count, or hides if no name came back.
        if (titleText != null && response != null) {
            if (response.fullname != null) {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(String.format(ResourcesUtil.getString(R.string.login_referral_title), response.fullname, response.coin));
            } else {
                titleText.setVisibility(View.GONE);
            }
        }
    }
}
