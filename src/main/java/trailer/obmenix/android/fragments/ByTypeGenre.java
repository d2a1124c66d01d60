/*
 * Lists the films of one genre. They are paged in through HttpClient.getByGenre using the link
 * received in the "link" argument, and tapping a row opens a FilmPage fragment. Paging works as on
 * the genre list: lastItem allows one request at a time once scrolling reaches the end, and
 * loading carries the server's hasMoreResults. The list is kept as Gson JSON in saved state and in
 * the fragment arguments. The screen title is the part of the link after its first "=",
 * upper-cased.
 */
package trailer.obmenix.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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

public class ByTypeGenre extends Fragment {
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
     * Copied from hasMoreResults after each page. While false, no page is requested, either at
     * start or on scroll.
     */
    private boolean loading = true;
    /**
     * Cleared while a scroll-triggered request is running and set again by ready or error, so only
     * one such request is pending at a time.
     */
    private boolean lastItem = true;
    private int sizeList = 10;
    RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad listenerClickToLoad;
    /**
     * The genre link sent with every request. It stays empty until onCreateView reads it from the
     * arguments.
     */
    private String mainLink = "";

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The list is serialized to JSON so the bundle holds only a string.
        outState.putString("FEATURED_LIST", saveStateListView());
        outState.putBoolean("LOADING", loading);
        outState.putBoolean("LAST_ITEM", lastItem);
        super.onSaveInstanceState(outState);
    }

    /**
     * Stores the list in the arguments, where onCreateView reads it back.
     */
    @Override
    public void onDestroyView() {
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
        // Retaining the instance keeps mainLink, the flags and the client across configuration
        // changes.
        setRetainInstance(true);
        cancelLoad = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.top_film, container, false);
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.item_by_genre));
        cancelLoad = false;
        listFilm = new ArrayList<>();
        // Coming back from the back stack, the list kept in the arguments is shown again.
        if (getArguments().getString("FEATURED_LIST") != null)
            listFilm = loadStateListView(getArguments().getString("FEATURED_LIST"));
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


        // When saved state exists, it replaces the list read from the arguments just above and
        // also restores both paging flags.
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
        if (getArguments() != null) {
            // A fragment created by the genre list has only "link" in its arguments, and getInt
            // returns 0 for the missing START_STATE, so the link is read here.
            if (getArguments().getInt("START_STATE") == 0) {
                mainLink = getArguments().getString("link");
                ((MainActivity) getActivity()).setTitle(mainLink.substring(mainLink.indexOf("=") + 1, mainLink.length()).toUpperCase());

            }
        }
        // The final adapter is always built over the current listFilm, whichever source filled it.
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
                // For example, with 4 visible rows starting at position 6 and 10 items in total, 4
                // + 6 >= 10 requests the next page at offset 10.
                int visibleItemcount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                if (lastItem)
                    if ((visibleItemcount + firstVisible) >= totalItemCount) {
                        // Cleared first so that the scroll events that follow do not send the same
                        // request again.
                        lastItem = false;
                        if (loading) {
                            client.getByGenre(mainLink, listFilm.size(), listFilm);
                        }
                    }
             }
        });
        HttpClient.ListenerReady listenerReady = new HttpClient.ListenerReady() {
            @Override
            public void ready(boolean hasMoreResults) {
                textError.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                // The client filled listFilm directly, so the adapter redraws the whole data set.
                adapterCustomList.notifyDataSetChanged();
                saveStateListView();
                // hasMoreResults controls further paging; lastItem is set again so the next page
                // can be requested.
                loading = hasMoreResults;
                lastItem = true;
            }

            @Override
            public void error() {

                textError.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
                // Only lastItem is reset, so the same offset is retried on the next scroll to the
                // end.
                lastItem = true;
            }
        };
        client = new HttpClient(getContext(), listenerReady);
        // The first request uses the current list size as the offset: 0 for a new screen, or the
        // restored count after returning.
        if (loading) {
            Log.d(TAG, "onCreateView: " + mainLink + " ");
            client.getByGenre(mainLink, listFilm.size(), listFilm);
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d("REFRESF", "refff");
                // The shared list is cleared in place so the adapter keeps the same reference, and
                // then the genre is reloaded from offset 0.
                listFilm.clear();
                adapterCustomList.notifyDataSetChanged();
                client.getByGenre(mainLink, 0, listFilm);
            }
        });
        return view;
    }

    /**
     * Shows FilmPage for the tapped film's link and adds the transaction to the back stack, so
     * pressing back returns to this list. Setting START_STATE to 0 keeps the branch that reads the
     * genre link active when this view is rebuilt.
     */
    private void initFragment(String link) {
        Log.d(TAG, "initFragment: " + link);
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        FilmPage page = new FilmPage();
        Bundle arguments = new Bundle();
        arguments.putString("link", link);
        page.setArguments(arguments);
        fragmentTransaction.replace(R.id.fragment_container, page, "LAST_FRAGMENT");
        fragmentTransaction.addToBackStack("LAST_FRAGMENT");
        fragmentTransaction.commitAllowingStateLoss();
        getArguments().putInt("START_STATE", 0);
    }

    /**
     * Gson writes the current list as JSON; an empty list becomes "[]".
     */
    private String saveStateListView() {
        Gson gson = new Gson();
        return gson.toJson(listFilm);

    }

    /**
     * The TypeToken carries the generic type, so the elements come back as FilmInfoForFeatured. A
     * null JSON string yields null.
     */
    private List<FilmInfoForFeatured> loadStateListView(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<FilmInfoForFeatured>>() {
        }.getType();
        return gson.fromJson(json, type);

    }
}
