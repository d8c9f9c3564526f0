/*
 * Shows a single ProfileHistoryTabFragment inside a toolbar screen, choosing its behaviour from an
 * integer "type" extra. onCreate reads the type (defaulting to 1), titles the toolbar for type 1,
 * and passes the same type to the fragment in its arguments. onResume reports the screen to
 * analytics with a type parameter, and the up button finishes the activity.
 */
package torvito.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import torvito.core.Analytics;
import torvito.fragment.ProfileHistoryTabFragment;
import torvito.util.ResourcesUtil;

import com.moolocker.R;

import java.util.LinkedHashMap;

public class PendingActivity extends AppCompatActivity {

    private int pageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from Lollipop; clearing the translucent flag and
        // requesting system bar backgrounds is what lets the chosen colour show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ResourcesUtil.getColor(R.color.secondary));
        }

        setContentView(R.layout.activity_pending);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        // get page type from extras
        pageType = 1;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("type")) {
            // Only type 1 gets a custom title and an analytics parameter; any other value keeps
            // the layout's default title and sends an empty parameter map.
            pageType = intent.getIntExtra("type", pageType);
        }

        // set a custom title based on page type
        if (pageType == 1)
            toolbar.setTitle(R.string.pending_app);

        // add toolbar to activity
        setSupportActionBar(toolbar);

        // show the up button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // add fragment
        if (savedInstanceState == null) {
            // Added only on a fresh start; after recreation the fragment manager restores the
            // fragment with its saved arguments, so adding it again would stack a duplicate.
            Bundle bundle = new Bundle();
            bundle.putInt("type", pageType);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, ProfileHistoryTabFragment.newInstance(bundle))
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (pageType == 1) {
            params.put("type", "app");
        }
        Analytics.trackScreenWithParams("PendingActivity", params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // this is needed for the up button to work
        if (id == android.R.id.home) {
            // Finishing returns to whatever screen started this one instead of relying on a
            // declared parent activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
