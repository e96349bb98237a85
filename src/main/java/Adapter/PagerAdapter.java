/*
 * Supplies the two pages of a ViewPager: each position builds a VideosPage that carries that
 * position as its page number.
 */
package Adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The two tabs of DownloadsActivity: 0 the downloads in progress, 1 the finished videos.
 */
public class PagerAdapter extends FragmentPagerAdapter {
    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return VideosPage.of(position);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than 0 gets the second title, and getCount keeps positions at 0 and
        // 1.
        return position == 0 ? "Downloading" : "Downloaded";
    }
}
