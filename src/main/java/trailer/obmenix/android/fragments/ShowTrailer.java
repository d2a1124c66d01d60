/*
 * Shows one trailer. It fetches the film info over HTTP, or restores it from saved-state JSON,
 * then fills in the title, date, description and thumbnail, prepares the video, and loads a
 * generated HTML page with embedded Facebook comments into a WebView. Login state comes from the
 * login button callback, an AccessTokenTracker and an EventBus event. That state decides whether
 * touches reach the comments WebView, and each of those login changes reloads the comments page.
 * Comment create and delete events in the page post the trailer id and comment id to the site
 * through jQuery, and a JavaScript bridge lets the page show toasts. The favorite button goes
 * through AuthorizationInSiteDB, whose result callback swaps the icon.
 */
package trailer.obmenix.android.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import trailer.obmenix.android.AuthorizationInSiteDB;
import trailer.obmenix.android.FullScreenVideoCustom;
import trailer.obmenix.android.HttpClient;
import trailer.obmenix.android.MainActivity;
import trailer.obmenix.android.R;
import trailer.obmenix.android.items.FilmInfoShowTrailer;

/**
 * Retained fragment whose view fields are found again on each onCreateView. updateText writes into
 * those views, so it must only run after onCreateView has assigned them.
 */
public class ShowTrailer extends Fragment {

    private RelativeLayout containerVideo;
    private View view;

    private RelativeLayout container_info;
    private LinearLayout filmPage;
    private TextView filmTitle;
    private TextView filmDate;
    private TextView filmAbout;
    private ImageView filmShare;
    private TextView filmDesc;

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private FilmInfoShowTrailer info;
    private ImageView videoThumb;

    private Handler handler;
    /**
     * Set in onDestroy. updateText checks it, so an HTTP callback that arrives after destruction
     * does not write into the views.
     */
    private boolean destroy = false;
    private ImageView videoThumPlay;
    MediaPlayer mediaPlayer;
    private FullScreenVideoCustom videoView;
    /**
     * Set by the prepared listener in startVideo. Until then thumbnail taps are ignored, and a
     * rotation shows the loading spinner instead of the play icon.
     */
    private boolean isPrepared = false;
    /**
     * Becomes true on the first accepted thumbnail tap. After that, a rotation no longer brings
     * the thumbnail back over the video.
     */
    private boolean startWatch = false;
    private ProgressBar loadingVideo;
    // comments tools
    private WebView webViewComments;
    // fb login button.
    LoginButton loginButton;
    /**
     * Receives the results forwarded by onActivityResult, so that the login button's registered
     * callback can fire.
     */
    CallbackManager manager;
    /**
     * True while a Facebook access token is held. While it is false, the comments WebView consumes
     * touches and shows a login prompt instead.
     */
    private boolean isLogin = false;
    /**
     * Path part of the share link; updateText strips the scheme and host from it. getHTMLData
     * joins htmlBase and this path back into the comments data-href.
     */
    String linkComments = "";
    /**
     * Text after the last '=' of the link argument. It is sent as tid by the comment scripts and
     * passed with favorite requests.
     */
    String trailerId = "";
    /**
     * Base URL for the generated comments page, so that its relative stylesheet and script paths
     * resolve against the site. updateText replaces it with the share link's text up to the end of
     * its host.
     */
    String htmlBase = "http://www.moviesite.example";
    private AuthorizationInSiteDB authorizationInSiteDB;
    private ImageView favoriteBtnImage;

