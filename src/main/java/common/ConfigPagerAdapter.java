/*
 * Supplies the breakout config pager's pages: getCount fixes the count at three, and getItem
 * builds each page.
 */
package common;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cyronia.amblyopia.breakout.BallEyeColorFragment;
import com.cyronia.amblyopia.breakout.EyeColorAdjustFragment;
import com.cyronia.amblyopia.breakout.GridStrengthFragment;

/** The three pages of the breakout config screen. */
public class ConfigPagerAdapter extends FragmentPagerAdapter {

    public ConfigPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 gives the ball eye page, 1 the eye color page, and any other position the
        // grid strength page; FragmentPagerAdapter calls this only when it holds no fragment for
        // that position.
        switch (position) {
            case 0:
                return BallEyeColorFragment.newInstance();
            case 1:
                return EyeColorAdjustFragment.newInstance();
            default:
                return GridStrengthFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
