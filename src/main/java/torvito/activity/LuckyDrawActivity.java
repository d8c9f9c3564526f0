/*
 * Shows lucky draw tabs in a ViewPager and an onboarding dialog at most once per instance. Other
 * code can act on it through the static refreshTabs, which reaches every tab fragment via the
 * static adapter, and through a local "luck_draw_finish" broadcast that finishes it while its
 * window is attached. An other_url extra forwards the user to WebviewActivity and suppresses the
 * dialog.
 */
package torvito.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import torvito.adapter.LuckyDrawAdapter;
import torvito.dialog.MooDialog;
import torvito.fragment.LuckyDrawTabFragment;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;

import com.moolocker.R;

public class LuckyDrawActivity extends AppCompatActivity implements MooDialog.Listener {

    private static LuckyDrawAdapter adapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private boolean ticketDialogShown;
    private static Activity instance;

    /**
     * Refreshes every page from 0 to getCount() - 1; before any onCreate has set the adapter it
     * does nothing.
     */
    public static void refreshTabs() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                LuckyDrawTabFragment drawTabFragment = (LuckyDrawTabFragment) adapter.getItem(i);
                drawTabFragment.onRefresh();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ResourcesUtil.getColor(R.color.secondary));
        }
        setContentView(R.layout.activity_lucky_draw);
        // Called after setContentView; with the window background removed, only the layout's own
        // backgrounds are drawn.
        window.setBackgroundDrawable(null);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        instance = this;
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(ResourcesUtil.getString(R.string.lucky_draw));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new LuckyDrawAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // Give the TabLayout the ViewPager
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setOffscreenPageLimit(3);
        // Runs at the end of onCreate, before onResume, so an other_url launch sets
        // ticketDialogShown in time to keep the onboarding dialog from appearing over the
        // forwarded page.
        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted so the tab views exist; giving each tab weight 1 in the strip, the TabLayout's
        // first child, splits the width evenly.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    View tab = slidingTabStrip.getChildAt(i);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tab.getLayoutParams();
                    layoutParams.weight = 1;
                    tab.setLayoutParams(layoutParams);
                }
            }
        });
        SharedPreferencesUtil prefs = new SharedPreferencesUtil(this);
        boolean ticketDialog = prefs.getBoolean("dialog_ticket_on_boarding", false);
        // The dialog shows while dialog_ticket_on_boarding is false, but at most once per activity
        // instance, because ticketDialogShown is set as soon as it is shown and is not saved in
        // the instance state.
        if (!ticketDialog && !ticketDialogShown) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_type", "dialog_ticket_on_boarding");
            MooDialog.newInstance(this, bundle).show(getSupportFragmentManager(), "dialog_ticket_on_boarding");
            ticketDialogShown = true;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The receiver listens from window attach to detach, so the finish broadcast only takes
        // effect between them.
        if (finishReceiver != null && getApplicationContext() != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
                    new IntentFilter("luck_draw_finish"));
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (finishReceiver != null && getApplicationContext() != null) {
            // LocalBroadcastManager.getInstance returns one manager per process whichever context
            // it is given, so this removes the receiver registered with this activity in
            // onAttachedToWindow.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finishReceiver);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("other_url")) {
                ticketDialogShown = true;
                Intent pageIntent = new Intent(this, WebviewActivity.class);
                pageIntent.putExtra("webview.type.page", "lucky_draw_page");
                pageIntent.putExtra("lucky_draw_link", bundle.getString("other_url"));
                // Removing the extra from the stored intent means later reads of getIntent() no
                // longer see other_url.
                getIntent().removeExtra("other_url");
                startActivity(pageIntent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Finishes the activity on any intent delivered to it; only the luck_draw_finish filter
     * registered in onAttachedToWindow routes intents here.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LuckyDrawActivity.this.finish();
        }
    };

    @Override
    public void onConfirmed(String dialogType) {
    }

    @Override
    public void onDismissed() {
    }
}
