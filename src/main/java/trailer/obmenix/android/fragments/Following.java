/*
 * Shows the signed-in user's followed films in a paged, pull-to-refresh list, and opens a trailer
 * screen when an item's load action fires. Each page comes from HttpClient.getFollowing, called
 * with the user id, the current list size as offset and the list itself. One ListenerReady
 * receives every result; it refreshes the adapter and reopens the scroll gate. The first page
 * waits for a background thread that polls the login state, then goes through a Handler so the
 * request starts on the thread that built the view. The list survives view recreation as Gson
 * JSON, kept in the saved-state bundle and in the fragment's arguments.
 */
package trailer.obmenix.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import trailer.obmenix.android.AuthorizationInSiteDB;
import trailer.obmenix.android.HttpClient;
import trailer.obmenix.android.MainActivity;
import trailer.obmenix.android.R;
import trailer.obmenix.android.adapters.RecyclerViewAdapterCustomListFeatured;
import trailer.obmenix.android.items.FilmInfoForFeatured;

public class Following extends Fragment {
    private View view;
    private RecyclerView recyclerView;
    private RecyclerViewAdapterCustomListFeatured adapterCustomList;
    /**
     * The one list object given both to the adapter and to every getFollowing call. The adapter is
     * rebuilt whenever this field is reassigned, so both always refer to the same instance, and
     * refresh clears it in place rather than replacing it.
     */
    private List<FilmInfoForFeatured> listFilm;
    private SwipeRefreshLayout swipeRefreshLayout;
    private HttpClient client;
    private TextView textError;
    private LinearLayout noVideosHaveBeen;
    private FragmentTransaction fragmentTransaction;
    private FragmentManager fragmentManager;
    private AuthorizationInSiteDB authorizationInSiteDB;

    RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad listenerClickToLoad;
    String linkfilm;
    Thread threadLoad;
    Handler handler;

    private boolean cancelLoad = false;
    /**
     * Whether further pages may be requested. It is replaced by the flag each ready() delivers,
     * and on a recreated view it decides whether the login-wait thread starts at all.
     */
    private boolean loading = true;
    /**
     * Gate against duplicate page requests: cleared when a request is issued on scroll, restored
     * to true when ready or error arrives.
     */
    private boolean lastItem = true;
    private int sizeList = 10;

    /**
     * Stores the list as JSON together with both flags, so onCreateView can rebuild the adapter
     * and restore the paging state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("FEATURED_LIST", saveStateListView());
        outState.putBoolean("LOADING", loading);
        outState.putBoolean("LAST_ITEM", lastItem);
        super.onSaveInstanceState(outState);
    }

    /**
     * The arguments bundle stays with this fragment while it sits on the back stack. The list
     * written here is read back in onCreateView when START_STATE is 0. This assumes arguments were
     * set.
     */
    @Override
    public void onDestroyView() {
        getArguments().putString("FEATURED_LIST", saveStateListView());
        // The login-wait thread of this view ends; the next view starts its own.
        if (threadLoad != null) threadLoad.interrupt();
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
        // Keeps this instance across configuration changes, so fields such as loading and lastItem
        // carry over into the next onCreateView.
        setRetainInstance(true);
        cancelLoad = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.following,container,false);

