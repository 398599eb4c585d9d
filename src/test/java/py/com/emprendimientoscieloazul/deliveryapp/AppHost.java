package py.com.emprendimientoscieloazul.deliveryapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import apistub.ApiStubServer;
import py.com.emprendimientoscieloazul.deliveryapp.api.RetrofitClient;
import py.com.emprendimientoscieloazul.deliveryapp.data.CartManager;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.AppDatabase;
import py.com.emprendimientoscieloazul.deliveryapp.ui.LoginActivity;

/**
 * The host's part of a run under Robolectric, shared by the start and the tests: the stub API
 * server, a validated network, fresh singletons, and waiting as a device's main loop would.
 */
public final class AppHost {

    /**
     * One thread, so database work submitted by tests runs in order.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    private AppHost() {}

    /**
     * Starts the stub API server and points the app's API setting at it.
     */
    public static ApiStubServer startStub() throws Exception {
        ApiStubServer stub = ApiStubServer.start();
        // getApi compares this property with the URL it last built for, so the next call uses the
        // stub.
        System.setProperty(RetrofitClient.BASE_URL_PROPERTY, stub.baseUrl());
        return stub;
    }

    /**
     * WorkManager's CONNECTED constraint wants a validated network, which Robolectric's default
     * lacks.
     */
    public static void giveValidatedNetwork() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Applies to the active network, which WorkManager queries.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * A fresh database, cart and WorkManager for each test: the statics outlive a Robolectric
     * test.
     */
    public static void resetApp() throws Exception {
        // Depends on AppDatabase keeping its singleton in a static field named "instance".
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        AppDatabase old = (AppDatabase) instance.get(null);
        // The old database is closed before the field is cleared, so the next getInstance builds a
        // new one.
        if (old != null) old.close();
        instance.set(null, null);
        CartManager.getInstance().clear();
        giveValidatedNetwork();
        Configuration config = new Configuration.Builder().build();
        // A new delegate drops any work queued by an earlier test.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), config,
                new WorkManagerTaskExecutor(config.getTaskExecutor())));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper, as a device's main thread would, until the condition holds.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 15 seconds, checking every 20 ms.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            // Runs posted tasks, including Retrofit callbacks posted to the main handler.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Room refuses the main thread, which is the test's thread here.
     */
    public static <T> T onDbThread(Callable<T> work) throws Exception {
        // get() blocks the test and wraps any failure in an ExecutionException.
        return background.submit(work).get();
    }

    public static <T> T onDbThreadUnchecked(Callable<T> work) {
        try {
            return onDbThread(work);
        } catch (Exception e) {
            // Turns checked failures into a test failure, for use inside lambdas.
            throw new AssertionError(e);
        }
    }

    /**
     * The first view of that type in the tree.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first and pre-order, so the view itself is checked before its children; returns
        // null when nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static AppDatabase db() {
        return AppDatabase.getInstance(app());
    }

    /**
     * Builds the activity that the app last started, as the system would.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T followStarted() throws Exception {
        // getNextStartedActivity consumes the intent, so each started activity is followed only
        // once.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertTrue("no activity was started", next != null);
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    public static void click(Activity activity, int id) {
        // Fails the test when the view has no click listener.
        assertTrue(activity.findViewById(id).performClick());
    }

    /**
     * Logs in as the stub's seed user through LoginActivity, which stores the session.
     */
    public static void logIn() throws Exception {
        // The seed credentials of ApiStubServer.
        logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "vendedor", "demo123");
        // Drops the HomeActivity intent, so a later followStarted sees only what the test itself
        // starts.
        shadowOf(app()).clearNextStartedActivities();
    }

    /**
     * Types the credentials into LoginActivity, taps btnLogin and waits until the login is done.
     */
    public static void logIn(LoginActivity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.etEmail)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        click(login, R.id.btnLogin);
        // Only a successful login calls finish, so a failed login ends here in a timeout.
        idleUntil(login::isFinishing);
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collectTexts(view, out);
        return out.toString();
    }

    /**
     * Every text a view tree shows, in order.
     */
    public static void collectTexts(View view, StringBuilder out) {
        // Skips both INVISIBLE and GONE views together with their subtrees.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.widget.TextView) {
            android.widget.TextView tv = (android.widget.TextView) view;
            // An empty field contributes its hint; views with neither text nor hint add nothing.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
