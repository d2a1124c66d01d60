/*
 * Shows one error message under a fixed title with a single button, and reports its closing to an
 * optional listener. Both constructors lead into initialize, which inflates the layout, fills the
 * message and wires the button. The button dismisses the dialog, while Back or an outside touch
 * cancels it. Either path calls onErrorDialogCancel when a listener is set.
 */
package com.obmenix.android.view.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obmenix.android.R;

/** Implements dialog with error display */
public class ErrorDialog extends Dialog implements android.view.View.OnClickListener {

    private onErrorDialogCanceledListener mCancelListener;

    public ErrorDialog(Context context, int messageID, onErrorDialogCanceledListener l) {
        super(context);

        // messageID must be a string resource id, or getString throws Resources.NotFoundException.
        String message = context.getResources().getString(messageID);
        initialize(message, l);
    }

    public ErrorDialog(Context context, String message, onErrorDialogCanceledListener l) {
        super(context);

        initialize(message, l);
    }

    private void initialize(String message, onErrorDialogCanceledListener l) {
        setContentView(R.layout.view_error_dialog);
        setTitle(R.string.error_dialog_title);

        TextView messageView = (TextView) findViewById(R.id.errorDialog_message);
        messageView.setText(message);

        Button button = (Button) findViewById(R.id.errorDialog_button);
        button.setOnClickListener(this);

        mCancelListener = l;
        // Back or a touch outside closes the dialog as the button does.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCancelListener != null) {
                    mCancelListener.onErrorDialogCancel();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // dismiss does not fire the cancel listener, so the listener is called here directly and
        // each close notifies it once.
        dismiss();
        if (mCancelListener != null) {
            mCancelListener.onErrorDialogCancel();
        }
    }

    /**
     * Called once per close, whether the dialog was closed by its button or cancelled.
     */
    public interface onErrorDialogCanceledListener {
        void onErrorDialogCancel();
    }
}