    /**
     * Registers with EventBus only while the fragment is started, and onStop unregisters it.
     * EventUpdate posts made while the fragment is stopped are therefore not delivered here.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    /**
     * After a rotation, restacks the views. If playback has not started, the thumbnail and play
     * icon go back on top, with the spinner in place of the icon while the video is still
     * preparing. The comments WebView is raised last so it stays above everything else.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeOrintation();
        if (!startWatch) {
            videoThumb.bringToFront();
            videoThumPlay.bringToFront();
            videoThumb.setVisibility(View.VISIBLE);
            videoThumPlay.setVisibility(View.VISIBLE);
            if (!isPrepared) {
                videoThumPlay.setVisibility(View.GONE);
                loadingVideo.bringToFront();
                loadingVideo.setVisibility(View.VISIBLE);
            }
        }

        webViewComments.bringToFront();
    }

    AccessTokenTracker fbTracker;
    LoginManager loginManager;

    private void changeOrintation() {
        videoView.fullscreen();
        videoView.fullscreen();
    }

    /**
     * Stores the loaded info as JSON under SHOW_TRAILER, which onCreateView reads back instead of
     * fetching again. If nothing has loaded yet, Gson writes null as the text null; that loads
     * back as null, so the restored view stays unfilled.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.d("LOOOO", "LLLL");
        outState.putString("SHOW_TRAILER", saveInfoTrailer(info));
        super.onSaveInstanceState(outState);
    }

    /**
     * Retaining the instance keeps info and the flags across a rotation, while onCreateView
     * rebuilds the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        handler = new Handler();
    }

    /**
     * Marks the fragment destroyed for updateText and drops the keep-screen-on flag that onResume
     * added.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroy = true;
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.pause();
    }

    /**
     * Keeps the screen on while this fragment is resumed. onDestroy clears the flag again.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Inflates the layout and wires the login, comments, video and favorite handlers. It then
     * either restores info from the saved bundle or starts an HTTP fetch whose callback runs
     * updateText.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.show_trailer, container, false);
        // reload the comments as a guest when the user logs out of facebook
        fbTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // Only a logout (a null current token) is handled here. A new login is handled by
                // the login button's onSuccess and by onMessageEvent.
                if (currentAccessToken == null) {
                    Log.d("LOGGING", "null");
                    isLogin = false;
                    webViewComments.loadDataWithBaseURL(htmlBase, getHTMLData(linkComments), "text/html", null, null);
                }
            }
        };
        // The initial login state comes from any token the SDK already holds.
        if (AccessToken.getCurrentAccessToken() != null) {
            Log.d("LOGGING", "not null");
            isLogin = true;
        }
        containerVideo = view.findViewById(R.id.container_video);
        videoView = view.findViewById(R.id.videoview_film);
        filmPage = view.findViewById(R.id.id_film_page);
        filmTitle = view.findViewById(R.id.id_film_title);
        filmDate = view.findViewById(R.id.id_film_date);
        filmAbout = view.findViewById(R.id.id_film_about);

        container_info = view.findViewById(R.id.id_info_film_container);
        videoView.setContainer(container_info);
        videoThumPlay = view.findViewById(R.id.video_thumb_play);
        videoThumb = view.findViewById(R.id.video_thumb);
        loadingVideo = view.findViewById(R.id.loadingVideo);
        // Taps made before the player is prepared do nothing. The first accepted tap hides the
        // thumbnail and play icon and starts playback; nothing in this class shows them again,
        // apart from the rotation handler while startWatch is false.
        View.OnClickListener onClickListenerForThumbs = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPrepared) {
                    videoThumb.setVisibility(View.GONE);
                    videoThumPlay.setVisibility(View.GONE);
                    startWatch = true;
                    videoView.start();
                }
            }
        };
        videoThumb.setOnClickListener(onClickListenerForThumbs);

        webViewComments = view.findViewById(R.id.webViewComments);
        // JavaScript and DOM storage are turned on for the comments plugin and for the jQuery
        // scripts that the generated page loads.
        webViewComments.getSettings().setJavaScriptEnabled(true);

        webViewComments.getSettings().setDomStorageEnabled(true);
        // From API 21 on, allows mixed http/https content and third-party cookies, so the comments
        // plugin served from another origin can load and keep its cookies. Older versions skip
        // these settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webViewComments.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webViewComments, true);
            webViewComments.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        // Exposes makeToast to page scripts as android.makeToast, which the comment-add success
        // handler in getHTMLData calls.
        webViewComments.addJavascriptInterface(new WebViewJavaScriptInterface(getActivity()), "android");
        // While logged out, each touch-down opens the login prompt, and every event is consumed by
        // returning true, so the page cannot be used. Once logged in, the listener returns false
        // and events reach the WebView.
        webViewComments.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    if (!isLogin) {
                        Log.d("TOUCHHH", "touch");
                        dialogInfoLogin();
                    }
                }
                return !isLogin;
            }
        });
        webViewComments.invalidate();
        webViewComments.bringToFront();


        loginButton = view.findViewById(R.id.login_button);
        // Requests the public_profile and email permissions. setFragment makes the SDK deliver the
        // result to this fragment's onActivityResult, which forwards it to manager.
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        loginButton.setFragment(this);
        manager = CallbackManager.Factory.create();
        loginButton.registerCallback(manager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("FACEBOOK_____", "req first");
                isLogin = true;
                webViewComments.loadDataWithBaseURL(htmlBase, getHTMLData(linkComments), "text/html", null, null);
                testFBLogin(loginResult.getAccessToken());
            }
            @Override
            public void onCancel() {
                Log.d("FACEBOOK_____", "req first   " + "cancel");

            }
            @Override
            public void onError(FacebookException error) {
                Log.d("FACEBOOK_____", "err   " + error.getMessage());
            }

        });
        filmShare = view.findViewById(R.id.id_film_share);
        // Keeps the text after the last '='. For example, a link ending in ?id=42 gives 42; a link
        // with no '=' keeps the whole string, because lastIndexOf returns -1 and the substring
        // starts at 0.
        trailerId = getArguments().getString("link");
        trailerId = trailerId.substring(trailerId.lastIndexOf("=") + 1,trailerId.length());
        // When rebuilding from saved state, no request is made; info comes only from the stored
        // JSON.
        if (savedInstanceState != null) {
            info = loadInfoTrailer(savedInstanceState.getString("SHOW_TRAILER"));
        } else {
            String link = getArguments().getString("link");
            HttpClient.ListenerReturnLoadedInfo listenerReturnLoadedInfo = new HttpClient.ListenerReturnLoadedInfo() {
                @Override
                public void callBackInfo(FilmInfoShowTrailer callBackInfo) {
                    // A null result, or the empty error callback, leaves the screen unfilled.
                    if (callBackInfo != null) {
                        info = callBackInfo;
                        updateText(info, 0);
                    }
                }
                @Override
                public void error() {

                }
            };
            new HttpClient(getContext(), listenerReturnLoadedInfo).getInfoForShowTrailer(link);
        }

        // updates the favorite button after a site action.
        AuthorizationInSiteDB.ListenerActionButton listenerActionManager = new AuthorizationInSiteDB.ListenerActionButton() {
            @Override
            public void getActionResult(String result) {
                Log.d("LoginHttp", result);
                // Only the results liked and unlike change the icon; any other result is just
                // logged.
                switch (result) {
                    case "liked":
                        favoriteBtnImage.setImageResource(R.drawable.fav_on);
                        break;
                    case "unlike":
                        favoriteBtnImage.setImageResource(R.drawable.fav_off);
                        break;
                }
            }
        };

        authorizationInSiteDB = new AuthorizationInSiteDB(getActivity().getApplicationContext(), listenerActionManager);
        // listener for add to favorite film.
        favoriteBtnImage = view.findViewById(R.id.favorite_image_btn);
        favoriteBtnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user logged in to the site toggles the favorite by passing 1 and the trailer
                // id. Otherwise the fragment posts EventForPopUp to MainActivity over EventBus.
                if(authorizationInSiteDB.isLoggedIn()) {
                    Log.d("FACEBOOK_____", "ok");
                    authorizationInSiteDB.favoriteOrSubscribe(1, trailerId);
                }
                else {
                    Log.d("FACEBOOK_____", "err");
                    manager = CallbackManager.Factory.create();
                    EventBus.getDefault().post(new MainActivity.EventForPopUp());
                }
            } });
        // a view rebuilt from saved state shows the saved info again.
        if (savedInstanceState != null && info != null)
            updateText(info, 0);
        return view;
    }

    /**
     * Each onCreateView creates a new AccessTokenTracker, and these start tracking when
     * constructed. This one is stopped so it cannot reload a WebView that belongs to a discarded
     * view.
     */
    @Override
    public void onDestroyView() {
        fbTracker.stopTracking();
        super.onDestroyView();
    }

