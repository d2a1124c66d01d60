/*
 * Shows whether the user is signed in for comments and offers one button that logs in or out,
 * chosen by the same test that sets its label. PhunCommentDataController does the work and reports
 * back through four callbacks. Each callback redraws the labels, and the two success callbacks
 * also pass the Facebook network to the hosting activity.
 */
package com.obmenix.android.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.dorvofen.comments.ctrl.PhunCommentDataController;
import com.dorvofen.praisepocketshare.PocketShareSession;
import com.dorvofen.universallogin.ctrl.PhunUniversalLoginController;
import com.obmenix.android.R;

/**
 * The settings screen: the Facebook account the comments are posted with, logged in or out
 * through the comments controller. The hosting activity is told of each change.
 */
public class SettingsFragment extends SherlockFragment implements View.OnClickListener,
        PhunCommentDataController.OnCommentLoginListener, PhunCommentDataController.OnCommentLogoutListener {
    /** Implemented by the hosting activity. */
    public interface NetworkLoginCallback {
        void onNetworkLogin(PocketShareSession.PraisePocketShareNetwork network);

        void onNetworkLogout(PocketShareSession.PraisePocketShareNetwork network);
    }

    private TextView mStatus;
    private Button mButton;

    /**
     * Takes no arguments; the screen reads all its state from the controllers.
     */
    public static SettingsFragment getInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_settings, container, false);
        mStatus = (TextView) view.findViewById(R.id.settings_facebookStatus);
        mButton = (Button) view.findViewById(R.id.settings_facebookButton);
        mButton.setOnClickListener(this);
        return view;
    }

    /**
     * The labels are refreshed each time the screen comes back, because the sessions may have
     * changed while it was hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        showState();
    }

    /** Signed in as the controller's login() counts it: Facebook's and universal login's sessions. */
    private boolean isSignedIn() {
        return PhunCommentDataController.getInstance().isLoggedIn()
                && PhunUniversalLoginController.getSingleton(getActivity()).hasValidSession();
    }

    private void showState() {
        boolean loggedIn = isSignedIn();
        mStatus.setText(loggedIn ? R.string.settings_logged_in : R.string.settings_logged_out);
        mButton.setText(loggedIn ? R.string.settings_logout : R.string.settings_login);
    }

    /**
     * The click only starts the request; the labels change when the controller calls back.
     */
    @Override
    public void onClick(View v) {
        PhunCommentDataController controller = PhunCommentDataController.getInstance();
        if (isSignedIn()) {
            controller.logout(getActivity(), this);
        } else {
            controller.login(getActivity(), this);
        }
    }

    /**
     * The callback may arrive after the fragment is detached, hence the activity check. The
     * hosting activity must implement NetworkLoginCallback, or the cast throws.
     */
    @Override
    public void onCommentLogin() {
        if (getActivity() != null) {
            showState();
            ((NetworkLoginCallback) getActivity()).onNetworkLogin(PocketShareSession.PraisePocketShareNetwork.PRAISE_FACEBOOK);
        }
    }

    /**
     * On failure the activity is not told; the user sees a toast, and the labels are redrawn from
     * the current sessions.
     */
    @Override
    public void onCommentLoginFailed() {
        if (getActivity() != null) {
            showState();
            Toast.makeText(getActivity(), R.string.settings_login_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Mirrors onCommentLogin for logging out, with the same activity check and cast.
     */
    @Override
    public void onCommentLogout() {
        if (getActivity() != null) {
            showState();
            ((NetworkLoginCallback) getActivity()).onNetworkLogout(PocketShareSession.PraisePocketShareNetwork.PRAISE_FACEBOOK);
        }
    }

    /** Logging out failed, so the account stays as it is shown. */
    @Override
    public void onCommentLougoutFailed() {
        if (getActivity() != null) {
            showState();
        }
    }
}
