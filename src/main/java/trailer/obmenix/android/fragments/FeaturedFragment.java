/*
 * Shows a paged list of FilmInfoForFeatured items in a RecyclerView. Pages are fetched through
 * HttpClient.getFeatured and more are requested when the user scrolls to the bottom. One List
 * instance, listFilm, is handed to both the adapter and the client, and the
 * HttpClient.ListenerReady callback redraws the adapter and updates the loading and lastItem
 * flags. The list is kept as JSON: onSaveInstanceState writes it to the outgoing Bundle,
 * onDestroyView writes it into the fragment's own arguments, and onCreateView reads it back from
 * whichever is present. Tapping an item opens ShowTrailer on the back stack through initFragment.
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

import java.util.ArrayList;
import java.util.List;

import trailer.obmenix.android.HttpClient;
import trailer.obmenix.android.MainActivity;
import trailer.obmenix.android.R;
import trailer.obmenix.android.adapters.RecyclerViewAdapterCustomListFeatured;
import trailer.obmenix.android.items.FilmInfoForFeatured;

public class FeaturedFragment extends Fragment {
    private View view;
    private boolean cancelLoad = false;
    /**
     * Holds the last value passed to ready(). Once the client reports false, neither the request
     * in onCreateView nor the scroll listener asks for another page.
     */
    private boolean loading = true;
    /**
     * True when no page request is pending. It is saved and restored with the list, so a recreated
     * view keeps the same gate.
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
    String linkfilm;
    RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad listenerClickToLoad;


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // The list is saved as a JSON string; loadStateListView turns it back into a list in
        // onCreateView.
        outState.putString("FEATURED_LIST", saveStateListView());
        outState.putBoolean("LOADING", loading);
        outState.putBoolean("LAST_ITEM", lastItem);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // When initFragment replaces this fragment, its view is destroyed but the instance and its
        // arguments stay on the back stack. The list stored here is what onCreateView reloads on
        // return.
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
        // A retained instance is kept across configuration changes, so fields such as loading and
        // lastItem keep their values even when no Bundle restore happens.
        this.setRetainInstance(true);
        cancelLoad = false;

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.featured, container, false);
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.item_featured));
        cancelLoad = false;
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

            // loading list film from savedInstance
            listFilm = new ArrayList<>();
            // Gson returns null for a null JSON string, so the adapter is built only when a list
            // actually came back.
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
            // Bundle.getInt yields 0 for a missing key, so this branch runs for any non-null
            // arguments, not only after initFragment has stored START_STATE. It replaces any list
            // restored from savedInstanceState above.
            listFilm = loadStateListView(getArguments().getString("FEATURED_LIST"));

            adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(),
                    recyclerView, listenerClickToLoad);
            recyclerView.setAdapter(adapterCustomList);
            adapterCustomList.notifyDataSetChanged();

        }
        // This adapter replaces whichever one the branches above set, so the RecyclerView ends up
        // with an adapter over the current listFilm, whether restored or empty.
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

                // lastItem acts as a one-shot latch: it is cleared before the request and set
                // again only in ready() or error(), so scrolling during a fetch sends no duplicate requests.
                if (lastItem) {
                    // Example: 5 rows on screen starting at position 15 of 20 gives 5 + 15 = 20 >=
                    // 20, so the bottom has been reached and the next page is requested.
                    if ((visibleItemCount + pastVisibleItem) >= totalItemCount) {
                        lastItem = false;
                        if (loading) {
                            // The current size serves as the offset of the next page; with 20
                            // items loaded, the request starts at 20.
                            client.getFeatured(listFilm.size(), listFilm);
                        }

                    }
                }
            }
        });
        HttpClient.ListenerReady listener = new HttpClient.ListenerReady() {
            @Override
            public void ready(boolean load) {
                swipeRefreshLayout.setRefreshing(false);
                adapterCustomList.notifyDataSetChanged();
                saveStateListView();
                // The client's boolean decides whether further pages may be fetched. lastItem
                // reopens the scroll trigger only after the list has been redrawn.
                loading = load;
                lastItem = true;

            }

            @Override
            public void error() {
                swipeRefreshLayout.setRefreshing(false);
                textError.setVisibility(View.VISIBLE);
                // Resetting the latch on failure lets the next scroll to the bottom try again
                // while the error text stays visible.
                lastItem = true;

            }
        };
        // The client is created after the listener so that every request, including the first one
        // below, reports back through it.
        client = new HttpClient(getContext(), listener);
        // This runs on each view creation while more pages are allowed. A restored list resumes
        // from its own size instead of from 0.
        if (loading) {
            client.getFeatured(listFilm.size(), listFilm);
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                Log.d("REFRESF", "refff");
                textError.setVisibility(View.GONE);
                // Clearing first and then requesting offset 0 reloads from the start. Notifying in
                // between empties the screen, so old rows are not shown during the request.
                listFilm.clear();
                adapterCustomList.notifyDataSetChanged();
                client.getFeatured(0, listFilm);
            }
        });


        return view;
    }


    /**
     * Called from the adapter through listenerClickToLoad with the item's link, which ShowTrailer
     * receives under the "link" argument key.
     */
    public void initFragment(String link) {
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        ShowTrailer trailer = new ShowTrailer();

        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        trailer.setArguments(bundle);

        fragmentTransaction.replace(R.id.fragment_container, trailer, "LAST_FRAGMENT");
        fragmentTransaction.addToBackStack("LAST_FRAGMENT");
        // commitAllowingStateLoss commits even if the activity's state was already saved. In that
        // case the transaction may be lost on restore instead of throwing.
        fragmentTransaction.commitAllowingStateLoss();
        // Marks the arguments before returning from the back stack, where onCreateView takes the
        // list from the FEATURED_LIST value written by onDestroyView.
        getArguments().putInt("START_STATE", 0);

    }

    private String saveStateListView() {
        Gson gson = new Gson();
        return gson.toJson(listFilm);
    }

    /**
     * Expects the JSON produced by saveStateListView. The TypeToken gives Gson the generic element
     * type, so it builds FilmInfoForFeatured objects rather than maps.
     */
    private List<FilmInfoForFeatured> loadStateListView(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<ArrayList<FilmInfoForFeatured>>() {}.getType());
    }


}
