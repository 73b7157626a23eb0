// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (a Google service, not served
// here): no server sends messages; a message handed to onMessageReceived goes to the app's subclass.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
