/*
 * Simulates the system side of app services for Robolectric tests. startService and bindService
 * calls feed a static table keyed by service class, where record() creates each service once and
 * reuses it until it is destroyed. Started intents are only queued, and reach onStartCommand
 * inside idle(), so a test must call idle() or advance() after starting anything. Each idle()
 * round drains the main looper, the intent queue, other loopers and pooled AsyncTasks, then
 * destroys services that are neither started nor bound. renew() resets this static state whenever
 * Robolectric supplies a new Application.
 */
package com.pridetix.dj.kemarin.seventen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Android system's part in running the app's services, which Robolectric only
 * records: registered as the shadow of every Context (robolectric.properties), it creates a
 * service when it is started or bound, hands its binder to bindService callers, runs started
 * intents through onStartCommand, and destroys a service once it is stopped and unbound. idle()
 * lets all of it, the services' worker threads, AsyncTasks and local broadcasts finish. Audio
 * decoding is Robolectric's ShadowMediaPlayer: every source plays for DURATION_MS.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class Host extends ShadowContextImpl {

    /**
     * Duration renew() makes ShadowMediaPlayer report for any source a test gives no info of its
     * own, so a test advancing DURATION_MS + 200 passes exactly one track end.
     */
    static final int DURATION_MS = 10000;

    /**
     * Per-class bookkeeping: binder is kept from the first onBind and handed to later binds,
     * started and lastStartId let reapStopped tell when stopSelf ended the started state, and
     * connections holds the live bindings.
     */
    private static final class Record {
        ServiceController<? extends Service> controller;
        IBinder binder;
        boolean started;
        int lastStartId;
        final Set<ServiceConnection> connections = new HashSet<>();
    }

    /**
     * The application renew() last saw; a different instance means a new test has begun.
     */
    private static Application application;
    /**
     * Services now alive, keyed by class; insertion order is creation order, the order reapStopped
     * visits them in.
     */
    private static final Map<Class<?>, Record> running = new LinkedHashMap<>();
    /**
     * Intents accepted by startService but not yet delivered; idle() takes them off the front, in
     * arrival order.
     */
    private static final List<Intent> queue = new ArrayList<>();
    /**
     * AsyncTask commands handed to the pool and not yet finished; idle() keeps waiting while this
     * is above zero.
     */
    private static final AtomicInteger pendingTasks = new AtomicInteger();
    private static final ExecutorService tasks = Executors.newCachedThreadPool();
    /**
     * Never reset, not even by renew(), so every onStartCommand in the JVM gets a new, higher
     * start id.
     */
    private static int startIds;

    /**
     * A new application means a new test: nothing of the last one runs on.
     */
    private static synchronized void renew() {
        // Compared by identity: only the first call in a test resets anything, and later calls in
        // that test do nothing.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.clear();
            queue.clear();
            // AsyncTasks then run on real pool threads and are counted, so idle() can wait for
            // them instead of leaving them paused.
            ShadowPausedAsyncTask.overrideExecutor(command -> {
                pendingTasks.incrementAndGet();
                tasks.execute(() -> {
                    try {
                        command.run();
                    } finally {
                        pendingTasks.decrementAndGet();
                    }
                });
            });
            // MediaInfo of DURATION_MS and a preparation delay of 0 for every source.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        }
    }

    @SuppressWarnings("unchecked")
    private static Record record(Intent intent) {
        // Renew first so a record left over from the previous test is never reused.
        renew();
        try {
            // The intent must name a component whose class is a Service with a no-argument
            // constructor; any reflection failure becomes IllegalStateException.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Record record = running.get(type);
            if (record == null) {
                record = new Record();
                // Created once per class and test; later starts and binds reuse this instance
                // until reapStopped destroys it.
                record.controller = ServiceController.of(type.getDeclaredConstructor().newInstance(), intent).create();
                running.put(type, record);
            }
            return record;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        renew();
        // Only queued here; onStartCommand runs during the next idle(), so several starts can be
        // batched, such as CANCEL ahead of LOAD.
        queue.add(intent);
        return super.startService(intent);
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // Unlike startService, binding creates the service at once.
        Record record = record(intent);
        // onBind runs only for the first bind; binding again after every client has left calls
        // onRebind and reuses the stored binder.
        if (record.binder == null) {
            record.binder = record.controller.get().onBind(intent);
        } else if (record.connections.isEmpty()) {
            record.controller.get().onRebind(intent);
        }
        record.connections.add(connection);
        // Tells the application shadow which binder to deliver to the connection, so the caller
        // gets this service's own binder.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), record.binder);
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        // onUnbind, with a null intent, runs for each service whose last connection this was;
        // destroying it waits for reapStopped in the next idle().
        super.unbindService(connection);
        for (Record record : running.values()) {
            if (record.connections.remove(connection) && record.connections.isEmpty()) {
                record.controller.get().onUnbind(null);
            }
        }
    }

    /**
     * The running service of that class, or null.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        // Lookup only: unlike record(), this never creates a service.
        Record record = running.get(type);
        return (record != null) ? (T) record.controller.get() : null;
    }

    /**
     * Runs everything that is due until nothing is left: main looper tasks, started intents,
     * services' worker threads and AsyncTasks. Delayed tasks wait for the clock to move.
     */
    static void idle() {
        renew();
        Looper main = Looper.getMainLooper();
        for (int round = 0; round < 200; round++) {
            // busy is judged before anything runs, so a round that found work is always followed
            // by another round to confirm quiet.
            boolean busy = !shadowOf(main).isIdle() || !queue.isEmpty() || (pendingTasks.get() > 0);
            shadowOf(main).idle();
            // onStartCommand may start further services; the loop delivers those in the same
            // round.
            while (!queue.isEmpty()) {
                Intent intent = queue.remove(0);
                Record record = record(intent);
                record.started = true;
                // Stored so reapStopped can match stopSelf(startId) against the latest start.
                record.lastStartId = ++startIds;
                record.controller.withIntent(intent).startCommand(0, record.lastStartId);
            }
            // Loopers other than the main one, such as those of services' worker threads, are
            // idled as well.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ((looper != main) && !shadowOf(looper).isIdle()) {
                    busy = true;
                    shadowOf(looper).idle();
                }
            }
            // Waits in 5 ms steps until every pooled AsyncTask body has returned; what they post
            // to the main looper runs in the idle just below.
            while (pendingTasks.get() > 0) {
                busy = true;
                sleep();
            }
            shadowOf(main).idle();
            // Services are reaped only after this round's work has run, so a stopSelf made during
            // it takes effect now.
            reapStopped();
            // Ends only when this round found no work and nothing new was queued or posted; after
            // 200 busy rounds the test fails instead of hanging.
            if (!busy && queue.isEmpty() && shadowOf(main).isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("The app never became idle");
    }

    /**
     * Moves the clock on, running what falls due on the way.
     */
    static void advance(long millis) {
        // Steps of at most 100 ms, each followed by a full idle(), so timed work finishes before
        // the clock moves on; 250 ms runs as 100, 100 and 50.
        for (long step = 0; step < millis; step += 100) {
            ShadowLooper.idleMainLooper(Math.min(100, millis - step), java.util.concurrent.TimeUnit.MILLISECONDS);
            idle();
        }
    }

    private static void reapStopped() {
        for (Iterator<Record> it = running.values().iterator(); it.hasNext(); ) {
            Record record = it.next();
            ShadowService shadow = Shadow.extract(record.controller.get());
            // stopSelf() ends the started state outright, while stopSelf(id) does so only when id
            // is the latest start id.
            if (record.started && (shadow.isStoppedBySelf() || (shadow.getStopSelfId() == record.lastStartId))) {
                record.started = false;
            }
            // Destroyed only when neither started nor bound; a bound service stays alive after
            // stopSelf.
            if (!record.started && record.connections.isEmpty()) {
                record.controller.destroy();
                it.remove();
            }
        }
    }

    private static void sleep() {
        try {
            // Short pause while pooled tasks run on their threads; an interrupt is restored rather
            // than dropped.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
