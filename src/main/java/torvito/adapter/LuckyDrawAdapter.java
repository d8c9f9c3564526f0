/*
 * Builds a fixed three-tab lucky draw pager whose titles and fragments are filled in the
 * constructor in matching order. Each tab is a LuckyDrawTabFragment, told which list to show by
 * its "lucky_draw_tab_type" argument.
 */
package torvito.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import torvito.fragment.LuckyDrawTabFragment;
import torvito.util.ResourcesUtil;

import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * getItemPosition is not overridden, so the pager keeps the default POSITION_UNCHANGED and reuses
 * existing pages on notifyDataSetChanged.
 */
public class LuckyDrawAdapter extends FragmentStatePagerAdapter {
    private ArrayList<String> titles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();

    public LuckyDrawAdapter(FragmentManager fm) {
        super(fm);

        titles.add(ResourcesUtil.getString(R.string.popular));
        titles.add(ResourcesUtil.getString(R.string.winners));
        titles.add(ResourcesUtil.getString(R.string.my_draw));

        fragments.clear();
        // Each tab gets its own Bundle.
        Bundle bundle = new Bundle();
        bundle.putInt("lucky_draw_tab_type", 0);
        fragments.add(LuckyDrawTabFragment.newInstance(bundle));

        bundle = new Bundle();
        // Tab type numbers do not follow tab order: popular is type 0, winners is type 2 and my
        // draw is type 1.
        bundle.putInt("lucky_draw_tab_type", 2);
        fragments.add(LuckyDrawTabFragment.newInstance(bundle));

        bundle = new Bundle();
        bundle.putInt("lucky_draw_tab_type", 1);
        fragments.add(LuckyDrawTabFragment.newInstance(bundle));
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
        // Titles are indexed by the same position as fragments, so both lists must keep three
        // entries in the same order.
        return titles.get(position);
    }
}
