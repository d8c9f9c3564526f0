/*
 * Builds three fixed page views once, in the constructor, and hands them to a ViewPager by
 * position: search, lockscreen, then security. Each page view is its own page key, so
 * instantiating a page attaches the stored view and destroying it only detaches it. A page that
 * scrolls away and back is therefore the same instance, with its state intact.
 */
package moo.locker.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import moo.locker.R;
import moo.locker.view.LockscreenView;
import moo.locker.view.SearchView;
import moo.locker.view.SecurityView;

public class MainPagerAdapter extends PagerAdapter {
    /**
     * These positions match the insertion order in initPages, so changing that order changes what
     * each index points to.
     */
    public static int PAGE_SEARCH = 0,
            PAGE_LOCKSCREEN = 1,
            PAGE_SECURITY = 2;
    private final Activity activity;
    private final Context appContext;
    private final LayoutInflater inflater;
    /**
     * Filled once by initPages; its size is the page count and its order is the page order.
     */
    private List<ViewGroup> pages = new ArrayList<>();

    public MainPagerAdapter(Activity activity) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
        inflater = LayoutInflater.from(appContext);
        initPages();
    }

    /**
     * Create the pages.
     **/
    private void initPages() {
        SearchView searchView = new SearchView(activity);
        searchView.setId(R.id.searchView);
        pages.add(searchView);

        LockscreenView lockscreenView = new LockscreenView(activity);
        lockscreenView.setId(R.id.lockscreenView);
        pages.add(lockscreenView);

        SecurityView securityView = new SecurityView(activity);
        securityView.setId(R.id.securityView);
        pages.add(securityView);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup page = pages.get(position);
        // The tag encodes the position, e.g. position 2 gets "lockscreen2".
        page.setTag("lockscreen" + position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Retrieve the page by position.
     *
     * @param position page index
     * @return View
     **/
    public View getPage(int position) {
        // Returns the stored view whether or not the pager currently has it attached.
        return pages.get(position);
    }
}
