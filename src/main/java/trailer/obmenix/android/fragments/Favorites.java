/*
 * Shows the signed-in user's favorite films as a paged list, fetched through
 * HttpClient.getFavorites with the user id from AuthorizationInSiteDB, the current list size as
 * offset and the shared listFilm as target. The first page waits for login: a background thread
 * polls isLoggedIn and then posts to a main-thread Handler that makes the request. Scrolling to
 * the bottom and pull-to-refresh send a request only while the user is logged in, and ready()
 * toggles an empty-list placeholder. Saving and restoring use the FEATURED_LIST, LOADING and
 * LAST_ITEM keys, and tapping an item opens ShowTrailer.
 */
package trailer.obmenix.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import trailer.obmenix.android.AuthorizationInSiteDB;
import trailer.obmenix.android.HttpClient;
import trailer.obmenix.android.MainActivity;
import trailer.obmenix.android.R;
import trailer.obmenix.android.adapters.RecyclerViewAdapterCustomListFeatured;
import trailer.obmenix.android.items.FilmInfoForFeatured;

public class Favorites extends Fragment{


    private View view;

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private TextView textError;
    private List<FilmInfoForFeatured> listFilm;
    private LinearLayout noVideosHaveBeen;
    String linkfilm;
    private AuthorizationInSiteDB authorizationInSiteDB;
    private RecyclerViewAdapterCustomListFeatured adapterCustomList;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad listenerClickToLoad;
    private boolean cancelLoad = false;
    /**
     * Set from the isLoading flag passed to ready(); while false, the scroll listener sends no
     * request and onCreateView starts no polling thread.
     */
    private boolean loading = true;
    /**
     * Guard so that a scroll burst at the bottom sends one request; it is cleared when a request
     * starts and set again only in ready() or error().
     */
    private boolean lastItem = true;
    private HttpClient client;
    private int sizeList = 10;
    Handler handler;
    /**
     * Polls the login state; interrupted, and so ended, when the view is destroyed.
     */
    Thread threadLoad;
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is kept as Gson JSON under FEATURED_LIST, next to both paging flags, so
        // onCreateView can rebuild the adapter without refetching.
        outState.putString("FEATURED_LIST", saveStateListView());
        outState.putBoolean("LOADING", loading);
        outState.putBoolean("LAST_ITEM", lastItem);
        super.onSaveInstanceState(outState);

    }


    @Override
    public void onDestroyView() {
        // Arguments outlive the view on the back stack, so the START_STATE branch in onCreateView
        // reloads this list; the interrupt makes the polling thread's current or next sleep throw,
        // so it ends without posting.
        getArguments().putString("FEATURED_LIST", saveStateListView());
        if (threadLoad != null) {
            threadLoad.interrupt();
        }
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
        // Retaining the instance keeps loading and lastItem across configuration changes.
        setRetainInstance(true);
        cancelLoad = false;

    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.favorite, container, false);


        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.item_favorite));
        cancelLoad = false;
        listFilm = new ArrayList<>();


        noVideosHaveBeen = view.findViewById(R.id.no_videos_have_been);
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
            listFilm = loadStateListView(savedInstanceState.getString("FEATURED_LIST"));
            if (listFilm != null) {
                adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView, listenerClickToLoad);
                recyclerView.setAdapter(adapterCustomList);
                adapterCustomList.notifyDataSetChanged();
            }


        }
        // Bundle.getInt returns 0 when the key is absent, so this runs for any arguments without
        // START_STATE as well as after initFragment set it to 0, and it overrides the saved-state
        // list.
        if (getArguments() != null && getArguments().getInt("START_STATE") == 0) {
            listFilm = loadStateListView(getArguments().getString("FEATURED_LIST"));
            adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView, listenerClickToLoad);
            recyclerView.setAdapter(adapterCustomList);
            adapterCustomList.notifyDataSetChanged();
        }

        HttpClient.ListenerReady listenerReady = new HttpClient.ListenerReady() {
            @Override
            public void ready(boolean isLoading) {

                swipeRefreshLayout.setRefreshing(false);
                adapterCustomList.notifyDataSetChanged();
                checkLengthList(listFilm.size());
                saveStateListView();
                loading = isLoading;
                lastItem = true;


            }

            @Override
            public void error() {

                swipeRefreshLayout.setRefreshing(false);
                textError.setVisibility(View.VISIBLE);
                lastItem = true;
            }
        };

        client = new HttpClient(getContext(), listenerReady);
        authorizationInSiteDB = new AuthorizationInSiteDB(getActivity().getApplicationContext());

        // A new adapter is bound to whichever listFilm the branches above left, and the same list
        // object is later passed to getFavorites.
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
                    // With 20 items, the first visible at 15 and 5 children on screen, 5 + 15 = 20
                    // >= 20 triggers a fetch at offset 20; when logged out, lastItem still drops
                    // to false and stays so until ready() or error() runs.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        lastItem = false;
                        if (loading && authorizationInSiteDB.isLoggedIn()) {
                            AuthorizationInSiteDB.UserData userData = authorizationInSiteDB.getCurrentDataUser();
                            client.getFavorites(userData.id, listFilm.size(), listFilm);

                        }
                    }
                }


            }
        });

         // The no-argument Handler binds to the looper of the thread running onCreateView, the
         // main thread, so handleMessage runs there; the message contents are ignored.
         handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AuthorizationInSiteDB.UserData userData = authorizationInSiteDB.getCurrentDataUser();
                // The offset listFilm.size() is 0 on a first start, or the next page when a list
                // was restored.
                client.getFavorites(userData.id, listFilm.size(), listFilm);
            }
        };

        // The polling thread is started only while more pages may be loaded, so a restored state
        // with no pages left skips the initial request.
        if (loading) {
            Log.d("FAVORITE", "onCreateView: "+AccessToken.getCurrentAccessToken());
            // Wait for the user to be logged in, then trigger loading on the main thread
            threadLoad = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Rechecks once a second, so the first request follows login by up to a
                    // second; if already logged in, the loop exits at once and posts right away.
                    while (!authorizationInSiteDB.isLoggedIn()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    handler.sendEmptyMessage(1);

                }

            });threadLoad.start();



        }

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d("REFRESF", "refff");
                textError.setVisibility(View.GONE);
                listFilm.clear();
                adapterCustomList.notifyDataSetChanged();
                // A logged-out refresh only clears the list and sends no request.
                if (authorizationInSiteDB.isLoggedIn()){
                    AuthorizationInSiteDB.UserData userData = authorizationInSiteDB.getCurrentDataUser();
                    client.getFavorites(userData.id, 0, listFilm);
                }

            }
        });


        return view;


    }

     /**
      * Shows the no_videos_have_been placeholder when the list is empty after a load and hides it
      * otherwise.
      */
     private void checkLengthList(int size) {
        if (size == 0) {
            noVideosHaveBeen.setVisibility(View.VISIBLE);
        } else {
            noVideosHaveBeen.setVisibility(View.GONE);
        }

    }

    /**
     * Opens ShowTrailer for the tapped link on top of the back stack and sets START_STATE to 0, so
     * returning here restores the list saved in onDestroyView; commitAllowingStateLoss lets the
     * transaction run even after state was saved.
     */
    public void initFragment(String link) {
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        ShowTrailer showTrailer = new ShowTrailer();
        Bundle args = new Bundle();
        args.putString("link", link);
        showTrailer.setArguments(args);
        fragmentTransaction.replace(R.id.fragment_container, showTrailer, "LAST_FRAGMENT");
        fragmentTransaction.addToBackStack("LAST_FRAGMENT");
        fragmentTransaction.commitAllowingStateLoss();
        getArguments().putInt("START_STATE", 0);

    }




    private String saveStateListView() {
        return new Gson().toJson(listFilm);
    }

    /**
     * Decodes the JSON from saveStateListView back into an ArrayList; the TypeToken keeps the
     * element type that erasure would otherwise drop.
     */
    private List<FilmInfoForFeatured> loadStateListView(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<ArrayList<FilmInfoForFeatured>>() {
        }.getType());

    }
}
