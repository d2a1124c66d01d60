/*
 * Shows a paged list of recently added films in a RecyclerView, requests pages through HttpClient,
 * and opens ShowTrailer when an item is clicked. One list, listFilm, is held by the adapter and is
 * also passed to every getRecently call. The scroll listener and swipe refresh start requests. The
 * ready and error callbacks then update the view and rearm the lastItem gate. The list, as Gson
 * JSON, is kept with the loading flags in the saved-state Bundle and in the arguments, so
 * onCreateView can rebuild the list after rotation or after returning from the trailer screen.
 */
package trailer.obmenix.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import trailer.obmenix.android.HttpClient;
import trailer.obmenix.android.MainActivity;
import trailer.obmenix.android.R;
import trailer.obmenix.android.adapters.RecyclerViewAdapterCustomListFeatured;
import trailer.obmenix.android.items.FilmInfoForFeatured;

public class RecentlyAdded extends Fragment {

    /**
     * Holds the last hasMoreResults value from ready(). While it is false, reaching the end of the
     * list requests nothing.
     */
    private boolean loading = true;     //more data can be loaded
    /**
     * Acts as a one-shot gate. It is cleared as soon as the list end is reached and set again only
     * in ready() or error(), so a fling past the end asks for one page.
     */
    private boolean lastItem = true;    //loading next element recycler view adapter
    private boolean cancelLoad = false;

    private RecyclerView recyclerView;  //show list film
    private View view;
    private List<FilmInfoForFeatured> listFilm;
    private TextView textError;
    private SwipeRefreshLayout swipeRefreshLayout;
    RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad listenerClickToLoad;
    private RecyclerViewAdapterCustomListFeatured adapterCustomList;
    private FragmentTransaction fragmentTransaction;
    private FragmentManager fragmentManager;
    String linkfilm;
    private HttpClient client;
    private int sizeList = 10;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreateView reads these keys back when savedInstanceState is not null.
        outState.putString("FEATURED_LIST",saveStateListView());
        outState.putBoolean("LOADING", loading);
        outState.putBoolean("LAST_ITEM", lastItem);
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies the list into the arguments, so the START_STATE branch in onCreateView can restore it
     * when this view is rebuilt, for example after Back from the trailer screen. An arguments
     * Bundle must have been set before this runs.
     */
    @Override
    public void onDestroyView() {
        //save state fragment to arguments
        getArguments().putString("FEATURED_LIST", saveStateListView());
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        //cancel load param
        cancelLoad = true;
        super.onPause();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps these fields across a configuration change, but the view is
        // still rebuilt in onCreateView.
        setRetainInstance(true); //save when rotate
        cancelLoad = false;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.recently_added, container, false);
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.item_recent));
        cancelLoad = false;
        listFilm = new ArrayList<>();
        textError = view.findViewById(R.id.text_error);
        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeColors(Color.GREEN);
        recyclerView = view.findViewById(R.id.recycler_featured);
        //listener click on film for opened show trailer fragment
        listenerClickToLoad = link -> initFragment(link);
        //load last data
        if (savedInstanceState != null)
        {
            //restore param
            loading = savedInstanceState.getBoolean("LOADING");
            lastItem = savedInstanceState.getBoolean("LAST_ITEM");
            listFilm = new ArrayList<>();
            // Restores the items already fetched, so scrolling resumes after them.
            listFilm = loadStateListView(savedInstanceState.getString("FEATURED_LIST"));
            if (listFilm != null)
            { //for correct rotate
                adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView, listenerClickToLoad);
                recyclerView.setAdapter(adapterCustomList);
                adapterCustomList.notifyDataSetChanged();
            }
        }
        //restore saved state fragment
        if (getArguments() != null && getArguments().getInt("START_STATE")==0)
        {
            // Bundle.getInt returns 0 for a missing key, so this branch runs whenever arguments
            // exist and START_STATE is absent or 0. It runs after the saved-state branch, so its
            // list wins when both apply.
            listFilm = loadStateListView(getArguments().getString("FEATURED_LIST"));
            //reloading last data
            adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView, listenerClickToLoad);
            recyclerView.setAdapter(adapterCustomList);
            adapterCustomList.notifyDataSetChanged();
        }
        //setting data to recycler
        adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView, listenerClickToLoad);
        // Binds whichever listFilm the branches above left. The ready and error callbacks notify
        // this adapter.
        recyclerView.setAdapter(adapterCustomList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        //listener ending (load next data)
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: 5 visible children from position 6 give 11, which is at least 10 total
                // items, so the end is reached.
                int  visibleItemCount = layoutManager.getChildCount(),
                        totalItemCount = layoutManager.getItemCount(),
                        firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                //check for correctly loading
                if (lastItem)
                {
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount)
                    {
                        // Closing the gate before the request stops later onScrolled calls in the
                        // same fling from sending duplicates. If loading is false, the gate stays
                        // closed until a later ready() or error(), for example after a swipe
                        // refresh.
                        lastItem = false;
                        if (loading)
                        {
                            // more data available, load next data
                            client.getRecently(listFilm.size(), listFilm);
                        }
                    }
                }
            }
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        //ready loading recently film
        HttpClient.ListenerReady readyListener = new HttpClient.ListenerReady() {
            @Override
            public void ready(boolean hasMoreResults) {
                // The adapter is only notified here, so new rows can appear only through listFilm,
                // the list object handed to getRecently.
                textError.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                adapterCustomList.notifyDataSetChanged();
                saveStateListView();
                loading = hasMoreResults;
                lastItem = true;
            }
            @Override
            public void error() {
                swipeRefreshLayout.setRefreshing(false);
                // loading is left unchanged, and rearming lastItem lets the next scroll to the end
                // retry.
                textError.setVisibility(View.VISIBLE);
                lastItem = true;
            }
        };
        // readyListener is handed to the client here, so the client must exist before the first
        // request below and before any scroll or refresh event.
        client = new HttpClient(getContext(), readyListener);
        //load film
        if (loading)
        {
            // Passes the current item count: 0 for a fresh view, or 20 when 20 items were
            // restored.
            client.getRecently(listFilm.size(), listFilm); //load data
        }
        //start refreshing on swipe
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing and notifying first keeps the adapter in step with the now empty list
                // before the request, which passes 0 as the count.
                listFilm.clear();
                adapterCustomList.notifyDataSetChanged();
                client.getRecently(0, listFilm);  //get first list data
            }
        });
        return view;
    }

    //serialize list to json for saving state
    private String saveStateListView() {
        Gson gson = new Gson();
        return gson.toJson(listFilm);
    }

    /**
     * Reverses saveStateListView. The TypeToken keeps the element type, so Gson builds
     * FilmInfoForFeatured objects. A null string yields null.
     */
    private List<FilmInfoForFeatured> loadStateListView(String items) {
        Gson gson = new Gson();
        return gson.fromJson(items, new TypeToken<ArrayList<FilmInfoForFeatured>>() {}.getType());
    }

    //open trailer fragment
    private void initFragment(String link) {
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        ShowTrailer fragment = new ShowTrailer();
        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        fragment.setArguments(bundle);
        // Replacing and adding to the back stack lets Back return here, which runs onDestroyView
        // now and onCreateView on return. commitAllowingStateLoss permits the commit even after
        // the activity saved its state, though the transaction may then not be restored.
        fragmentTransaction.replace(R.id.fragment_container, fragment, "LAST_FRAGMENT");
        fragmentTransaction.addToBackStack("LAST_FRAGMENT");
        fragmentTransaction.commitAllowingStateLoss();
        //save state - trailer fragment load
        getArguments().putInt("START_STATE", 0);
    }
}
