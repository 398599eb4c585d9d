/*
 * Robolectric tests drive login, registration, the drawer header and logout against an in-process
 * ApiStubServer. Each test gets a fresh server from AppHost.startStub after AppHost.resetApp, and
 * tearDown stops that server. The tests check the session HomeActivity and LoginActivity store in
 * the "auth" shared preferences, the dialogs and toasts shown on bad input, and which activity
 * opens next. The helpers logIn, dialogMessage and prefs hold the checks that several tests share.
 */
package py.com.emprendimientoscieloazul.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiStubServer;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.OrderEntity;
import py.com.emprendimientoscieloazul.deliveryapp.ui.HomeActivity;
import py.com.emprendimientoscieloazul.deliveryapp.ui.LoginActivity;
import py.com.emprendimientoscieloazul.deliveryapp.ui.RegisterActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private ApiStubServer stub;

    @Before
    public void setUp() throws Exception {
        AppHost.resetApp();
        // The field is kept only so tearDown can stop this test's server.
        stub = AppHost.startStub();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void launcherSendsAUserWithoutTokenToLogin() throws Exception {
        // setup() takes the activity through create, start and resume; with no token stored,
        // HomeActivity finishes itself during that call.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(home.isFinishing());
        assertTrue(AppHost.followStarted() instanceof LoginActivity);
    }

    @Test
    public void logInStoresTheSessionAndOpensHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // logIn already asserts that HomeActivity opened, so this test only checks what was
        // stored.
        logIn(login, "vendedor", "demo123");

        SharedPreferences auth = prefs();
        // The stub hands out a random UUID as the token, so only non-emptiness can be checked; the
        // other values match the seeded user "vendedor".
        assertFalse(auth.getString("token", "").isEmpty());
        assertEquals(1, auth.getInt("user_id", 0));
        assertEquals("Vendedor Demo", auth.getString("user_name", null));
        assertEquals("vendedor", auth.getString("user_username", null));
        assertEquals(1, auth.getInt("codigo_empresa", 0));
    }

    @Test
    public void blankFieldOrWrongPasswordShowsADialogAndStoresNoToken() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both fields are empty, so the form is rejected before any request; the progress bar
        // staying GONE shows none started.
        AppHost.click(login, R.id.btnLogin);
        assertEquals("Ingresá tu usuario y tu contraseña.", dialogMessage());
        assertEquals(View.GONE, login.findViewById(R.id.progressBarLogin).getVisibility());

        ((EditText) login.findViewById(R.id.etEmail)).setText("vendedor");
        ((EditText) login.findViewById(R.id.etPassword)).setText("otra");
        AppHost.click(login, R.id.btnLogin);
        // A request that is sent disables the button; it is enabled again once the reply is
        // handled, which is what idleUntil waits for.
        assertFalse(login.findViewById(R.id.btnLogin).isEnabled());
        AppHost.idleUntil(() -> login.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("Usuario o contraseña incorrectos", dialogMessage());
        // A null default proves the key was never written, not just left empty.
        assertNull(prefs().getString("token", null));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void registeredUserComesBackIntoTheFormAndCanLogIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppHost.click(login, R.id.btnRegister);
        // Robolectric records the start-for-result instead of launching it, so the test builds
        // RegisterActivity from the captured intent.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started.intent).setup().get();

        ((EditText) register.findViewById(R.id.etEmail)).setText("nuevo@demo.com.py");
        ((EditText) register.findViewById(R.id.etPassword)).setText("clave1");
        AppHost.click(register, R.id.btnCreate);
        assertEquals("Ingrese nombre", ShadowToast.getTextOfLatestToast());
        assertTrue(register.findViewById(R.id.btnCreate).isEnabled());

        ((EditText) register.findViewById(R.id.etName)).setText("Nuevo Vendedor");
        AppHost.click(register, R.id.btnCreate);
        AppHost.idleUntil(register::isFinishing);
        // The result is passed back by hand; LoginActivity is expected to copy the registered
        // email into etEmail.
        shadowOf(login).receiveResult(started.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        EditText etEmail = login.findViewById(R.id.etEmail);
        assertEquals("nuevo@demo.com.py", etEmail.getText().toString());

        // The stub stores the email as the user name too and matches either field, so logging in
        // with the email works.
        logIn(login, etEmail.getText().toString(), "clave1");
        assertEquals("Nuevo Vendedor", prefs().getString("user_name", null));
    }

    @Test
    public void drawerHeaderShowsTheUserAndTheOrdersAndLogoutClearsTheSession() throws Exception {
        prefs().edit().putString("token", "t").putString("user_name", " ").putString("user_username", "vendedor").apply();
        // Two sent orders are inserted on the database thread before HomeActivity is built, so the
        // header count should read 2.
        AppHost.onDbThread(() -> {
            for (int i = 0; i < 2; i++) {
                OrderEntity o = new OrderEntity();
                o.status = OrderEntity.STATUS_SENT;
                AppHost.db().orderDao().insert(o);
            }
            return null;
        });
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView nav = home.findViewById(R.id.navView);
        View header = nav.getHeaderView(0);
        TextView tvOrders = header.findViewById(R.id.tvOrdersToday);
        // The count is filled in asynchronously, so the test idles until the text matches.
        AppHost.idleUntil(() -> "Pedidos históricos: 2".contentEquals(tvOrders.getText()));
        assertEquals("vendedor", ((TextView) header.findViewById(R.id.tvActiveUserName)).getText().toString());

        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Logout must remove every key in "auth", not only the token.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(home.isFinishing());
        assertTrue(AppHost.followStarted() instanceof LoginActivity);
    }

    private static void logIn(LoginActivity login, String user, String password) throws Exception {
        AppHost.logIn(login, user, password);
        assertTrue(AppHost.followStarted() instanceof HomeActivity);
    }

    /**
     * Reads tvMessage from the dialog's own layout after asserting the dialog is showing, then
     * dismisses it.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString();
        dialog.dismiss();
        return message;
    }

    private static SharedPreferences prefs() {
        // This is the same "auth" file the app writes, read through the application context.
        return AppHost.app().getSharedPreferences("auth", Context.MODE_PRIVATE);
    }
}