    /**
     * Hands the Facebook token to AuthorizationInSiteDB.LogIn for the site sign-in.
     */
    private void testFBLogin(AccessToken accessToken) {
        this.authorizationInSiteDB.LogIn(accessToken);
    }

    /**
     * Shown by the comments touch listener while logged out; the OK button only dismisses it.
     */
    private void dialogInfoLogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Please login to post.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Passes activity results on to the Facebook callback manager. The login button's registered
     * callback runs only through this call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("TESTMANAGER", manager.toString());
        manager.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * update ui
     * **/
    private void updateText(final FilmInfoShowTrailer info, int seekTrailer) {
        if (!destroy) {
            // Picasso loads the thumbnail asynchronously into videoThumb.
            Picasso.get().load(info.getImageXhdpi()).into(videoThumb);
            Log.d("TESST", "" + info);
            filmTitle.setText(info.getAuthor());
            ((MainActivity) getActivity()).setTitle(info.getAuthor());
            filmDate.setText(info.getDate());
            filmAbout.setText(info.getDescription());

            linkComments = info.getShareLink();

            URL url = null;
            try {
                url = new URL(linkComments);
                //  get link for web view comments
                linkComments.lastIndexOf(url.getHost());
                //  base url of the site
                htmlBase = linkComments.substring(0, linkComments.indexOf(url.getHost()) + url.getHost().length());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (url != null)
                linkComments = linkComments.substring(linkComments.indexOf(url.getHost()) + url.getHost().length(), linkComments.length());
            // Only the value 1 turns the icon on; any other value leaves the icon unchanged.
            if(info.getFavorite().equals("1") ) {
                favoriteBtnImage.setImageResource(R.drawable.fav_on);
            }
            // The page is loaded with htmlBase as its base URL, so the relative css and js paths
            // in the generated HTML fetch from the site.
            webViewComments.loadDataWithBaseURL(htmlBase, getHTMLData(linkComments), "text/html", null, null);
            webViewComments.setWebViewClient(new WebViewClientActivity());
            filmPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFragment(info.getFilmLink());
                }});
            filmShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareFilm(info.getAuthor() + "  " + info.getShareLink());
                }});
            startVideo(info.getVideo(), seekTrailer);
        }
    }


    /*  HTML file construction in string format.
     */
    private String getHTMLData(String linkHref) {
        // htmlEncode keeps quotes or angle brackets in the link from closing the data-href
        // attribute.
        String commentsDiv = "<div class=\"fb-comments\" data-href=\"" + TextUtils.htmlEncode(htmlBase + linkHref) + "\" data-numposts=\"5\"></div>";
        // The trailer id is placed inside JavaScript string literals, so it is passed through
        // escapeJsString first.
        String escapedTrailerId = escapeJsString(trailerId);
        String addCommData;
        String delCommData;
        // cid is taken from arr[1], the second value of the event's response object after $.map
        // flattens it into an array.
        addCommData = "var cdata = \"tid=" + escapedTrailerId + "&cid=\"+ arr[1];";
        delCommData = "var deldata = \"tid=" + escapedTrailerId + "&cid=\"+ arr[1];";
        // make html for download.
        StringBuilder strBuf = new StringBuilder();
        strBuf.append("<html><head><link rel=stylesheet href=\"css/style.css\"></head><body>");
        strBuf.append(commentsDiv);
        strBuf.append("<div id=\"fb-root\"></div>");
        strBuf.append("<script language=\"JavaScript\" type=\"text/javascript\" src=\"/js/jquery-1.2.6.min.js\"></script>");
        strBuf.append("<script language=\"JavaScript\" type=\"text/javascript\" src=\"/js/jquery-ui-personalized-1.5.2.packed.js\"></script>");
        strBuf.append("<script language=\"JavaScript\" type=\"text/javascript\" src=\"/js/sprinkle.js\"></script>");
        strBuf.append("<script src=\"http://ajax.googleapis.com/ajax/libs/jquery/1.9.1/jquery.min.js\"></script>");
        // fbAsyncInit runs when the SDK has loaded; it initialises the SDK and subscribes
        // comment_create and comment_delete by name. The loader inserts the SDK script only if no
        // element with id facebook-jssdk exists yet.
        strBuf.append("<script>window.fbAsyncInit = function() {FB.init({appId      : 'YOUR_FACEBOOK_APP_ID',xfbml      : true,version    : 'v2.4'});" +
                        "FB.Event.subscribe('comment.create', comment_create);" +
                        "FB.Event.subscribe('comment.remove', comment_delete);" +
                        "};(function(d, s, id) {var js, fjs = d.getElementsByTagName(s)[0];if (d.getElementById(id)) return;" +
                        "js = d.createElement(s); js.id = id;js.src = \"//connect.facebook.net/en_US/sdk.js#xfbml=1&version=v2.4&appId=YOUR_FACEBOOK_APP_ID\";" +
                        "fjs.parentNode.insertBefore(js, fjs);}(document, \"script\", \"facebook-jssdk\"));" +
                        "</script>");

        // Posts the ids to the site's add script and, on success, calls android.makeToast through
        // the bridge registered in onCreateView.
        strBuf.append("<script>console.log(\"Hello World\");var comment_create = function(response) {" +
                        "console.log(\"comment_callback\");" +
                        "console.log(response);" +
                        "var arr = [];" +
                        "var arr = $.map(response, function(el) { return el });" +
                        addCommData +
                        "$.ajax({" +
                        "url : \"http://www.moviesite.example/fb/comment-add.php\"," +
                        "type: \"POST\"," +
                        "data : cdata," +
                        "success: function(data, textStatus, jqXHR)" +
                        "{console.log('successful add');" +
                        "android.makeToast(\"comment_callback\");" +
                        "},error: function (jqXHR, textStatus, errorThrown){console.log('comment add error');}" +
                        "});" +
                        "}</script>"
        );
        // Mirrors comment_create for removals: it posts the same tid/cid form to the delete script
        // and only logs the outcome.
        strBuf.append("<script>console.log(\"Hello World\");var comment_delete = function(response) {" +
                "var arr = [];" +
                "var arr = $.map(response, function(el) { return el });" +
                delCommData +
                "$.ajax({" +
                "url : \"http://www.moviesite.example/fb/comment-del.php\"," +
                "type: \"POST\"," +
                "data : deldata," +
                "success: function(data, textStatus, jqXHR)" +
                "{console.log('successful delete');}," +
                "error: function (jqXHR, textStatus, errorThrown){console.log('comment del error');}" +
                "});" +
                "}</script>");
        strBuf.append("</body></html>");
        return strBuf.toString();
    }

    private static String escapeJsString(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // The c < 128 test matters because Character.isLetterOrDigit also accepts non-ASCII
            // letters, which would otherwise pass through unescaped.
            if (c < 128 && Character.isLetterOrDigit(c)) {
                out.append(c);
            } else {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return out.toString();
    }

    /*start video in videoview
     * @param link vide
     *
     **/
    private void startVideo(String link, final int seekTo) {
        // Sets the video source and a prepared listener that hides the spinner, shows the play
        // icon and sets isPrepared. Playback itself begins only from the thumbnail tap in
        // onCreateView.
        Uri videoUri = Uri.parse(link);
        videoView.setActivity(getActivity());
        videoView.hideControls();
        try {
            videoView.setVideoURI(videoUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                loadingVideo.setVisibility(View.GONE);
                videoThumPlay.setVisibility(View.VISIBLE);
                mediaPlayer = mp;
                isPrepared = true;
                Log.d("DURATIONNN", videoView.getDuration() + "");
            }
        });
        videoView.seekTo(seekTo);
        videoView.stop();

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d("COMPLITE", "COMPLITE");
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                // Buffering start and end are only logged. Returning false leaves the info event
                // unhandled here.
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        Log.d("VIDEOO", "start");
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        Log.d("VIDEOO", "end");
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Serialises info with Gson for the saved-state bundle; loadInfoTrailer reverses it.
     */
    private String saveInfoTrailer(FilmInfoShowTrailer info) {
        Gson gson = new Gson();
        return gson.toJson(info);
    }

    /**
     * TypeToken supplies the target type; for this non-generic class it gives the same result as
     * passing the class itself.
     */
    private FilmInfoShowTrailer loadInfoTrailer(String info) {
        Gson gson = new Gson();
        Type type = new TypeToken<FilmInfoShowTrailer>() {
        }.getType();
        return gson.fromJson(info, type);
    }

    /**
     * Sends the text as plain text through an ACTION_SEND intent for another app to share.
     */
    private void shareFilm(String link) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * @param link - link to the film page
     **/
    private void startFragment(String link) {
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        FilmPage filmPage = new FilmPage();
        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        filmPage.setArguments(bundle);
        fragmentTransaction.replace(R.id.fragment_container, filmPage, "LAST_FRAGMENT");
        fragmentTransaction.addToBackStack("LAST_FRAGMENT");
        fragmentTransaction.commit();
        getArguments().putInt("START_STATE", 0);
    }

    private void luckyTrailer() {
        final Random rand = new Random();
        Log.d("RANDOMM", rand.nextInt(30)+"");
    }

    /**
     * Client for the comments WebView. Page start and finish are only printed.
     * shouldOverrideUrlLoading returns true, so a link tapped inside the page does not load in the
     * WebView.
     */
    public class WebViewClientActivity extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            System.out.println("onPageStarted: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            System.out.println("onPageFinished: " + url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

    }
    /**
     * Delivered on the main thread when an EventUpdate is posted while this fragment is started.
     * It repeats the login button's onSuccess steps with the carried login result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventUpdate event){
        Log.d("FACEBOOK_____", "req first");
        isLogin = true;
        webViewComments.loadDataWithBaseURL(htmlBase, getHTMLData(linkComments), "text/html", null, null);
        testFBLogin(event.loginResult.getAccessToken());
    }

    public class WebViewJavaScriptInterface {
        private Context context;

        /*
         * Context used to show toasts
         */
        public WebViewJavaScriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void makeToast(String message) {
            // Shows the message passed in by the page as a short toast.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Carries a Facebook LoginResult over EventBus to onMessageEvent.
     */
    public static class EventUpdate {
        LoginResult loginResult;
        public EventUpdate(LoginResult loginResult) {
            this.loginResult = loginResult;
        }
    }

}
