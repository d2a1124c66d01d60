package trailer.obmenix.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

/**
 * Shows the top films list, loads further pages as the user scrolls to the end, and keeps the list
 * across view recreation by storing it as JSON in the arguments bundle.
 */
public class TopFilms extends Fragment {
    private RecyclerView recyclerView;
    private RecyclerViewAdapterCustomListFeatured adapterCustomList;
    private TextView textError;
    private HttpClient client;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View view;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    /**
     * Set by onPause and cleared in onCreate and onCreateView; nothing in this class reads it.
     */
    private boolean cancelLoad = false;
    /**
     * Holds the flag the HTTP client last reported in ready(); while it is false neither the first
     * load nor the scroll listener asks for more films.
     */
    private boolean loading = true;
    /**
     * Guards against duplicate page requests: cleared when a request starts at the list end and
     * set again only in ready() or error(), so repeated scroll events cause one request per page.
     */
    private boolean lastItem = true;
    private int sizeList = 10;

    private List<FilmInfoForFeatured> listFilm;

    RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad listenerClickToLoad;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("FEATURED_LIST", saveStateListView());
        outState.putBoolean("LOADING", loading);
        outState.putBoolean("LAST_ITEM", lastItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Stores the current list in the arguments so that a later onCreateView with START_STATE 0
        // can rebuild it. getArguments() must be non-null here or this throws.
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
        // Keeps this instance, its fields and the callbacks held by the HTTP client alive across
        // configuration changes, so the listeners stay tied to the live fragment.
        setRetainInstance(true);// DON'T TOUCH THIS!!!!!!!!!!!!!!!!!!!!!!!!!!!
        cancelLoad = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.top_film, container, false);
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.item_top_films));
        cancelLoad = false;
        // Always starts empty; the saved-state and arguments branches below may replace it with
        // the deserialized list.
        listFilm = new ArrayList<>();//Getting a container for the information of the films.


        //Set a TextView for Error////////////////////////////////////////////////////////////////////////////
        textError = view.findViewById(R.id.text_error);


        //Set a Swipe Refresh ListView////////////////////////////////////////////////////////////////////////////
        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeColors(Color.GREEN);


        //Set a Recycler for the List////////////////////////////////////////////////////////////////////////////
        recyclerView = view.findViewById(R.id.recycler_top_film);
        listenerClickToLoad = new RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad() {
            @Override
            public void clickToLoad(String link) {
                initFragment(link);//Click to Item! Call method to launch the fragment
                // details film for film from the list
            }
        };

        if (savedInstanceState != null) {
            loading = savedInstanceState.getBoolean("LOADING");
            lastItem = savedInstanceState.getBoolean("LAST_ITEM");
            listFilm = new ArrayList<>();
            // Gson returns null for a null or missing JSON string, so the null check below keeps
            // the empty-list path.
            listFilm = loadStateListView(savedInstanceState.getString("FEATURED_LIST"));
            if (listFilm != null) {
                adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm,
                        getActivity(), recyclerView, listenerClickToLoad);//Set the connection
                // between the list items and
                // the Adapter to organize
                // them in the RecyclerView
                recyclerView.setAdapter(adapterCustomList);//Set the Adapter to the RecyclerView
                adapterCustomList.notifyDataSetChanged();//We update the data in the list for view
            }
        }

        //Restore the saved list after returning
        // from the film details fragment|||||||||||||||||||||||||||||||||||
        if (getArguments() != null)
            if (getArguments().getInt("START_STATE") == 0) {
                // Runs after returning from the film details page, since initFragment sets
                // START_STATE to 0. If no list was saved, Gson yields null and listFilm.size()
                // below throws.
                listFilm = loadStateListView(getArguments().getString("FEATURED_LIST"));
                adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm,
                        getActivity(), recyclerView, listenerClickToLoad);//Set the connection
                // between the list items and
                // the Adapter to organize
                // them in the RecyclerView
                recyclerView.setAdapter(adapterCustomList);//Set the Adapter to the RecyclerView
                adapterCustomList.notifyDataSetChanged();//We update the data in the list for view
            }
        ///////////////////////////////////////////////////////////////////////////////////////////////////////

        adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm,
                getActivity(), recyclerView, listenerClickToLoad);//Set the connection between
        // the list items and
        // the Adapter to organize them in the
        // RecyclerView
        recyclerView.setAdapter(adapterCustomList);//Set the Adapter to the RecyclerView

        //Create a layout to work with a RecyclerView////////////////////////////////////////////////////////////////////////////

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()
                .getApplicationContext());
        // The layout manager must be set before the scroll listener below relies on its counts.
        recyclerView.setLayoutManager(layoutManager);

        //Implementation of calling the downloaded part of the list and the conditions////////////////////////////////////////////
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItem = layoutManager.findFirstVisibleItemPosition();

                if (lastItem) {
                    // The end is reached when the first visible position plus the visible count
                    // covers every item. For example, first visible 7, 3 visible, 10 total gives
                    // 10 >= 10, so the next page is requested with offset 10.
                    if ((visibleItemCount + pastVisibleItem) >= totalItemCount) {
                        lastItem = false;
                        if (loading) {
                            // The current size is passed as the offset, so each request continues
                            // after the films already shown.
                            client.getTopFilm(listFilm.size(), listFilm);
                        }
                    }
                }
            }
        });


        HttpClient.ListenerReady listenerReady = new HttpClient.ListenerReady() {
            //Implement the interfaces that are associated with HttpClient
            @Override
            public void ready(boolean loading) {

                textError.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);//http client notifies
                // that the list has been
                // uploaded you stop swipe
                // effect display

                adapterCustomList.notifyDataSetChanged();
                // The returned JSON is discarded, so this call has no effect on saved state.
                saveStateListView();
                // Takes on the client's flag; once it reports false, no further pages are
                // requested.
                TopFilms.this.loading = loading;
                lastItem = true;
            }

            @Override
            public void error() {
                textError.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);//http client reports
                // an error, stop swipe effect display
                lastItem = true;
            }
        };

        client = new HttpClient(getContext(), listenerReady);
        // Skips the first request when the restored state says loading is finished, so a restored
        // list is not fetched again.
        if (loading)
            client.getTopFilm(listFilm.size(), listFilm);//Run uploading http client items

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            //Implementation logic swipe updates action
            @Override
            public void onRefresh() {
                Log.d("REFRESF", "refff");
                listFilm.clear();//Clearing the list of elements of the list fragments
                adapterCustomList.notifyDataSetChanged();//update the list on the screen
                // Reloads from offset 0 into the same list object the adapter holds, so the
                // adapter sees the new items without being replaced.
                client.getTopFilm(0, listFilm);
            }
        });


        return view;
    }



    //Method to launch the fragment details of the selected
    // film information from the list
    private void initFragment(String link) {
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        FilmPage filmPage = new FilmPage();
        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        filmPage.setArguments(bundle);
        fragmentTransaction.replace(R.id.fragment_container, filmPage, "LAST_FRAGMENT");
        fragmentTransaction.addToBackStack("LAST_FRAGMENT");
        // Allowing state loss lets an item click still navigate when it arrives after state was
        // saved; the back stack entry then may not survive process recreation.
        fragmentTransaction.commitAllowingStateLoss();
        // Marks that the list should be restored from the arguments when this fragment's view is
        // created again on Back. getArguments() must be non-null.
        getArguments().putInt("START_STATE", 0);//Update state bundle with
        // current view information for this fragment
    }


    private String saveStateListView() {
        Gson gson = new Gson();
        return gson.toJson(listFilm);
    }

    private List<FilmInfoForFeatured> loadStateListView(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<ArrayList<FilmInfoForFeatured>>() {
        }.getType());
    }


}
