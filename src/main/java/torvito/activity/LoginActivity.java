/*
 * Runs the onboarding slides and the sign-in flow: it shows the intro pager, asks for runtime
 * permissions, then logs the user in with Facebook or an Account Kit phone number and registers
 * them with the backend when login reports no account. Network work runs as named tasks on a
 * BackgroundWorker. Each restart call passes a task name and a Bundle, onTask maps the name to a
 * LoginBackend call, and onTaskResult branches on the same name to update dialogs, profile state
 * and navigation. loginParams is shared state built by the login callbacks and later reused and
 * extended for registration and the email prompt. After a login or registration succeeds and the
 * local member row matches this device, the activity clears its task and starts ProfileActivity.
 */
package torvito.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.adapter.BoardingAdapter;
import torvito.backend.LoginBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.InviteResponse;
import torvito.backend.model.LoginResponse;
import torvito.backend.model.Response;
import torvito.common.Facebook;
import torvito.common.Update;
import torvito.core.Analytics;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.database.MemberTable;
import torvito.fragment.WelcomeFragment;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;
import torvito.view.CirclePageIndicator;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.moolocker.R;
import com.onesignal.OneSignal;
import com.orm.query.Condition;
import com.orm.query.Select;

import io.intercom.android.sdk.Intercom;

/**
 * One activity receives pager, Facebook, background-task, click, switch and welcome-fragment
 * callbacks, so each handler must first check which view, request code or task name it was given.
 */
public class LoginActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,Facebook.Listener, BackgroundWorker.Callbacks, View.OnClickListener, CompoundButton.OnCheckedChangeListener, WelcomeFragment.Listener {

