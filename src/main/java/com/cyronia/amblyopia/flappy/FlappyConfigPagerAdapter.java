/*
 * Supplies the three config pages to the ViewPager: eye colors at position 0, saturation and
 * lightness at 1, grid strength at 2. FragmentPagerAdapter calls getItem only when a page's
 * fragment is not already held by the fragment manager, and each field keeps the most recently
 * created instance.
 */
package com.cyronia.amblyopia.flappy;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

 class FlappyConfigPagerAdapter extends FragmentPagerAdapter {

    /**
     * Must equal the number of cases in getItem; positions outside those cases return null.
     */
    private static int PAGE_COUNT = 3;

    private EyeColorFragment eyeColorFragment;
    private ColorSaturationFragment colorSaturationFragment;
    private GridStrengthFragment gridStrengthFragment;

    public FlappyConfigPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) { // add new fragment when we add new pages based on button press
            case 0:
                eyeColorFragment = EyeColorFragment.newInstance();
                return eyeColorFragment;
            case 1:
                colorSaturationFragment = ColorSaturationFragment.newInstance();
                return colorSaturationFragment;
            case 2:
                gridStrengthFragment = GridStrengthFragment.newInstance();
                return gridStrengthFragment;
        }

        return null;
    }


}
