/*
 * Shows a paged list of genres. HttpClient.getGenreByType is handed the shared listFilm together
 * with its current size as the offset, and the ready callback then refreshes the adapter. Two
 * flags drive paging: lastItem lets a single request start when scrolling reaches the end, and
 * loading, taken from the server's hasMoreResults, allows or stops further requests. The list
 * survives recreation as Gson JSON, kept both in the saved instance state and in the fragment
 * arguments, which onCreateView reads back when START_STATE is 0. Tapping a row opens ByTypeGenre
 * for that row's link.
 */
package trailer.obmenix.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import trailer.obmenix.android.HttpClient;
import trailer.obmenix.android.MainActivity;
import trailer.obmenix.android.R;
import trailer.obmenix.android.adapters.RecyclerViewAdapterCustomListFeatured;
import trailer.obmenix.android.items.FilmInfoForFeatured;

public class ByGenre extends Fragment {
    private static final String TAG = "ByGenre";
    String linkfilm;
    private View view;
    private TextView textError;
    private RecyclerViewAdapterCustomListFeatured adapterCustomList;
    private RecyclerView recyclerView;
    private List<FilmInfoForFeatured> listFilm;
    private SwipeRefreshLayout swipeRefreshLayout;
    private HttpClient client;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private boolean cancelLoad = false;
    /**
     * True while more results are expected. Once false, neither the first load nor the scroll
     * listener requests anything.
     */
    private boolean loading = true;
    /**
     * Prevents duplicate requests: it is cleared when a scroll-triggered request starts and set
     * again when that request succeeds or fails.
     */
    private boolean lastItem = true;
    private int sizeList = 10;
    RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad listenerClickToLoad;

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The list is stored as a JSON string, so the Bundle holds only plain values.
        outState.putString("FEATURED_LIST", saveStateListView());
        outState.putBoolean("LOADING", loading);
        outState.putBoolean("LAST_ITEM", lastItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Arguments outlive the view while the fragment sits on the back stack, so saving the list
        // here lets onCreateView show it again on return. This requires arguments to have been
        // set.
        getArguments().putString("FEATURED_LIST", saveStateListView());
        super.onDestroyView();

    }

    @Override
    public void onPause() {
        cancelLoad = true;
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its flags and client, across configuration changes.
        setRetainInstance(true);
        cancelLoad = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.top_film, container, false);
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.item_by_genre));
        cancelLoad = false;
        listFilm = new ArrayList<>();
        textError = view.findViewById(R.id.text_error);
        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeColors(Color.GREEN);
        recyclerView = view.findViewById(R.id.recycler_top_film);

        listenerClickToLoad = new RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad() {
            @Override
            public void clickToLoad(String link) {
                initFragment(link);
            }
        };


        // On recreation the two flags and the list come back from saved state. The adapter set
        // here is later replaced by one that uses the same restored list.
        if (savedInstanceState != null) {
            loading = savedInstanceState.getBoolean("LOADING");
            lastItem = savedInstanceState.getBoolean("LAST_ITEM");
            listFilm = new ArrayList<>();
            listFilm = loadStateListView(savedInstanceState.getString("FEATURED_LIST"));
            if (listFilm != null) {
                adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView, listenerClickToLoad);
                recyclerView.setAdapter(adapterCustomList);
                adapterCustomList.notifyDataSetChanged();
            }
        }
        // Bundle.getInt returns 0 for a missing key, so this branch also runs when START_STATE was
        // never put. Because it runs after the saved-state branch, the arguments copy of the list
        // wins when both are present.
        if (getArguments() != null) {
            if (getArguments().getInt("START_STATE") == 0) {
                listFilm = loadStateListView(getArguments().getString("FEATURED_LIST"));
                if (listFilm != null) {
                    adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView, listenerClickToLoad);
                    recyclerView.setAdapter(adapterCustomList);
                    adapterCustomList.notifyDataSetChanged();

                }
            }
        }
        // Whichever source last filled listFilm (empty, saved state or arguments), the screen ends
        // with this one adapter over it.
        adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView, listenerClickToLoad);
        recyclerView.setAdapter(adapterCustomList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // For example, with 5 rows visible from position 7 and 12 items in total, 5 + 7 >=
                // 12 means the end has been reached, and the next page is requested at offset 12.
                int visibleItemcount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                if (lastItem)
                    if ((visibleItemcount + firstVisible) >= totalItemCount) {
                        // lastItem is cleared before the request so that further scroll events
                        // cannot start a second one; ready or error sets it back.
                        lastItem = false;
                        if (loading) {
                            client.getGenreByType(listFilm.size(), listFilm);
                        }
                    }
            }
        });
        HttpClient.ListenerReady listenerReady = new HttpClient.ListenerReady() {
            @Override
            public void ready(boolean hasMoreResults) {
                textError.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                // The client was handed listFilm itself, so the whole data set is reported as
                // changed.
                adapterCustomList.notifyDataSetChanged();
                saveStateListView();
                // hasMoreResults tells whether more pages remain; lastItem is set again so the next
                // scroll to the end can load more.
                loading = hasMoreResults;
                lastItem = true;
            }

            @Override
            public void error() {

                textError.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
                // loading stays unchanged, so scrolling to the end again retries from the same
                // offset.
                lastItem = true;
            }
        };
        client = new HttpClient(getContext(), listenerReady);
        // The offset is the current size, so a fresh list starts at 0 and a restored list of 20
        // continues at 20.
        if (loading) {
            client.getGenreByType(listFilm.size(), listFilm);
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The shared list is cleared in place, which keeps the adapter's reference valid,
                // and then refetched from offset 0.
                listFilm.clear();
                adapterCustomList.notifyDataSetChanged();
                client.getGenreByType(0, listFilm);
            }
        });
        return view;
    }

    /**
     * Opens ByTypeGenre for the tapped link in the content container and adds the transaction to
     * the back stack, so pressing back returns here. commitAllowingStateLoss lets the commit
     * proceed even after state has been saved. START_STATE 0 tells the next onCreateView to
     * restore the list that onDestroyView writes into the arguments.
     */
    private void initFragment(String link) {
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        ByTypeGenre byTypeGenre = new ByTypeGenre();
        Bundle arguments = new Bundle();
        arguments.putString("link", link);
        byTypeGenre.setArguments(arguments);
        fragmentTransaction.replace(R.id.fragment_container, byTypeGenre, "LAST_FRAGMENT");
        fragmentTransaction.addToBackStack("LAST_FRAGMENT");
        fragmentTransaction.commitAllowingStateLoss();
        getArguments().putInt("START_STATE", 0);
    }

    private String saveStateListView() {
        Gson gson = new Gson();
        return gson.toJson(listFilm);

    }

    /**
     * TypeToken keeps the generic element type, so Gson builds FilmInfoForFeatured objects rather
     * than maps. A null JSON string yields null.
     */
    private List<FilmInfoForFeatured> loadStateListView(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<FilmInfoForFeatured>>() {
        }.getType();
        return gson.fromJson(json, type);

    }
}
