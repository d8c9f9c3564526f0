/*
 * Shows one of several popup dialogs, chosen by the "dialog_type" argument, and reports the user's
 * choice to a Listener. onCreate copies the arguments bundle into fields. onCreateView inflates
 * the layout for that type, fills in its texts, sizes the window to 80% of the screen width, and
 * stores a true flag in preferences under the type's name. onResume attaches the click handlers
 * and onPause removes them. For the lucky-draw ticket type, typed counts, +/- presses and preset
 * taps all go through updateTicketCount, which limits the count to what the user's coins and the
 * remaining tickets allow.
 */
package torvito.dialog;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import torvito.backend.InstallStepBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import torvito.core.Logger;
import torvito.util.ResourcesUtil;
import moo.locker.util.ScreenSize;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moolocker.R;

import java.text.NumberFormat;
import java.util.Locale;

import ru.noties.markwon.Markwon;

public class MooDialog extends AppCompatDialogFragment implements TextWatcher, View.OnClickListener {
    /**
     * Type after normalisation; it picks the layout and the branches in onCreateView and onClick,
     * and it is also the preference key written when the dialog is shown.
     */
    private String dialogType;
    /**
     * Set only for variants of the third-party type, which keep their full name here so "don't
     * show" can be stored for each variant separately.
     */
    private String thirdPartyType;
    private String cashoutImageUrl;

    private ImageView closeButton;
    private Button dontShowButton;
    private Button positiveButton;

    /**
     * Preset count buttons; onClick parses their displayed text as the ticket count.
     */
    private TextView ticket5View;
    private TextView ticket10View;
    private TextView ticket20View;
    private TextView ticket50View;

    private View subtractButton;
    private View addButton;

    /**
     * Ticket count field; afterTextChanged only validates it while its tag is null.
     */
    private EditText ticketInput;
    private TextView totalCoinView;
    private WebView webView;

    private Button actionButton;
    private Button cancelButton;


    private ImageView coverImage;

    private Listener listener;

    /**
     * Read with Bundle.getInt, so a missing key gives 0 rather than null in these three fields.
     */
    private Integer userCoin;
    private Integer ticketsLeft;
    private Integer costPerTicket;
    /**
     * Defaults to true, so a gem dialog shows its normal text and button unless the argument says
     * otherwise.
     */
    private boolean gemReady = true;
    /**
     * Chooses between the two cashout layouts; only the non-fill layout gets the lifetime-earned
     * title.
     */
    private boolean cashoutFillParent;

    private String provablyFairLink;
    private String tutorialVideoLink;
    private String content;
    private String title;

    private SharedPreferencesUtil prefs;

