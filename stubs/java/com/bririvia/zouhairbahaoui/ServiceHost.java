/*
 * Pushes the service starts and binds that Robolectric records through each service's lifecycle.
 * step hands every recorded start to its service with a fresh start id, then idles the main
 * looper. It then destroys each unbound service that stopped itself with no id or with its latest
 * start id. runUntil repeats step until a condition holds.
 */
package com.bririvia.zouhairbahaoui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * STAND-IN for the part of Android that Robolectric leaves out: the system side of startService,
 * startForegroundService and bindService. Robolectric only records those calls; this host hands
 * each recorded intent to its service (created on first use), destroys a service once it stops
 * itself for its last start, and answers bindService with the service's own onBind binder. The
 * main looper runs in between, so local broadcasts reach their receivers. Used by the tests and
 * by the start command.
 */
public final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private int nextStartId = 1;

    /** Makes bindService for this service class connect to a running instance of it. */
    public <T extends Service> T bindable(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = controller(serviceClass.getName());
        bound.add(serviceClass.getName());
        IBinder binder = controller.get().onBind(new Intent(app, serviceClass));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), binder);
        return serviceClass.cast(controller.get());
    }

    /** The running instance of a service class, or null. */
    public <T extends Service> T get(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return (controller == null) ? null : serviceClass.cast(controller.get());
    }

    /** Hands on started intents and runs the main looper until the condition holds. */
    public void runUntil(Callable<Boolean> done, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            step();
            Thread.sleep(5);
        }
    }

    /** Runs until no start is left to hand on and every unbound service has stopped itself. */
    public void runUntilIdle(long timeoutMillis) throws Exception {
        runUntil(() -> (shadowOf(app).peekNextStartedService() == null) && bound.containsAll(running.keySet()),
                timeoutMillis);
    }

    /** One round: deliver every recorded start, idle the main looper, destroy stopped services. */
    public void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Robolectric records each bindService intent as a start too; a bound one is no start.
            if (bound.contains(name) && (intent.getAction() == null)) continue;
            ServiceController<? extends Service> controller = controller(name);
            ShadowService shadow = shadowOf(controller.get());
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", -1);
            int startId = nextStartId++;
            lastStartIds.put(name, startId);
            controller.withIntent(intent).startCommand(0, startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A service made bindable is never destroyed here, even after it stops itself, unlike
        // Android, which destroys a stopped service once no client is bound to it.
        running.entrySet().removeIf(entry -> {
            if (bound.contains(entry.getKey())) return false;
            ShadowService shadow = shadowOf(entry.getValue().get());
            int stopId = shadow.getStopSelfId();
            boolean stopped = shadow.isStoppedBySelf()
                    && ((stopId == -1) || (stopId == lastStartIds.get(entry.getKey())));
            if (stopped) entry.getValue().destroy();
            return stopped;
        });
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = running.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(className, controller);
            lastStartIds.put(className, 0);
        }
        return controller;
    }
}