        authorizationInSiteDB = new AuthorizationInSiteDB(
                getActivity().getApplicationContext());

        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.item_following));

        cancelLoad = false;
        listFilm = new ArrayList<>();
        textError = view.findViewById(R.id.text_error);
        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeColors(Color.GREEN);
        recyclerView = view.findViewById(R.id.recycler_featured);
        noVideosHaveBeen = view.findViewById(R.id.no_videos_have_been);

        listenerClickToLoad = new RecyclerViewAdapterCustomListFeatured.ListenerClickToLoad() {
            @Override
            public void clickToLoad(String link) {
                initFragment(link);
            }
        };

        // The adapter is rebuilt here only when the saved JSON parses to a list.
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

        // getInt gives 0 for a missing key, so any non-null arguments bundle takes this branch.
        // Its list then replaces the one restored above.
        if (getArguments() != null) {
            if (getArguments().getInt("START_STATE") == 0) {
                listFilm = loadStateListView(getArguments().getString("FEATURED_LIST"));
                adapterCustomList = new RecyclerViewAdapterCustomListFeatured(listFilm, getActivity(), recyclerView,
                        listenerClickToLoad);
                recyclerView.setAdapter(adapterCustomList);
                adapterCustomList.notifyDataSetChanged();
            }
        }

        // Built unconditionally and last, so the adapter ends up on whichever list the branches
        // above assigned to listFilm.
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
                    // Fires once the last item is on screen. For example, 5 visible rows starting
                    // at position 6 with 11 items gives 11 >= 11, and the request uses offset 11.
                    // With no items, findFirstVisibleItemPosition returns -1, so 0 + -1 < 0 and
                    // nothing is requested.
                    if (visibleItemCount + firstVisibleItemPosition >=
                            totalItemCount) {
                        lastItem = false;
                        if (loading && authorizationInSiteDB.isLoggedIn()) {
                            AuthorizationInSiteDB.UserData userData = authorizationInSiteDB.getCurrentDataUser();
                            client.getFollowing(
                                    userData.id,
                                    listFilm.size(),
                                    listFilm);
                        }
                    }
                }
            }
        });
        // Serves scroll, refresh and first-page requests alike. Both callbacks stop the spinner
        // and set lastItem back to true.
        HttpClient.ListenerReady listenerReady = new HttpClient.ListenerReady() {
            @Override
            public void ready(boolean loading) {
                swipeRefreshLayout.setRefreshing(false);
                adapterCustomList.notifyDataSetChanged();
                saveStateListView();
                checkLengthList(listFilm.size());
                // Qualified because the parameter shadows the field. This value decides whether
                // later scrolls request another page.
                Following.this.loading = loading;
                lastItem = true;
            }

            @Override
            public void error() {
                swipeRefreshLayout.setRefreshing(false);
                textError.setVisibility(View.VISIBLE);
                lastItem = true;
            }
        };
        // The scroll and refresh listeners read client only when they fire, which happens after
        // this assignment.
        client = new HttpClient(getContext(), listenerReady);

        // Bound to the thread running onCreateView, so handleMessage runs there. It ignores the
        // message contents and requests the page at the current list size.
        handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                AuthorizationInSiteDB.UserData userData = authorizationInSiteDB.getCurrentDataUser();
                client.getFollowing(
                        userData.id,
                        listFilm.size(),
                        listFilm);
            }
        };

        // The thread polls off the UI thread, then hands off to handler so the request is issued
        // from the handler's thread instead.
        if (loading) {
            AccessToken.getCurrentAccessToken();
            threadLoad = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls once a second until the site login completes or the view is destroyed.
                    while (!authorizationInSiteDB.isLoggedIn()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // handleMessage never reads this value.
                    handler.sendEmptyMessage(1);
                }
            });
            threadLoad.start();
        }

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                textError.setVisibility(View.GONE);
                listFilm.clear();
                adapterCustomList.notifyDataSetChanged();
                if (authorizationInSiteDB.isLoggedIn()) {
                    AuthorizationInSiteDB.UserData userData = authorizationInSiteDB.getCurrentDataUser();
                    // Refresh restarts at offset 0 after clearing the list, but loading and
                    // lastItem stay unchanged until ready or error resets them.
                    client.getFollowing(
                            userData.id,
                            0,
                            listFilm);
                }
            }
        });

        return view;
    }

    /**
     * Called only from ready(), so the empty-state view reflects the list size after each
     * completed request.
     */
    private void checkLengthList(int size) {
        if (size == 0) noVideosHaveBeen.setVisibility(View.VISIBLE);
        else noVideosHaveBeen.setVisibility(View.GONE);
    }

    /**
     * Переходим на фргаментс просмотра видео
     */
    public void initFragment(String link) {
        // Replaces this screen with ShowTrailer and adds it to the back stack, so Back returns
        // here. commitAllowingStateLoss avoids the exception that commit throws once state has
        // been saved.
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        ShowTrailer showTrailer = new ShowTrailer();
        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        showTrailer.setArguments(bundle);
        fragmentTransaction.replace(R.id.fragment_container, showTrailer, "LAST_FRAGMENT");
        fragmentTransaction.addToBackStack("LAST_FRAGMENT");
        fragmentTransaction.commitAllowingStateLoss();
        // Makes the view that is recreated on Back restore the list saved in onDestroyView instead
        // of starting empty.
        getArguments().putInt("START_STATE", 0);
    }

    /**
     * Callers put this string into a bundle.
     */
    private String saveStateListView() {
        Gson gson = new Gson();
        return gson.toJson(listFilm);
    }

    private List<FilmInfoForFeatured> loadStateListView(String json) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type that erasure drops, so
        // Gson builds FilmInfoForFeatured items. A null string yields null.
        Type type = new TypeToken<ArrayList<FilmInfoForFeatured>>() {
        }.getType();
        return gson.fromJson(json, type);
    }
}
