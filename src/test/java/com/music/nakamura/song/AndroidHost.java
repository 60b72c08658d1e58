/*
 * Stands in for the system side of Android in tests. The constructor clears static state left by
 * an earlier test, routes AsyncTasks to a paused executor and makes binds to AudioCacheService
 * return one built instance. run then settles everything, turn by turn: the main looper, then
 * background tasks, then each started service intent through deliver, until none is left. Tests
 * build one host per scenario before launching the activity.
 */
package com.music.nakamura.song;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Android's part, which Robolectric leaves to the test: one AudioCacheService that binds hand out,
 * each started intent delivered to its service, background tasks run, and the main looper idled.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    /**
     * Paused, so background tasks run only when run calls runAll, which keeps ordering
     * deterministic.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    AndroidHost() throws Exception {
        // Process-wide state from an earlier test goes, as in a new process.
        for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("cacheMaps")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // The manager's current playlist is static, so it is cleared like the reflected fields.
        Audio271761_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(background);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Every bind gets this instance's binder, so the activity and the test share cacheService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * Runs until nothing is left: the main looper, background tasks and started services.
     */
    void run() throws Exception {
        while (true) {
            // The looper goes first so that posted broadcasts are delivered. When runAll ran
            // anything, new main-thread work may be waiting, so the loop repeats before any
            // service intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
            if (background.runAll() > 0) {
                continue;
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    /**
     * AudioCacheService gets the intent in onStartCommand, but for the activity's bind (no action),
     * which Robolectric records too; an IntentService is created for it, handles it and is destroyed.
     */
    void deliver(Intent intent) throws Exception {
        // Expects an explicit intent whose component names the service class.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioCacheService.class) {
            if (intent.getAction() != null) {
                // flags 0 and startId 1 are fixed, since the host never tracks start ids.
                cacheService.onStartCommand(intent, 0, 1);
            }
            return;
        }
        IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
        // Reflection is needed because onHandleIntent is protected in IntentService.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Destroyed after each intent, as an IntentService stops itself once its queue is empty.
        service.onDestroy();
    }
}
