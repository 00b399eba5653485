/*
 * Test base that stands in for the Android framework. A subclass gets a service from
 * bindAudioCache, queues work, drains the started-service queue with runStartedServices, and
 * collects broadcasts through the lists that listen returns. Broadcasts reach receivers only when
 * the main looper idles, so idle or waitFor must run before a list is checked. Controllers and
 * receivers gathered along the way are released by stopHost after each test.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric: binds AudioCacheService, hands each started-service
 * intent to its service, and runs the main looper so that local broadcasts arrive.
 */
public abstract class AndroidHost
{
    static final String PREFIX = "com.Mp3.AlGazaliSamudraCintaDHFull.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of services built by bindAudioCache, destroyed in stopHost so no service
     * outlives its test.
     */
    private final List<ServiceController<?>> bound = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    /**
     * A new AudioCacheService, as a client that binds it gets it.
     */
    @SuppressWarnings("unchecked")
    AudioCacheService bindAudioCache()
    {
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        bound.add(controller);
        // onBind gets a null intent, and the cast relies on AudioCacheService returning a
        // LocalBinder.
        final LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>)controller.get().onBind(null);
        // Registering the binder makes a bindService call from the code under test receive this
        // same binder, so the test and that code share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), binder);
        return binder.getService();
    }
    /**
     * Delivers every started-service intent, those that the services start included, until none is
     * left; intents for AudioCacheService go to the bound one, but for the binding intent, which
     * Robolectric lists too.
     */
    void runStartedServices(AudioCacheService audioCache) throws Exception
    {
        // getNextStartedService removes each intent as it reads it, and intents started while a
        // service runs join the queue, so the loop ends only once the services start nothing more.
        for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if(type == AudioCacheService.class)
            {
                // audioCache may be null only when no AudioCacheService intent with an action is
                // queued.
                if(intent.getAction() != null)
                    audioCache.onStartCommand(intent, 0, 1);
            }
            else
            {
                // Every other service gets a fresh instance built with the intent, created and
                // given one start command.
                final ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
                // Returns once the service has called stopSelf, failing the test after ten seconds
                // otherwise; idling meanwhile delivers what it posts to the main thread.
                waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
                controller.destroy();
            }
            // Idling after each intent delivers the broadcasts it caused before the next intent is
            // handled, so listeners see them in order.
            idle();
        }
    }
    /**
     * Runs the main looper until the condition holds, ten seconds at most.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        final long end = System.currentTimeMillis() + 10000;
        // The looper is idled before the first check too, so a condition already met by pending
        // messages returns without sleeping; each retry sleeps 5 ms so work on other threads can
        // progress.
        for(idle(); !condition.getAsBoolean(); idle())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
    /**
     * The local broadcasts of these actions, in the order they arrive.
     */
    List<Intent> listen(String... actions)
    {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for(String action : actions)
            filter.addAction(action);
        // Broadcasts carrying the default category match only a filter that lists it; intents
        // without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return received;
    }
    static List<String> actions(List<Intent> intents)
    {
        final List<String> actions = new ArrayList<>();
        for(Intent intent : intents)
            actions.add(intent.getAction());
        return actions;
    }
    /**
     * Runs after each test, so no service stays alive and no later broadcast lands in a finished
     * test's lists.
     */
    @After public void stopHost()
    {
        for(ServiceController<?> controller : bound)
            controller.destroy();
        for(BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
