/*
 * Stand-in for the Firebase Cloud Messaging client's service base class (see README.md): with no
 * Play services here no message arrives, so it binds nothing.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
