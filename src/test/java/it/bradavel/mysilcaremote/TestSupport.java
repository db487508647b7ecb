package it.bradavel.mysilcaremote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrorix.kd.spp.BleController;

import it.bradavel.mysilcaremote.activity.MainActivity;
import it.bradavel.mysilcaremote.bluetooth.BleManager;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.data.db.LogsStatsHelper;
import it.bradavel.mysilcaremote.data.room.RoomDatabase;
import it.bradavel.mysilcaremote.network.UpdateDb;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import stubs.server.StandInServer;

/** Shared steps of the flow tests: a fresh app state, the stand-in programmer's connection, waits. */
public final class TestSupport {

    public static final String MAC = "C4:7F:51:0A:17:4B";

    private TestSupport() {
    }

    /** Drops singletons that outlive Robolectric's per-test app (with earlier tests' receivers and snackbars); names the serial. */
    public static void freshApp(String serial) {
        System.setProperty("MYSILCAREMOTE_BLE_SERIAL", serial);
        drop(BleManager.class, DatabaseHelper.class, RoomDatabase.class, BleController.class, LogsStatsHelper.class,
                LocalBroadcastManager.class, ReflectionHelpers.loadClass(TestSupport.class.getClassLoader(),
                        "com.google.android.material.snackbar.SnackbarManager"));
        grantPermissions();
    }

    /** Drops the singletons of these classes: their static fields of their own type. */
    public static void drop(Class<?>... singletons) {
        for (Class<?> c : singletons)
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c)
                    ReflectionHelpers.setStaticField(f, null);
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Installs the stand-in server's catalogue through the app's own update. */
    public static void installCatalogue() {
        new UpdateDb(RuntimeEnvironment.getApplication()).download().toList().toBlocking().single();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper while other threads work, until done (checked once a round): at most 500 rounds of 20 ms. */
    public static void idleUntil(BooleanSupplier done) {
        until(done, TestSupport::idle);
    }

    /** As idleUntil, the main looper's clock moving on 20 ms a round (delayed posts run too). */
    public static void runUntil(BooleanSupplier done) {
        until(done, () -> run(20));
    }

    private static void until(BooleanSupplier done, Runnable round) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 500);
            round.run();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** MainActivity started with no device, its scan answered with the stand-in's MAC: connected, serial read. */
    public static MainActivity connectedMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent scan = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("MAC_ADDRESS", MAC));
        run(1000);
        return main;
    }

    /** Runs the steps; gives what they left uncaught on any thread, the main looper's too: each a crash on Android. */
    public static List<Throwable> uncaught(Runnable steps) {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            steps.run();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return crashes;
    }

    /** Holds the work put on Schedulers.io() until the step returned, which does it on another thread, waits for it and idles. */
    public static Runnable holdIo() {
        List<Runnable> held = new CopyOnWriteArrayList<>();
        RxJavaHooks.setOnIOScheduler(io -> Schedulers.from(held::add));
        return () -> {
            RxJavaHooks.setOnIOScheduler(null);
            Thread worker = new Thread(() -> held.forEach(Runnable::run));
            worker.start();
            try {
                worker.join(10000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        };
    }

    public static String next(Activity a) {
        Intent i = shadowOf(a).peekNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** The showing dialog whose message is this text, or null. */
    public static Dialog dialogWith(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.getWindow() != null && shows(d.getWindow().getDecorView(), message))
                return d;
        return null;
    }

    public static Dialog waitDialog(Activity a, int message) {
        idleUntil(() -> dialogWith(a.getString(message)) != null);
        return dialogWith(a.getString(message));
    }

    /** Presses a dialog button; the dialog answers and closes on the main looper. */
    public static void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        run(0);
        assertFalse(d.isShowing());
    }

    /** True when a shown TextView under view has this text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Types name, surname, e-mail, company, address and city (as many as given) into the registration form; ticks privacy. */
    public static void fillRegistration(Activity form, String... values) {
        int[] fields = {R.id.edit_name, R.id.edit_surname, R.id.edit_email, R.id.edit_company, R.id.edit_address, R.id.edit_city};
        for (int i = 0; i < values.length; i++)
            ((TextView) form.findViewById(fields[i])).setText(values[i]);
        ((CheckBox) form.findViewById(R.id.check_privacy)).setChecked(true);
    }

    /**
     * True when, once an earlier snackbar has timed out, the action shows the text. (A snackbar queued behind
     * another is held only weakly by Material's SnackbarManager, so a collection can drop it.)
     */
    public static boolean saysAfter(Activity a, Runnable action, int stringRes) {
        run(3000);
        action.run();
        return appears(a, stringRes);
    }

    /** True once the text shows within 5 s of the main looper's clock. */
    public static boolean appears(Activity a, int stringRes) {
        for (int i = 0; i < 50 && !shows(a.getWindow().getDecorView(), a.getString(stringRes)); i++)
            run(100);
        return shows(a.getWindow().getDecorView(), a.getString(stringRes));
    }

    /** Base of the test classes that talk to the stand-in server: one server a class. */
    public abstract static class WithServer {

        protected static StandInServer server;

        @BeforeClass
        public static void startServer() throws Exception {
            server = StandInServer.fromSettings();
            server.start();
        }

        @AfterClass
        public static void stopServer() throws Exception {
            server.stop();
        }

        /** Answers with this HTTP status and no body. */
        protected static HttpHandler status(int code) {
            return exchange -> {
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
            };
        }

        /** The stand-in server's own answer. */
        protected static final HttpHandler STAND_IN = exchange ->
                ReflectionHelpers.callInstanceMethod(server, "handle", ReflectionHelpers.ClassParameter.from(HttpExchange.class, exchange));

        /** Answers the requests for this path with the handler instead, until closed. */
        protected static AutoCloseable answer(String path, HttpHandler handler) {
            HttpServer http = ReflectionHelpers.getField(server, "http");
            HttpContext context = http.createContext(path, handler);
            return () -> http.removeContext(context);
        }

        /** Holds the requests for this path until the steps have run, then answers with the handler; waits past the answer, without idling. */
        protected static void answerAfter(String path, HttpHandler handler, Runnable steps) {
            CountDownLatch stepsDone = new CountDownLatch(1);
            CountDownLatch answered = new CountDownLatch(1);
            try (AutoCloseable held = answer(path, exchange -> {
                exchange.getRequestBody().readAllBytes();
                try {
                    stepsDone.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                handler.handle(exchange);
                answered.countDown();
            })) {
                steps.run();
                stepsDone.countDown();
                assertTrue(answered.await(10, TimeUnit.SECONDS));
                Thread.sleep(300);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
