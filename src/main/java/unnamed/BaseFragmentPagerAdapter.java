package unnamed;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pager adapter over fixed fragments. The pages keep the setUserVisibleHint calls, which the main
 * screen's fragments use to load their data when they are shown.
 */
public abstract class BaseFragmentPagerAdapter extends FragmentPagerAdapter {

    @SuppressWarnings("deprecation")
    public BaseFragmentPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }
}
