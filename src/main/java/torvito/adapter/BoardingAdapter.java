/*
 * Supplies a fixed four-page onboarding pager. The constructor builds every fragment up front, and
 * getItem and getCount only read that list. Pages 0 to 2 are BoardingFragment instances, each
 * given its own index. The last page is a WelcomeFragment built from an empty Bundle.
 */
package torvito.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import torvito.fragment.BoardingFragment;
import torvito.fragment.WelcomeFragment;

import java.util.ArrayList;

public class BoardingAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Fragment> fragments = new ArrayList<>();

    public BoardingAdapter(FragmentManager fm) {
        super(fm);

        int length = 4;
        for (int i = 0 ; i < length ; i ++) {
            // With length 4, indexes 0, 1 and 2 fall through to BoardingFragment, and only index 3
            // takes this branch.
            if (i == length - 1) {
                Bundle bundle = new Bundle();
                Fragment fragment = WelcomeFragment.newInstance(bundle);
                fragments.add(fragment);

                continue;
            }
            Fragment fragment = BoardingFragment.newInstance(i);
            fragments.add(fragment);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and re-fetch every page on each notifyDataSetChanged,
        // instead of keeping the fragments it already shows.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
