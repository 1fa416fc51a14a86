package com.velrovan.poptube2.helper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's player service, which the screens stop on closing
 */

public class PlayerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
