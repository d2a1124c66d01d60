/*
 * Supplies the two pages of a film's tab pager, an Authors fragment at position 0 and a Videos
 * fragment at position 1, each given the same "link" string in its arguments. The page count comes
 * from the constructor rather than from the switch, and any other position returns null.
 */
package trailer.obmenix.android.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import trailer.obmenix.android.fragments.filminfo.Authors;
import trailer.obmenix.android.fragments.filminfo.Videos;

public class PagerAdapter extends FragmentStatePagerAdapter {
    final int mNumOfTabs;
    private final String link;

    public PagerAdapter(FragmentManager fm, int NumOfTabs, String link) {
        super(fm);
        this.link = link;
        mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // A new bundle is built on each call, so every fragment created here gets its own
        // arguments holding the link.
        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        switch (position) {
            case 0:
                Authors authors = new Authors();
                authors.setArguments(bundle);
                return authors;
            case 1:
                Videos videos = new Videos();
                videos.setArguments(bundle);
                return videos;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
