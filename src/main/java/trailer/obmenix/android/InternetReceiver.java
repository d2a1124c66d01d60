/*
 * Shows a short toast for each broadcast it receives whenever InternetConnection reports no
 * connection; otherwise it does nothing.
 */
package trailer.obmenix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class InternetReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        if (!InternetConnection.checkInternetConnection(context))
            Toast.makeText(context, "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
    }
}
