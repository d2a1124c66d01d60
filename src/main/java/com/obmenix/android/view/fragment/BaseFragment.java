/*
 * A base for fragments that shows at most one error dialog at a time across all of them and
 * forwards analytics events to the hosting activity. The static _isShowingError flag is shared by
 * every BaseFragment. showErrorDialog sets it, and the dialog's close calls back
 * onErrorDialogCancel, which clears it. The log helpers wrap the title into an options map and
 * need the host to be a BaseDemandMediaActivity.
 */
package com.obmenix.android.view.fragment;

import com.actionbarsherlock.app.SherlockFragment;
import com.obmenix.android.view.activity.BaseDemandMediaActivity;
import com.obmenix.android.view.custom.ErrorDialog;

import java.util.HashMap;
import java.util.Map;

/** Base fragment to use */
public abstract class BaseFragment extends SherlockFragment implements ErrorDialog.onErrorDialogCanceledListener {

    /**
     * Static, so a dialog open from one fragment also blocks dialogs from every other fragment.
     */
    private static boolean _isShowingError = false;

    /**
     * Later calls are ignored until the dialog is closed, which clears the flag through
     * onErrorDialogCancel.
     */
    protected synchronized void showErrorDialog(int messageID) {
        if (!_isShowingError) {
            new ErrorDialog(getActivity(), messageID, this).show();
            _isShowingError = true;
        }
    }
    protected synchronized void showErrorDialog(String message) {
        if (!_isShowingError) {
            new ErrorDialog(getActivity(), message, this).show();
            _isShowingError = true;
        }
    }

    /**
     * Throws ClassCastException for any other host type, and returns null once the fragment is
     * detached.
     */
    protected BaseDemandMediaActivity getBaseActivity() {
        return (BaseDemandMediaActivity) getActivity();
    }
    protected void logVideoEvent(String title) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("title", title);
        getBaseActivity().logVideoEvent(title, options);
    }
    protected void logViewComments(String title) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("title", title);
        getBaseActivity().logViewComments(title, options);
    }

    @Override
    public void onErrorDialogCancel() {
        // The dialog's button, Back and a touch outside all clear this flag.
        _isShowingError = false;
    }

}
