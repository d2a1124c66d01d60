/*
 * Stand-in for OpenUDID's com.OpenUDID.OpenUDID_service (OpenUDID was shipped as source, no
 * registry serves it). The code only names the class: PwCoreModule checks that the manifest
 * declares this service. It serves nothing.
 */
package com.OpenUDID;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OpenUDID_service extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