    /**
     * The listener is kept in a field, not in the arguments bundle, so it exists only on this
     * instance.
     */
    public static MooDialog newInstance(MooDialog.Listener listener, Bundle dialogArgs) {
        MooDialog dialog = new MooDialog();
        dialog.setListener(listener);
        dialog.setArguments(dialogArgs);
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When there are no arguments, every field keeps its default and dialogType stays null.
        Bundle args = getArguments();
        if (args != null) {
            dialogType = args.getString("dialog_type");

            // Variants of the third-party dialog share one layout; the full type is kept for the "don't show" preference
            if (dialogType != null && !dialogType.equals("dialog_third_party") && dialogType.contains("dialog_third_party")) {
                thirdPartyType = dialogType;
                dialogType = "dialog_third_party";
            }

            // Absent keys fall back to the defaults given here: gem ready true, fill-parent false.
            gemReady = args.getBoolean("dialog_gem_ready", true);
            cashoutImageUrl = args.getString("cashout_image_url");
            cashoutFillParent = args.getBoolean("cashout_image_fill_parent", false);
            userCoin = args.getInt("lucky_draw_user_coin");
            ticketsLeft = args.getInt("lucky_draw_ticket_left");
            costPerTicket = args.getInt("lucky_draw_cost_per_ticket");
            provablyFairLink = args.getString("provably_fair_link");
            tutorialVideoLink = args.getString("tutorial_video_link");
            content = args.getString("dialog_content");
            title = args.getString("dialog_title");
        }

        // Used to write the per-type "shown" and "don't show" flags.
        prefs = new SharedPreferencesUtil(getContext());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        // Each case inflates its own layout into the container and sets up only the views that
        // type has; the shared lookups and window setup follow the switch.
        switch (dialogType) {
            case "dialog_install":
                rootView = inflater.inflate(R.layout.dialog_app_install, container);
                // Install dialogs without content show the layout's own text.
                if (content != null) {
                    TextView installStepView = (TextView) rootView.findViewById(R.id.install_step);
                    InstallStepBackend.showInstallStep(content, installStepView, true);
                }
                break;
            case "dialog_give_tip":
                rootView = inflater.inflate(R.layout.dialog_give_tips, container);
                break;
            case "dialog_third_party":
                rootView = inflater.inflate(R.layout.dialog_third_party, container);
                if (title != null && !title.isEmpty()) {
                    ((TextView) rootView.findViewById(R.id.title)).setText(title);
                }
                if (content != null && !content.isEmpty() && getContext() != null) {
                    // The content argument is rendered as Markdown into the content view.
                    Markwon.setMarkdown(((TextView) rootView.findViewById(R.id.content)), content);
                }
                break;
            case "dialog_install_step":
                rootView = inflater.inflate(R.layout.dialog_install_step, container);
                if (content != null) {
                    TextView installStepView = (TextView) rootView.findViewById(R.id.install_step);
                    // Scrolling lets long install steps fit inside the WRAP_CONTENT window.
                    installStepView.setMovementMethod(new ScrollingMovementMethod());
                    InstallStepBackend.showInstallStep(content, installStepView, false);
                }
                break;
            case "dialog_gigs":
                rootView = inflater.inflate(R.layout.dialog_gigs, container);
                break;
            case "dialog_ticket":
                rootView = inflater.inflate(R.layout.dialog_lucky_ticket, container);
                subtractButton = rootView.findViewById(R.id.subtract);
                addButton = rootView.findViewById(moo.locker.R.id.add);
                ticketInput = (EditText) rootView.findViewById(R.id.ticketAdded);
                // The watcher is attached before the initial "1" is set, so that value already
                // goes through afterTextChanged and updateTicketCount, which compares it with the
                // user's coins and the tickets left.
                ticketInput.addTextChangedListener(this);
                ticketInput.setTag(null);
                ticketInput.setText(String.valueOf(1));
                // Keeps the cursor after the digits, so typing appends to the count.
                ticketInput.setSelection(ticketInput.getText().length());
                totalCoinView = (TextView) rootView.findViewById(R.id.totalTicketCoin);

                TextView messageView = (TextView) rootView.findViewById(moo.locker.R.id.message);

                NoticeResponse config = NoticeBackend.getCachedUpdate();
                if (config != null && config.lucky_draw_bonus_gem != null && config.lucky_draw_bonus_gem != null) {
                    TextView subContentView = (TextView) rootView.findViewById(R.id.free_gem_content);
                    // Both numbers are grouped with the US locale, for example 1000 becomes
                    // "1,000".
                    subContentView.setText(String.format(ResourcesUtil.getString(R.string.lucky_draw_ticket_sub_content), NumberFormat.getNumberInstance(Locale.US).format(config.lucky_draw_bonus_gem.gem_per_1k_coin), NumberFormat.getNumberInstance(Locale.US).format(config.lucky_draw_bonus_gem.min)));
                }

                // Without a link, the message view keeps its layout text and nothing in it is
                // clickable.
                if (provablyFairLink != null) {
                    String clickToVerifyResult = ResourcesUtil.getString(R.string.lucky_draw_fair_button);
                    String message = ResourcesUtil.getString(R.string.lucky_draw_ticket_description) + " "
                            + clickToVerifyResult;
                    SpannableString ss = new SpannableString(message);
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // Reports the type name, while the positive button of this dialog
                            // reports the ticket count; this lets the listener tell a verify tap
                            // from a purchase.
                            listener.onConfirmed("dialog_ticket");
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }
                    };
                    // The span covers only the trailing button text. Example: description "Draw"
                    // plus " " plus "Verify" is 11 characters, so the span runs from 5 to 11.
                    final int clickableTextStart = message.length() - clickToVerifyResult.length();
                    final int clickableTextEnd = message.length();
                    ss.setSpan(clickableSpan, clickableTextStart, clickableTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    messageView.setText(ss);
                    // Without LinkMovementMethod the ClickableSpan would not receive taps; the
                    // transparent highlight hides the press colour.
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
                    messageView.setHighlightColor(Color.TRANSPARENT);
                }

                if (costPerTicket != null && totalCoinView != null) {
                    // The total starts at the cost of one ticket, matching the initial count of 1.
                    totalCoinView.setText(formatCoinAmount(costPerTicket));
                }

                ticket5View = (TextView) rootView.findViewById(R.id.ticket_5);
                ticket10View = (TextView) rootView.findViewById(R.id.ticket_10);
                ticket20View = (TextView) rootView.findViewById(R.id.ticket_20);
                ticket50View = (TextView) rootView.findViewById(R.id.ticket_50);

                break;
            case "dialog_ticket_win":
                rootView = inflater.inflate(R.layout.dialog_lucky_draw_win, container);
                break;
            case "dialog_ticket_on_boarding":
                rootView = inflater.inflate(R.layout.dialog_lucky_onboarding, container);
                break;
            case "dialog_skip_ad":
                rootView = inflater.inflate(R.layout.dialog_skip_ad, container);
                cancelButton = (Button) rootView.findViewById(R.id.cancel);
                break;
            case "dialog_low_performance":
                rootView = inflater.inflate(R.layout.dialog_low_performace, container);
                cancelButton = (Button) rootView.findViewById(R.id.cancel);
                break;
            case "dialog_gem":
                rootView = inflater.inflate(R.layout.dialog_daily_gem, container);
                break;
            case "dialog_cashout":
                // The fill-parent layout lets the image set its own height via adjustViewBounds.
                if (cashoutFillParent) {
                    rootView = inflater.inflate(R.layout.dialog_cashout_proof, container);
                    coverImage = (ImageView) rootView.findViewById(moo.locker.R.id.cover);
                    if (cashoutImageUrl != null) {
                        coverImage.setAdjustViewBounds(true);
                        // The image is loaded asynchronously into the cover view through the app's
                        // cookie-aware Picasso instance.
                        App.getPicassoWithCookies().load(cashoutImageUrl).into(coverImage);
                    }
                } else {
                    rootView = inflater.inflate(R.layout.dialog_cashout_proof_gem, container);
                    coverImage = (ImageView) rootView.findViewById(moo.locker.R.id.cover);
                    if (cashoutImageUrl != null) {
                        App.getPicassoWithCookies().load(cashoutImageUrl).into(coverImage);
                    }
                }
                break;
            case "dialog_no_app_offer":
                rootView = inflater.inflate(R.layout.dialog_no_app_offer, container);
                break;
            case "dialog_double_coin":
                rootView = inflater.inflate(R.layout.dialog_double_coin, container);
                break;
            default:
                // Unknown types return the superclass view and skip the shared lookups, the window
                // sizing and the preference flag.
                return super.onCreateView(inflater, container, savedInstanceState);
        }

