/*
 * Shows one of three promotion screens (invite, contact or rate), picked by the "promotion_type"
 * argument, and handles the taps on it. setupPromotion fills the image, texts and button for the
 * current promotionType. It also tags the secondary text and the action button with that screen's
 * key. onClick branches first on the tapped view's id and then on that tag. Click listeners exist
 * only between onResume and onPause. Every handled tap closes the host activity except "no thanks"
 * on the rate screen, which rewrites promotionType to "contact_us" and rebuilds the same views in
 * place.
 */
package torvito.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.activity.WebviewActivity;
import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moolocker.R;

import io.intercom.android.sdk.Intercom;

public class PromotionFragment extends Fragment implements View.OnClickListener {

    private ImageView image;
    private TextView titleText;
    private TextView contentText;
    private TextView secondaryText;
    private Button actionButton;
    private View closeView;

    /**
     * Read with a default of "" in onCreate. An empty or unknown value falls to the rate screen in
     * setupPromotion, and onClick may later overwrite it with "contact_us".
     */
    private String promotionType;
    /**
     * Loaded once in onCreate and never refreshed. When it is null, the invite text keeps its
     * layout content and the contact button opens the Facebook page instead of Intercom.
     */
    private ProfileResponse profile;
    private SharedPreferencesUtil preferences;

    /**
     * Replaces a null bundle with an empty one, so onCreate always finds arguments; without a
     * "promotion_type" key the fragment then shows the rate screen.
     */
    public static PromotionFragment newInstance(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        PromotionFragment fragment = new PromotionFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            promotionType = args.getString("promotion_type", "");
        }
        profile = ProfileBackend.loadProfile();
        preferences = new SharedPreferencesUtil(getContext());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_promotion, container, false);
        image = (ImageView) v.findViewById(R.id.image);
        titleText = (TextView) v.findViewById(R.id.title);
        contentText = (TextView) v.findViewById(R.id.content);
        secondaryText = (TextView) v.findViewById(R.id.content_2);
        actionButton = (Button) v.findViewById(R.id.button);
        closeView = v.findViewById(R.id.close);
        DisplayMetrics metrics = new DisplayMetrics();
        // heightPixels is the display height in real pixels. A 480x800 screen gets the fixed
        // 210x350 dp image, while any screen taller than 800 px lets the image take its drawable's
        // size.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.heightPixels <= 800) {
            image.getLayoutParams().width = Utils.dpToPx(210);
            image.getLayoutParams().height = Utils.dpToPx(350);
        }else {
            image.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            image.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // Must come after the findViewById calls above, since setupPromotion writes into every one
        // of these views.
        setupPromotion();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attached here and removed in onPause, so taps are only handled while the fragment is
        // resumed.
        secondaryText.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        secondaryText.setOnClickListener(null);
        actionButton.setOnClickListener(null);
        closeView.setOnClickListener(null);
    }

    /**
     * Each branch sets the same tag on both secondaryText and actionButton. onClick reads those
     * tags, so a screen type needs both tags here and matching cases there.
     */
    private void setupPromotion() {
        switch (promotionType) {
            case "invite":
                App.getPicasso().load(R.drawable.fsp_invite).into(image);
                titleText.setText(R.string.promotion_invite_title);
                if (profile != null) {
                    // The first value is the full referral reward, gems per step times steps; for
                    // example, 5 gems over 4 steps gives 20. The second is the lifetime total from
                    // the profile, and the string resource must hold two matching placeholders.
                    String content = String.format(ResourcesUtil.getString(R.string.promotion_invite_content),
                            profile.profile.referral_gem * profile.profile.referral_gem_steps,
                            profile.profile.lifetime_earned);
                    contentText.setText(content);
                }
                secondaryText.setText(R.string.promotion_invite_content_2);
                secondaryText.setTag("invite");
                actionButton.setText(R.string.notification_invite);
                actionButton.setTag("invite");
                // Stores the current time in seconds every time the invite screen is built,
                // including rebuilds when the view is created again.
                preferences.putInt("pref_promotion_invite_timestamp", Utils.getNowSeconds());
                break;

            case "contact_us":
                App.getPicasso().load(R.drawable.fsp_rate2).into(image);
                titleText.setText(R.string.promotion_contact_title);
                contentText.setText(R.string.promotion_contact_content);
                secondaryText.setText(R.string.no_thanks);
                secondaryText.setTag("contact_us");
                actionButton.setText(R.string.contact_us);
                actionButton.setTag("contact_us");
                break;

            default:
                App.getPicasso().load(R.drawable.fsp_rate1).into(image);
                titleText.setText(String.format(ResourcesUtil.getString(R.string.promotion_rate_title), Utils.getAppName()));
                contentText.setText(R.string.promotion_rate_content);
                secondaryText.setText(R.string.no_thanks);
                secondaryText.setTag("rate");
                actionButton.setText(R.string.promotion_rate_button);
                actionButton.setTag("rate");
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // This local flag decides whether the host activity finishes after the click.
        boolean closeScreen = false;
        switch (v.getId()) {
            case R.id.button:
                switch (v.getTag().toString()) {
                    case "rate":
                        Utils.openPlayStore(getContext(), Utils.getPackageName());
                        closeScreen = true;
                        break;
                    case "contact_us":
                        // Intercom's conversation list is used only when a profile is loaded and
                        // its intercom flag is true; otherwise the Facebook page opens.
                        if(profile != null && profile.profile.intercom) {
                            Intercom.client().displayConversationsList();
                        }else {
                            Utils.openFacebookPage(getActivity());
                        }
                        closeScreen = true;
                        break;
                    case "invite":
                        Utils.shareProfile(getContext(), profile);
                        closeScreen = true;
                        break;
                    default:
                        break;
                }
                break;
            case R.id.content_2:
                switch (v.getTag().toString()) {
                    case "rate":
                        // No close here: the fragment turns into the contact screen in place.
                        // Since setupPromotion retags both views, the next tap on them goes to the
                        // "contact_us" cases.
                        promotionType = "contact_us";
                        setupPromotion();
                        break;
                    case "contact_us":
                        closeScreen = true;
                        break;
                    case "invite":
                        Intent intent = new Intent(getContext(), WebviewActivity.class);
                        // The extra tells WebviewActivity to show the FAQ page.
                        intent.putExtra("webview.type.page", "faq.page");
                        startActivity(intent);
                        closeScreen = true;
                        break;
                    default:
                        break;
                }
                break;
            case R.id.close:
                closeScreen = true;
                break;
            default:
                break;
        }
        if (closeScreen) {
            getActivity().finish();
        }
    }
}
