/*
 * Shows one film as a header image, a title and two tabs, "Film Info" and "Videos", whose pages
 * come from PagerAdapter built with the film's link. The link arrives in the "link" argument and
 * has "detail" replaced with "info" before it goes to both PagerAdapter and HttpClient.
 * HttpClient.getTitleAndHeaderImageFilmPage answers through ListenerHeader, which loads the image
 * with Picasso and sets the activity title. Activity results are passed on to every child
 * fragment.
 */
package trailer.obmenix.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.util.List;

import trailer.obmenix.android.HttpClient;
import trailer.obmenix.android.MainActivity;
import trailer.obmenix.android.R;
import trailer.obmenix.android.adapters.PagerAdapter;

public class FilmPage extends Fragment {
    private View view;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private ImageView imageHeader;

    /**
     * Set in onDestroy and checked by the header callback, so a reply that arrives after
     * destruction does not touch imageHeader or the activity.
     */
    private boolean destroy = false;

    @Override
    public void onPause() {
        super.onPause();
        Log.d("FILMINFO", "pause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroy = true;
        Log.d("FILMINFO", "destroy");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.film_page, container, false);
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

        String link = getArguments().getString("link");
        Log.d("FILMINFO fp", link);
        // String.replace swaps every occurrence of the literal text, not a pattern.
        link = link.replace("detail", "info");

        imageHeader = view.findViewById(R.id.header);
        tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Film Info"));
        tabLayout.addTab(tabLayout.newTab().setText("Videos"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = view.findViewById(R.id.pager);
        // The page count is taken from the two tabs added above, which keeps the pager and the
        // tabs the same length.
        adapter = new PagerAdapter(getChildFragmentManager(), tabLayout.getTabCount(), link);

        viewPager.setAdapter(adapter);
        // Swiping the pager selects the matching tab; the tab listener below handles the reverse
        // direction.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab tap moves the pager to the page at the same index.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        HttpClient.ListenerHeader listener = new HttpClient.ListenerHeader() {
            @Override
            public void headerAndTitle(String title, String link) {
                // Once the fragment is destroyed, getActivity() can be null, and the guard keeps
                // this callback from using it.
                if (!destroy) {
                    Picasso.get().load(link).into(imageHeader);
                    ((MainActivity) getActivity()).setTitle(title);

                }
            }

            @Override
            public void error() {

            }
        };
        // The client is local; its reply is handled only through the listener above.
        HttpClient client = new HttpClient(getContext(), listener);
        client.getTitleAndHeaderImageFilmPage(link);

        return view;
    }

    // Forwards activity results to the child fragments
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("TESTMANAGER", resultCode + "  " + requestCode);
        // The child manager holds the pager's pages, so each of them that exists receives the same
        // request code, result code and data.
        List<Fragment> fragmentList = getChildFragmentManager().getFragments();
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
