/*
 * Supplies the three block stacker configuration pages to a ViewPager: position 0 is the color
 * configuration, 1 the saturation and lightness settings, and 2 the guide settings.
 * FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for a
 * position. The fields therefore keep the instances created here, and they stay null for pages the
 * manager restored on its own.
 */
package com.cyronia.amblyopia.blockstacker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

class BlockStackerPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must match the cases handled in getItem. Positions 0 to 2 are the only ones that produce a
     * fragment.
     */
    private static int pageCount = 3;

    private ColorConfigFragment colorConfigFragment;
    private BlockStackerConfigFragment2 configFragment2;
    private BlockStackerConfigFragment3 configFragment3;

    public BlockStackerPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position outside 0 to 2 falls through the switch and returns null.
        Fragment fragToReturn = null;

        switch (position) {
            case 0: {
                colorConfigFragment = ColorConfigFragment.newInstance();
                fragToReturn = colorConfigFragment;
                break;
            }

            case 1:
            {
                configFragment2 = BlockStackerConfigFragment2.newInstance();
                fragToReturn = configFragment2;
                break;
            }

            case 2: {
                configFragment3 = BlockStackerConfigFragment3.newInstance();
                fragToReturn = configFragment3;
                break;
            }
        }

        return fragToReturn;
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
