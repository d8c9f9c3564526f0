/*
 * Shows one onboarding page chosen by an integer page number. newInstance stores the number in the
 * arguments and onCreate reads it back. onCreateView inflates the layout and looks up the views,
 * and onViewCreated fills them. The number picks the background color, the image loaded through
 * the app's Picasso instance, the title and the description, and only page 2 reveals the extra sub
 * view. Because the number travels in the arguments bundle, a fragment recreated by the system
 * shows the same page.
 */
package torvito.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.core.App;
import torvito.util.ResourcesUtil;

import com.moolocker.R;

public class BoardingFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the page number and onCreate reads it back.
     */
    private static final String PAGE = "page";

    /**
     * Page to show; onViewCreated handles -1, 0, 1 and 2, and the value falls back to 0 when the
     * argument is absent.
     */
    private int page;

    private View container;
    private ImageView mainImage;
    private TextView title;
    private TextView description;
    private View subView;

    private View referralLayout;
    private ImageView referralAvatar;
    private ProgressBar referralAvatarProgress;

    /**
     * Building through this factory puts the page number into the arguments, so it outlives
     * recreation of the fragment.
     */
    public static BoardingFragment newInstance(int page) {
        BoardingFragment fragment = new BoardingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PAGE, page);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            page = arguments.getInt(PAGE, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_onboarding, container, false);
        this.container = v.findViewById(R.id.container);
        mainImage = (ImageView) v.findViewById(R.id.main_image);
        title = (TextView) v.findViewById(R.id.title);
        description = (TextView) v.findViewById(R.id.description);
        this.subView = v.findViewById(R.id.sub);

        // Referral button group
        referralLayout = v.findViewById(R.id.referral_layout);
        referralAvatar = (ImageView) v.findViewById(R.id.referral_avatar);
        referralAvatarProgress = (ProgressBar) v.findViewById(R.id.referral_avatar_progress);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hidden first so every page except 2 leaves it gone; page 2 turns it back on below.
        subView.setVisibility(View.GONE);
        // Page numbers map to resource sets shifted by two, so page -1 uses the first image and
        // strings and page 2 the fourth; any other number leaves the views as inflated, with the
        // sub view hidden.
        switch (page) {
            // Pages -1 and 0 share the orange background and differ only in image and text.
            case -1:
                container.setBackgroundColor(ResourcesUtil.getColor(R.color.orange));
                App.getPicasso().load(R.drawable.img_onboard_1).into(mainImage);
                title.setText(R.string.on_boarding_1_title);
                description.setText(R.string.on_boarding_1_description);
                break;
            case 0:
                container.setBackgroundColor(ResourcesUtil.getColor(R.color.orange));
                App.getPicasso().load(R.drawable.img_onboard_2).into(mainImage);
                title.setText(R.string.on_boarding_2_title);
                description.setText(R.string.on_boarding_2_description);
                break;
            case 1:
                container.setBackgroundColor(ResourcesUtil.getColor(R.color.green));
                App.getPicasso().load(R.drawable.img_onboard_3).into(mainImage);
                title.setText(R.string.on_boarding_3_title);
                description.setText(R.string.on_boarding_3_description);
                break;
            case 2:
                container.setBackgroundColor(ResourcesUtil.getColor(R.color.blue));
                App.getPicasso().load(R.drawable.img_onboard_4).into(mainImage);
                title.setText(R.string.on_boarding_4_title);
                description.setText(R.string.on_boarding_4_description);
                subView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
