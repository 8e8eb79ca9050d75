/*
 * Base for Robolectric tests that start ShopServer, read its JSON data file and reach into the app
 * under test by reflection. Before each test the server starts and the data file's entry for the
 * app's decoded user id becomes `shop`. After each test Picasso's singleton is dropped and every
 * interceptor added to the app's shared OkHttpClient is cleared, so faked answers never leak into
 * the next test. The helpers launch activities, follow the activities the app starts, hand results
 * back, and fake or delay network answers through that one client. waitUntil drives the main
 * Looper while the network threads answer.
 */
package com.calmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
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

    /**
     * The password that goes with email(); customer() matches on the email alone, so only the
     * login path uses this value.
     */
    protected abstract String password();

    /**
     * The Robolectric application, set afresh by startServer before every test.
     */
    protected Context context;

    /** The stand-in's data file, by user id, and this app's shop in it. */
    protected JsonObject shops;
    protected JsonObject shop;

    @Before
    public void startServer() throws Exception {
        ShopServer.start();
        context = RuntimeEnvironment.getApplication();
        // A relative path resolves against the working directory, so the tests must run from the
        // directory that holds stubs/.
        try (Reader reader = Files.newBufferedReader(new File("stubs/shop-data.json").toPath(), StandardCharsets.UTF_8)) {
            shops = new JsonParser().parse(reader).getAsJsonObject();
        }
        // The file's top level is keyed by plain user id; if there is no entry for this app's id,
        // shop is null and every later lookup on it throws NullPointerException.
        shop = shops.getAsJsonObject(userId());
    }

    /**
     * Each test starts the app afresh, so it gets a new Picasso too. Robolectric empties every
     * Looper's queue between tests, which can drop the message that would finish an image load this
     * test left running; Picasso's singleton would then attach the next test's load of that image
     * to the dead one, which never answers.
     */
    @After
    public void dropImageLoader() throws Exception {
        // Picasso keeps its instance in this private static field; setting the field to null makes
        // the next request for the singleton build a new instance.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        Picasso last = (Picasso) singleton.get(null);
        // The field is cleared before shutdown, so nothing that asks for the singleton from here
        // on can get the instance being shut down.
        singleton.set(null, null);
        // The field is still null when the test loaded no image, and then there is nothing to shut
        // down.
        if (last != null) {
            last.shutdown();
        }
    }

    @After
    public void serverAnswersAgain() throws Exception {
        // Removes both the faked answers from serverAnswers and the holds from hold; network
        // interceptors are left alone, because recordRequests clears its own.
        client().interceptors().clear();
    }

    /** The app's one OkHttpClient (OkHttpHelper's). */
    protected OkHttpClient client() throws Exception {
        // Takes the first declared field of type OkHttpClient and reads it with get(null), which
        // only works for a static field; the helper class is initialised by Class.forName first,
        // and whatever the field holds is returned, null included.
        for (Field field : type("helpers.OkHttpHelper").getDeclaredFields()) {
            if (field.getType() == OkHttpClient.class) {
                field.setAccessible(true);
                return (OkHttpClient) field.get(null);
            }
        }
        throw new NoSuchFieldException("OkHttpHelper's client");
    }

    /**
     * From now on the app's requests whose URL holds `part` get `code` and `body` as the server's
     * answer, or with code 0 fail as on a lost network; the others go on to the stand-in.
     */
    protected void serverAnswers(String part, int code, String body) throws Exception {
        // Each call appends one more interceptor, and interceptors run in the order they were
        // added; the first one that matches answers, and later ones never see that request, so
        // tests clear the list before changing an answer for the same URL.
        client().interceptors().add(chain -> {
            // A plain substring test on the whole URL, query included, so a part such as
            // "pageNum=2" singles out one page of a list.
            if (!chain.request().urlString().contains(part)) {
                return chain.proceed(chain.request());
            }
            if (code == 0) {
                // The IOException surfaces to the app as a failed call, just as a dropped
                // connection would.
                throw new IOException("network down");
            }
            // This response never reaches the server; whatever the code, its message is "Error"
            // and its body is typed text/html.
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code)
                    .message("Error").body(ResponseBody.create(MediaType.parse("text/html"), body)).build();
        });
    }

    /** A class of the app under test, e.g. "MainActivity" or "activities.LoginActivity". */
    protected Class<?> type(String name) throws ClassNotFoundException {
        // The name is relative to the app's package, so the same test code loads each app's own
        // copy of a class.
        return Class.forName(app() + "." + name);
    }

    @SuppressWarnings("unchecked")
    protected <A extends Activity> A launch(String name, Intent intent) throws ClassNotFoundException {
        // The cast is unchecked: nothing here verifies that the class really is an Activity.
        Class<A> type = (Class<A>) type(name);
        if (intent == null) {
            intent = new Intent();
        }
        // This overwrites any component the caller's intent already named, so the intent always
        // targets `name`; a null intent has already been replaced by an empty one.
        intent.setClassName(context, type.getName());
        // setup() takes the activity through create, start, postCreate, resume and visible, so it
        // is on screen when returned, though its network loads may still be running.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launches the activity that `from` started last, with the intent it gave. */
    @SuppressWarnings("unchecked")
    protected <A extends Activity> A launchStarted(Activity from) throws ClassNotFoundException {
        // Robolectric removes the intent from its record when it returns it, so each started
        // activity can be launched from here only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity was started", intent != null);
        // The class comes from the intent's explicit component, so the activity is the one the app
        // named and it receives the app's extras; an intent without a component would fail here.
        Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Waits until `child` finishes with `resultCode` and hands that result to `parent` under the
     * request code `parent` used (read from Robolectric's list, as two LoginActivity intents are
     * alike and its intent-to-code map would keep only the later one).
     */
    protected void handBack(Activity parent, Activity child, int resultCode) throws Exception {
        // The wait lets any network answer that leads the child to finish() arrive first.
        waitUntil(child::isFinishing);
        assertEquals(resultCode, shadowOf(child).getResultCode());
        // Consumes the parent's next for-result start, so results must be handed back in the order
        // the activities were started.
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        // Stops a result from being delivered against another request code when the parent has
        // started more than one activity.
        assertEquals(child.getClass().getName(), started.intent.getComponent().getClassName());
        // onActivityResult is protected, hence the reflection; the lookup is on Activity, but
        // invoke dispatches virtually, so the parent's override runs.
        Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        Intent data = shadowOf(child).getResultIntent();
        // A child that set no result data still passes an empty Intent, so code that reads extras
        // from `data` never gets null.
        onResult.invoke(parent, started.requestCode, resultCode, data != null ? data : new Intent());
        // 100 ms of Looper time lets work posted by the result handler, such as a tab switch, run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Calls a static method of one of the app's classes, e.g. a model's read or store. */
    protected Object callStatic(String name, String method, Object... args) throws Exception {
        // Takes the first public method, inherited ones included, whose name and parameter count
        // match, without checking parameter types; primitive parameters accept boxed arguments,
        // and a null argument counts toward the length.
        for (Method m : type(name).getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }

    /** This app's user id, plain ("100" or "10000002"). */
    protected String userId() throws Exception {
        // getUserId returns the id Base64-encoded; trim() and the MIME decoder ignore the line
        // breaks an encoder may add.
        String encoded = (String) callStatic("commons.DataUrls", "getUserId");
        return new String(Base64.getMimeDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }

    /** The seeded customer email() of this app's shop. */
    protected JsonObject customer() {
        // The email must match exactly, case included; the first match wins, and no match fails
        // the test with an AssertionError instead of returning null.
        for (JsonElement c : shop.getAsJsonArray("customers")) {
            if (c.getAsJsonObject().get("customerEmail").getAsString().equals(email())) {
                return c.getAsJsonObject();
            }
        }
        throw new AssertionError("no customer " + email());
    }

    /**
     * Runs the main Looper until the condition holds; network calls answer on other threads. The
     * Looper clock moves on as the real one does, so delayed work (Picasso's batches on its own
     * thread, animations) gets done too.
     */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        // The 15-second limit is wall-clock time, not Looper time; each round idles the Looper for
        // 20 ms of its own clock, then sleeps 20 ms of real time so the network threads can post
        // their answers.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked only after idling, so even a condition that already holds
            // lets 20 ms of queued work run first; an exception thrown by the condition ends the
            // wait and fails the test.
            if (condition.call()) {
                return;
            }
            // The deadline is checked only after a false result, so a condition that turns true in
            // the last round still passes.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
