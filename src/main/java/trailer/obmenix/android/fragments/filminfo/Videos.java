/*
 * Lists the videos of one film and opens a trailer screen for the one tapped. onCreateView builds
 * the RecyclerView and asks HttpClient for the videos at the "link" argument. The listener then
 * refills the list held by the adapter. A touch listener maps a tapped position back to that list
 * and passes the item's video link to initFragment, which replaces the main container with a
 * ShowTrailer fragment on the back stack.
 */
package trailer.obmenix.android.fragments.filminfo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import trailer.obmenix.android.HttpClient;
import trailer.obmenix.android.R;
import trailer.obmenix.android.adapters.RecyclerAdapterVideos;
import trailer.obmenix.android.adapters.RecyclerItemClickListener;
import trailer.obmenix.android.fragments.ShowTrailer;
import trailer.obmenix.android.items.VideoItemFromFilmPage;

public class Videos extends Fragment {
    private RecyclerView recyclerView;
    private ArrayList<VideoItemFromFilmPage> list;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.videos, container, false);
        String link = getArguments().getString("link");
        Log.d("FILMINFO   vv", "video    " + link);

        if (savedInstanceState != null)
            Log.d("FILMINFO   000", "not null");
        else
            Log.d("FILMINFO   000", "null");

        recyclerView = view.findViewById(R.id.recycler_videos);
        list = new ArrayList<>();
        final RecyclerAdapterVideos adapterVideos = new
                RecyclerAdapterVideos(list, getActivity().getApplicationContext(), recyclerView);
        recyclerView.setAdapter(adapterVideos);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity()
                .getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        HttpClient.ListenerlistVideo listenerListFilm = new HttpClient.ListenerlistVideo() {//Implement the interfaces that are associated with HttpClient
            @Override
            public void listVideo(ArrayList<VideoItemFromFilmPage> videos) {
                Log.d("LISTVIDEO", videos.size() + "  listSize");
                // Clearing and refilling, rather than assigning a new list, keeps the adapter on
                // the same list object and replaces earlier results instead of appending to them.
                list.clear();
                list.addAll(videos);
                Log.d("LISTVIDEO", list.size() + "  listSize");
                adapterVideos.notifyDataSetChanged();
            }

            @Override
            public void error() {

            }
        };
        HttpClient httpClient = new HttpClient(getActivity().getApplicationContext(), listenerListFilm);
        // Asks for at most 100 videos starting at index 0. The parameters are appended with '&',
        // so the link is expected to already carry a query string.
        httpClient.getVideosFilmForFilmPage(link + "&startIndex=0&count=100");

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity().getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The position comes from the touch listener and indexes the same list the
                        // adapter shows.
                        initFragment(list.get(position).getLinkVideo());
                    }
                })
        );
        return view;
    }

    private void initFragment(String link) {
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        ShowTrailer showTrailer = new ShowTrailer();
        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        showTrailer.setArguments(bundle);
        // The replace is added to the back stack, so Back returns to this page. Unlike
        // commitAllowingStateLoss, commit throws if the activity has already saved its state.
        fragmentTransaction.replace(R.id.fragment_container, showTrailer, "LAST_FRAGMENT");
        fragmentTransaction.addToBackStack("LAST_FRAGMENT");
        fragmentTransaction.commit();
        // Writes START_STATE 0 into this fragment's own arguments Bundle, which persists with the
        // fragment; nothing in this class reads it.
        getArguments().putInt("START_STATE", 0);
    }
}
