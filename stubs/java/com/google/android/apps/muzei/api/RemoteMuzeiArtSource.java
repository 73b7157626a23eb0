// Stand-in for the Muzei API's RemoteMuzeiArtSource (the Muzei host app is not here): each start
// of the service is the host asking for an update; what the source publishes and schedules is
// kept for the host (or a test) to read.
package com.google.android.apps.muzei.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class RemoteMuzeiArtSource extends Service {
    public static final int BUILTIN_COMMAND_ID_NEXT_ARTWORK = 1001;

    private boolean enabled;
    private Artwork currentArtwork;
    private long scheduledUpdateTimeMillis = -1;
    private int[] userCommands = new int[0];

    /**
     * The name tells the host's worker thread apart; the stand-in runs on the caller's thread.
     */
    public RemoteMuzeiArtSource(String name) {
    }

    public static class RetryException extends Exception {
    }

    protected void onEnabled() {
    }

    protected abstract void onTryUpdate(int reason) throws RetryException;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!enabled) {
            enabled = true;
            onEnabled();
        }
        try {
            onTryUpdate(0);
        } catch (RetryException e) {
            scheduleUpdate(System.currentTimeMillis() + 30 * 1000);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected final void publishArtwork(Artwork artwork) {
        currentArtwork = artwork;
    }

    protected final void scheduleUpdate(long scheduledUpdateTimeMillis) {
        this.scheduledUpdateTimeMillis = scheduledUpdateTimeMillis;
    }

    protected final void setUserCommands(int... commands) {
        userCommands = commands;
    }

    public Artwork getCurrentArtwork() {
        return currentArtwork;
    }

    /**
     * When the source asked to be updated next, in ms since the epoch (-1 when it has not asked).
     */
    public long getScheduledUpdateTimeMillis() {
        return scheduledUpdateTimeMillis;
    }
}
