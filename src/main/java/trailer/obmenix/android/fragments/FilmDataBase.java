/*
 * Shows the film database as a RecyclerView list of FilmInfoForFeatured items, filled through
 * HttpClient.getDataBaseFilm and extended when the user scrolls to the bottom. The same listFilm
 * instance goes to the adapter and to every client call, and the ListenerReady callback redraws
 * the list and sets the loading and lastItem flags. The list is stored as JSON in the saved-state
 * Bundle and in the fragment's arguments, and onCreateView restores it from either one. Tapping an
 * item opens SubDataBase on the back stack.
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

import java.util.ArrayList;
import java.util.List;

import trailer.obmenix.android.HttpClient;
import trailer.obmenix.android.MainActivity;
import trailer.obmenix.android.R;
import trailer.obmenix.android.adapters.RecyclerViewAdapterCustomListFeatured;
import trailer.obmenix.android.fragments.subdatabase.SubDataBase;
import trailer.obmenix.android.items.FilmInfoForFeatured;

public class FilmDataBase extends Fragment {
    private View view;
    private boolean cancelLoad = false;
    /**
     * Set from ready()'s argument. When it is false, no further getDataBaseFilm request is made
     * from onCreateView or from scrolling.
     */
    private boolean loading = true;
    /**
     * Open while no request is in flight. It is restored from the Bundle along with the list, so
     * the scroll gate survives recreation.
     */
    private boolean lastItem = true;
    private TextView textError;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerViewAdapterCustomListFeatured adapterCustomList;
    private RecyclerView recyclerView;
    private List<FilmInfoForFeatured> listFilm;
    private int sizeList = 10;
    private HttpClient client;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad listenerClickToLoad;

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // Writes the list as a JSON string, the form loadStateListView parses back.
        outState.putString("FEATURED_LIST", saveStateListView());
        outState.putBoolean("LOADING", loading);
        outState.putBoolean("LAST_ITEM", lastItem);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // The view is torn down when initFragment replaces this fragment, while the instance stays
        // on the back stack. Storing the list in the arguments is what lets onCreateView rebuild
        // it on return.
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
        // With a retained instance, field values such as loading persist through configuration
        // changes without going through the Bundle.
        this.setRetainInstance(true);
        cancelLoad = false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.data_base_film, container, false);
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.item_film_database));
        cancelLoad = false;
        listFilm = new ArrayList<>();
        textError = view.findViewById(R.id.text_error);
        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeColors(Color.GREEN);
        recyclerView = view.findViewById(R.id.recycler_data_base_film);

        listenerClickToLoad = new RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad() {
            @Override
            public void clickToLoad(String link) {
                initFragment(link);
            }
        };
        if (savedInstanceState != null) {
            loading = savedInstanceState.getBoolean("LOADING");
            lastItem = savedInstanceState.getBoolean("LAST_ITEM");

            // loading list film from savedInstance
            listFilm = new ArrayList<>();
            // Gson returns null for a null string, hence the null check before the adapter is
            // built.
            listFilm = loadStateListView(savedInstanceState.getString("FEATURED_LIST"));

            if (listFilm != null) {
                adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(),
                        recyclerView, listenerClickToLoad);
                recyclerView.setAdapter(adapterCustomList);
                adapterCustomList.notifyDataSetChanged();
            }

        }
        // loading list film from arguments , when we return from FragmentManager
        if (getArguments() != null && getArguments().getInt("START_STATE") == 0) {
            // Bundle.getInt returns 0 for an absent key, so this branch runs whenever arguments
            // exist. It overrides a list restored from savedInstanceState.
            listFilm = loadStateListView(getArguments().getString("FEATURED_LIST"));

            adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(),
                    recyclerView, listenerClickToLoad);
            recyclerView.setAdapter(adapterCustomList);
            adapterCustomList.notifyDataSetChanged();

        }
        // Always replaces any adapter set above, so the final adapter wraps whatever listFilm now
        // refers to.
        adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView,
                listenerClickToLoad);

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
                int pastVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Latch cleared before the fetch and reset in ready() or error(), so one request
                // is in flight at a time.
                if (lastItem) {
                    // Example: 4 visible rows starting at position 6 of 10 gives 4 + 6 = 10 >= 10,
                    // so the end of the list is on screen and one more request is made.
                    if ((visibleItemCount + pastVisibleItem) >= totalItemCount) {
                        lastItem = false;
                        if (loading) {
                            // Unlike the featured list, no offset is passed; the request gets only
                            // the shared list.
                            client.getDataBaseFilm(listFilm);
                        }

                    }
                }
            }
        });
        HttpClient.ListenerReady listener = new HttpClient.ListenerReady() {
            @Override
            public void ready(boolean load) {

                // A successful reply hides any error text left from a previous failure.
                textError.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                adapterCustomList.notifyDataSetChanged();
                saveStateListView();
                // The client's flag decides whether later scrolls may fetch more, and lastItem
                // reopens the scroll trigger after the redraw.
                loading = load;
                lastItem = true;

            }

            @Override
            public void error() {
                textError.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
                // Clearing the latch on error allows another attempt on the next scroll to the
                // end.
                lastItem = true;
            }
        };
        // Created after the listener so the initial request below and all later ones report
        // through it.
        client = new HttpClient(getContext(), listener);

        // Skipped when an earlier reply already reported that loading should stop, since loading
        // survives through the Bundle or the retained instance.
        if (loading) {
            client.getDataBaseFilm(listFilm);
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // Empties the list and redraws before refetching, so the screen shows no old rows
                // while the reload runs.
                listFilm.clear();
                adapterCustomList.notifyDataSetChanged();
                client.getDataBaseFilm(listFilm);
            }
        });


        return view;
    }


    /**
     * Invoked by the adapter through listenerClickToLoad. The link reaches SubDataBase under the
     * "link" argument key.
     */
    private void initFragment(String link) {
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        SubDataBase subDataBase = new SubDataBase();

        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        subDataBase.setArguments(bundle);

        fragmentTransaction.replace(R.id.fragment_container, subDataBase, "LAST_FRAGMENT");
        fragmentTransaction.addToBackStack("LAST_FRAGMENT");
        // commit() throws IllegalStateException if it runs after the activity's state has been
        // saved, unlike commitAllowingStateLoss.
        fragmentTransaction.commit();
        // Sets START_STATE so that onCreateView, on return from the back stack, reloads the list
        // that onDestroyView wrote into these arguments.
        getArguments().putInt("START_STATE", 0);


    }

    private String saveStateListView() {
        Gson gson = new Gson();
        return gson.toJson(listFilm);
    }

    /**
     * Parses the JSON written by saveStateListView. The TypeToken keeps the element type, so the
     * result holds FilmInfoForFeatured objects.
     */
    private List<FilmInfoForFeatured> loadStateListView(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<ArrayList<FilmInfoForFeatured>>() {}.getType());
    }


}
