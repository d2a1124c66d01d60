/*
 * Shows a paged list of upcoming films in a RecyclerView, fetched through HttpClient.getComingSoon
 * with the current list size as offset and the shared listFilm as target. onCreateView restores
 * the list from the saved state or from the arguments. It then binds the adapter, adds a scroll
 * listener that asks for the next page at the bottom, and adds a pull-to-refresh that restarts
 * from offset 0. The ready and error callbacks re-arm the lastItem guard, and ready also stores
 * whether more pages remain. Tapping an item replaces this fragment with FilmPage on the back
 * stack.
 */
package trailer.obmenix.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public class ComingSoon extends Fragment {


    private View view;

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private TextView textError;
    private List<FilmInfoForFeatured> listFilm;

    String linkfilm;

    private RecyclerViewAdapterCustomListFeatured adapterCustomList;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad listenerClickToLoad;
    private boolean cancelLoad = false;
    /**
     * Set from the isLoading flag passed to ready(); while false, neither the scroll listener nor
     * onCreateView asks for another page.
     */
    private boolean loading = true;
    /**
     * Acts as a guard so that a scroll burst at the bottom sends one request; it is cleared when a
     * request starts and set again only in ready() or error().
     */
    private boolean lastItem = true;
    private HttpClient client;
    private int sizeList = 10;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is kept as Gson JSON under FEATURED_LIST, next to both paging flags, so
        // onCreateView can rebuild the adapter without refetching pages already shown.
        outState.putString("FEATURED_LIST", saveStateListView());
        outState.putBoolean("LOADING", loading);
        outState.putBoolean("LAST_ITEM", lastItem);
        super.onSaveInstanceState(outState);

    }


    @Override
    public void onDestroyView() {
        // Arguments outlive the view while the fragment sits on the back stack, so the list
        // written here is what the START_STATE branch in onCreateView reloads on return.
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
        // Retaining the instance keeps fields such as loading and lastItem across configuration
        // changes.
        setRetainInstance(true);
        cancelLoad = false;

    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.featured, container, false);

        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.item_coming_soon));

        cancelLoad=false;


        listFilm = new ArrayList<>();



        textError = view.findViewById(R.id.text_error);
        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeColors(Color.GREEN);
        recyclerView = view.findViewById(R.id.recycler_featured);
        listenerClickToLoad = new RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad() {
            @Override
            public void clickToLoad(String link) {
                initFragment(link);

            }
        };


        if (savedInstanceState != null) {
            loading = savedInstanceState.getBoolean("LOADING");
            lastItem = savedInstanceState.getBoolean("LAST_ITEM");
            listFilm = new ArrayList<>();
            // Replaces the fresh list, and the adapter is rebuilt here only when the JSON decoded
            // to a list.
            listFilm = loadStateListView(savedInstanceState.getString("FEATURED_LIST"));
            if (listFilm != null) {
                adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView, listenerClickToLoad);
                recyclerView.setAdapter(adapterCustomList);
                adapterCustomList.notifyDataSetChanged();
            }

        }
        // Bundle.getInt returns 0 when the key is absent, so this branch runs for any arguments
        // without START_STATE as well as after initFragment set it to 0; because it assigns
        // listFilm last, it wins over the saved-state list.
        if (getArguments() != null && getArguments().getInt("START_STATE") == 0) {
            listFilm = loadStateListView(getArguments().getString("FEATURED_LIST"));
            adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView, listenerClickToLoad);
            recyclerView.setAdapter(adapterCustomList);
            adapterCustomList.notifyDataSetChanged();
        }


        // Whichever path filled listFilm above, a new adapter is bound to it here, so the adapter
        // and the HttpClient calls below work on the same list object.
        adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView, listenerClickToLoad);
        recyclerView.setAdapter(adapterCustomList);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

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
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                if (lastItem) {
                    // With 10 items loaded, the first visible at position 6 and 4 children on
                    // screen, 4 + 6 = 10 >= 10, so the next page is requested at offset 10.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        lastItem = false;
                        if (loading) {
                            client.getComingSoon(listFilm.size(), listFilm);

                        }
                    }
                }


            }
        });

        HttpClient.ListenerReady listenerReady = new HttpClient.ListenerReady() {
            @Override
            public void ready(boolean isLoading) {
                textError.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                // The list handed to getComingSoon is listFilm, so the adapter is told to redraw
                // whatever it now holds.
                adapterCustomList.notifyDataSetChanged();
                saveStateListView();
                // isLoading decides whether more pages may be requested; it gates both the scroll
                // listener and the first fetch in onCreateView.
                loading = isLoading;
                lastItem = true;


            }

            @Override
            public void error() {
                textError.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
                lastItem = true;

            }
        };

        client = new HttpClient(getContext(), listenerReady);
        // Fetches from offset listFilm.size(): 0 on a first start, or the next page after a
        // restored list.
        if (loading) {
            client.getComingSoon(listFilm.size(), listFilm);
        }

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first makes the offset 0 request rebuild the list from the top, and the
                // adapter shows the emptied list while the request runs.
                listFilm.clear();
                adapterCustomList.notifyDataSetChanged();
                client.getComingSoon(0, listFilm);

            }
        });


        return view;


    }



    /**
     * Opens FilmPage for the tapped link on top of the back stack and sets START_STATE to 0, so
     * returning here restores the list saved in onDestroyView; commitAllowingStateLoss lets the
     * transaction run even after onSaveInstanceState.
     */
    private void initFragment(String link) {
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        FilmPage filmPage = new FilmPage();
        Bundle args = new Bundle();
        args.putString("link", link);
        filmPage.setArguments(args);
        fragmentTransaction.replace(R.id.fragment_container, filmPage, "LAST_FRAGMENT");
        fragmentTransaction.addToBackStack("LAST_FRAGMENT");
        fragmentTransaction.commitAllowingStateLoss();
        getArguments().putInt("START_STATE", 0);

    }


    private String saveStateListView() {
        return new Gson().toJson(listFilm);
    }

    /**
     * Decodes the JSON from saveStateListView back into an ArrayList; the TypeToken keeps the
     * element type that a plain class token would lose to erasure.
     */
    private List<FilmInfoForFeatured> loadStateListView(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<ArrayList<FilmInfoForFeatured>>() {
        }.getType());

    }
}
