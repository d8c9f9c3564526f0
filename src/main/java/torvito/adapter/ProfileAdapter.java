/*
 * Supplies the pages and titles for a tabbed profile pager with redeem, offers, history and
 * community tabs. An invite tab is placed at index 3 when the cached notice allows invites at
 * construction, or later through showInviteTab. The fragments and titles lists run in parallel by
 * position, and getTabIndex finds a tab by looking up its localized title. Pages the pager has
 * created are kept in fragmentsByPosition for getActiveFragment.
 */
package torvito.adapter;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.fragment.OfferTabFragment;
import torvito.fragment.ProfileCommunityTabFragment;
import torvito.fragment.ProfileHistoryTabFragment;
import torvito.fragment.ProfileInviteTabFragment;
import torvito.fragment.ProfileRedeemTabFragment;
import torvito.util.ResourcesUtil;

import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileAdapter extends FragmentStatePagerAdapter {

    /**
     * Parallel lists indexed by tab position; every insert keeps them in step, so getPageTitle(i)
     * names the page that getItem(i) returns.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();

    /**
     * These are positions in the five-tab layout. Without the invite tab, the community tab sits
     * at index 3, the value of INVITE_TAB, so getTabIndex gives the real index.
     */
    public static int REDEEM_TAB = 0;
    public static int OFFER_TAB = 1;
    public static int HISTORY_TAB = 2;
    public static int INVITE_TAB = 3;
    public static int COMMUNITY_TAB = 4;

    private SparseArray<Fragment> fragmentsByPosition = new SparseArray<>();

    public ProfileAdapter(FragmentManager fm) {
        super(fm);
        titles.add(ResourcesUtil.getString(R.string.redeem_tab_title));
        titles.add(ResourcesUtil.getString(R.string.offers));
        titles.add(ResourcesUtil.getString(R.string.history));
        titles.add(ResourcesUtil.getString(R.string.community));

        fragments.add(ProfileRedeemTabFragment.newInstance(null));
        fragments.add(OfferTabFragment.newInstance(null));
        fragments.add(ProfileHistoryTabFragment.newInstance(null));
        fragments.add(ProfileCommunityTabFragment.newInstance(null));

        NoticeResponse noticeObject = NoticeBackend.getCachedUpdate();
        // Inserting at INVITE_TAB after the other four tabs are added places invite before
        // community, which moves to index 4.
        if (noticeObject != null && noticeObject.allow_invite) {
            titles.add(INVITE_TAB, ResourcesUtil.getString(R.string.notification_invite));
            fragments.add(INVITE_TAB, ProfileInviteTabFragment.newInstance(null));
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged destroy and rebuild all pages,
        // so the tabs shifted by showInviteTab show the right fragment.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // An empty list, as left by clearFragments, yields null instead of an index error.
        return fragments.size() == 0 ? null : fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The fragment returned here may be one the pager already holds for this position rather
        // than a fresh getItem result, so that instance is the one recorded.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentsByPosition.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentsByPosition.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for any position that has not been instantiated yet, or whose page was
     * destroyed.
     */
    public Fragment getActiveFragment(int position) {
        return fragmentsByPosition.size() > 0 ? fragmentsByPosition.get(position) : null;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * Empties only the fragments list, so getCount drops to 0 while titles keeps its entries.
     */
    public void clearFragments() {
        fragments.clear();
    }

    /**
     * Only the INVITE_TAB position adds the tab, and only once. Trace from four tabs: community is
     * at 3, so its fragment is removed. The invite title is then inserted at 3, pushing the
     * community title to 4. Finally the invite fragment and a new community fragment are appended,
     * giving five matching entries. The second getTabIndex call still returns 3 because titles has
     * not changed yet at that point.
     */
    public boolean showInviteTab(int position) {
        boolean show = false;
        if (position == INVITE_TAB && !titles.contains(ResourcesUtil.getString(R.string.notification_invite))) {
            fragments.remove(getTabIndex("community"));
            titles.add(getTabIndex("community"), ResourcesUtil.getString(R.string.notification_invite));
            fragments.add(ProfileInviteTabFragment.newInstance(null));
            fragments.add(ProfileCommunityTabFragment.newInstance(null));
            notifyDataSetChanged();
            show = true;
        }

        return show;
    }

    /**
     * Maps a tab key to its localized title and returns that title's current index, or -1 when the
     * title is absent, for example "invite" before the invite tab exists.
     */
    public int getTabIndex(String tab) {
        String label = "";
        switch (tab) {
            case "redeem":
                label = ResourcesUtil.getString(R.string.redeem_tab_title);
                break;
            case "offer":
                label = ResourcesUtil.getString(R.string.offers);
                break;
            case "invite":
                label = ResourcesUtil.getString(R.string.notification_invite);
                break;
            case "community":
                label = ResourcesUtil.getString(R.string.community);
                break;
            case "history":
                label = ResourcesUtil.getString(R.string.history);
                break;
        }

        return titles.indexOf(label);
    }

    public void inflateTabViews(TabLayout tabs, Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < titles.size(); i++) {
            if(tabs.getTabAt(i) != null) {
                tabs.getTabAt(i).setCustomView(inflater.inflate(R.layout.custom_tab_view, null));
            }
        }
    }
}
