package com.welnora.nuk_project.campursarijawa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the system's part for the app under Robolectric: creates each service once, hands AudioService's
 * binder to bindService, delivers started intents (IntentServices through onHandleIntent, on this thread),
 * runs the main looper, gives every MediaPlayer data source a two-second track, and keeps the stand-in radio
 * server running.
 */
final class Host {
    /**
     * The test URLs name this fixed port. The server outlives a Host and is shared by every later
     * test in the process.
     */
    static final int RADIO_PORT = 8000;
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    Host() {
        startRadio();
        // LocalBroadcastManager is a process-wide singleton: a fresh one keeps earlier tests' receivers away.
        try {
            // This relies on the support library keeping this private field name. A rename fails
            // here with IllegalStateException.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Every source reports 2000 ms, which ModesTest.endTrack outlasts with 2100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // AudioService is created before any screen binds. Screens then get this instance's
        // binder, and service(AudioService.class) returns the same one they use.
        AudioService audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
    }

    /** Starts the stand-in radio server that the remote tracks name, unless one already listens on its port. */
    private static void startRadio() {
        // A successful connect means a server from an earlier test already listens. Starting a
        // second one on the same port would fail.
        try (Socket ignored = new Socket("localhost", RADIO_PORT)) {
            return;
        } catch (IOException notRunning) {
            try {
                RadioServer.start(RADIO_PORT, new File("stubs/radio"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    <T extends Service> T service(Class<T> type) {
        // Each service is created once per Host, and a new Host starts with none.
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    /** Delivers every started service intent until none is left, running the main looper in between. */
    void run() {
        // The looper is idled before each poll so that main-thread work which starts services runs
        // first. The 1000-step cap turns an endless chain into an exception.
        for (int step = 0; step < 1000; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new IllegalStateException("services keep starting each other");
    }

    void deliver(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                // getDeclaredMethod finds onHandleIntent only when the service class itself
                // declares it. The method runs on the calling thread.
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // The start id is always 1.
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    <A extends Activity> A open(Class<A> type) {
        A activity = Robolectric.buildActivity(type).setup().get();
        run();
        return activity;
    }

    /** The title and description of each row the screen's list shows. */
    static List<String> rows(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Laying the list out at 480 by 4000 pixels makes the RecyclerView create child views.
        // Rows below 4000 px are not counted.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(texts(recycler.getChildAt(i)));
        }
        return rows;
    }

    /** The visible texts under a view, joined with " | ". */
    static String texts(View view) {
        // Views that are not VISIBLE contribute no text.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                if (!child.isEmpty()) {
                    // Only non-empty texts are joined, so "A", "" and "B" give "A | B".
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
