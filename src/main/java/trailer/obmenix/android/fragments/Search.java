/*
 * Runs a film search for the query from the STR_QUERY argument, shows the results in a
 * RecyclerView, and opens FilmPage when an item is clicked. Requests pass the query and the shared
 * listFilm to HttpClient, both at startup and when scrolling reaches the end. The ready and error
 * callbacks toggle the error messages and rearm the lastItem gate. The list, as Gson JSON, and the
 * flags are kept in the saved-state Bundle and the arguments, so a rebuilt view shows earlier
 * results.
 */
package trailer.obmenix.android.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import trailer.obmenix.android.HttpClient;
import trailer.obmenix.android.MainActivity;
import trailer.obmenix.android.R;
import trailer.obmenix.android.adapters.RecyclerViewAdapterCustomListFeatured;
import trailer.obmenix.android.items.FilmInfoForFeatured;

public class Search extends Fragment {

    /**
     * Set from hasMoreResults in ready(). While it is false, scrolling to the end sends no further
     * search request.
     */
    private boolean loading = true;
    /**
     * Works as a one-shot gate like the one in RecentlyAdded. It is rearmed only in ready() or
     * error(), so reaching the end issues one request.
     */
    private boolean lastItem = true;
    private boolean cancelLoad = false;

    private RecyclerView recyclerView;
    private View view;
    private List<FilmInfoForFeatured> listFilm;
    private TextView textError;
    private TextView search_error;
    RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad listenerClickToLoad;
    private RecyclerViewAdapterCustomListFeatured adapterCustomList;
    private FragmentTransaction fragmentTransaction;
    private FragmentManager fragmentManager;
    String linkfilm;

    private HttpClient client;
    private int sizeList = 10;
    /**
     * Stays empty unless the arguments carry STR_QUERY. It is used in the title and in every
     * request.
     */
    private String str_query = "";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreateView reads these keys back when savedInstanceState is not null.
        outState.putString("FEATURED_LIST",saveStateListView());
        outState.putBoolean("LOADING", loading);
        outState.putBoolean("LAST_ITEM", lastItem);
        super.onSaveInstanceState(outState);
    }

    /**
     * Stores the list in the arguments, so returning from FilmPage restores the results through
     * the START_STATE branch. An arguments Bundle must have been set.
     */
    @Override
    public void onDestroyView() {
        //save state fragment
        getArguments().putString("FEATURED_LIST", saveStateListView());
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        cancelLoad = true;
        super.onPause();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps str_query, the list and the flags across rotation, while
        // the view is recreated.
        setRetainInstance(true); //save when rotate
        cancelLoad = false;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.search, container, false);
        textError = view.findViewById(R.id.text_error);
        cancelLoad = false;
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            Log.d("Searrr", "1");
            str_query =  bundle.getString("STR_QUERY");
        }
        else {
            Log.d("Searrr", "2");
        }
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.search) + ": " + str_query);
        listFilm = new ArrayList<>();
        search_error = view.findViewById(R.id.search_error);
        recyclerView = view.findViewById(R.id.recycler_search);
        //listener click on film for opened film page fragment
        listenerClickToLoad = link -> initFragment(link);
        //load last data
        if (savedInstanceState != null)
        {
            //restore param
            loading = savedInstanceState.getBoolean("LOADING");
            lastItem = savedInstanceState.getBoolean("LAST_ITEM");
            listFilm = new ArrayList<>();
            // Restores the fetched results, so a later request continues after them.
            listFilm = loadStateListView(savedInstanceState.getString("FEATURED_LIST"));
            if (listFilm != null) { //for fix rotate
                adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView, listenerClickToLoad);
                recyclerView.setAdapter(adapterCustomList);
                adapterCustomList.notifyDataSetChanged();
            }
        }
        //restore saved state fragment
        if (getArguments() != null && getArguments().getInt("START_STATE")==0)
        {
            // Bundle.getInt yields 0 for a missing key, so any arguments without START_STATE also
            // take this branch. It runs after the saved-state branch and overrides its list.
            listFilm = loadStateListView(getArguments().getString("FEATURED_LIST"));
            adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView, listenerClickToLoad);
            recyclerView.setAdapter(adapterCustomList);
            adapterCustomList.notifyDataSetChanged();
        }
        //setting data to recycler
        adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView, listenerClickToLoad);
        // Binds whichever listFilm the branches above left. The callbacks below notify this
        // adapter.
        recyclerView.setAdapter(adapterCustomList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        //listener ending (load next data)
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int  visibleItemCount = layoutManager.getChildCount(),
                        totalItemCount = layoutManager.getItemCount(),
                        firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                //check for correctly loading
                if (lastItem)
                {
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount)
                    {
                        // Closed before the request, so repeated onScrolled calls at the end send
                        // one search. Only ready() or error() reopens it.
                        lastItem = false;
                        if (loading)
                        {
                            // more data available, load next data
                            client.getSearchByQuery(str_query, listFilm);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        //ready loading search results
        HttpClient.ListenerReady readyListener = new HttpClient.ListenerReady() {
            @Override
            public void ready(boolean hasMoreResults) {
                // The flags are updated only inside this check, so a null list leaves lastItem
                // closed and loading unchanged.
                if (listFilm != null) {
                    if (listFilm.size() > 0) { //films found
                        search_error.setVisibility(View.GONE);
                        adapterCustomList.notifyDataSetChanged();
                    } else {
                        // With no results, the message is shown and the adapter is not notified.
                        search_error.setVisibility(View.VISIBLE);
                    }
                    saveStateListView();
                    loading = hasMoreResults;
                    lastItem = true;
                }
            }
            @Override
            public void error() {
                // search_error is left as it is, and rearming lastItem lets the next scroll to the
                // end retry.
                textError.setVisibility(View.VISIBLE);
                lastItem = true;
            }
        };
        // readyListener is handed to the client, which must exist before the first search below
        // and before any scroll event.
        client = new HttpClient(getContext(), readyListener);
        //load film
        if (loading) {
            // This runs on every view creation while loading is true, including after a restore.
            // A restored list continues from its size.
            client.getSearchByQuery(str_query, listFilm);
        }
        return view;
    }

    //serialize list to json for saving state
    private String saveStateListView() {
        Gson gson = new Gson();
        return gson.toJson(listFilm);
    }

    /**
     * Reverses saveStateListView. The TypeToken makes Gson build FilmInfoForFeatured elements, and
     * a null string gives null.
     */
    private List<FilmInfoForFeatured> loadStateListView(String items) {
        Gson gson = new Gson();
        return gson.fromJson(items, new TypeToken<ArrayList<FilmInfoForFeatured>>() {}.getType());
    }

    //open film page fragment
    private void initFragment(String link){
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        FilmPage filmPageFragment = new FilmPage();
        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        filmPageFragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.fragment_container, filmPageFragment, "LAST_FRAGMENT");
        fragmentTransaction.addToBackStack("LAST_FRAGMENT");
        // commit() throws IllegalStateException after the activity has saved its state, so this
        // must run while the fragment is active, as it does from an item click.
        fragmentTransaction.commit();
        //save state - filmPage load
        getArguments().putInt("START_STATE", 0);
    }
}
