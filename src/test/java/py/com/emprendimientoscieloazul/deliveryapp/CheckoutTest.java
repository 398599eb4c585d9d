/*
 * Drives CheckoutActivity and its pickers under Robolectric against the stub API server, with a
 * logged-in user for each test. Setup resets the app, starts the stub and logs in. Tests seed Room
 * through AppHost.onDbThread, fill the cart through the CartManager singleton, then act on views
 * and dialogs. The helpers fill the form, answer the latest AlertDialog by its title, pick a row
 * in a picker list, find a picker's loader thread by its stack frames and read the newest stored
 * order. Sent payloads are read back from the order bodies the stub records in pedidos().
 */
package py.com.emprendimientoscieloazul.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import apistub.ApiStubServer;
import py.com.emprendimientoscieloazul.deliveryapp.data.CartManager;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.AppDatabase;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.CustomerEntity;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.OrderEntity;
import py.com.emprendimientoscieloazul.deliveryapp.ui.CheckoutActivity;
import py.com.emprendimientoscieloazul.deliveryapp.ui.CustomerPickerDialogFragment;
import py.com.emprendimientoscieloazul.deliveryapp.ui.DeliveryPickerDialogFragment;
import py.com.emprendimientoscieloazul.deliveryapp.ui.MapPickerActivity;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * Started anew in setUp and stopped in tearDown; the first test also stops it partway through
     * so that a send fails.
     */
    private ApiStubServer stub;

    @Before
    public void setUp() throws Exception {
        // The reset comes first, so the stub and the login start each test from a fresh app.
        AppHost.resetApp();
        stub = AppHost.startStub();
        AppHost.logIn();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void orderIsSentAndARefusedOrUnsentOneStaysPending() throws Exception {
        AppHost.onDbThread(() -> {
            // Two payment forms for company 1; form 2 is the predeterminado one, so it should come
            // up checked.
            AppHost.db().formaPagoDao().upsertAll(Arrays.asList(DataRulesTest.forma(1, 1, 0), DataRulesTest.forma(2, 1, 1)));
            return null;
        });
        // Cart: 45000 x 1 + 16000 x 2 = 77000; with a delivery cost of 10000 the expected total is
        // 87.000 Gs.
        CartManager.getInstance().addProduct(DataRulesTest.product(101, 45000.0, 1), 1);
        CartManager.getInstance().addProduct(DataRulesTest.product(109, 16000.0, 0), 2);
        CheckoutActivity checkout = openFilledCheckout("10000");
        RadioGroup rg = checkout.findViewById(R.id.rgPayment);
        // The radio buttons appear only after the forms load, so the test waits for both before
        // reading the checked one.
        AppHost.idleUntil(() -> rg.getChildCount() == 2);
        assertEquals("Forma 2", ((RadioButton) checkout.findViewById(rg.getCheckedRadioButtonId())).getText().toString());
        assertEquals("87.000 Gs.", ((TextView) checkout.findViewById(R.id.tvCheckoutTotal)).getText().toString());

        AppHost.click(checkout, R.id.btnPlaceOrder);
        // A filled delivery cost means the confirmation is the only dialog.
        answer("Confirmar pedido", DialogInterface.BUTTON_POSITIVE);
        // A successful send finishes the activity and empties the cart.
        AppHost.idleUntil(checkout::isFinishing);
        assertTrue(CartManager.getInstance().getItems().isEmpty());
        // The payload carries the two cart lines, the customer, the delivery, the user, the chosen
        // form code as a string and the delivery cost as a number.
        JsonObject pedido = stub.pedidos().get(0);
        assertEquals(2, pedido.getAsJsonArray("items").size());
        assertEquals("Ana", pedido.getAsJsonObject("cliente").get("nombre").getAsString());
        assertEquals("0971000111", pedido.getAsJsonObject("delivery").get("telefono").getAsString());
        assertEquals(1, pedido.getAsJsonObject("usuario").get("user_id").getAsInt());
        assertEquals("2", pedido.get("forma_pago").getAsString());
        assertEquals(10000, pedido.get("delivery_cost").getAsInt());
        // The order row is updated after the response arrives, so the test waits for SENT before
        // checking the stored 200.
        AppHost.idleUntil(() -> OrderEntity.STATUS_SENT.equals(lastOrder().status));
        assertEquals(Integer.valueOf(200), lastOrder().responseCode);
        // One sent order raises the daily counter in the auth prefs to 1.
        assertEquals(1, AppHost.app().getSharedPreferences("auth", Context.MODE_PRIVATE).getInt("orders_today_count", 0));
        // Placing the order also saves the customer under its phone and makes Carlos the last
        // delivery used.
        assertEquals("Ana", AppHost.onDbThread(() -> AppHost.db().customerDao().findByTelefono("0981000111")).nombre);
        assertEquals("Carlos", AppHost.onDbThread(() -> AppHost.db().deliveryDao().getLast()).nombre);

        // An unknown token gets HTTP 401; with the server gone the send fails: both stay PENDING.
        AppHost.app().getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("token", "desconocido").apply();
        CartManager.getInstance().addProduct(DataRulesTest.product(109, 16000.0, 0), 1);
        // An empty delivery cost brings up a Costo de delivery dialog before the confirmation, so
        // two dialogs are answered.
        CheckoutActivity refused = openFilledCheckout("");
        AppHost.click(refused, R.id.btnPlaceOrder);
        answer("Costo de delivery", DialogInterface.BUTTON_POSITIVE);
        answer("Confirmar pedido", DialogInterface.BUTTON_POSITIVE);
        // The 401 is stored as the row's lastError while the status stays PENDING; the button
        // comes back enabled and the screen stays open for a retry.
        AppHost.idleUntil(() -> "HTTP 401".equals(lastOrder().lastError));
        assertEquals(OrderEntity.STATUS_PENDING, lastOrder().status);
        AppHost.idleUntil(() -> refused.findViewById(R.id.btnPlaceOrder).isEnabled());
        assertFalse(refused.isFinishing());

        // With the stub down no HTTP response arrives: the error is set but responseCode stays
        // null.
        stub.stop();
        AppHost.click(refused, R.id.btnPlaceOrder);
        answer("Costo de delivery", DialogInterface.BUTTON_POSITIVE);
        answer("Confirmar pedido", DialogInterface.BUTTON_POSITIVE);
        AppHost.idleUntil(() -> lastOrder().lastError != null && lastOrder().responseCode == null);
        assertEquals(OrderEntity.STATUS_PENDING, lastOrder().status);
        // Each attempt stores its own row: the sent one, the refused one and the unsent one make
        // three, and the cart keeps its single line.
        assertEquals(3, AppHost.onDbThread(() -> AppHost.db().orderDao().getCount()).intValue());
        assertEquals(1, CartManager.getInstance().getItems().size());
    }

    @Test
    public void missingRequiredFieldOrAnOddFraccionableHalfStopsBeforeAnyDialog() throws Exception {
        CartManager.getInstance().addProduct(DataRulesTest.product(101, 45000.0, 1), 0.5);
        // A quantity of 0.5 of a fraccionable product is an odd half, which checkout rejects once
        // the form is otherwise valid.
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        AppHost.click(checkout, R.id.btnPlaceOrder);
        // With an empty form, validation marks the required name field and no dialog opens.
        assertEquals("Requerido", ((EditText) checkout.findViewById(R.id.etCustomerNombre)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // The form is now complete with cash chosen, so the only block left is the fraccionable
        // total, reported by toast.
        fill(checkout, "1");
        ((RadioButton) checkout.findViewById(R.id.rbCash)).setChecked(true);
        AppHost.click(checkout, R.id.btnPlaceOrder);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Los productos fraccionables deben sumar 1"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void leavingThePhoneFillsTheCustomerAndThePickerFillsTheForm() throws Exception {
        // Two saved customers: Ana's phone is typed in the first screen, and Beto is picked from
        // the list in the second.
        AppHost.onDbThread(() -> {
            CustomerEntity ana = DataRulesTest.customer("0981000111", "Ana");
            ana.direccion = "Av. España 123";
            AppHost.db().customerDao().upsert(ana);
            CustomerEntity beto = DataRulesTest.customer("0982000222", "Beto");
            beto.direccion = "Mcal. López 45";
            AppHost.db().customerDao().upsert(beto);
            return null;
        });
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        EditText telefono = checkout.findViewById(R.id.etCustomerTelefono);
        // The lookup runs when the phone field loses focus, so focus is given to it, the number
        // typed, then focus moved to apellido.
        telefono.requestFocus();
        telefono.setText("0981000111");
        checkout.findViewById(R.id.etCustomerApellido).requestFocus();
        AppHost.idleUntil(() -> text(checkout, R.id.etCustomerNombre).equals("Ana"));
        assertEquals("Av. España 123", text(checkout, R.id.etCustomerDireccion));

        // A second screen starts empty, so what the picker fills can be told apart from the phone
        // lookup.
        CheckoutActivity other = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        AppHost.click(other, R.id.btnSearchCustomer);
        // Picker rows read nombre - telefono; choosing one fills the name, phone and address.
        pickFromList("Beto - 0982000222");
        AppHost.idleUntil(() -> text(other, R.id.etCustomerNombre).equals("Beto"));
        assertEquals("0982000222", text(other, R.id.etCustomerTelefono));
        assertEquals("Mcal. López 45", text(other, R.id.etCustomerDireccion));
    }

    @Test
    public void lastDeliveryIsRestoredAndPhoneLookupAndPickerFillIt() throws Exception {
        AppHost.onDbThread(() -> {
            // Dario is upserted last, so he is the delivery restored when the screen opens.
            AppHost.db().deliveryDao().upsert(DataRulesTest.delivery("0971000111", "Carlos"));
            AppHost.db().deliveryDao().upsert(DataRulesTest.delivery("0972000222", "Dario"));
            return null;
        });
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        AppHost.idleUntil(() -> text(checkout, R.id.etDeliveryNombre).equals("Dario"));

        ((EditText) checkout.findViewById(R.id.etDeliveryNombre)).setText("");
        // The name was cleared first, so seeing Carlos proves the phone lookup on focus loss
        // refilled it.
        EditText telefono = checkout.findViewById(R.id.etDeliveryTelefono);
        telefono.requestFocus();
        telefono.setText("0971000111");
        checkout.findViewById(R.id.etDeliveryEmail).requestFocus();
        AppHost.idleUntil(() -> text(checkout, R.id.etDeliveryNombre).equals("Carlos"));

        // The delivery picker then overwrites both the name and the phone with the chosen row.
        AppHost.click(checkout, R.id.btnSearchDelivery);
        pickFromList("Dario - 0972000222");
        AppHost.idleUntil(() -> text(checkout, R.id.etDeliveryNombre).equals("Dario"));
        assertEquals("0972000222", text(checkout, R.id.etDeliveryTelefono));
    }

    @Test
    public void pickersClosedBeforeTheirListLoadsLetTheAppRunOn() throws Exception {
        // Set by the loader threads' uncaught-exception handlers; it stays null if neither thread
        // throws after its dialog is gone.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread customerLoader;
        Thread deliveryLoader;
        // While the test holds AppDatabase's lock and the database is closed, the pickers' queries
        // wait, so each dialog is closed before its list loads.
        synchronized (AppDatabase.class) {
            AppHost.resetApp();
            CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
            // Both pickers are opened and cancelled one after the other while the lock is still
            // held.
            customerLoader = closeBeforeItLoads(checkout, R.id.btnSearchCustomer, CustomerPickerDialogFragment.class, "Clientes registrados", crash);
            deliveryLoader = closeBeforeItLoads(checkout, R.id.btnSearchDelivery, DeliveryPickerDialogFragment.class, "Deliveries registrados", crash);
        }
        // Leaving the block releases the lock, so the queries resume with their dialogs already
        // closed; each join waits at most 10 seconds.
        customerLoader.join(10_000);
        deliveryLoader.join(10_000);
        assertNull(crash.get());
    }

    @Test
    public void pointPickedOnTheMapFillsTheAddress() throws Exception {
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        AppHost.click(checkout, R.id.btnPickAddressOnMap);
        // The map button starts MapPickerActivity for a result; its intent builds that activity
        // and later labels the returned result.
        ShadowActivity.IntentForResult started = shadowOf(checkout).getNextStartedActivityForResult();
        MapPickerActivity map = Robolectric.buildActivity(MapPickerActivity.class, started.intent).setup().get();
        WebView webMap = map.findViewById(R.id.webMap);
        // The HTML handed to the WebView must carry this key parameter.
        assertTrue(shadowOf(webMap).getLastLoadDataWithBaseURL().data.contains("key=CLAVE_DE_GOOGLE_MAPS"));

        // Without a tapped point the button only shows a toast and the picker stays open.
        AppHost.click(map, R.id.btnUseLocation);
        assertEquals("Tocá el mapa para elegir un punto", ShadowToast.getTextOfLatestToast());
        assertFalse(map.isFinishing());

        // The map page calls its JavaScript interface when the user taps a point.
        ((MapPickerActivity) shadowOf(webMap).getJavascriptInterface("Android")).onPointPicked(-25.28, -57.63);
        // Once a point is set the button finishes with RESULT_OK; the result is handed back to
        // checkout explicitly through receiveResult.
        AppHost.click(map, R.id.btnUseLocation);
        AppHost.idleUntil(map::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        shadowOf(checkout).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        // The address is written as latitude, longitude with six decimals: -25.28 becomes
        // -25.280000.
        assertEquals("-25.280000, -57.630000", text(checkout, R.id.etCustomerDireccion));
    }

    /**
     * Builds a checkout with the Ana and Carlos form filled; an empty cost leads to the
     * delivery-cost dialog on placing the order.
     */
    private static CheckoutActivity openFilledCheckout(String deliveryCost) {
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        fill(checkout, deliveryCost);
        return checkout;
    }

    /**
     * Sets only the text fields; the payment choice is left to the screen's default or to the
     * caller.
     */
    private static void fill(CheckoutActivity checkout, String deliveryCost) {
        ((EditText) checkout.findViewById(R.id.etCustomerNombre)).setText("Ana");
        ((EditText) checkout.findViewById(R.id.etCustomerTelefono)).setText("0981000111");
        ((EditText) checkout.findViewById(R.id.etCustomerDireccion)).setText("Av. España 123");
        ((EditText) checkout.findViewById(R.id.etDeliveryNombre)).setText("Carlos");
        ((EditText) checkout.findViewById(R.id.etDeliveryTelefono)).setText("0971000111");
        ((EditText) checkout.findViewById(R.id.etDeliveryCost)).setText(deliveryCost);
    }

    /**
     * Takes the latest dialog, checks that it is showing with the expected title, clicks the given
     * button and waits until it closes; the cast fails if the latest dialog is not an AlertDialog.
     */
    private static void answer(String title, int button) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(button).performClick();
        AppHost.idleUntil(() -> !dialog.isShowing());
    }

    /**
     * Opens a picker, waits for a thread running code of that picker's class, hooks its
     * uncaught-exception handler, then cancels the dialog with its negative button and waits until
     * no fragment is left. It returns that thread so the caller can join it.
     */
    private static Thread closeBeforeItLoads(CheckoutActivity checkout, int button, Class<?> picker, String title,
                                             AtomicReference<Throwable> crash) throws Exception {
        AppHost.click(checkout, button);
        AppHost.idleUntil(() -> loaderOf(picker) != null);
        Thread loader = loaderOf(picker);
        loader.setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        answer(title, DialogInterface.BUTTON_NEGATIVE);
        AppHost.idleUntil(() -> checkout.getSupportFragmentManager().getFragments().isEmpty());
        return loader;
    }

    /**
     * Scans every live thread's stack for a frame whose class name equals the picker's exactly,
     * returning the first match or null; a frame from a nested or anonymous class of the picker
     * has a different name and does not match.
     */
    private static Thread loaderOf(Class<?> picker) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(picker.getName())) return thread.getKey();
            }
        }
        return null;
    }

    /**
     * Waits for a dialog, finds its ListView, waits until the two rows each caller seeds are
     * loaded, then clicks every row whose item equals the label.
     */
    private static void pickFromList(String label) throws Exception {
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ListView list = AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        AppHost.idleUntil(() -> list.getAdapter().getCount() == 2);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        }
    }

    /**
     * getAll lists newest first, so index 0 is the most recent order; get(0) throws if no order is
     * stored.
     */
    private static OrderEntity lastOrder() {
        List<OrderEntity> all = AppHost.onDbThreadUnchecked(() -> AppHost.db().orderDao().getAll());
        return all.get(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
