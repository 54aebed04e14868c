/*
 * Supplies the four pages of the snake settings pager, creating a fresh configuration fragment for
 * positions 0 to 3 each time the pager asks for one and reporting the fixed page count.
 */
package com.cyronia.amblyopia.snake;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

class SnakePagerAdapter extends FragmentPagerAdapter {
    private SnakeEyeConfigFragment firstFragment;
    private ColorConfigFragment secondFragment;
    private GuidesConfigFragment thirdFragment;
    private SpeedConfigFragment fourthFragment;
    /**
     * Must equal the number of cases handled in getItem(); positions 0 to 3 each have a page.
     */
    private static int pageCount = 4;
    public SnakePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment and stores it in the matching field; positions outside 0
        // to 3 return null.
        switch (position) {
            case 0: {
                firstFragment = SnakeEyeConfigFragment.newInstance();
                return firstFragment;
            }
            case 1: {
                secondFragment = ColorConfigFragment.newInstance();
                return secondFragment;
            }
            case 2: {
                thirdFragment = GuidesConfigFragment.newInstance();
                return thirdFragment;
            }
            case 3: {
                fourthFragment = SpeedConfigFragment.newInstance();
                return fourthFragment;
            }

            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
