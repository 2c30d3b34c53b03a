package com.garvevik.gorilla;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part, under Robolectric: launches the manifest's launcher activity, delivers
 * each intent the app starts to its service (one instance per service class, made anew once it
 * stopped itself), answers the app's binds with the real services' binders, and runs the app's
 * background work until nothing is pending. Run alone (see README), it starts the app and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final PausedExecutorService asyncTasks = new PausedExecutorService();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;
    /** Intents the app only binds with: Robolectric records a bind as a start too, Android does not. */
    private final Intent soundboardBind = new Intent("com.garvevik.gorilla.soundboard.action.START", null, app,
            SoundboardService.class), cacheBind = new Intent(app, AudioCacheService.class);

    public AppHost() {
        // A new process: the app's own singletons start empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio71787_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(AudioService.class, "playlists").clear();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        answerBind(soundboardBind);
        answerBind(new Intent("com.garvevik.gorilla.audio.action.PLAY", null, app, SoundboardService.class));
        answerBind(cacheBind);
    }

    /** The start: the app as a user opens it, then what its screen shows. */
    @Test
    public void start() {
        Audio71787 screen = launch().get();
        System.out.println(screen.getTitle());
        for (String row : rows(screen)) {
            System.out.println(row);
        }
    }

    /** Launches the activity the manifest names as MAIN/LAUNCHER and settles. */
    ActivityController<Audio71787> launch() {
        return launch(new Bundle());
    }

    /** The same, with these extras on the launch intent. */
    @SuppressWarnings("unchecked")
    ActivityController<Audio71787> launch(Bundle extras) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, info.activityInfo.name);
        main.putExtras(extras);
        ActivityController<Audio71787> controller;
        try {
            controller = Robolectric.buildActivity((Class<Audio71787>) Class.forName(info.activityInfo.name), main);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        controller.setup();
        settle();
        return controller;
    }

    /** The titles of the list's rows, as laid out on the screen. */
    static java.util.List<String> rows(Audio71787 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    /** The running instance of a service class, created as Android would on first use. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (S) controller.get();
    }

    /** Answers a bind with this intent by the real service's binder. */
    @SuppressWarnings("unchecked")
    private void answerBind(Intent intent) {
        Service service = service((Class<? extends Service>) classOf(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /** Runs started intents, background loopers, async tasks and the main looper until all are idle. */
    void settle() {
        boolean busy = true;
        for (int round = 0; busy && round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                if (!intent.filterEquals(soundboardBind) && !intent.filterEquals(cacheBind)) {
                    deliver(intent);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            busy |= asyncTasks.runAll() > 0;
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : services.entrySet()) {
                // As on Android, stopSelf(id) stops the service only when id is its latest start.
                ShadowService service = shadowOf(entry.getValue().get());
                if (service.isStoppedBySelf()
                        && (service.getStopSelfId() == 0 || service.getStopSelfId() == lastStartIds.get(entry.getKey()))) {
                    entry.getValue().destroy();
                    services.remove(entry.getKey());
                    busy = true;
                    break;
                }
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        service((Class<? extends Service>) classOf(intent));
        lastStartIds.put(classOf(intent), ++startId);
        services.get(classOf(intent)).withIntent(intent).startCommand(0, startId);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