        // findViewById gives null where a layout lacks one of these ids, which is why onResume and
        // onPause null-check each view.
        closeButton = (ImageView) rootView.findViewById(R.id.close);
        dontShowButton = (Button) rootView.findViewById(R.id.dont_show);
        positiveButton = (Button) rootView.findViewById(R.id.positive_button);

        TextView descriptionView = (TextView) rootView.findViewById(R.id.content);

        // The gem dialog hides its action button while the gem is not ready, so it can only be
        // closed.
        if (!gemReady && dialogType.equalsIgnoreCase("dialog_gem")) {
            descriptionView.setText(ResourcesUtil.getString(R.string.daily_gem_dialog_not_ready_content));
            positiveButton.setVisibility(View.GONE);
        } else if (dialogType.equalsIgnoreCase("dialog_gem")) {
            descriptionView.setText(ResourcesUtil.getString(R.string.daily_gem_dialog_content));
            positiveButton.setVisibility(View.VISIBLE);
        } else if (dialogType.equalsIgnoreCase("dialog_cashout")) {
            // Profile data feeds both the title and the fallback description for cashout.
            ProfileResponse profileResponse = ProfileBackend.loadProfile();

            if (!cashoutFillParent) {
                // Placeholder shown until a profile with a lifetime_earned value is available.
                String earned = "...%";
                if (profileResponse != null && !profileResponse.profile.lifetime_earned.isEmpty()) {
                    earned = profileResponse.profile.lifetime_earned;
                }
                ((TextView) rootView.findViewById(R.id.title)).setText(String.format(ResourcesUtil.getString(R.string.earn_title_invite_lifetime), earned));
            }

            if (content != null) {
                descriptionView.setText(content);
            } else if (profileResponse != null && !profileResponse.profile.lifetime_earned.isEmpty()) {
                // The first value is a product. For example, referral_gem 50 with
                // referral_gem_steps 4 shows 200.
                descriptionView.setText(String.format(ResourcesUtil.getString(R.string.cashout_success_desc_dialog), profileResponse.profile.referral_gem * profileResponse.profile.referral_gem_steps, profileResponse.profile.lifetime_earned));
            }
        } else if (dialogType.equalsIgnoreCase("dialog_ticket_win")) {
            if (content != null) {
                descriptionView.setText(String.format(ResourcesUtil.getString(R.string.luck_draw_win_content), content));
            }
        } else if (dialogType.equals("dialog_double_coin")) {
            ProfileResponse profileResponse = ProfileBackend.loadProfile();
            if (profileResponse != null && profileResponse.profile != null && profileResponse.profile.double_bonus_dialog != null) {
                descriptionView.setText(String.format(ResourcesUtil.getString(R.string.dialog_double_coin_content), NumberFormat.getNumberInstance(Locale.US).format(profileResponse.profile.double_bonus_dialog.max_coin)));
            }
        } else if (dialogType.equals("dialog_no_app_offer")) {
            descriptionView.setText(String.format(ResourcesUtil.getString(R.string.no_app_dialog_content), Utils.getAppName()));
        }

