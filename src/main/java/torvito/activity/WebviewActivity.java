package torvito.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import torvito.fragment.FaqWebViewFragment;
import torvito.fragment.GigsWebViewFragment;
import torvito.fragment.LuckyDrawWebViewFragment;
import torvito.fragment.OfferWebViewFragment;
import torvito.fragment.PeanutLabsFragment;
import torvito.fragment.PromotionFragment;
import torvito.fragment.RedeemWebViewFragment;
import torvito.fragment.WebviewFragment;

import com.moolocker.R;

/**
 * Hosts the web page fragment named by the "webview.type.page" extra. The other extras become the
 * fragment's arguments. Each fragment installs its own toolbar.
 */
public class WebviewActivity extends AppCompatActivity {

    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        if (savedInstanceState == null) {
            showPage(getIntent().getExtras());
        } else {
            fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    /**
     * Callers that bring an open page to the front send the new page here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showPage(intent.getExtras());
    }

    private void showPage(Bundle extras) {
        Bundle args = extras != null ? new Bundle(extras) : new Bundle();
        // The pages read their link as "url"; callers send it as tracking_url, other_url or
        // image_url.
        if (!args.containsKey("url")) {
            if (args.containsKey("tracking_url")) {
                args.putString("url", args.getString("tracking_url"));
            } else if (args.containsKey("other_url")) {
                args.putString("url", args.getString("other_url"));
            } else if (args.containsKey("image_url")) {
                args.putString("url", args.getString("image_url"));
            }
        }

        String page = args.getString("webview.type.page", "other_page");
        switch (page) {
            case "faq.page":
                fragment = FaqWebViewFragment.newInstance(args);
                break;
            case "redeem.type.page":
                fragment = RedeemWebViewFragment.newInstance(args);
                break;
            case "offer.page":
                fragment = OfferWebViewFragment.newInstance(args);
                break;
            case "gigs_page":
                fragment = GigsWebViewFragment.newInstance(args);
                break;
            case "lucky_draw_page":
                fragment = LuckyDrawWebViewFragment.newInstance(args);
                break;
            case "promotion_page":
                fragment = PromotionFragment.newInstance(args);
                break;
            case "peanutlabs_page":
                fragment = PeanutLabsFragment.newInstance(args);
                break;
            default:
                // other_page, and image_viewer, which shows the image as a page
                fragment = WebviewFragment.newInstance(args);
                break;
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    /**
     * Back first goes back inside the gigs, lucky draw and PeanutLabs pages.
     */
    @Override
    public void onBackPressed() {
        if (fragment instanceof GigsWebViewFragment && ((GigsWebViewFragment) fragment).goBackInWebView()) {
            return;
        }
        if (fragment instanceof LuckyDrawWebViewFragment && ((LuckyDrawWebViewFragment) fragment).goBackInWebView()) {
            return;
        }
        if (fragment instanceof PeanutLabsFragment && ((PeanutLabsFragment) fragment).goBackInWebView()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
