/*
 * Shows gig lists as tabs in a ViewPager under a toolbar, with a coin total and a button that
 * opens WebviewActivity to create a gig. onCreate passes the launch intent through onNewIntent
 * before building the adapter, so the filter_link and gigs extras reach GigsAdapter and the first
 * visible tab. The other_url and gigs_link extras instead send the user straight on to
 * WebviewActivity. The adapter and TabLayout sit in static fields so the static
 * refreshTabsByFilter can reach the tab fragments from outside, and staff status in the cached
 * notice decides which tabs it refreshes and whether the button shows.
 */
package torvito.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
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
import android.widget.TextView;

import torvito.adapter.GigsAdapter;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.dialog.MooDialog;
import torvito.fragment.GigsTabFragment;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;

import com.moolocker.R;

import java.util.Arrays;
import java.util.List;

public class GigsActivity extends AppCompatActivity implements View.OnClickListener, MooDialog.Listener {

    /**
     * Set on every onCreate and shared by all instances; refreshTabsByFilter reads it, so that
     * method must run only after an instance has been created.
     */
    private static GigsAdapter pagerAdapter;
    private static TabLayout tabLayout;
    private ViewPager viewPager;
    private FloatingActionButton fab;
    private String gigsLink;
    private ActionBar actionBar;
    private int gigsId;
    private int initialTab = 0;
    private String filterLink;
    private View coinContainer;
    private TextView totalCoin;

    /**
     * Splits a comma-separated filter list and refreshes one tab per name, matching
     * case-insensitively but without trimming, so "open, submitted" matches only "open". Because
     * refresh and refreshPos carry over between names, an unmatched name repeats the last refresh:
     * "open,foo" refreshes tab 0 twice, and for a non-staff user "open,created" does the same.
     */
    public static void refreshTabsByFilter(String gigFilter) {
        String[] stringList = gigFilter.split(",");
        List<String> splitFilter = Arrays.asList(stringList);
        NoticeResponse noticeResponse = NoticeBackend.getCachedUpdate();
        // Refresh state is kept across filters
        boolean refresh = false;
        int refreshPos = 0;
        for (String gf : splitFilter) {
            switch (gf.toLowerCase()) {
                case "created":
                    // Tab 2 here and tab 3 below are targeted only for staff; for other users
                    // these names change nothing.
                    if (noticeResponse != null && noticeResponse.is_staff) {
                        refresh = true;
                        refreshPos = 2;
                    }
                    break;

                case "open":
                    refresh = true;
                    refreshPos = 0;
                    break;

                case "submitted":
                    refresh = true;
                    refreshPos = 1;
                    break;

                case "ended":
                    if (noticeResponse != null && noticeResponse.is_staff) {
                        refresh = true;
                        refreshPos = 3;
                    }
                    break;
            }
            if (refresh) {
                // The cast requires the adapter's item at refreshPos to be a GigsTabFragment.
                GigsTabFragment tabFragment = (GigsTabFragment) pagerAdapter.getItem(refreshPos);
                tabFragment.onRefresh();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Lollipop and later the status bar takes the secondary color, and FLAG_SECURE keeps
        // the window out of screenshots and non-secure displays; older versions get neither.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ResourcesUtil.getColor(R.color.secondary));
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_gigs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        coinContainer = findViewById(R.id.coin_container);
        totalCoin = (TextView) findViewById(R.id.total_coin);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(ResourcesUtil.getString(R.string.gigs));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // Must run before the adapter is built: it sets filterLink, which is passed to GigsAdapter
        // below, and initialTab, which is used by setCurrentItem.
        onNewIntent(getIntent());
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new GigsAdapter(getSupportFragmentManager(), filterLink);
        viewPager.setAdapter(pagerAdapter);
        // Give the TabLayout the ViewPager
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not rebuild their fragments.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(initialTab);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        NoticeResponse noticeResponse = NoticeBackend.getCachedUpdate();
        // The button is hidden only when a notice is cached and says the user isn't staff; with no
        // cached notice it stays visible.
        if (noticeResponse != null && !noticeResponse.is_staff) {
            fab.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // other_url wins over gigs_link. Either extra is removed from the activity's stored intent
        // so that intent does not open the page again.
        if (bundle != null && bundle.containsKey("other_url")) {
            Intent pageIntent = new Intent(GigsActivity.this, WebviewActivity.class);
            // Brings an existing WebviewActivity to the front instead of stacking a new one; only
            // this branch sets the flag.
            pageIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            pageIntent.putExtra("webview.type.page", "gigs_page");
            pageIntent.putExtra("gigs_link", bundle.getString("other_url"));
            getIntent().removeExtra("other_url");
            startActivity(pageIntent);
        } else if (bundle != null && bundle.containsKey("gigs_link")) {
            gigsLink = bundle.getString("gigs_link");
            // getInt returns 0 when gigs_id is absent, so a link without an id is forwarded with
            // id 0.
            gigsId = bundle.getInt("gigs_id");
            // A gigs_link key holding null opens nothing and leaves the extra in place.
            if (gigsLink != null) {
                Intent pageIntent = new Intent(GigsActivity.this, WebviewActivity.class);
                pageIntent.putExtra("webview.type.page", "gigs_page");
                pageIntent.putExtra("gigs_link", gigsLink);
                pageIntent.putExtra("gigs_id", gigsId);
                getIntent().removeExtra("gigs_link");
                startActivity(pageIntent);
            }
        }
        // These extras are read on every intent, but filterLink and initialTab only take effect in
        // onCreate; on a later intent to a running activity they are stored and not applied.
        if (bundle != null) {
            if (bundle.containsKey("gigs")) {
                initialTab = bundle.getInt("gigs");
            }
            if (bundle.containsKey("filter_link")) {
                filterLink = bundle.getString("filter_link");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The click listener is attached here and again in onResume and removed in onPause, so the
        // button only responds while the activity is in the foreground.
        fab.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fab.setOnClickListener(this);
        // Posted so it runs after the TabLayout has laid out its tab views. It treats the first
        // child as the strip holding one view per tab with LinearLayout params, and weight 1 on
        // each gives every tab an equal share of the width.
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
        boolean gigsDialog = prefs.getBoolean("dialog_gigs", false);
        // The intro dialog is shown on each resume while the dialog_gigs preference is still
        // false; the isFinishing check keeps it off an activity that is closing.
        if (!gigsDialog && !isFinishing()) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_type", "dialog_gigs");
            MooDialog.newInstance(this, bundle).show(getSupportFragmentManager(), "gigs_dialog");
        }

        ProfileResponse profileResponse = ProfileBackend.loadProfile();
        if (profileResponse != null) {
            coinContainer.setVisibility(View.VISIBLE);
            totalCoin.setText(profileResponse.profile.coin);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        fab.setOnClickListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                Intent intent = new Intent(this, WebviewActivity.class);
                intent.putExtra("webview.type.page", "gigs_page");
                intent.putExtra("gigs_title", ResourcesUtil.getString(R.string.gigs_new));
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onConfirmed(String dialogType) {
    }

    @Override
    public void onDismissed() {
    }
}
