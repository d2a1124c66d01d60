/*
 * Shows a paged list of films for the link passed in the arguments, and opens a FilmPage when an
 * item's link is clicked. One list object is shared: the adapter displays it, every HttpClient
 * request is handed it, and the ready callback then notifies the adapter. Scrolling to the end
 * fires the next request, guarded by lastItem and gated by loading, which the client's ready
 * callback sets. The list is stored as Gson JSON both in saved state and in the arguments bundle,
 * so it comes back after rotation and after returning from the back stack.
 */
package trailer.obmenix.android.fragments.subdatabase;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import trailer.obmenix.android.fragments.FilmPage;
import trailer.obmenix.android.items.FilmInfoForFeatured;

public class SubDataBase extends Fragment
{
    private View view;
    private RecyclerView recyclerView;

    /**
     * The list given to the adapter and to each client request; it is replaced by a decoded copy
     * when stored state exists.
     */
    private List<FilmInfoForFeatured> listFilm;
    private RecyclerViewAdapterCustomListFeatured adapterCustomList;
    private HttpClient client;
    RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad listenerClickToLoad;

    /**
     * Set on pause and cleared on create, but never read.
     */
    private boolean cancelLoad = false;
    /**
     * Whether scrolling to the end may request another page; true at start, restored from saved
     * state, then set to the value the client passes to ready.
     */
    private boolean loading = true;
    private int sizeList = 10;
    /**
     * Guards against duplicate page requests: cleared when a request is fired from scrolling, set
     * again only when the client reports ready or an error.
     */
    private boolean lastItem = true;
    String linkfilm;

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private SwipeRefreshLayout swipeRefreshLayout;

    private String linkFilms;

    /**
     * The list goes in as JSON with both paging flags so onCreateView can restore all three.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("FEATURED_LIST", saveStateListView());
        outState.putBoolean("LOADING", loading);
        outState.putBoolean("LAST_ITEM", lastItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Copies the list into the arguments so the next onCreateView for this instance, e.g.
        // after returning from the back stack, shows it again; the arguments bundle is assumed to
        // exist.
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
        // Retaining the instance keeps its fields, such as loading and lastItem, across
        // configuration changes.
        setRetainInstance(true);
        cancelLoad = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.data_base_film, container, false);
        ((MainActivity)getActivity()).setTitle(getResources().getString(R.string.item_film_database));
        cancelLoad = false;
        listFilm = new ArrayList<>();
        // Coming back from the back stack, the list kept in the arguments is shown again.
        if (getArguments().getString("FEATURED_LIST") != null)
            listFilm = loadStateListView(getArguments().getString("FEATURED_LIST"));

        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeColors(Color.GREEN);
        recyclerView = view.findViewById(R.id.recycler_data_base_film);
        listenerClickToLoad = new RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad() {
            @Override
            public void clickToLoad(String link) {
                initFragment(link);
            }
        };

        // Saved state is applied after the arguments copy, so its list and flags win when both
        // exist.
        if(savedInstanceState != null)
        {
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

        if(getArguments() != null)
        {
            linkFilms = getArguments().getString("link");
        }
        // The adapter is rebuilt over the list chosen above, so the adapter and later client calls
        // refer to the same list object.
        adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView, listenerClickToLoad);
        recyclerView.setAdapter(adapterCustomList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // Request the next page once the end of the list is reached
                if(lastItem)
                {
                    // Example: 4 children on screen, first visible position 6, 10 items in total
                    // gives 4 + 6 = 10 >= 10, so a request is due.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount)
                    {
                        // Cleared before the request so further scroll events do nothing until
                        // ready or error sets it again.
                        lastItem = false;
                        // If the client last reported false, no request fires and lastItem stays
                        // false, so scrolling stops triggering requests.
                        if (loading) {
                            client.getFilmFromAlphabet(linkFilms, listFilm);
                        }
                    }
                }
            }
        });
        // Both callbacks stop the refresh spinner and set lastItem again, re-arming the
        // end-of-list check; only ready refreshes the adapter and updates loading.
        HttpClient.ListenerReady listenerReady = new HttpClient.ListenerReady() {
            @Override
            public void ready(boolean load) {
                view.findViewById(R.id.text_error).setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                adapterCustomList.notifyDataSetChanged();
                saveStateListView();
                loading = load;
                lastItem = true;
            }

            @Override
            public void error() {
                view.findViewById(R.id.text_error).setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
                lastItem = true;
            }
        };
        // Created after the listener so the client's callbacks reach this view's widgets; a new
        // client is made each time the view is created.
        client = new HttpClient(getContext(), listenerReady);

        // Runs on every view creation while loading is true, including when a list was restored.
        if(loading)
        {
            client.getFilmFromAlphabet(linkFilms, listFilm);
        }

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d("REFRESF", "refff");
                // Cleared in place rather than replaced so the adapter and client keep sharing the
                // same object before the same link is fetched again.
                listFilm.clear();
                adapterCustomList.notifyDataSetChanged();
                client.getFilmFromAlphabet(linkFilms, listFilm);
            }
        });

        return view;
    }

    /**
     * Replaces the container with a FilmPage that gets the clicked link under "link" and adds it
     * to the back stack so back returns here; commitAllowingStateLoss lets the commit go through
     * even after state was saved.
     */
    private void initFragment(String link)
    {
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        FilmPage filmPage = new FilmPage();

        Bundle args = new Bundle();
        args.putString("link",link);
        filmPage.setArguments(args);

        fragmentTransaction.replace(R.id.fragment_container, filmPage, "LAST_FRAGMENT");
        fragmentTransaction.addToBackStack("LAST_FRAGMENT");
        fragmentTransaction.commitAllowingStateLoss();

        getArguments().putInt("START_STATE", 0);
    }

    /**
     * Serializes the current list with Gson; this string is what both the saved state and the
     * arguments hold.
     */
    private String saveStateListView()
    {
        Gson gson = new Gson();
        return gson.toJson(listFilm);
    }

    private List<FilmInfoForFeatured> loadStateListView(String json)
    {
        Gson gson = new Gson();
        // The TypeToken supplies the generic element type that erasure would otherwise lose; a
        // null string yields null.
        return gson.fromJson(json, new TypeToken<ArrayList<FilmInfoForFeatured>>(){}.getType());
    }
}