        // The window is styled here, on every view creation, and again in onResume.
        Window window = getDialog().getWindow();
        if (window != null) {

            // A transparent background lets the layout's own shape show instead of the default
            // dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Dialog takes 80% of the screen width
            WindowManager.LayoutParams params = window.getAttributes();
            // Width is the screen width minus 20%. For example, 1080 - (int) 216.0 = 864 pixels.
            params.width = ScreenSize.getScreenWidth() - (int) (ScreenSize.getScreenWidth() * .2);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            window.setAttributes(params);
        }

        // Third-party dialogs are flagged only through the "don't show" button, under their full
        // variant name.
        if (!dialogType.equalsIgnoreCase("dialog_third_party")) {
            prefs.putBoolean(dialogType, true);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies orientation and width each time the dialog returns to the foreground, after
        // the first setup in onCreateView.
        Window window = getDialog().getWindow();
        if (window != null && getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ScreenSize.getScreenWidth() - (int) (ScreenSize.getScreenWidth() * .2);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        // Handlers are attached only while resumed, and onPause removes them, so clicks are not
        // handled while the dialog is paused.
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }
        if (dontShowButton != null) {
            dontShowButton.setOnClickListener(this);
        }
        if (positiveButton != null) {
            positiveButton.setOnClickListener(this);
        }
        if (subtractButton != null) {
            subtractButton.setOnClickListener(this);
        }
        if (addButton != null) {
            addButton.setOnClickListener(this);
        }
        if (ticket5View != null) {
            ticket5View.setOnClickListener(this);
        }
        if (ticket10View != null) {
            ticket10View.setOnClickListener(this);
        }
        if (ticket20View != null) {
            ticket20View.setOnClickListener(this);
        }
        if (ticket50View != null) {
            ticket50View.setOnClickListener(this);
        }

        if (actionButton != null) {
            actionButton.setOnClickListener(this);
        }
        if (webView != null) {
            webView.onResume();
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume: it clears each handler that onResume set and pauses the web view.
        super.onPause();
        if (closeButton != null) {
            closeButton.setOnClickListener(null);
        }
        if (dontShowButton != null) {
            dontShowButton.setOnClickListener(null);
        }
        if (positiveButton != null) {
            positiveButton.setOnClickListener(null);
        }
        if (subtractButton != null) {
            subtractButton.setOnClickListener(null);
        }
        if (addButton != null) {
            addButton.setOnClickListener(null);
        }
        if (ticket5View != null) {
            ticket5View.setOnClickListener(null);
        }
        if (ticket10View != null) {
            ticket10View.setOnClickListener(null);
        }
        if (ticket20View != null) {
            ticket20View.setOnClickListener(null);
        }
        if (ticket50View != null) {
            ticket50View.setOnClickListener(null);
        }
        if (actionButton != null) {
            actionButton.setOnClickListener(null);
        }
        if (webView != null) {
            webView.onPause();
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }
    }

    @Override
    public void onDestroy() {
        // onDismissed fires on every destroy, including after a confirm. Clearing the listener
        // afterwards stops any later notification.
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
        if (listener != null) {
            listener.onDismissed();
        }
        listener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dont_show:
                // Variants store the flag under their full name; other types reuse dialogType, the
                // same key onCreateView already sets.
                if (thirdPartyType != null) {
                    prefs.putBoolean(thirdPartyType, true);
                } else {
                    prefs.putBoolean(dialogType, true);
                }
                listener.onConfirmed(dialogType);
                dismiss();
                break;
            case R.id.close:
            case R.id.cancel:
                dismiss();
                break;
            case R.id.positive_button:
                if (listener != null) {
                    // For tickets the listener receives the typed count as text instead of the
                    // type name.
                    if (dialogType.equals("dialog_ticket")) {
                        if (ticketInput.getText().toString().trim().isEmpty()) {
                            Toast.makeText(getContext(), ResourcesUtil.getString(R.string.luck_draw_empty), Toast.LENGTH_SHORT).show();
                            // Leaves the switch without dismissing, so the dialog stays open for
                            // the user to enter a count.
                            break;
                        }
                        listener.onConfirmed(ticketInput.getText().toString());
                    } else {
                        listener.onConfirmed(dialogType);
                    }
                    dismiss();
                }
                break;

            case R.id.subtract:
                // Passes the current count minus one, an empty field counting as 0; a result of 0
                // is handled in updateTicketCount.
                int currentTicket = (ticketInput.length() == 0 ? 0 : Integer.parseInt(ticketInput.getText().toString())) - 1;
                updateTicketCount(currentTicket, false);
                break;
            case moo.locker.R.id.add:
                // Same as subtract, but one more than the current count.
                currentTicket = (ticketInput.length() == 0 ? 0 : Integer.parseInt(ticketInput.getText().toString())) + 1;
                updateTicketCount(currentTicket, false);
                break;
            case R.id.ticket_5:
            case R.id.ticket_10:
            case R.id.ticket_20:
            case R.id.ticket_50:
                if (view instanceof TextView) {
                    // Marks only the tapped preset; a later clamp in updateTicketCount clears all
                    // the marks.
                    highlightTicketView(view);
                    TextView ticketView = (TextView) view;
                    currentTicket = Integer.parseInt(ticketView.getText().toString());
                    // updateTicketCount writes the count into the field, which runs
                    // afterTextChanged again with the same, already valid number.
                    updateTicketCount(currentTicket, false);
                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        Logger.debug("onTextChanged:" + s.toString());

        // Empty text is ignored, so the clear just below does not run the check again.
        if (ticketInput.getTag() == null && !ticketInput.getText().toString().isEmpty()) {
            if (!isDigitsOnly(ticketInput.getText().toString())) {
                // Clearing the field fires this method again, and the isEmpty check above then
                // skips it.
                ticketInput.setText("");
                Toast.makeText(getContext(), ResourcesUtil.getString(R.string.ticket_validation_digit), Toast.LENGTH_SHORT).show();
            } else {
                int currentTicket = Integer.parseInt(s.toString());
                // Passes isFromTyping true so updateTicketCount does not rewrite the text from
                // inside this watcher.
                updateTicketCount(currentTicket, true);
            }
        }
    }

    /**
     * Matches one or more ASCII digits only, so signs, spaces and decimal points are rejected.
     */
    private boolean isDigitsOnly(String ticketAdded) {

        Logger.debug("ticketAdded.matches(\"[0-9]+\"):" + ticketAdded.matches("[0-9]+"));

        return ticketAdded.matches("[0-9]+");

    }

    /**
     * Resets all four presets to the plain border and grey text, then marks the given view; a null
     * view only resets.
     */
    private void highlightTicketView(View view) {
        if (ticket5View != null) {
            ticket5View.setBackground(ResourcesUtil.getDrawable(R.drawable.background_border));
            ticket5View.setTextColor(ResourcesUtil.getColor(R.color.light_grey2));
        }
        if (ticket10View != null) {
            ticket10View.setBackground(ResourcesUtil.getDrawable(R.drawable.background_border));
            ticket10View.setTextColor(ResourcesUtil.getColor(R.color.light_grey2));
        }
        if (ticket20View != null) {
            ticket20View.setBackground(ResourcesUtil.getDrawable(R.drawable.background_border));
            ticket20View.setTextColor(ResourcesUtil.getColor(R.color.light_grey2));
        }
        if (ticket50View != null) {
            ticket50View.setBackground(ResourcesUtil.getDrawable(R.drawable.background_border));
            ticket50View.setTextColor(ResourcesUtil.getColor(R.color.light_grey2));
        }

        if (view != null) {
            view.setBackground(ResourcesUtil.getDrawable(R.drawable.background_border_focus));
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(ResourcesUtil.getColor(R.color.red));
            }
        }
    }

    /**
     * Limits the requested count first by coins, then by tickets left. Example: coins 250, cost
     * 100, left 5, request 4: 400 > 250 gives 2 tickets and 200 coins plus a coin message. Returns
     * false when it changed the count and true otherwise.
     */
    private boolean updateTicketCount(int newTicketCount, boolean isFromTyping) {
        int finalTicket = newTicketCount;
        // Starting value for the total; each error branch below overwrites it.
        int finalCoin = ticketsLeft * costPerTicket;
        String errorMessage = null;

        int totalCoin = newTicketCount * costPerTicket;
        if (totalCoin > userCoin) {
            // Integer division rounds down to the most tickets the coins can pay for, for example
            // 250 / 100 = 2.
            finalTicket = userCoin / costPerTicket;
            finalCoin = finalTicket * costPerTicket;
            errorMessage = ResourcesUtil.getString(R.string.ticket_validation_coin);
            Logger.debug("Moodialog:coin:" + finalTicket);
            // Carries the coin-limited count into the tickets-left check. When both limits apply,
            // the tickets-left message wins.
            newTicketCount = finalTicket;
        }

        // Example: coins 1000, cost 100, left 5, request 7: 700 fits the coins but 7 > 5, so the
        // count becomes 5 and the total 500.
        if (newTicketCount > ticketsLeft) {
            finalTicket = ticketsLeft;
            finalCoin = ticketsLeft * costPerTicket;
            errorMessage = String.format(ResourcesUtil.getString(R.string.ticket_validation), ticketsLeft);
            Logger.debug("Moodialog:ticket");
        }

        if (errorMessage != null) {
            // This setText fires afterTextChanged with the limited count, which passes both checks
            // and refreshes the total.
            ticketInput.setText(String.valueOf(finalTicket));
            // Null while the initial "1" is set, before the view is looked up.
            if (totalCoinView != null) {
                totalCoinView.setText(formatCoinAmount(finalCoin));
            }
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            highlightTicketView(null);

            return false;
        }

        if (newTicketCount >= 1) {
            // From typing, the text is already correct; setting it again inside the watcher would
            // fire the watcher again.
            if (!isFromTyping) {
                ticketInput.setText(String.valueOf(newTicketCount));
            }
            if (totalCoinView != null) {
                totalCoinView.setText(formatCoinAmount((newTicketCount * costPerTicket)));
            }
        } else if (newTicketCount <= 0) {
            // Only where one ticket fits; else this would undo the clamp's 0 and loop.
            if (isFromTyping && totalCoinView != null && costPerTicket <= userCoin && ticketsLeft > 0) {
                ticketInput.setText(String.valueOf(1));
            }
            if (totalCoinView != null) {
                // Zero or fewer tickets still shows the price of one ticket as the total.
                totalCoinView.setText(formatCoinAmount(costPerTicket));
            }
        }
        // Moves the cursor to the end after any text change made above.
        ticketInput.setSelection(ticketInput.getText().length());

        return true;
    }

    private String formatCoinAmount(int amount) {
        // Uses the device's default locale for grouping, while other counts in this dialog are
        // formatted with the US locale.
        return NumberFormat.getIntegerInstance().format(amount);
    }

    /**
     * Callback for the dialog's owner. onConfirmed receives the dialog type, or the ticket count
     * from the ticket dialog's positive button. onDismissed is called from onDestroy.
     */
    public interface Listener {
        void onDismissed();

        void onConfirmed(String data);
    }
}