    /**
     * Requested together under request code 1000, and tested as a whole set by checkPermissions
     * and requestPermissionsAndInit, so adding an entry makes the permission dialog reappear for
     * users who lack it.
     */
    private static final String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
    };
    /**
     * Runs the named tasks dispatched in onTask and reports back to onTaskResult; it also stores
     * the LoginBackend under the key "login_backend".
     */
    private BackgroundWorker backgroundWorker;
    private ProgressDialog progressDialog;

    /**
     * Parameters of the latest login attempt, set by onLogin and the Account Kit callback;
     * register and the email dialog add invitation_code and email to this same Bundle before
     * resending it.
     */
    private Bundle loginParams;
    private LoginBackend loginBackend;

    /**
     * Read once from ProfileBackend in onCreate; onResume uses it to skip the login screen for
     * users who already have a profile.
     */
    private boolean loggedIn = false;

    /**
     * Filled by the referral broadcast or the invite dialog and cleared when the backend rejects
     * the code; register copies it into the request and into the "pref_invitation_code"
     * preference.
     */
    private String invitationCode;
    /**
     * Set once an invitation code is accepted; startAutoScroll will not begin after that, so the
     * slides do not scroll away from the page shown for the referral.
     */
    private boolean inviteChecked;

    private BroadcastReceiver referralReceiver;
    private View container;
    private View redirectLoginButton;
    private SharedPreferencesUtil prefs;

    private ViewPager viewPager;
    private BoardingAdapter boardingAdapter;
    private FragmentManager fragmentManager;
    /**
     * True until the "login.first" preference is cleared; it also gates auto-scroll and is set
     * false when scrolling starts, so the scroll chain begins at most once per activity instance.
     */
    private boolean firstLaunch;

    private Handler scrollHandler;
    /**
     * Previous pager scroll state, kept so that a drag turning into settling can be recognised as
     * a manual swipe.
     */
    private int lastScrollState;
    private ImageView guideImage;

    /**
     * Set when the blue tutorial page is selected; a successful registration logs the
     * tutorial-completion event only if this is true.
     */
    private boolean tutorialReached;
    private String loginMethod;
    private AlertDialog permissionDialog;
    private AlertDialog permissionDeniedDialog;
    /**
     * Index of the next page autoScrollTask will show; it starts at 0 and goes up by one per tick.
     */
    private int slideIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_boarding);
        getWindow().setBackgroundDrawable(null);

        // This WebView exists only to read the system's default user agent string, which is passed
        // to Http.setUserAgent.
        WebView webView = new WebView(LoginActivity.this);
        Http.setUserAgent(webView.getSettings().getUserAgentString());

        container = findViewById(R.id.container);
        redirectLoginButton = findViewById(R.id.redirect_login_button);
        guideImage = (ImageView) findViewById(R.id.guide_image);
        viewPager = (ViewPager) findViewById(R.id.onboarding_view_pager);
        // Keeps up to four pages on each side of the current one alive, so the slide fragments
        // keep their views while the user swipes or auto-scroll moves.
        viewPager.setOffscreenPageLimit(4);
        fragmentManager = getSupportFragmentManager();
        boardingAdapter = new BoardingAdapter(fragmentManager);
        viewPager.setAdapter(boardingAdapter);
        viewPager.addOnPageChangeListener(this);
        // Status bar colour takes effect only after the translucent flag is cleared and system bar
        // backgrounds are enabled; the first colour depends on the page count (orange for four
        // pages, red otherwise), and onPageSelected updates it after that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            final Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (boardingAdapter.getCount() == 4){
                window.setStatusBarColor(ResourcesUtil.getColor(moo.locker.R.color.orange));
            }else
                window.setStatusBarColor(ResourcesUtil.getColor(R.color.red));

        }


        final CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        if (indicator != null) {
            indicator.setViewPager(viewPager);
        }
        prefs = new SharedPreferencesUtil(this);
        // Returning users skip the intro and jump to index 4; ViewPager clamps an index past the
        // end to the last page, so with four pages this lands on page 3.
        firstLaunch = prefs.getBoolean("login.first",true);
        if(!firstLaunch){
            viewPager.setCurrentItem(4);
        }

        loggedIn = ProfileBackend.hasProfile();
        backgroundWorker = new BackgroundWorker(this);
        // Reuses the backend already stored in the worker when there is one, and creates and
        // stores a new one only when the lookup returns null.
        loginBackend = (LoginBackend) backgroundWorker.get("login_backend");

        if (loginBackend == null) {
            loginBackend = new LoginBackend();
            backgroundWorker.put("login_backend", loginBackend);
        }

        //Receive referral code
        referralReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                invitationCode = intent.getStringExtra("ivc");

                if (!invitationCode.isEmpty()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("invitation_code", invitationCode);
                    backgroundWorker.restart("profile_backend.check_invite", bundle, LoginActivity.this);
                    showProgressDialog();
                }
            }
        };

        // Registered here and unregistered in onDestroy, so referrals are received for the whole
        // life of the activity, including while it is paused.
        registerReceiver(referralReceiver, new IntentFilter("login.referral.received"));
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1000 comes from requestPermissionsAndInit. One denied result opens a
        // non-cancelable explanation whose OK button shows the permission dialog again, and that
        // dialog's OK asks again, so the flow loops until everything is granted. An empty result
        // array, from an interrupted request, simply asks again. When all are granted,
        // requestPermissionsAndInit finds nothing missing and goes on to initialise.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1000:
                if (grantResults.length > 0) {
                    boolean allGranted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                        }
                    }
                    if (!allGranted) {
                        permissionDeniedDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                                .setMessage(ResourcesUtil.getString(R.string.permission_deny_content))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        permissionDeniedDialog.dismiss();
                                        showPermissionDialog();
                                    }
                                })
                                .create();
                        permissionDeniedDialog.show();
                        return;
                    }

                    requestPermissionsAndInit();
                } else {
                    requestPermissionsAndInit();
                }
                break;
                // Resumes the phone-number login only when the first requested permission was
                // granted; otherwise nothing happens.
                case 1003:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        onMobileNumberClick();
                    }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible, so returning from system settings
        // re-checks permissions and either shows the dialog or initialises again.
        checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logged on every resume, not only on a cold start.
        Analytics.getFacebookLogger().logEvent("fb_mobile_activate_app");

        if(guideImage != null) {
            Animation animationTranslate = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.translate);
            guideImage.startAnimation(animationTranslate);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A "from_hydra" extra carries an APK path for the uninstall prompt. The extra is
            // removed so the next resume does not prompt again, and the early return skips the
            // login redirect for this resume.
            String apkPath = intent.getStringExtra("from_hydra");
            if (apkPath != null) {
                Update.showUninstallDialog(this, apkPath);
                intent.removeExtra("from_hydra");
                return;
            }
        }




        // Users who already have a profile go straight on; everyone else gets cookies cleared so
        // no earlier session leaks into the new login, and the redirect button is armed only while
        // resumed (onPause detaches it).
        if (loggedIn) {
            goToProfile();
        } else {
            // Clear session before login
            Utils.clearCookies(this);
            redirectLoginButton.setOnClickListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        redirectLoginButton.setOnClickListener(null);
        if (guideImage != null) {
            guideImage.clearAnimation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(referralReceiver);
        dismissProgressDialog();

        // Removes any pending slide tick so the handler does not move the pager after the activity
        // is gone.
        stopAutoScroll();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is offered to the Facebook helper first; only request code 1002, used by
        // onMobileNumberClick, is read as an Account Kit result.
        Facebook.handleActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1002:
                AccountKitLoginResult loginResult = AccountKit.loginResultWithIntent(data);
                // A null or cancelled result is ignored silently. An error is shown and tracked. A
                // token goes on to loginWithAccountKit, and a result with neither is reported as
                // an unknown response.
                if (loginResult != null && !loginResult.wasCancelled()) {
                    if (loginResult.getError() != null) {
                        Utils.showActivitySnackbar("Account Kit" + loginResult.getError().getErrorType().getMessage(), this);
                        Analytics.trackExceptionEvent("Log","account_kit_error",loginResult.getError().getErrorType().getMessage());
                    } else {
                        final AccessToken accessToken = loginResult.getAccessToken();
                        if (accessToken != null) {
                            loginWithAccountKit(accessToken.getToken());
                        } else {
                            Analytics.trackExceptionEvent("Log","account_kit_error","Unknown response type");
                            Utils.showActivitySnackbar("Unknown response type", this);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Fetches the Account Kit account asynchronously and turns it into login parameters. The raw
     * phone number is used both as name and as phone_number, email is added only when non-empty,
     * and the token travels along. The Bundle becomes loginParams, so the presence of phone_number
     * later decides that the email prompt resends a registration rather than a login.
     */
    private void loginWithAccountKit(final String accessToken) {
        AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
            @Override
            public void onSuccess(final Account account) {
                final String accountId = account.getId();
                final String phoneNumber = account.getPhoneNumber().getRawPhoneNumber();
                final String email = account.getEmail();

                Bundle params = new Bundle();
                params.putString("from", "accountkit");
                params.putString("id", accountId);
                params.putString("name", phoneNumber);
                params.putString("phone_number", phoneNumber);
                if(email != null && !email.isEmpty()) {
                    params.putString("email", email);
                }
                params.putString("access_token", accessToken);

                loginParams = params;
                backgroundWorker.restart("login_backend.login", loginParams, LoginActivity.this);
            }

            @Override
            public void onError(final AccountKitError error) {
                Analytics.trackExceptionEvent("Log","account_kit_error_getAccountInformation",error.getUserFacingMessage());
                Utils.showActivitySnackbar("Account Kit:" + error.getUserFacingMessage(), LoginActivity.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void register() {
        if (loginParams != null) {
            String email = loginParams.getString("email");
            String[] emailParams = null;
            if (email != null) {
                emailParams = email.split("@");
            }

            if (emailParams == null || emailParams.length < 2 || !emailParams[1].equalsIgnoreCase("facebook.com")) {
                // A pending invitation code goes into the request and is also kept in preferences
                // before the register task is sent.
                if(invitationCode != null && !invitationCode.isEmpty()){
                    loginParams.putString("invitation_code",invitationCode);
                    prefs.putString("pref_invitation_code",invitationCode);
                }
                backgroundWorker.restart("login_backend.register", loginParams, this);
            } else {
                this.showEmailDialog("login_backend.register");
            }
        }
    }

    /**
     * Nulls the field so the next showProgressDialog builds a fresh dialog; when no dialog exists
     * this does nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Built lazily and reused while it exists; it is non-cancelable so the user cannot dismiss it
     * during a request, and only dismissProgressDialog removes it.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.login_loading));
        }
        progressDialog.show();
    }


    /**
     * The task name is passed through so the same dialog can resend either a login or a
     * registration with the typed email added to loginParams. The positive button starts disabled
     * and the text watcher enables it only for a non-empty address that Utils.isValidEmail
     * accepts.
     */
    private void showEmailDialog(final String task) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.email, null);
        final EditText editText = (EditText) view.findViewById(R.id.email);
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                .setView(view)
                .setCancelable(false)
                .setMessage(getString(R.string.login_email_desc)).setPositiveButton(R.string.login_email_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If loginParams is null the tap closes the dialog without sending
                        // anything.
                        if (loginParams != null) {
                            if(invitationCode != null && !invitationCode.isEmpty()){
                                loginParams.putString("invitation_code",invitationCode);
                                prefs.putString("pref_invitation_code",invitationCode);
                            }
                            loginParams.putString("email", editText.getText().toString());
                            backgroundWorker.restart(task, loginParams, LoginActivity.this);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only removes the progress dialog; no task is sent and loginParams
                        // keeps its old values.
                        dismissProgressDialog();
                    }
                })
                .create();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit recomputes the button state from the whole text, so deleting back to
                // an invalid address disables it again.
                if(s.length() == 0){
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }else{
                    if(Utils.isValidEmail(s)){
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }else
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        dialog.show();
        // Must come after show, because AlertDialog creates its buttons only when it is first
        // shown and getButton returns null before that.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    private void goToProfile() {

        dismissProgressDialog();
        Intent intent = new Intent(this.getApplicationContext(), ProfileActivity.class);
        // CLEAR_TASK works only together with NEW_TASK; together they remove this activity from
        // the back stack so Back from the profile does not return to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Binds this install to the first member who logs in. With no row at id 1, the member id and
     * device id are saved and the user proceeds. Once a row exists, a row must match both values:
     * after mid 42 is saved on a device, a later login as mid 57 finds no match, shows the banned
     * message and starts the logout task instead of opening the profile.
     */
    private void verifyMember(int mid) {
        String deviceId = Utils.getAndroidId();
        MemberTable member = MemberTable.findById(MemberTable.class, 1);
        if (member == null) {
            member = new MemberTable();
            member.setMid(mid);
            member.setDeviceId(deviceId);
            member.save();
        } else {
            member = Select.from(MemberTable.class).where(Condition.prop("mid").eq(mid), Condition.prop("device_id").eq(deviceId)).first();
            if (member == null) {
                Utils.showActivitySnackbar(ResourcesUtil.getString(R.string.banned_message), this);
                backgroundWorker.restart("login_backend.logout", null, this);
                return;
            }
        }
        dismissProgressDialog();
        Intent intent = new Intent(this.getApplicationContext(), ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * From Android M on, any missing permission brings up the explanation dialog first. Below M,
     * permissions are granted at install, so the dialog appears only while the "login.first"
     * preference is still true, and showPermissionDialog sets it false. Otherwise initialisation
     * starts directly.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Utils.hasPermissions(permissions)) {
                showPermissionDialog();
                return;
            }
        } else if (prefs.getBoolean("login.first",true)) {
            showPermissionDialog();
            return;
        }
        requestPermissionsAndInit();
    }

    private void showPermissionDialog() {
        // Both onStart and the denied dialog call this, so no new dialog is built while either
        // dialog is already on screen.
        if ((permissionDialog == null || !permissionDialog.isShowing())
                && (permissionDeniedDialog == null || !permissionDeniedDialog.isShowing())) {

            // The leading space separates the appended text from the message, and the span starts
            // at index 1 so the space itself is not clickable; replace lowercases every capital U
            // in the string.
            String contactString = " " + ResourcesUtil.getString(R.string.contact_us).replace("U", "u"); // make clickable
            SpannableString contactUs = new SpannableString(contactString);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Utils.openFacebookPage(LoginActivity.this);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            };
            contactUs.setSpan(clickableSpan, 1, contactString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The title format string takes the app name as its argument.
            permissionDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                    .setTitle(String.format(ResourcesUtil.getString(R.string.permission_dialog_title), ResourcesUtil.getString(R.string.app_name)))
                    .setCancelable(false)
                    .setMessage(ResourcesUtil.getText(R.string.permission_dialog_content))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionsAndInit();
                        }
                    })
                    .setNegativeButton(moo.locker.R.string.privacy_policy, null)
                    .create();
            permissionDialog.show();
            // The negative button gets a plain View listener after show, replacing the dialog's
            // own handler, so tapping the privacy-policy button opens the terms without dismissing
            // the dialog.
            permissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openTermsOfService();
                }
            });
            // The message view exists only after show; LinkMovementMethod is what lets the
            // appended ClickableSpan receive taps.
            TextView textView = (TextView) permissionDialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.append(contactUs);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setLinkTextColor(ResourcesUtil.getColor(R.color.primary));
            }
            // Marks the first run as done so pre-M devices see the dialog once; firstLaunch was
            // already read in onCreate, so auto-scroll for this instance is not affected.
            if (prefs != null) {
                prefs.putBoolean("login.first",false);
            }
        }

    }

    /**
     * While anything is missing, this only asks the system under code 1000 and returns;
     * onRequestPermissionsResult calls back here. Once everything is granted, it starts the
     * location check (unless on VPN or disabled by Config), enables OneSignal, logs the player id
     * and starts auto-scroll.
     */
    private void requestPermissionsAndInit() {

        if (!Utils.hasPermissions(permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1000);
            return;
        }

        if (!Utils.getNetworkStatus().equals("vpn") && !Config.locationCheckDisabled) backgroundWorker.restart("login_backend.check.location", null, this);

        OneSignal.setSubscription(true);

        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String pushToken) {
                Logger.info("playerid:" + userId);
            }
        });

        startAutoScroll();
    }

    @Override
    public void onFacebookClick() {
        // Facebook.login reports back through this activity: success arrives in onLogin and
        // failure in onLoginError.
        loginMethod = "facebook";
        Facebook.login(this, this);
    }

    @Override
    public void onMobileNumberClick() {
        loginMethod = "account_kit";
        final Intent intent = new Intent(this, AccountKitActivity.class);
        // PHONE login with the TOKEN response type makes the result carry an access token, which
        // onActivityResult reads under request code 1002.
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN);

        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        startActivityForResult(intent, 1002);
    }

    @Override
    public void onInviteLinkClick(boolean invite) {
        // true opens the invite dialog, pre-filled with any code already received; false just
        // returns the pager to the first page.
        if(invite){
            LayoutInflater layoutInflater = getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.custom_invite_dialog, null);
            final EditText inviteInput = (EditText)view.findViewById(R.id.editText_invitation);
            if (invitationCode != null){
                inviteInput.setText(invitationCode);
            }
            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                    .setView(view)
                    .setMessage(R.string.welcome_invitation_title)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String inviteCode = inviteInput.getText().toString();
                            // An empty code only shows a snackbar. Otherwise the code is stored
                            // before the check, so a rejected code must be cleared again in
                            // onTaskResult.
                            if(inviteCode.isEmpty()) {
                                Utils.showActivitySnackbar(LoginActivity.this.getString(R.string.invite_code_cannot_empty), LoginActivity.this);
                            }else {
                                Bundle bundle = new Bundle();
                                bundle.putString("invitation_code", inviteCode);
                                LoginActivity.this.invitationCode = inviteCode;
                                showProgressDialog();
                                backgroundWorker.restart("profile_backend.check_invite", bundle, LoginActivity.this);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
        }else {
            if (viewPager != null){
                viewPager.setCurrentItem(0);
            }
        }
    }

    /**
     * Maps a task name to its backend call and returns that call's Result; the VPN dialog is built
     * through runOnUiThread because this method is not assumed to run on the main thread. An
     * unknown name returns null.
     */
    @Override
    public Result onTask(String task, Bundle params) {
        Result response = null;

        switch (task) {
            case "login_backend.login": {
                response = loginBackend.loginWithRegistration(params);
                break;
            }
            case "login_backend.register": {
                // Registration first makes sure an update notice is cached; if that fetch fails,
                // its failed Result is returned and no registration request is made.
                if (NoticeBackend.getCachedUpdate() == null) {
                    NoticeBackend noticeBackend = new NoticeBackend();
                    response = noticeBackend.fetchUpdate();
                    if (!response.isSuccess()) {
                        break;
                    }
                }

                String network = Utils.getNetworkStatus();
                // On a VPN connection, registration is refused locally: a dialog explains why and
                // a NETWORK error Result is returned instead of calling the backend.
                if (network.equalsIgnoreCase("vpn")) {
                    dismissProgressDialog();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.AlertDialog))
                                    .setCancelable(false)
                                    .setTitle(R.string.sorry)
                                    .setMessage(R.string.vpn_dialog_message)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    });
                    response = new Result(torvito.core.Error.NETWORK);
                } else {
                    response = loginBackend.register(params);
                }
                break;
            }
            case "profile_backend.check_invite": {
                response = loginBackend.invite(params);
                break;
            }
            case "login_backend.logout": {
                response = loginBackend.logout();
                break;
            }
            case "login_backend.check.location": {
                response = loginBackend.fetchTopTier();
                break;
            }
        }
        return response;
    }

    /**
     * Each branch either returns after handling its result or falls through to the shared tail,
     * which dismisses the progress dialog, shows result.getMessage() and tracks it as login_error.
     */
    @Override
    public void onTaskResult(String task, Result result) {

        if (task.equals("login_backend.login")) {
            if (result.isSuccess()) {
                dismissProgressDialog();
                LoginResponse loginResponse = (LoginResponse) result.getData();
                // A successful login marks the profile active. With prompt_email set, an Account
                // Kit login (which has phone_number) resends the email as a registration and a
                // Facebook login resends it as a login; without the prompt, the member check
                // decides whether the profile opens.
                if (loginResponse.success) {
                    ProfileBackend.setProfileState(true);
                    if (loginResponse.prompt_email) {
                        if (loginParams != null) {
                            String phoneNumber = loginParams.getString("phone_number", null);
                            if (phoneNumber != null) {
                                showEmailDialog("login_backend.register");
                            } else {
                                showEmailDialog("login_backend.login");
                            }
                        }
                    } else {
                        Utils.showActivitySnackbar(ResourcesUtil.getString(R.string.login_success), this);
                        verifyMember(loginResponse.id);
                    }
                    return;
                } else {
                    // A refused login shows the ban reason when banned; otherwise the account is
                    // treated as not yet existing, and the same loginParams are sent to register.
                    if (loginResponse.banned) {
                        Utils.showActivitySnackbar(loginResponse.reason.em, this);
                        return;
                    } else if (loginParams != null) {
                        dismissProgressDialog();
                        register();
                        return;
                    }
                }
            } else {
                // A failed request is tracked and shown, and cookies are cleared so the next
                // attempt starts without the old session, then falls through to the shared tail.
                Analytics.trackEvent("log", "login_error", result.getMessage());
                Utils.showActivitySnackbar(result.getMessage(), this);
                Http.clearCookies();
            }
        } else if (task.equals("login_backend.register")) {
            if (result.isSuccess()) {
                // Recorded as soon as the register call returns, before its success flag is
                // checked.
                prefs.putBoolean("loginActivity.registered", true);
                LoginResponse registerResult = (LoginResponse) result.getData();
                if (registerResult.success) {
                    ProfileBackend.setProfileState(true);
                    Analytics.getFacebookLogger().logEvent("fb_mobile_complete_registration");

                    // The tutorial event is logged only if the user reached the blue slide before
                    // registering.
                    if (tutorialReached) {
                        Analytics.getFacebookLogger().logEvent("fb_mobile_tutorial_completion");
                    }

                    verifyMember(registerResult.id);
                } else {
                    if (registerResult.banned) {
                        Utils.showActivitySnackbar(ResourcesUtil.getString(R.string.banned_message), this);
                    } else {
                        // A refusal without a reason shows nothing here, because this branch
                        // returns without reaching the shared tail.
                        if (registerResult.reason != null) {
                            dismissProgressDialog();
                            Utils.showActivitySnackbar(registerResult.reason.em, this);
                            Analytics.trackEvent("log", "register_error", registerResult.reason.em);
                        }
                    }
                }
                return;
            } else {
                Utils.showActivitySnackbar(result.getMessage(), this);
                Http.clearCookies();
            }
        } else if (task.equalsIgnoreCase("profile_backend.check_invite")) {
            if (result.isSuccess()) {
                InviteResponse inviteResult = (InviteResponse) result.getData();
                // The progress dialog is dismissed whatever the outcome. An accepted code sets
                // inviteChecked, which stops any later auto-scroll, and may jump to the welcome
                // page to show referral details.
                dismissProgressDialog();
                if (inviteResult.success) {
                    dismissProgressDialog();
                    inviteChecked = true;
                    if (Config.inviteOnWelcomePage) {
                        viewPager.setCurrentItem(boardingAdapter.getCount() - 1);
                        WelcomeFragment welcomeFragment = (WelcomeFragment) boardingAdapter.getItem(boardingAdapter.getCount() - 1);
                        welcomeFragment.showInviteLink();
                        welcomeFragment.showReferral(inviteResult);
                    }
                    if (inviteResult.message != null) {
                        Utils.showActivitySnackbar(inviteResult.message, this);
                    }
                } else {
                    // A rejected code is cleared so it is not attached to a later registration;
                    // the backend's message is preferred over the default text.
                    invitationCode = null;
                    String message = getString(R.string.invite_code_not_valid);
                    if (inviteResult.message != null) {
                        message = inviteResult.message;
                    }
                    Logger.debug("Show invite snakbar");
                    Utils.showActivitySnackbar(message, this);
                }
                return;
            }
        } else if (task.equalsIgnoreCase("login_backend.logout")) {
            if (result.isSuccess()) {
                // Local sign-out after verifyMember rejects the member: cookies, the Facebook and
                // Account Kit sessions and the stored profile are all cleared. A failed logout
                // falls through to the shared tail.
                Http.clearCookieTable();
                Facebook.logout();
                AccountKit.logOut();
                ProfileBackend.clearProfile();
                return;
            }
        } else if (task.equalsIgnoreCase("login_backend.check.location")) {
            // Always returns, so a failed location check stays silent. On success, when no local
            // member row exists yet, Intercom registers an unidentified user.
            if (result.isSuccess()) {
                Response response = (Response) result.getData();
                MemberTable member = MemberTable.findById(MemberTable.class, 1);
                if (response.success && member == null) {
                    Logger.debug("registerUnidentifiedUser");
                    Intercom.client().registerUnidentifiedUser();
                    //Auto show intercom when app is opened by push
                    Intercom.client().handlePushMessage();
                    //Hide intercom buble
                    Intercom.client().setLauncherVisibility(Intercom.GONE);
                }
            }
            return;
        }
        dismissProgressDialog();
        Utils.showActivitySnackbar(result.getMessage(), this);
        Analytics.trackExceptionEvent("Log","login_error",result.getMessage());
    }

    @Override
    public void onLogin(final Bundle params) {
        // Wrapped in runOnUiThread because the dialog and task start must happen on the main
        // thread. A finishing activity is skipped so no dialog is attached to a dying window.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isFinishing()) {
                    LoginActivity.this.showProgressDialog();
                    loginParams = params;
                    backgroundWorker.restart("login_backend.login", params, LoginActivity.this);
                }
            }
        });
    }

    @Override
    public void onLoginError(Exception exception, String message) {
        // The exception may be null, in which case only the message is shown and tracked.
        if (exception != null) {
            Analytics.logException(exception);
        }
        Utils.showActivitySnackbar(message, this);
        Logger.debug("error;" +message);
        Analytics.trackExceptionEvent("Log","fb_login_error",message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.redirect_login_button:
                // Auto-scroll is stopped first; otherwise its next tick would move the pager away
                // from the page just jumped to.
                if(viewPager != null){
                    stopAutoScroll();
                    viewPager.setCurrentItem(4);
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            // Each switch writes a global Config flag held only in memory, except the upload-hub
            // switch, whose value is also persisted under "domain_is_uploadhub".
            case R.id.enable_tester_switch: {
                Config.debugEnabled = isChecked;
                break;
            }
            case R.id.double_coin_switch:
                Config.doubleCoin = isChecked;
                break;

            case R.id.enable_allow_intercom:
                Config.allowIntercom = isChecked;
                break;
            case R.id.phone_switch:
                Config.phoneEnabled = isChecked;
                break;
            case R.id.enable_uploadhub_switch:
                Config.isUploadhubDomain = isChecked;
                SharedPreferencesUtil prefs = new SharedPreferencesUtil(this);
                prefs.putBoolean("domain_is_uploadhub",isChecked);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        int colorId = 0;

        // The redirect button is shown on every page except the last one.
        redirectLoginButton.setVisibility(View.VISIBLE);

        if (position == boardingAdapter.getCount() - 1){
            redirectLoginButton.setVisibility(View.GONE);
        }

        //check boarding adapter count
        int page = 0;
        // With four pages the colour mapping shifts one page earlier. Count 4, position 0 matches
        // 1 - 1 and turns orange, and position 2 matches 3 - 1 and turns blue, marking the
        // tutorial as reached; with another count, position 2 is green.
        if (boardingAdapter.getCount() == 4){
            page = 1;
        }
        if(position == 0 - page || position == 1 - page){
            colorId = moo.locker.R.color.orange;
        }
        else if (position == 2 - page) colorId = R.color.green;
        else if (position == 3 - page){
            colorId = R.color.blue;
            tutorialReached = true;
        }
        else if (position == 4 - page) colorId = R.color.status_grey;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // colorId stays 0 when no position matched, and then the status bar keeps its current
            // colour.
            if(colorId > 0) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ResourcesUtil.getColor(colorId));
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging followed by settling means the user swiped by hand, and that stops auto-scroll
        // for good.
        if (lastScrollState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
            stopAutoScroll();
        }
        lastScrollState = state;
    }

    /**
     * Shows page slideIndex and reposts itself every 5000 ms until it passes the last index. With
     * five pages it runs at 0, 5, 10, 15 and 20 seconds showing pages 0 to 4; at 25 seconds
     * slideIndex is 5, so nothing is posted and the chain ends.
     */
    Runnable autoScrollTask = new Runnable() {

        @Override
        public void run() {

            if(slideIndex <= boardingAdapter.getCount() - 1) {
                viewPager.setCurrentItem(slideIndex, true);
                scrollHandler.postDelayed(this, 5000L);
                slideIndex++;
            }
        }
    };

    /**
     * Runs only on a first launch with no accepted invite. Clearing firstLaunch means the later
     * calls from every onStart do not start a second chain.
     */
    private void startAutoScroll() {
        if (firstLaunch && !inviteChecked) {
            firstLaunch = false;
            scrollHandler = new Handler();
            scrollHandler.post(autoScrollTask);
        }
    }

    /**
     * Only removes pending ticks; slideIndex and the handler are kept, but firstLaunch is already
     * false, so scrolling never starts again in this instance.
     */
    private void stopAutoScroll() {
        if (scrollHandler != null) {
            scrollHandler.removeCallbacks(autoScrollTask);
        }
    }
}
