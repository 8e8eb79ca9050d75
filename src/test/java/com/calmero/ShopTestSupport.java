package com.calmero;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

import shop.ShopServer;

/**
 * Runs one app's real screens under Robolectric against the stand-in shop server. Subclasses name
 * the app; both apps share one resource set, so floralessence's R ids serve both.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestSupport {

    /** The app's package, e.g. "com.calmero.floralessence". */
    protected abstract String app();

    /** A customer that the stand-in knows in this app's shop. */
    protected abstract String email();

    protected abstract String password();

    protected Context context;

    @Before
    public void startServer() throws Exception {
        ShopServer.start();
        if (!listening(9394) || !listening(80)) {
            // The ports were held by a stand-in in another JVM on this machine, which has ended.
            Field started = ShopServer.class.getDeclaredField("started");
            started.setAccessible(true);
            started.set(null, false);
            ShopServer.start();
        }
        context = RuntimeEnvironment.getApplication();
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A class of the app under test, e.g. "MainActivity" or "activities.LoginActivity". */
    protected Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(app() + "." + name);
    }

    @SuppressWarnings("unchecked")
    protected <A extends Activity> A launch(String name, Intent intent) throws ClassNotFoundException {
        Class<A> type = (Class<A>) type(name);
        if (intent == null) {
            intent = new Intent();
        }
        intent.setClassName(context, type.getName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launches the activity that `from` started last, with the intent it gave. */
    @SuppressWarnings("unchecked")
    protected <A extends Activity> A launchStarted(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity was started", intent != null);
        Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands `resultCode` from the last activity that `from` started for a result back to it. */
    protected void returnResult(Activity from, int resultCode) {
        ShadowActivity shadow = shadowOf(from);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertTrue("no activity was started for a result", started != null);
        shadow.receiveResult(started.intent, resultCode, new Intent());
    }

    /** Calls a static method of one of the app's classes, e.g. a model's read or store. */
    protected Object callStatic(String name, String method, Object... args) throws Exception {
        for (Method m : type(name).getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }

    /**
     * Runs the main Looper until the condition holds; network calls answer on other threads. The
     * Looper clock moves on as the real one does, so delayed work (Picasso's batches on its own
     * thread, animations) gets done too.
     */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
