/*
 * Shows a paged, pull-to-refresh list of films fetched through HttpClient.getOutNow, and opens a
 * film page when an item's load action fires. onCreateView requests the first page directly while
 * loading is true. Later pages come from the scroll listener, each using the current list size as
 * its offset. A single ListenerReady receives every result, refreshes the adapter and reopens the
 * scroll gate. The list is kept as Gson JSON in the saved-state bundle and in the fragment's
 * arguments, so a recreated view can rebuild it.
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
import androidx.annotation.Nullable;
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

public class OutNow extends Fragment {
    private View view;
    private RecyclerView recyclerView;
    private RecyclerViewAdapterCustomListFeatured adapterCustomList;
    /**
     * Shared by the adapter and every getOutNow call. It is reassigned only in onCreateView,
     * before the final adapter is built, and refresh clears it in place.
     */
    private List<FilmInfoForFeatured> listFilm;
    private SwipeRefreshLayout swipeRefreshLayout;
    private HttpClient client;
    private TextView textError;
    private FragmentTransaction fragmentTransaction;
    private FragmentManager fragmentManager;

    RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad listenerClickToLoad;
    String linkfilm;

    private boolean cancelLoad = false;
    private boolean loading = true;
    /**
     * Cleared when a scroll at the end requests a page, and set back by ready or error. An
     * end-of-list scroll therefore issues at most one request at a time.
     */
    private boolean lastItem = true;
    private int sizeList = 10;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("FEATURED_LIST", saveStateListView());
        outState.putBoolean("LOADING", loading);
        outState.putBoolean("LAST_ITEM", lastItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // The arguments bundle outlives this view on the back stack. onCreateView reads the list
        // back from here when START_STATE is 0.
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
        // Keeps this instance across configuration changes, so loading and lastItem carry over
        // into the next onCreateView.
        setRetainInstance(true);
        cancelLoad = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.out_now,container,false);

        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.item_out_now));

        cancelLoad = false;
        listFilm = new ArrayList<>();
        textError = view.findViewById(R.id.text_error);
        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeColors(Color.GREEN);
        recyclerView = view.findViewById(R.id.recycler_out_now);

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
            listFilm = loadStateListView(savedInstanceState.getString("FEATURED_LIST"));

            if (listFilm != null) {
                adapterCustomList = new RecyclerViewAdapterCustomListFeatured(
                        listFilm, getActivity(), recyclerView, listenerClickToLoad);
                recyclerView.setAdapter(adapterCustomList);
                adapterCustomList.notifyDataSetChanged();
            }
        }

        if (getArguments() != null) {
            // A missing START_STATE reads as 0, so any non-null arguments bundle overrides the
            // list restored from savedInstanceState.
            if (getArguments().getInt("START_STATE") == 0) {
                listFilm = loadStateListView(getArguments().getString("FEATURED_LIST"));
                adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView,
                        listenerClickToLoad);
                recyclerView.setAdapter(adapterCustomList);
                adapterCustomList.notifyDataSetChanged();
            }
        }

        // Built last, so the adapter uses whichever list the branches above left in listFilm.
        adapterCustomList = new RecyclerViewAdapterCustomListFeatured(
                listFilm, getActivity(), recyclerView, listenerClickToLoad);
        recyclerView.setAdapter(adapterCustomList);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(
                getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        /** Проверяем показался ли последний элемент. Если да и страница для загрузки
         * еще не находилась в очереди то добавляем ее в очередь.
         */
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                if (lastItem) {
                    // For example, 10 items with 4 rows visible from position 6 gives 10 >= 10,
                    // and the request uses offset 10. Unlike Following, no login check applies.
                    if (visibleItemCount + firstVisibleItemPosition >=
                            totalItemCount) {
                        lastItem = false;
                        if (loading) {
                            client.getOutNow(
                                    listFilm.size(),
                                    listFilm);
                        }
                    }
                }
            }
        });

        // Unlike Following, ready also hides the error text and does not toggle an empty-state
        // view.
        HttpClient.ListenerReady listenerReady = new HttpClient.ListenerReady() {
            @Override
            public void ready(boolean loading) {
                textError.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                adapterCustomList.notifyDataSetChanged();
                saveStateListView();
                // Qualified because the parameter shadows the field. A false value stops further
                // scroll requests.
                OutNow.this.loading = loading;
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

        // Requests the first page immediately. On a retained instance where an earlier ready()
        // passed false, a recreated view makes no request.
        if (loading) {
            client.getOutNow(
                    listFilm.size(),
                    listFilm);
        }

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d("REFRESF","refff");
                // Refresh empties the list and asks for offset 0. The error text stays visible
                // until ready() hides it.
                listFilm.clear();

                adapterCustomList.notifyDataSetChanged();

                client.getOutNow(
                        0,
                        listFilm);
            }
        });

        return view;
    }

    /**
     * Переходим на фрагмент страницы фильма
     */
    private void initFragment(String link) {
        // Replaces this screen with FilmPage and adds it to the back stack.
        // commitAllowingStateLoss avoids the exception that commit throws once state has been
        // saved.
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        FilmPage filmPage = new FilmPage();
        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        filmPage.setArguments(bundle);
        fragmentTransaction.replace(R.id.fragment_container, filmPage, "LAST_FRAGMENT");
        fragmentTransaction.addToBackStack("LAST_FRAGMENT");
        fragmentTransaction.commitAllowingStateLoss();
        // Makes the view recreated on Back restore the list saved in onDestroyView.
        getArguments().putInt("START_STATE", 0);
    }

    private String saveStateListView() {
        Gson gson = new Gson();
        return gson.toJson(listFilm);
    }

    private List<FilmInfoForFeatured> loadStateListView(String json) {
        Gson gson = new Gson();
        // The anonymous subclass keeps the element type that erasure drops, so Gson builds
        // FilmInfoForFeatured items. A null string yields null.
        Type type = new TypeToken<ArrayList<FilmInfoForFeatured>>() {
        }.getType();
        return gson.fromJson(json, type);
    }
}
