/*
 * Builds the tab set for the gigs pager from the cached notice response, which is read once in the
 * constructor. Every user gets two tabs, and staff get two more. Titles and fragments are appended
 * in the same order under the same is_staff test, so title i labels fragment i. The pager reads
 * both lists by position and never recomputes them.
 */
package torvito.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.fragment.GigsTabFragment;
import torvito.util.ResourcesUtil;

import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;

public class GigsAdapter extends FragmentStatePagerAdapter {
    private ArrayList<String> titles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();

    public GigsAdapter(FragmentManager fm, String filterLink) {
        super(fm);

        titles.add(ResourcesUtil.getString(R.string.gigs_all));
        titles.add(ResourcesUtil.getString(R.string.gigs_submitted));
        // The cached value is read only here, so a later change in staff status shows up only in a
        // new adapter. A null response counts as non-staff.
        NoticeResponse response = NoticeBackend.getCachedUpdate();
        if (response != null && response.is_staff) {
            titles.add(ResourcesUtil.getString(R.string.gigs_created));
            titles.add(ResourcesUtil.getString(R.string.gigs_ended));
        }

        fragments.clear();
        // Each tab gets its own Bundle.
        Bundle bundle = new Bundle();
        if (filterLink != null) {
            bundle.putString("filter_link", filterLink);
        }
        bundle.putInt("gigs_type", 0);
        fragments.add(GigsTabFragment.newInstance(bundle));
        // The filter link applies only to the first tab (type 0).
        bundle = new Bundle();
        // The second tab is titled as submitted gigs but carries type 3, so tab order and type
        // numbers differ: the tabs map to types 0, 3, 1 and 2.
        bundle.putInt("gigs_type", 3);
        fragments.add(GigsTabFragment.newInstance(bundle));

        if (response != null && response.is_staff) {
            bundle = new Bundle();
            bundle.putInt("gigs_type", 1);
            fragments.add(GigsTabFragment.newInstance(bundle));
            bundle = new Bundle();
            bundle.putInt("gigs_type", 2);
            fragments.add(GigsTabFragment.newInstance(bundle));
        }
    }

    @Override
    public Fragment getItem(int position) {
        if (fragments.size() == 0 ||
                position > fragments.size()) {
            return null;
        }
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles share indexes with fragments, so both lists need the same length and order for
        // every position the pager asks about.
        return titles.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE forces the pager to recreate its pages on every notifyDataSetChanged.
        return POSITION_NONE;
    }
}
