/*
 * Debug settings dialog that shows the app's static Config flags as switches and its dbm strings
 * as text fields. onCreateDialog inflates the layout, binds the views, fills the text fields from
 * Config and builds an AlertDialog with an OK button. onStart writes the current Config values
 * into the version text and the switches, then attaches this fragment as the listener of each
 * switch; onStop detaches the listeners again. A switch flip reaches Config at once through
 * onCheckedChanged. Text edits reach Config only when OK is pressed, and OK then starts the app's
 * launch activity.
 */
package torvito.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import torvito.core.Config;
import torvito.util.Utils;

import com.moolocker.R;

public class DebugDialog extends AppCompatDialogFragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Filled in onStart, not onCreateDialog, so the build and analytics details are read again
     * each time the dialog starts.
     */
    private TextView versionText;
    /**
     * Each switch mirrors exactly one boolean in Config. To add one, declare it here, bind it in
     * onCreateDialog, set it and attach the listener in onStart, detach the listener in onStop,
     * and add a case for its view id in onCheckedChanged. Missing any of these steps leaves the
     * switch out of sync with Config.
     */
    private SwitchCompat torvitoSwitch,
            facebookSwitch,
            videoSwitch,
            updateSwitch,
            migrateSwitch,
            forceMigrateSwitch,
            forceSwitch,
            inStoreSwitch,
            redeemSwitch,
            retentionSwitch,
            cashbackSwitch,
            sampleSwitch,
            dailyClaimSwitch,
            webviewClickSwitch,
            lockscreenPrioritySwitch,
            facebookNoCoinSwitch,
            trialpaySwitch,
            peanutlabSwitch,
            enableCashbackSwitch,
            staffSwitch,
            enableGigSwitch,
            enableInviteSwitch,
            mopubSwitch,
            fyberSwitch,
            adcolonySwitch,
            shutdownSwitch,
            enableSearchRedirectSwitch,
            isPoliceSwitch,
            noticeControlSwitch,
            autoDownloadSwitch,
            doubleCoinSwitch,
            enableAdscendmediaSwitch,
            gigsTaskSwitch,
            questSwitch,
            moocodeSwitch,
            appUsageSwitch;
    /**
     * These four fields are pre-filled from Config but copied back only by the OK button. Closing
     * the dialog any other way discards their edits.
     */
    private EditText dbmEditText,
            dbmKeyTorvitoEditText,
            dbmKeyGetmoocashEditText,
            dbmKeyUploadhubEditText;

    /**
     * A null bundle is replaced by an empty one, so setArguments always gets a bundle. Nothing in
     * this class reads the arguments.
     */
    public static DebugDialog newInstance(Bundle args) {

        DebugDialog frag = new DebugDialog();
        if(args == null) {
            args = new Bundle();
        }
        frag.setArguments(args);
        return frag;
    }

    /**
     * Every view field is assigned here. onStart and onStop dereference those fields, so they rely
     * on the dialog being built before the fragment starts, which the DialogFragment lifecycle
     * ensures.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The null parent is acceptable because the AlertDialog takes the view through setView and
        // supplies its own container.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_debug, null);
        versionText = (TextView) view.findViewById(R.id.version);
        torvitoSwitch = (SwitchCompat) view.findViewById(R.id.torvito_switch);
        facebookSwitch = (SwitchCompat) view.findViewById(R.id.facebook_switch);
        facebookNoCoinSwitch = (SwitchCompat) view.findViewById(R.id.facebook_no_coin_switch);
        videoSwitch = (SwitchCompat) view.findViewById(R.id.video_switch);
        trialpaySwitch = (SwitchCompat) view.findViewById(R.id.trialpay_switch);
        peanutlabSwitch = (SwitchCompat) view.findViewById(R.id.peanutlab_switch);
        updateSwitch = (SwitchCompat) view.findViewById(R.id.update_switch);
        migrateSwitch = (SwitchCompat) view.findViewById(R.id.migrate_switch);
        forceMigrateSwitch = (SwitchCompat) view.findViewById(R.id.force_migrate_switch);
        forceSwitch = (SwitchCompat) view.findViewById(R.id.force_switch);
        inStoreSwitch = (SwitchCompat) view.findViewById(R.id.in_store_switch);
        retentionSwitch = (SwitchCompat) view.findViewById(R.id.retention_switch);
        cashbackSwitch = (SwitchCompat) view.findViewById(R.id.cashback_switch);
        sampleSwitch = (SwitchCompat) view.findViewById(R.id.sample_switch);
        dailyClaimSwitch = (SwitchCompat) view.findViewById(R.id.daily_claim_switch);
        webviewClickSwitch = (SwitchCompat) view.findViewById(R.id.webview_click_switch);
        lockscreenPrioritySwitch = (SwitchCompat) view.findViewById(R.id.lockscreen_priority_switch);
        redeemSwitch = (SwitchCompat) view.findViewById(R.id.redeem_switch);
        enableCashbackSwitch = (SwitchCompat) view.findViewById(R.id.enable_cashback_switch);
        staffSwitch = (SwitchCompat) view.findViewById(R.id.staff_switch);
        enableGigSwitch = (SwitchCompat) view.findViewById(R.id.enable_gig_switch);
        enableInviteSwitch = (SwitchCompat) view.findViewById(R.id.enable_invite_switch);
        mopubSwitch = (SwitchCompat) view.findViewById(R.id.mopub_switch);
        fyberSwitch = (SwitchCompat) view.findViewById(R.id.fyber_switch);
        adcolonySwitch = (SwitchCompat) view.findViewById(R.id.adcolony_switch);
        shutdownSwitch = (SwitchCompat) view.findViewById(R.id.shutdown_switch);
        enableSearchRedirectSwitch = (SwitchCompat) view.findViewById(R.id.enable_search_redirect);
        dbmEditText = (EditText) view.findViewById(R.id.dbm);
        dbmKeyTorvitoEditText = (EditText) view.findViewById(R.id.dbm_key_torvito);
        dbmKeyGetmoocashEditText = (EditText) view.findViewById(R.id.dbm_key_getmoocash);
        dbmKeyUploadhubEditText = (EditText) view.findViewById(R.id.dbm_key_uploadhub);
        // The text fields get their values here, once per dialog build. The switches get theirs in
        // onStart instead.
        dbmEditText.setText(Config.dbm);
        dbmKeyGetmoocashEditText.setText(Config.dbmKeyGetmoocash);
        dbmKeyUploadhubEditText.setText(Config.dbmKeyUploadhub);
        dbmKeyTorvitoEditText.setText(Config.dbmKeyTorvito);
        // These later switches are bound after the text fields are filled. The order does not
        // matter, because nothing reads them until onStart.
        isPoliceSwitch = (SwitchCompat) view.findViewById(R.id.is_police_switch);
        noticeControlSwitch = (SwitchCompat) view.findViewById(R.id.notice_control_switch);
        autoDownloadSwitch = (SwitchCompat) view.findViewById(R.id.auto_download_switch);
        doubleCoinSwitch = (SwitchCompat) view.findViewById(R.id.double_coin_switch);
        enableAdscendmediaSwitch = (SwitchCompat) view.findViewById(R.id.enable_adscendmedia_switch);
        gigsTaskSwitch = (SwitchCompat) view.findViewById(R.id.gigs_task_switch);
        moocodeSwitch = (SwitchCompat) view.findViewById(R.id.moocode_switch);
        appUsageSwitch = (SwitchCompat) view.findViewById(R.id.app_usage_switch);
        questSwitch = (SwitchCompat) view.findViewById(R.id.quest_switch);

        // This field is local and display-only, so the OK handler never reads it back. Edits to
        // the device id are dropped.
        EditText deviceId = (EditText) view.findViewById(R.id.device_id);
        deviceId.setText(Utils.getDeviceId());

        // Only a positive button is set. Any other way of closing the dialog leaves the text
        // fields unapplied, although switch flips have already been written to Config.
        return new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty field leaves the Config value unchanged rather than clearing
                        // it. For example, deleting all text from the dbm field and pressing OK
                        // keeps the old Config.dbm, so this dialog cannot set these values to an
                        // empty string.
                        if(dbmEditText.getText().toString().length() > 0) {
                            Config.dbm = dbmEditText.getText().toString();
                        }
                        if(dbmKeyTorvitoEditText.getText().toString().length() > 0) {
                            Config.dbmKeyTorvito = dbmKeyTorvitoEditText.getText().toString();
                        }
                        if(dbmKeyGetmoocashEditText.getText().toString().length() > 0) {
                            Config.dbmKeyGetmoocash = dbmKeyGetmoocashEditText.getText().toString();
                        }
                        if(dbmKeyUploadhubEditText.getText().toString().length() > 0) {
                            Config.dbmKeyUploadhub = dbmKeyUploadhubEditText.getText().toString();
                        }
                        // Restart the app so the new settings take effect
                        Intent startAppIntent = getContext().getPackageManager()
                                .getLaunchIntentForPackage(getContext().getPackageName());
                        // With CLEAR_TOP, if the launch activity is already in the task, the
                        // activities above it are finished and that instance receives the intent
                        // instead of a copy being stacked on top.
                        startAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // This runs after all four Config assignments, so the relaunched screen
                        // sees the updated strings.
                        startActivity(startAppIntent);
                    }
                })
                .create();
    }

    /**
     * Each switch is set from Config before its listener is attached. The initial sync therefore
     * does not call onCheckedChanged, and Config is not written while it is being read into the
     * UI.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The sub analytics line joins the prefix from Config.getSubAnalyticsPrefix() directly to
        // subAnalyticsId, with no separator.
        versionText.setText(Utils.getAppVersion() + ", " + Utils.getVersionCode() + "\n" +
                            "Main Analytics id:" + Config.mainAnalyticsId + "\n" +
                            "Sub Analytics id:" + Config.getSubAnalyticsPrefix() + Config.subAnalyticsId + "\n" +
                            "Fb Analytics id:" + Config.getFbAnalyticsId() + "\n" +
                            "Fb native id:" + Config.fbNativeId);

        // Pairs like this one repeat for every switch; each setChecked must stay before its
        // setOnCheckedChangeListener call.
        torvitoSwitch.setChecked(Config.torvitoEnabled);
        torvitoSwitch.setOnCheckedChangeListener(this);
        facebookSwitch.setChecked(Config.facebookEnabled);
        facebookSwitch.setOnCheckedChangeListener(this);
        videoSwitch.setChecked(Config.videoEnabled);
        videoSwitch.setOnCheckedChangeListener(this);
        updateSwitch.setChecked(Config.updateEnabled);
        updateSwitch.setOnCheckedChangeListener(this);
        migrateSwitch.setChecked(Config.migrateEnabled);
        migrateSwitch.setOnCheckedChangeListener(this);
        forceMigrateSwitch.setChecked(Config.forceMigrateEnabled);
        forceMigrateSwitch.setOnCheckedChangeListener(this);
        forceSwitch.setChecked(Config.forceEnabled);
        forceSwitch.setOnCheckedChangeListener(this);
        inStoreSwitch.setChecked(Config.inStoreEnabled);
        inStoreSwitch.setOnCheckedChangeListener(this);
        retentionSwitch.setChecked(Config.retentionEnabled);
        retentionSwitch.setOnCheckedChangeListener(this);
        cashbackSwitch.setChecked(Config.cashbackEnabled);
        cashbackSwitch.setOnCheckedChangeListener(this);
        sampleSwitch.setChecked(Config.sampleEnabled);
        sampleSwitch.setOnCheckedChangeListener(this);
        dailyClaimSwitch.setChecked(Config.dailyClaimEnabled);
        dailyClaimSwitch.setOnCheckedChangeListener(this);
        webviewClickSwitch.setChecked(Config.webviewClickEnabled);
        webviewClickSwitch.setOnCheckedChangeListener(this);
        lockscreenPrioritySwitch.setChecked(Config.lockscreenPriorityEnabled);
        lockscreenPrioritySwitch.setOnCheckedChangeListener(this);
        facebookNoCoinSwitch.setChecked(Config.facebookNoCoinEnabled);
        facebookNoCoinSwitch.setOnCheckedChangeListener(this);
        trialpaySwitch.setChecked(Config.trialpayEnabled);
        trialpaySwitch.setOnCheckedChangeListener(this);
        peanutlabSwitch.setChecked(Config.peanutlabEnabled);
        peanutlabSwitch.setOnCheckedChangeListener(this);
        enableCashbackSwitch.setChecked(Config.enableCashback);
        enableCashbackSwitch.setOnCheckedChangeListener(this);
        staffSwitch.setChecked(Config.isStaff);
        staffSwitch.setOnCheckedChangeListener(this);
        enableGigSwitch.setChecked(Config.enableGig);
        enableGigSwitch.setOnCheckedChangeListener(this);
        enableInviteSwitch.setChecked(Config.enableInvite);
        enableInviteSwitch.setOnCheckedChangeListener(this);
        mopubSwitch.setChecked(Config.mopubEnabled);
        mopubSwitch.setOnCheckedChangeListener(this);
        fyberSwitch.setChecked(Config.fyberEnabled);
        fyberSwitch.setOnCheckedChangeListener(this);
        adcolonySwitch.setChecked(Config.adcolonyEnabled);
        adcolonySwitch.setOnCheckedChangeListener(this);
        shutdownSwitch.setChecked(Config.shutdownEnabled);
        shutdownSwitch.setOnCheckedChangeListener(this);
        enableSearchRedirectSwitch.setChecked(Config.enableSearchRedirect);
        enableSearchRedirectSwitch.setOnCheckedChangeListener(this);
        redeemSwitch.setChecked(Config.redeemEnabled);
        redeemSwitch.setOnCheckedChangeListener(this);
        isPoliceSwitch.setChecked(Config.isPolice);
        isPoliceSwitch.setOnCheckedChangeListener(this);
        noticeControlSwitch.setChecked(Config.noticeControlEnabled);
        noticeControlSwitch.setOnCheckedChangeListener(this);
        autoDownloadSwitch.setChecked(Config.autoDownloadEnabled);
        autoDownloadSwitch.setOnCheckedChangeListener(this);
        doubleCoinSwitch.setChecked(Config.doubleCoinEnabled);
        doubleCoinSwitch.setOnCheckedChangeListener(this);
        enableAdscendmediaSwitch.setChecked(Config.enableAdscendmedia);
        enableAdscendmediaSwitch.setOnCheckedChangeListener(this);
        gigsTaskSwitch.setChecked(Config.gigsTaskEnabled);
        gigsTaskSwitch.setOnCheckedChangeListener(this);
        moocodeSwitch.setChecked(Config.moocodeEnabled);
        moocodeSwitch.setOnCheckedChangeListener(this);
        appUsageSwitch.setChecked(Config.appUsageEnabled);
        appUsageSwitch.setOnCheckedChangeListener(this);
        // Quest is the last switch wired here. Any new switch also needs its pair of calls in this
        // method.
        questSwitch.setChecked(Config.questEnabled);
        questSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Clearing the listeners means no checked-state change made while the dialog is stopped can
     * reach Config. onStart reattaches them after it syncs the switches with Config again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Each switch attached in onStart is detached here. A switch left attached would keep
        // writing Config after the dialog stops.
        torvitoSwitch.setOnCheckedChangeListener(null);
        facebookSwitch.setOnCheckedChangeListener(null);
        videoSwitch.setOnCheckedChangeListener(null);
        updateSwitch.setOnCheckedChangeListener(null);
        migrateSwitch.setOnCheckedChangeListener(null);
        forceMigrateSwitch.setOnCheckedChangeListener(null);
        forceSwitch.setOnCheckedChangeListener(null);
        inStoreSwitch.setOnCheckedChangeListener(null);
        retentionSwitch.setOnCheckedChangeListener(null);
        cashbackSwitch.setOnCheckedChangeListener(null);
        sampleSwitch.setOnCheckedChangeListener(null);
        dailyClaimSwitch.setOnCheckedChangeListener(null);
        webviewClickSwitch.setOnCheckedChangeListener(null);
        lockscreenPrioritySwitch.setOnCheckedChangeListener(null);
        facebookNoCoinSwitch.setOnCheckedChangeListener(null);
        trialpaySwitch.setOnCheckedChangeListener(null);
        peanutlabSwitch.setOnCheckedChangeListener(null);
        enableCashbackSwitch.setOnCheckedChangeListener(null);
        staffSwitch.setOnCheckedChangeListener(null);
        enableGigSwitch.setOnCheckedChangeListener(null);
        enableInviteSwitch.setOnCheckedChangeListener(null);
        mopubSwitch.setOnCheckedChangeListener(null);
        fyberSwitch.setOnCheckedChangeListener(null);
        adcolonySwitch.setOnCheckedChangeListener(null);
        shutdownSwitch.setOnCheckedChangeListener(null);
        enableSearchRedirectSwitch.setOnCheckedChangeListener(null);
        redeemSwitch.setOnCheckedChangeListener(null);
        isPoliceSwitch.setOnCheckedChangeListener(null);
        noticeControlSwitch.setOnCheckedChangeListener(null);
        autoDownloadSwitch.setOnCheckedChangeListener(null);
        doubleCoinSwitch.setOnCheckedChangeListener(null);
        enableAdscendmediaSwitch.setOnCheckedChangeListener(null);
        gigsTaskSwitch.setOnCheckedChangeListener(null);
        moocodeSwitch.setOnCheckedChangeListener(null);
        appUsageSwitch.setOnCheckedChangeListener(null);
        // Quest is the last switch detached here, matching the last switch attached in onStart.
        questSwitch.setOnCheckedChangeListener(null);
    }

    /**
     * Called when the checked state of a compound button has changed.
     *
     * @param buttonView The compound button view whose state has changed.
     * @param isChecked  The new checked state of buttonView.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The switch maps each switch's view id to its one Config boolean and stores the new state
        // at once, without waiting for OK. An id with no case is ignored, so a switch bound in
        // onCreateDialog but missing here flips visually without changing Config.
        switch (buttonView.getId()) {
            // This id is the only case whose name does not end in _switch. It must match the id
            // used to bind enableSearchRedirectSwitch.
            case R.id.enable_search_redirect:
                Config.enableSearchRedirect = isChecked;
                break;
            case R.id.shutdown_switch:
                Config.shutdownEnabled = isChecked;
                break;
            case R.id.torvito_switch:
                Config.torvitoEnabled = isChecked;
                break;
            case R.id.facebook_switch:
                Config.facebookEnabled = isChecked;
                break;
            case R.id.facebook_no_coin_switch:
                Config.facebookNoCoinEnabled = isChecked;
                break;
            case R.id.video_switch:
                Config.videoEnabled = isChecked;
                break;
            case R.id.update_switch:
                Config.updateEnabled = isChecked;
                break;
            case R.id.migrate_switch:
                Config.migrateEnabled = isChecked;
                break;
            case R.id.force_migrate_switch:
                Config.forceMigrateEnabled = isChecked;
                break;
            case R.id.force_switch:
                Config.forceEnabled = isChecked;
                break;
            case R.id.in_store_switch:
                Config.inStoreEnabled = isChecked;
                break;
            case R.id.retention_switch:
                Config.retentionEnabled = isChecked;
                break;
            case R.id.redeem_switch:
                Config.redeemEnabled = isChecked;
                break;
            case R.id.cashback_switch:
                Config.cashbackEnabled = isChecked;
                break;
            case R.id.daily_claim_switch:
                Config.dailyClaimEnabled = isChecked;
                break;
            case R.id.webview_click_switch:
                Config.webviewClickEnabled = isChecked;
                break;
            case R.id.lockscreen_priority_switch:
                Config.lockscreenPriorityEnabled = isChecked;
                break;
            case R.id.sample_switch:
                Config.sampleEnabled = isChecked;
                break;
            case R.id.trialpay_switch:
                Config.trialpayEnabled = isChecked;
                break;
            case R.id.peanutlab_switch:
                Config.peanutlabEnabled = isChecked;
                break;
            case R.id.enable_cashback_switch:
                Config.enableCashback = isChecked;
                break;
            case R.id.staff_switch:
                Config.isStaff = isChecked;
                break;
            case R.id.enable_gig_switch:
                Config.enableGig = isChecked;
                break;
            case R.id.gigs_task_switch:
                Config.gigsTaskEnabled = isChecked;
                break;
            case R.id.enable_invite_switch:
                Config.enableInvite = isChecked;
                break;
            case R.id.mopub_switch:
                Config.mopubEnabled = isChecked;
                break;
            case R.id.fyber_switch:
                Config.fyberEnabled = isChecked;
                break;
            case R.id.adcolony_switch:
                Config.adcolonyEnabled = isChecked;
                break;
            case R.id.is_police_switch:
                Config.isPolice = isChecked;
                break;
            case R.id.notice_control_switch:
                Config.noticeControlEnabled = isChecked;
                break;
            case R.id.auto_download_switch:
                Config.autoDownloadEnabled = isChecked;
                break;
            case R.id.double_coin_switch:
                Config.doubleCoinEnabled = isChecked;
                break;
            case R.id.enable_adscendmedia_switch:
                Config.enableAdscendmedia = isChecked;
                break;
            case R.id.moocode_switch:
                Config.moocodeEnabled = isChecked;
                break;
            case R.id.app_usage_switch:
                Config.appUsageEnabled = isChecked;
                break;
            // Quest is the last case; every switch given a listener in onStart needs its own case
            // in this switch statement.
            case R.id.quest_switch:
                Config.questEnabled = isChecked;
                break;
        }
    }
}
