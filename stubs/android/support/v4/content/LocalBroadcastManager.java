package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Stand-in for the support library's LocalBroadcastManager (the real library is not available).
 * It dispatches broadcasts inside the process only: each registered IntentFilter is matched
 * against the sent intent, and every matching receiver gets onReceive on the main thread, posted
 * through a Handler like the real one does.
 */
public final class LocalBroadcastManager {

    /**
     * A receiver with one of its filters. dead is set on unregister, so deliveries that were
     * already posted skip it.
     */
    private static final class ReceiverRecord {
        final IntentFilter filter;
        final BroadcastReceiver receiver;
        boolean dead;

        ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }
    }

    private static final Object lock = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    // Guarded by itself; broadcasts may be sent from worker threads
    private final ArrayList<ReceiverRecord> records = new ArrayList<>();

    /**
     * The instance is renewed when the application context changes (Robolectric gives each test
     * a fresh Application), so receivers of an earlier application are not kept.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (lock) {
            Context app = context.getApplicationContext();
            // The real class keeps a single instance for the life of the process.
            if (instance == null || instance.appContext != app) {
                instance = new LocalBroadcastManager(app);
            }
            return instance;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (records) {
            records.add(new ReceiverRecord(filter, receiver));
        }
    }

    /**
     * Removes every filter the receiver was registered with.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (records) {
            for (int i = records.size() - 1; i >= 0; i--) {
                ReceiverRecord record = records.get(i);
                if (record.receiver == receiver) {
                    record.dead = true;
                    records.remove(i);
                }
            }
        }
    }

    /**
     * Posts the intent to every receiver whose filter matches; returns whether any matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        String action = intent.getAction();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final ArrayList<ReceiverRecord> matches = new ArrayList<>();
        synchronized (records) {
            for (ReceiverRecord record : records) {
                int match = record.filter.match(action, type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager");
                if (match >= 0) {
                    matches.add(record);
                }
            }
        }
        if (matches.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ReceiverRecord record : matches) {
                    boolean dead;
                    synchronized (records) {
                        dead = record.dead;
                    }
                    if (!dead) {
                        record.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
