/*
 * Shows one film's details in a list, drives a subscribe button, and handles Facebook login.
 * onCreateView takes the film id from the "link" argument and asks HttpClient for the film info,
 * which the listener adds to the list. The same response also sets the button image. A button
 * click either calls AuthorizationInSiteDB.favoriteOrSubscribe, whose result listener swaps the
 * image, or posts a pop-up event on EventBus when the user is not logged in. Facebook login
 * results come back through onActivityResult into the CallbackManager made in onCreateView, whose
 * callback passes the access token on to AuthorizationInSiteDB.LogIn.
 */
package trailer.obmenix.android.fragments.filminfo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import trailer.obmenix.android.AuthorizationInSiteDB;
import trailer.obmenix.android.HttpClient;
import trailer.obmenix.android.MainActivity;
import trailer.obmenix.android.R;
import trailer.obmenix.android.adapters.RecyclerAdapterViewAuthor;
import trailer.obmenix.android.fragments.ShowTrailer;
import trailer.obmenix.android.items.FilmPageInfo;

public class Authors extends Fragment {
    List<FilmPageInfo> list;
    private RecyclerView listAuthor;
    private String idFilm;
    CallbackManager manager;
    /**
     * Set in onDestroy so that a film-info response arriving after the fragment is destroyed is
     * dropped instead of touching the list and views.
     */
    private boolean destroy = false;

    private ImageView subscribeBtnImage;
    private AuthorizationInSiteDB authorizationInSiteDB;

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroy = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop, so this fragment receives EventBus
        // events only while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.authors, container, false);
        list = new ArrayList<>();
        listAuthor = view.findViewById(R.id.list_authors);
        final RecyclerAdapterViewAuthor adapterViewAuthor = new RecyclerAdapterViewAuthor(list, getActivity().getApplicationContext(), listAuthor);
        listAuthor.setAdapter(adapterViewAuthor);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity()
                .getApplicationContext());
        listAuthor.setLayoutManager(linearLayoutManager);
        String link = getArguments().getString("link");
        Log.d("FILMINFa", "authors   " + link);
        // Keeps everything after the last '=', so "...?id=42" gives "42"; a link with no '=' gives
        // lastIndexOf -1, so the whole link is used.
        idFilm = link.substring(link.lastIndexOf("=") + 1);

        HttpClient.ListenerFilmInfo listenerListFilm = new HttpClient.ListenerFilmInfo() {//Implement the interfaces
            // that are associated with HttpClient
            @Override
            public void infoFilm(FilmPageInfo filmPageInfo, String subscribe) {
                if (!destroy) {
                    // The adapter was built on this same list object, so adding to it and then
                    // notifying is enough to show the item.
                    list.add(filmPageInfo);
                    adapterViewAuthor.notifyDataSetChanged();
                    Log.d("SUBSCRIBE_TEST", subscribe);
                    // Only the exact string "1" switches the button to the subscribed image; any
                    // other value leaves the image unchanged. A null subscribe value would throw
                    // here.
                    if (subscribe.equals("1"))
                        subscribeBtnImage.setImageResource(R.drawable.sub_on);
                }
            }

            @Override
            public void error() {

            }
        };

        HttpClient httpClient = new HttpClient(getActivity().getApplicationContext(), listenerListFilm);
        httpClient.getInfoFilmForFilmPage(link);

        AuthorizationInSiteDB.ListenerActionButton listenerActionButton
                = new AuthorizationInSiteDB.ListenerActionButton() {
            @Override
            public void getActionResult(String result) {
                Log.d("LoginHttp", result);
                // Only "subbed" and "unsub" change the image; any other result is just logged and
                // ignored.
                switch (result) {
                    case "subbed":
                        //Set image for subscribe button
                        subscribeBtnImage.setImageResource(R.drawable.sub_on);
                        break;
                    case "unsub":
                        //Set image for Unsubscribe button
                        subscribeBtnImage.setImageResource(R.drawable.sub_off);
                        break;
                }
            }
        };
        authorizationInSiteDB = new AuthorizationInSiteDB(getActivity()
                .getApplicationContext(), listenerActionButton);

        subscribeBtnImage = view.findViewById(R.id.subscribe_image_btn);
        subscribeBtnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("FACEBOOK1_____", "CLICK  " + idFilm);
                //Logic to subscribe or unsubscribe, if the user is not logged on the site,
                // then call authorization//////////////////////////////////////////////////////////////
                if (authorizationInSiteDB.isLoggedIn()) {
                    Log.d("FACEBOOK1_____", "ok");
                    // The first argument 0 is passed unchanged to AuthorizationInSiteDB, which
                    // picks the action from it; the result comes back through
                    // listenerActionButton.
                    authorizationInSiteDB.favoriteOrSubscribe(0, idFilm);
                } else {
                    Log.d("FACEBOOK1_____", "err");
                    // A logged-out user gets no request here; the activity's pop-up handler has to
                    // start the login.
                    EventBus.getDefault().post(new MainActivity.EventForPopUp());
                }
            }
        });

//Authorization Logic/////////////////////////////////////////////////////////////////////
        manager = CallbackManager.Factory.create();
        Log.d("TESTMANAGER", manager.toString());
        LoginManager.getInstance().
                registerCallback(manager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        //Your code for a good login
                        Log.d("FACEBOOK1_____", "req first");
                        // The token from a successful Facebook login is passed to the site login.
                        authorizationInSiteDB.LogIn(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        //code to cancel
                        Log.d("FACEBOOK1_____", "req first   cancel");
                        AccessToken accessToken = AccessToken.getCurrentAccessToken();
                        // On cancel, an existing Facebook session token, if there is one, is still
                        // used to log in to the site; with no token nothing happens.
                        if (accessToken != null)
                            authorizationInSiteDB.LogIn(accessToken);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        //code for error handling
                        Log.d("FACEBOOK1_____", "err   " + exception.getMessage());
                    }
                });
        return view;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShowTrailer.EventUpdate event) {
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("TESTMANAGER", manager.toString());
        // Forwarding the result to the CallbackManager is what makes the LoginManager callback
        // run; manager is only set in onCreateView, so this relies on the view having been
        // created.
        manager.onActivityResult(requestCode, resultCode, data);
    }

}
