/*
 * Runs the checkout screen that turns the shared cart into an order: it collects customer,
 * delivery contact and payment data, validates them, and posts the order through Retrofit. All
 * database work goes through one single-thread executor and returns to the UI with runOnUiThread.
 * That work covers three things: payment options loaded by company code, the last saved delivery
 * record restored at start, and stored records looked up by phone when a phone field loses focus.
 * The place-order button runs required-field checks, a fractional-quantity check and up to two
 * confirmation dialogs before placeOrder is called. placeOrder saves the order locally as pending,
 * upserts the customer and delivery records, then posts the order and records the outcome. Text
 * watchers keep red borders on empty required fields, keep the totals in step with the delivery
 * cost field, and clear the autofill flags that stop lookups from overwriting a filled form.
 */
package py.com.emprendimientoscieloazul.deliveryapp.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import py.com.emprendimientoscieloazul.deliveryapp.R;
import py.com.emprendimientoscieloazul.deliveryapp.api.RetrofitClient;
import py.com.emprendimientoscieloazul.deliveryapp.data.CartManager;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.AppDatabase;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.CustomerEntity;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.DeliveryEntity;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.FormaPago;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.OrderEntity;
import py.com.emprendimientoscieloazul.deliveryapp.model.CartItem;
import py.com.emprendimientoscieloazul.deliveryapp.model.Customer;
import py.com.emprendimientoscieloazul.deliveryapp.model.Delivery;
import py.com.emprendimientoscieloazul.deliveryapp.model.DeliveryCost;
import py.com.emprendimientoscieloazul.deliveryapp.model.GenericResponse;
import py.com.emprendimientoscieloazul.deliveryapp.util.CurrencyFormatter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckoutActivity extends AppCompatActivity {

    private static final String TAG = "CheckoutActivity";
    /**
     * One preferences file holds both the login data read for the order payload and the per-day
     * order counter kept below.
     */
    private static final String PREFS_NAME = "auth";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_USERNAME = "user_username";
    private static final String KEY_CODIGO_EMPRESA = "codigo_empresa";

    /**
     * Together these keep a per-day order count: the date string marks which day the count belongs
     * to, and a new day restarts it, see incrementOrdersTodayCount.
     */
    private static final String KEY_ORDERS_TODAY_DATE = "orders_today_date";
    private static final String KEY_ORDERS_TODAY_COUNT = "orders_today_count";

    /**
     * A single thread, so every database read and write this activity queues runs one at a time in
     * submission order; the status updates in placeOrder therefore always run after the insert of
     * their order.
     */
    private final Executor dbExecutor = Executors.newSingleThreadExecutor();

    private TextView tvSubtotal;
    private TextView tvTotal;

    private EditText etCustomerNombre;
    private EditText etCustomerApellido;
    private EditText etCustomerTelefono;
    private EditText etCustomerDireccion;
    private EditText etCustomerEmail;
    private EditText etCustomerRuc;
    private EditText etCustomerObservacion;

    private ImageButton btnPickAddressOnMap;
    private ImageButton btnSearchCustomer;
    private ImageButton btnSearchDelivery;

    private EditText etDeliveryNombre;
    private EditText etDeliveryTelefono;
    private EditText etDeliveryEmail;

    /**
     * Original backgrounds captured in onCreate before any border change, so a field that becomes
     * non-empty again gets its exact original look back instead of a substitute drawable.
     */
    private Drawable customerNombreNormalBackground;

    private Drawable customerTelefonoNormalBackground;
    private Drawable customerDireccionNormalBackground;

    private Drawable deliveryNombreNormalBackground;
    private Drawable deliveryTelefonoNormalBackground;

    private Drawable deliveryCostNormalBackground;

    /**
     * One watcher shared by the five required fields; any edit in any of them re-checks all five
     * borders, not just the edited one.
     */
    private final TextWatcher requiredFieldWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateRequiredBorders();
        }
    };

    /**
     * The in-progress flag skips a second phone lookup while one is still queued; the autofilled
     * flag stops a non-forced fill once the form was filled, until the phone text changes.
     */
    private boolean customerLookupInProgress = false;
    private boolean customerAutofilled = false;

    private boolean deliveryLookupInProgress = false;
    private boolean deliveryAutofilled = false;

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started; registering later, for example from a click,
     * would throw.
     */
    private final ActivityResultLauncher<Intent> mapPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled picker, or one returning no data or an empty address, leaves the
                // address field untouched.
                if (result.getResultCode() != RESULT_OK) {
                    return;
                }
                Intent data = result.getData();
                if (data == null) {
                    return;
                }
                String address = data.getStringExtra(MapPickerActivity.EXTRA_ADDRESS);
                if (!TextUtils.isEmpty(address) && etCustomerDireccion != null) {
                    etCustomerDireccion.setText(address);
                    // Clears the Requerido error that buildCustomer may have put on the address
                    // field.
                    etCustomerDireccion.setError(null);
                }
            });

    private EditText etDeliveryObservacion;

    private EditText etDeliveryCost;

    private RadioGroup rgPayment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle("Checkout");
        }

        tvSubtotal = findViewById(R.id.tvCheckoutSubtotal);
        tvTotal = findViewById(R.id.tvCheckoutTotal);

        Button btnPlace = findViewById(R.id.btnPlaceOrder);

        etCustomerNombre = findViewById(R.id.etCustomerNombre);
        etCustomerApellido = findViewById(R.id.etCustomerApellido);
        etCustomerTelefono = findViewById(R.id.etCustomerTelefono);
        etCustomerDireccion = findViewById(R.id.etCustomerDireccion);
        etCustomerEmail = findViewById(R.id.etCustomerEmail);
        etCustomerRuc = findViewById(R.id.etCustomerRuc);
        etCustomerObservacion = findViewById(R.id.etCustomerObservacion);

        // Each background is read before the watcher is attached and before the first
        // updateRequiredBorders call, which is what may swap it for the danger drawable.
        if (etCustomerNombre != null) {
            customerNombreNormalBackground = etCustomerNombre.getBackground();
            etCustomerNombre.addTextChangedListener(requiredFieldWatcher);
        }

        if (etCustomerTelefono != null) {
            customerTelefonoNormalBackground = etCustomerTelefono.getBackground();
            etCustomerTelefono.addTextChangedListener(requiredFieldWatcher);
        }

        if (etCustomerDireccion != null) {
            customerDireccionNormalBackground = etCustomerDireccion.getBackground();
            etCustomerDireccion.addTextChangedListener(requiredFieldWatcher);
        }

        btnPickAddressOnMap = findViewById(R.id.btnPickAddressOnMap);
        btnSearchCustomer = findViewById(R.id.btnSearchCustomer);
        btnSearchDelivery = findViewById(R.id.btnSearchDelivery);

        etDeliveryNombre = findViewById(R.id.etDeliveryNombre);
        etDeliveryTelefono = findViewById(R.id.etDeliveryTelefono);
        etDeliveryEmail = findViewById(R.id.etDeliveryEmail);
        etDeliveryObservacion = findViewById(R.id.etDeliveryObservacion);

        if (etDeliveryNombre != null) {
            deliveryNombreNormalBackground = etDeliveryNombre.getBackground();
            etDeliveryNombre.addTextChangedListener(requiredFieldWatcher);
        }

        if (etDeliveryTelefono != null) {
            deliveryTelefonoNormalBackground = etDeliveryTelefono.getBackground();
            etDeliveryTelefono.addTextChangedListener(requiredFieldWatcher);
        }

        etDeliveryCost = findViewById(R.id.etDeliveryCost);
        if (etDeliveryCost != null) {
            deliveryCostNormalBackground = etDeliveryCost.getBackground();

            // Editing the cost recomputes the total label and re-checks the zero-cost border on
            // every keystroke.
            etDeliveryCost.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateTotals();
                    updateDeliveryCostBorder();
                }
            });
        }

        rgPayment = findViewById(R.id.rgPayment);

        // These two start background database work whose results are posted to the UI thread, so
        // they run only after onCreate returns, by which time the phone watchers below are
        // attached.
        loadFormasPago();

        restoreDeliveryFromDb();

        // Adds a second watcher and a focus listener on each phone field, on top of the border
        // watcher above.
        setupCustomerAutoLookup();
        setupDeliveryAutoLookup();

        // The map picker returns only an address; the launcher callback writes it into the address
        // field.
        if (btnPickAddressOnMap != null) {
            btnPickAddressOnMap.setOnClickListener(v -> {
                Intent intent = new Intent(this, MapPickerActivity.class);
                mapPickerLauncher.launch(intent);
            });
        }

        if (btnSearchCustomer != null) {
            btnSearchCustomer.setOnClickListener(v -> {
                FragmentManager fm = getSupportFragmentManager();
                CustomerPickerDialogFragment dialog = new CustomerPickerDialogFragment();
                dialog.show(fm, "CustomerPickerDialog");
            });
        }

        if (btnSearchDelivery != null) {
            btnSearchDelivery.setOnClickListener(v -> {
                FragmentManager fm = getSupportFragmentManager();
                DeliveryPickerDialogFragment dialog = new DeliveryPickerDialogFragment();
                dialog.show(fm, "DeliveryPickerDialog");
            });
        }

        // Picker results arrive through the fragment result API under RESULT_KEY; with this
        // activity as lifecycle owner they are delivered only while it is at least started.
        getSupportFragmentManager().setFragmentResultListener(
                CustomerPickerDialogFragment.RESULT_KEY,
                this,
                (requestKey, result) -> {
                    Customer c = new Customer();
                    // A missing code reads as 0 here, while the delivery listener below uses null;
                    // missing string keys come back null from the bundle.
                    c.codigo = result.containsKey(CustomerPickerDialogFragment.EXTRA_CODIGO)
                            ? result.getInt(CustomerPickerDialogFragment.EXTRA_CODIGO)
                            : 0;
                    c.nombre = result.getString(CustomerPickerDialogFragment.EXTRA_NOMBRE);
                    c.apellido = result.getString(CustomerPickerDialogFragment.EXTRA_APELLIDO);
                    c.telefono = result.getString(CustomerPickerDialogFragment.EXTRA_TELEFONO);
                    c.direccion = result.getString(CustomerPickerDialogFragment.EXTRA_DIRECCION);
                    c.email = result.getString(CustomerPickerDialogFragment.EXTRA_EMAIL);
                    c.ruc = result.getString(CustomerPickerDialogFragment.EXTRA_RUC);
                    c.observacion = result.getString(CustomerPickerDialogFragment.EXTRA_OBSERVACION);
                    c.latitud = result.getString(CustomerPickerDialogFragment.EXTRA_LATITUD);
                    c.longitud = result.getString(CustomerPickerDialogFragment.EXTRA_LONGITUD);
                    // A picker choice overwrites the customer fields, as the delivery picker does.
                    applyCustomerToForm(c, true);
                }
        );

        getSupportFragmentManager().setFragmentResultListener(
                DeliveryPickerDialogFragment.RESULT_KEY,
                this,
                (requestKey, result) -> {
                    DeliveryEntity d = new DeliveryEntity();
                    // Integer.valueOf boxes the code so an absent key can stay null rather than
                    // becoming 0.
                    d.codigo = result.containsKey(DeliveryPickerDialogFragment.EXTRA_CODIGO)
                            ? Integer.valueOf(result.getInt(DeliveryPickerDialogFragment.EXTRA_CODIGO))
                            : null;
                    d.nombre = result.getString(DeliveryPickerDialogFragment.EXTRA_NOMBRE);
                    d.telefono = result.getString(DeliveryPickerDialogFragment.EXTRA_TELEFONO);
                    d.email = result.getString(DeliveryPickerDialogFragment.EXTRA_EMAIL);
                    d.observacion = result.getString(DeliveryPickerDialogFragment.EXTRA_OBSERVACION);
                    // Forced, so the picked record replaces whatever the delivery fields held, and
                    // the autofilled flag ends up set.
                    applyDeliveryToForm(d, true);
                }
        );

        // Initial pass so labels and borders reflect the cart and the empty or restored fields
        // before the user types.
        updateTotals();
        updateDeliveryCostBorder();

        updateRequiredBorders();

        // Checks run in this order and stop at the first failure: customer fields, delivery
        // fields, payment choice, non-empty cart, fractionable total; only one field gets its
        // error per tap.
        btnPlace.setOnClickListener(v -> {
            Customer customer = buildCustomer();
            if (customer == null) {
                return;
            }
            Log.w(TAG, "btnPlace: customer built (telefono=" + customer.telefono + ")");
            Delivery delivery = buildDelivery();
            if (delivery == null) {
                return;
            }
            Log.w(TAG, "btnPlace: delivery built (telefono=" + delivery.telefono + ")");
            String payment = getSelectedPayment();
            if (payment == null) {
                Toast.makeText(this, "Seleccioná un método de pago", Toast.LENGTH_SHORT).show();
                return;
            }
            Log.w(TAG, "btnPlace: payment=" + payment + ", cartItems=" + CartManager.getInstance().getItems().size());

            // This list reference is what placeOrder iterates to build the order lines.
            List<CartItem> items = CartManager.getInstance().getItems();
            // An empty or missing cart stops here with a toast, before any dialog is shown.
            if (items == null || items.isEmpty()) {
                Toast.makeText(this, "Carrito vacío", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!validateFraccionableTotals(items)) {
                Toast.makeText(this, "Los productos fraccionables deben sumar 1 o enteros (no se permite terminar en 0.5)", Toast.LENGTH_LONG).show();
                return;
            }

            // Parsed once when the button is tapped; the value captured by the runnable below is
            // what gets sent, even if the field is edited while a dialog is open.
            DeliveryCost deliveryCost = buildDeliveryCost();

            // Chains the dialogs: the zero-cost question first when it applies, then the general
            // confirmation, and only that dialog's positive button calls placeOrder. Cancelling
            // either one leaves the form unchanged.
            Runnable afterDeliveryCostConfirmation = () -> confirmBeforePlaceOrder(() -> placeOrder(btnPlace, customer, delivery, payment, items, deliveryCost));

            // Only exactly 0 triggers the extra question, and that includes an empty or unparsable
            // field; a negative number goes straight to the general confirmation.
            if (deliveryCost.deliveryCost == 0) {
                confirmDeliveryCostIsZero(afterDeliveryCostConfirmation);
            } else {
                afterDeliveryCostConfirmation.run();
            }
        });
    }

    // The summed quantity of fractionable products must be a whole number.
    private boolean validateFraccionableTotals(List<CartItem> items) {
        // An empty cart has no fractionable sum to check; the click handler rejects that case
        // before calling here anyway.
        if (items == null || items.isEmpty()) {
            return true;
        }

        double fraccionableQtySum = 0.0d;
        for (CartItem ci : items) {
            // Items without a product are skipped, and only prop_fraccionable equal to 1 counts;
            // null or any other value leaves the item out of the sum.
            if (ci == null || ci.product == null) {
                continue;
            }
            Integer fraccionable = ci.product.prop_fraccionable;
            if (fraccionable != null && fraccionable == 1) {
                fraccionableQtySum += ci.quantity;
            }
        }

        // Snaps the sum to the nearest half, then keeps its fractional part. For 0.5 + 0.5 = 1.0
        // the part is 0 and the check passes; 0.5 + 1.0 = 1.5 fails. 0.7 + 0.6 = 1.3 doubles to
        // 2.6, rounds to 3 and halves to 1.5, so it fails, while 0.4 + 0.5 = 0.9 snaps to 1.0 and
        // passes.
        double rounded = Math.round(fraccionableQtySum * 2d) / 2d;
        double fraction = rounded - Math.floor(rounded);

        // After snapping the fraction can only be 0 or 0.5; the tolerance just absorbs
        // floating-point residue.
        return Math.abs(fraction) < 0.0001d;
    }

    /**
     * Yes runs the continuation; No only closes the dialog, so the user can correct the cost and
     * tap again.
     */
    private void confirmDeliveryCostIsZero(Runnable onConfirm) {
        new AlertDialog.Builder(this)
                .setTitle("Costo de delivery")
                .setMessage("El costo de delivery es 0. ¿Es correcto?")
                .setPositiveButton("Sí", (dialog, which) -> {
                    dialog.dismiss();
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                })
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Last gate before sending: Cancel has no side effects, since the button is disabled only
     * inside placeOrder.
     */
    private void confirmBeforePlaceOrder(Runnable onConfirm) {
        new AlertDialog.Builder(this)
                .setTitle("Confirmar pedido")
                .setMessage("¿Confirmás realizar el pedido?")
                .setPositiveButton("Confirmar", (dialog, which) -> {
                    dialog.dismiss();
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                })
                .setNegativeButton("Cancelar", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Builds the usuario block from the login preferences. Missing entries fall back to a null
     * token and names, user id 0 and company code 1, the same company default loadFormasPago uses.
     */
    private Map<String, Object> getUsuarioMap() {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String token = sp.getString(KEY_TOKEN, null);
        int userId = sp.getInt(KEY_USER_ID, 0);
        String name = sp.getString(KEY_USER_NAME, null);
        String username = sp.getString(KEY_USER_USERNAME, null);
        int codigoEmpresa = sp.getInt(KEY_CODIGO_EMPRESA, 1);

        Map<String, Object> u = new HashMap<>();
        u.put("token", token);
        u.put("user_id", userId);
        u.put("nombre", name);
        u.put("username", username);
        u.put("codigo_empresa", codigoEmpresa);
        return u;
    }

    /**
     * A null customer yields an empty map, so the payload still carries a cliente key; otherwise
     * each field is copied as it is, nulls included.
     */
    private static Map<String, Object> toCustomerMap(Customer c) {
        Map<String, Object> m = new HashMap<>();
        if (c == null) {
            return m;
        }
        m.put("codigo", c.codigo);
        m.put("nombre", c.nombre);
        m.put("apellido", c.apellido);
        m.put("telefono", c.telefono);
        m.put("direccion", c.direccion);
        m.put("email", c.email);
        m.put("ruc", c.ruc);
        m.put("observacion", c.observacion);
        m.put("latitud", c.latitud);
        m.put("longitud", c.longitud);
        return m;
    }

    /**
     * Same rule as toCustomerMap: null gives an empty map, otherwise the five fields go in
     * unchanged.
     */
    private static Map<String, Object> toDeliveryMap(Delivery d) {
        Map<String, Object> m = new HashMap<>();
        if (d == null) {
            return m;
        }
        m.put("codigo", d.codigo);
        m.put("nombre", d.nombre);
        m.put("telefono", d.telefono);
        m.put("email", d.email);
        m.put("observacion", d.observacion);
        return m;
    }

    private void placeOrder(Button btnPlace, Customer customer, Delivery delivery, String payment, List<CartItem> items, DeliveryCost deliveryCost) {
        // Disabled before any work so a second tap cannot queue another order; it is enabled again
        // only after an HTTP error or network failure, and on success the activity finishes
        // instead.
        if (btnPlace != null) {
            btnPlace.setEnabled(false);
        }

        // The total sent and stored is the cart total plus the parsed delivery cost; a cart of
        // 50000 with a cost of 10000 gives 60000.
        double total = CartManager.getInstance().getTotal();
        total += deliveryCost.deliveryCost;
        final double totalFinal = total;

        List<Map<String, Object>> detalle = new ArrayList<>();
        // One line per cart item that has a product; null entries are logged and dropped, so
        // detalle can be shorter than the cart.
        for (CartItem ci : items) {
            if (ci == null || ci.product == null) {
                Log.w(TAG, "btnPlace: item nulo o sin producto (skip)");
                continue;
            }
            Map<String, Object> it = new HashMap<>();
            it.put("product_id", ci.product.id);
            it.put("nombre", ci.product.name);
            it.put("precio", ci.product.price);
            it.put("cantidad", ci.quantity);
            detalle.add(it);
        }

        // The same map is both stored as JSON in the order row and posted, so the local copy
        // matches what was sent.
        Map<String, Object> payload = new HashMap<>();
        payload.put("total", totalFinal);
        payload.put("delivery_cost", deliveryCost.deliveryCost);
        payload.put("items", detalle);
        payload.put("cliente", toCustomerMap(customer));
        payload.put("delivery", toDeliveryMap(delivery));
        payload.put("usuario", getUsuarioMap());
        payload.put("forma_pago", payment);

        // The user map carries the auth token, keep it out of the log.
        Map<String, Object> loggedPayload = new HashMap<>(payload);
        loggedPayload.remove("usuario");
        Log.w(TAG, "btnPlace: payload=" + loggedPayload);

        // The order row is inserted before the request is queued, so it exists as pending even if
        // no response ever comes back; its generated id is what the callbacks update.
        dbExecutor.execute(() -> {
            AppDatabase db = AppDatabase.getInstance(this);
            OrderEntity order = new OrderEntity();
            // sentAt, responseCode and lastError start empty and are filled only by the status
            // updates below.
            order.createdAt = System.currentTimeMillis();
            order.status = OrderEntity.STATUS_PENDING;
            order.total = totalFinal;
            order.payment = payment;
            order.payloadJson = new Gson().toJson(payload);
            order.sentAt = null;
            order.responseCode = null;
            order.lastError = null;

            long orderId = db.orderDao().insert(order);

            // The customer and delivery records are upserted with each order; the phone lookups
            // and restoreDeliveryFromDb read from these same tables on later visits.
            CustomerEntity ce = new CustomerEntity();
            ce.codigo = customer.codigo;
            ce.nombre = customer.nombre;
            ce.apellido = customer.apellido;
            ce.telefono = customer.telefono;
            ce.direccion = customer.direccion;
            ce.email = customer.email;
            ce.ruc = customer.ruc;
            ce.observacion = customer.observacion;
            ce.latitud = customer.latitud;
            ce.longitud = customer.longitud;
            db.customerDao().upsert(ce);

            Log.w(TAG, "btnPlace: customer saved (telefono=" + ce.telefono + ")");

            DeliveryEntity de = new DeliveryEntity();
            de.codigo = delivery.codigo;
            de.nombre = delivery.nombre;
            de.telefono = delivery.telefono;
            de.email = delivery.email;
            de.observacion = delivery.observacion;
            db.deliveryDao().upsert(de);

            Log.w(TAG, "btnPlace: delivery saved (telefono=" + de.telefono + ")");

            // The post is queued from the executor thread; Retrofit performs the call
            // asynchronously and reports through this callback, so this runnable ends right after
            // queuing.
            RetrofitClient.getApi().postPedido(payload).enqueue(new Callback<GenericResponse>() {
                @Override
                public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                    Log.w(TAG, "postPedido: code=" + response.code() + ", success=" + response.isSuccessful());

                    // Status writes go back through the single-thread executor, keeping database
                    // work off the callback's thread and ordered after the insert.
                    dbExecutor.execute(() -> {
                        // A 2xx response marks the order sent with a timestamp; any other code
                        // leaves it pending and records that code and an HTTP message, so a 500
                        // stores 500 and HTTP 500.
                        if (response.isSuccessful()) {
                            db.orderDao().updateStatus(orderId, OrderEntity.STATUS_SENT, System.currentTimeMillis(), response.code(), null);
                        } else {
                            db.orderDao().updateStatus(orderId, OrderEntity.STATUS_PENDING, null, response.code(), "HTTP " + response.code());
                        }
                    });

                    // On success the daily count is bumped and the cart cleared before finishing;
                    // on an HTTP error the form stays as it was, and tapping again inserts a new
                    // order row.
                    runOnUiThread(() -> {
                        if (response.isSuccessful()) {
                            Toast.makeText(CheckoutActivity.this, "Pedido enviado", Toast.LENGTH_SHORT).show();
                            incrementOrdersTodayCount();
                            CartManager.getInstance().clear();
                            finish();
                        } else {
                            if (btnPlace != null) {
                                btnPlace.setEnabled(true);
                            }
                            Toast.makeText(CheckoutActivity.this, "Error enviando pedido (" + response.code() + ")", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onFailure(Call<GenericResponse> call, Throwable t) {
                    Log.w(TAG, "postPedido: failure", t);

                    // No HTTP code exists on a failure, so it stays null; the error text is the
                    // throwable's message, which String.valueOf turns into the text null when the
                    // message is null.
                    dbExecutor.execute(() -> db.orderDao().updateStatus(orderId, OrderEntity.STATUS_PENDING, null, null, t == null ? "network" : String.valueOf(t.getMessage())));

                    runOnUiThread(() -> {
                        if (btnPlace != null) {
                            btnPlace.setEnabled(true);
                        }
                        Toast.makeText(CheckoutActivity.this, "Error de red enviando pedido", Toast.LENGTH_SHORT).show();
                    });
                }
            });
        });
    }

    private void incrementOrdersTodayCount() {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Locale.US keeps the digits ASCII; the date is taken in the device's default time zone,
        // so the day boundary is local midnight.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String today = sdf.format(Calendar.getInstance().getTime());

        String savedDate = sp.getString(KEY_ORDERS_TODAY_DATE, null);
        int count = 0;
        // A missing or different saved date starts the count at 0: a stored count of 3 from the
        // same day becomes 4, while any count from another day becomes 1.
        if (savedDate != null && savedDate.equals(today)) {
            count = sp.getInt(KEY_ORDERS_TODAY_COUNT, 0);
        }

        sp.edit()
                .putString(KEY_ORDERS_TODAY_DATE, today)
                .putInt(KEY_ORDERS_TODAY_COUNT, count + 1)
                .apply();
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and on every return to the screen, such as after the map picker
        // activity closes, so the labels follow the current cart total.
        super.onResume();
        updateTotals();

        updateRequiredBorders();
    }

    private void updateRequiredBorders() {
        // Only these five fields get the red border; apellido, email, ruc and the observation
        // fields are optional.
        updateRequiredBorder(etCustomerNombre, customerNombreNormalBackground);

        updateRequiredBorder(etCustomerTelefono, customerTelefonoNormalBackground);
        updateRequiredBorder(etCustomerDireccion, customerDireccionNormalBackground);

        updateRequiredBorder(etDeliveryNombre, deliveryNombreNormalBackground);
        updateRequiredBorder(etDeliveryTelefono, deliveryTelefonoNormalBackground);
    }

    private void updateRequiredBorder(EditText et, Drawable normalBackground) {
        if (et == null) {
            return;
        }

        // Blank after trimming counts as empty and gets the danger drawable; otherwise the saved
        // original background comes back, or bg_input when none was captured.
        boolean empty = TextUtils.isEmpty(getText(et));
        if (empty) {
            et.setBackgroundResource(R.drawable.bg_input_danger);
        } else {
            if (normalBackground != null) {
                et.setBackground(normalBackground);
            } else {
                et.setBackgroundResource(R.drawable.bg_input);
            }
        }
    }

    private void updateTotals() {
        // The subtotal is the cart total and the total adds the parsed delivery cost, so an empty
        // or unparsable cost field shows subtotal and total as equal.
        double subtotal = CartManager.getInstance().getTotal();

        DeliveryCost dc = buildDeliveryCost();
        int deliveryCost = dc.deliveryCost;

        double total = subtotal + deliveryCost;

        tvSubtotal.setText(CurrencyFormatter.formatGs(subtotal));
        tvTotal.setText(CurrencyFormatter.formatGs(total));

        updateDeliveryCostBorder();
    }

    private void updateDeliveryCostBorder() {
        if (etDeliveryCost == null) {
            return;
        }

        DeliveryCost dc = buildDeliveryCost();
        int value = dc.deliveryCost;

        // Zero, including an empty or unparsable field, gets the danger border; any other value,
        // negatives included, restores the normal one.
        if (value == 0) {
            etDeliveryCost.setBackgroundResource(R.drawable.bg_input_danger);
            return;
        }

        if (deliveryCostNormalBackground != null) {
            etDeliveryCost.setBackground(deliveryCostNormalBackground);
        } else {
            etDeliveryCost.setBackgroundResource(R.drawable.bg_input);
        }
    }

    private DeliveryCost buildDeliveryCost() {
        DeliveryCost dc = new DeliveryCost();
        // Parses the trimmed text as a whole number: 15000 gives 15000, while an empty field,
        // 15.000, 15000.5 or a number beyond int range all give 0.
        String raw = getText(etDeliveryCost);
        if (TextUtils.isEmpty(raw)) {
            dc.deliveryCost = 0;
            return dc;
        }
        try {
            dc.deliveryCost = Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            dc.deliveryCost = 0;
        }
        return dc;
    }

    private Customer buildCustomer() {
        String nombre = getText(etCustomerNombre);
        String apellido = getText(etCustomerApellido);
        String telefono = getText(etCustomerTelefono);
        String direccion = getText(etCustomerDireccion);
        String email = getText(etCustomerEmail);
        String ruc = getText(etCustomerRuc);
        String observacion = getText(etCustomerObservacion);

        // Only nombre, telefono and direccion are required, checked in that order; the first empty
        // one gets a Requerido error and null is returned, which the click handler takes as a
        // stop.
        if (TextUtils.isEmpty(nombre)) {
            etCustomerNombre.setError("Requerido");
            return null;
        }

        if (TextUtils.isEmpty(telefono)) {
            etCustomerTelefono.setError("Requerido");
            return null;
        }

        if (TextUtils.isEmpty(direccion)) {
            etCustomerDireccion.setError("Requerido");
            return null;
        }

        // Only the typed fields are filled here; the code, latitud and longitud are not set.
        Customer c = new Customer();
        c.nombre = nombre;
        c.apellido = apellido;
        c.telefono = telefono;
        c.direccion = direccion;
        c.email = email;
        c.ruc = ruc;
        c.observacion = observacion;
        return c;
    }

    private Delivery buildDelivery() {
        String nombre = getText(etDeliveryNombre);
        String telefono = getText(etDeliveryTelefono);
        String email = getText(etDeliveryEmail);
        String observacion = getText(etDeliveryObservacion);

        // Name, then phone, are required for the delivery contact; email and observation may be
        // empty strings.
        if (TextUtils.isEmpty(nombre)) {
            etDeliveryNombre.setError("Requerido");
            return null;
        }

        if (TextUtils.isEmpty(telefono)) {
            etDeliveryTelefono.setError("Requerido");
            return null;
        }

        Delivery d = new Delivery();
        d.nombre = nombre;
        d.telefono = telefono;
        d.email = email;
        d.observacion = observacion;
        return d;
    }

    private String getSelectedPayment() {
        // Returns null when there is no group, nothing is checked, or the checked id no longer
        // resolves; the click handler then asks for a payment method.
        if (rgPayment == null) {
            return null;
        }
        int selectedId = rgPayment.getCheckedRadioButtonId();
        if (selectedId == View.NO_ID) {
            return null;
        }
        RadioButton rb = findViewById(selectedId);
        if (rb == null) {
            return null;
        }
        Object tag = rb.getTag();
        // Buttons from populatePaymentRadioGroup carry the payment code as their tag; an Integer
        // tag is sent as its decimal string, and anything else falls back to the button's label.
        if (tag instanceof Integer) {
            return String.valueOf(tag);
        }
        return rb.getText() != null ? rb.getText().toString() : null;
    }

    private static String getText(EditText et) {
        // A missing view or text reads as an empty string, and surrounding spaces are trimmed, so
        // a field holding only spaces counts as empty everywhere it is checked.
        if (et == null || et.getText() == null) {
            return "";
        }
        return et.getText().toString().trim();
    }

    private void setupCustomerAutoLookup() {
        if (etCustomerTelefono == null) {
            return;
        }

        // Any edit of the phone clears the autofilled flag, so a lookup for a new number may fill
        // the form again.
        etCustomerTelefono.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                customerAutofilled = false;
            }
        });

        // The lookup runs when the phone field loses focus, not on each keystroke, and only for
        // non-empty text with no lookup already running.
        etCustomerTelefono.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                return;
            }
            String telefono = getText(etCustomerTelefono);
            if (telefono.isEmpty()) {
                return;
            }
            if (customerLookupInProgress) {
                return;
            }
            lookupCustomerAndAutofill(telefono);
        });
    }

    private void lookupCustomerAndAutofill(String telefono) {
        // The flag is raised on the UI thread before queuing and lowered in the UI callback, so it
        // covers the whole database round trip.
        customerLookupInProgress = true;
        dbExecutor.execute(() -> {
            CustomerEntity found = AppDatabase.getInstance(this).customerDao().findByTelefono(telefono);
            runOnUiThread(() -> {
                customerLookupInProgress = false;
                // When no stored customer has that phone, the form stays as it is.
                if (found == null) {
                    return;
                }
                Customer c = new Customer();
                // A stored null code becomes 0 for the Customer model.
                c.codigo = found.codigo != null ? found.codigo : 0;
                c.nombre = found.nombre;
                c.apellido = found.apellido;
                c.telefono = found.telefono;
                c.direccion = found.direccion;
                c.email = found.email;
                c.ruc = found.ruc;
                c.observacion = found.observacion;
                c.latitud = found.latitud;
                c.longitud = found.longitud;
                applyCustomerToForm(c, false);
            });
        });
    }

    /**
     * With force set, every customer field is overwritten. Without force, only empty fields are
     * filled, so anything the user typed is kept, and once the form is filled, later lookups are
     * ignored until the phone text changes and clears the flag.
     */
    private void applyCustomerToForm(Customer c, boolean force) {
        if (c == null) {
            return;
        }
        if (!force && customerAutofilled) {
            return;
        }
        if (etCustomerNombre != null && (force || getText(etCustomerNombre).isEmpty())) {
            etCustomerNombre.setText(c.nombre);
        }
        if (etCustomerApellido != null && (force || getText(etCustomerApellido).isEmpty())) {
            etCustomerApellido.setText(c.apellido);
        }
        if (etCustomerTelefono != null && (force || getText(etCustomerTelefono).isEmpty())) {
            etCustomerTelefono.setText(c.telefono);
        }
        if (etCustomerDireccion != null && (force || getText(etCustomerDireccion).isEmpty())) {
            etCustomerDireccion.setText(c.direccion);
        }
        if (etCustomerEmail != null && (force || getText(etCustomerEmail).isEmpty())) {
            etCustomerEmail.setText(c.email);
        }
        if (etCustomerRuc != null && (force || getText(etCustomerRuc).isEmpty())) {
            etCustomerRuc.setText(c.ruc);
        }
        if (etCustomerObservacion != null && (force || getText(etCustomerObservacion).isEmpty())) {
            etCustomerObservacion.setText(c.observacion);
        }
        // Set last because the setText calls above fire the phone watcher, which clears this flag;
        // setting it earlier would be undone.
        customerAutofilled = true;
    }

    private void setupDeliveryAutoLookup() {
        if (etDeliveryTelefono == null) {
            return;
        }

        etDeliveryTelefono.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                deliveryAutofilled = false;
            }
        });

        etDeliveryTelefono.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                return;
            }
            String telefono = getText(etDeliveryTelefono);
            if (telefono.isEmpty()) {
                return;
            }
            if (deliveryLookupInProgress) {
                return;
            }
            lookupDeliveryAndAutofill(telefono);
        });
    }

    private void restoreDeliveryFromDb() {
        // Prefills the delivery fields from the record getLast returns, forcing every field;
        // nothing happens when there is no such record.
        dbExecutor.execute(() -> {
            DeliveryEntity last = AppDatabase.getInstance(this).deliveryDao().getLast();
            runOnUiThread(() -> {
                if (last == null) {
                    return;
                }
                applyDeliveryToForm(last, true);
            });
        });
    }

    private void lookupDeliveryAndAutofill(String telefono) {
        deliveryLookupInProgress = true;
        dbExecutor.execute(() -> {
            DeliveryEntity found = AppDatabase.getInstance(this).deliveryDao().findByTelefono(telefono);
            runOnUiThread(() -> {
                deliveryLookupInProgress = false;
                if (found == null) {
                    return;
                }
                // Non-forced, so only empty delivery fields are filled, and a form already filled
                // is left alone.
                applyDeliveryToForm(found, false);
            });
        });
    }

    private void applyDeliveryToForm(DeliveryEntity d, boolean force) {
        if (d == null) {
            return;
        }
        if (!force && deliveryAutofilled) {
            return;
        }

        // A forced fill writes every field, empty values included, and marks the form filled.
        if (force) {
            if (etDeliveryNombre != null) {
                etDeliveryNombre.setText(d.nombre);
            }
            if (etDeliveryTelefono != null) {
                etDeliveryTelefono.setText(d.telefono);
            }
            if (etDeliveryEmail != null) {
                etDeliveryEmail.setText(d.email);
            }
            if (etDeliveryObservacion != null) {
                etDeliveryObservacion.setText(d.observacion);
            }
            // Set after the setText calls because writing the phone text fires the watcher that
            // clears this flag.
            deliveryAutofilled = true;
            return;
        }

        // A non-forced fill touches only fields that are blank after trimming.
        if (etDeliveryNombre != null && getText(etDeliveryNombre).isEmpty()) {
            etDeliveryNombre.setText(d.nombre);
        }
        if (etDeliveryTelefono != null && getText(etDeliveryTelefono).isEmpty()) {
            etDeliveryTelefono.setText(d.telefono);
        }
        if (etDeliveryEmail != null && getText(etDeliveryEmail).isEmpty()) {
            etDeliveryEmail.setText(d.email);
        }
        if (etDeliveryObservacion != null && getText(etDeliveryObservacion).isEmpty()) {
            etDeliveryObservacion.setText(d.observacion);
        }
        deliveryAutofilled = true;
    }

    private void loadFormasPago() {
        dbExecutor.execute(() -> {
            SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // Options are read for the company code in the login preferences, defaulting to 1 as
            // getUsuarioMap does, then handed to the UI thread.
            int codigoEmpresa = sp.getInt(KEY_CODIGO_EMPRESA, 1);
            List<FormaPago> formas = AppDatabase.getInstance(this).formaPagoDao().getByEmpresa(codigoEmpresa);
            runOnUiThread(() -> populatePaymentRadioGroup(formas));
        });
    }

    private void populatePaymentRadioGroup(List<FormaPago> formas) {
        // A null or empty list keeps whatever buttons the layout already placed in the group.
        if (rgPayment == null || formas == null || formas.isEmpty()) {
            return;
        }
        // Existing buttons are removed first, so only the stored options remain.
        rgPayment.removeAllViews();
        for (int i = 0; i < formas.size(); i++) {
            FormaPago fp = formas.get(i);
            RadioButton rb = new RadioButton(this);
            // A generated id lets getSelectedPayment find the checked button with findViewById.
            rb.setId(View.generateViewId());
            rb.setText(fp.tipo);
            rb.setTag(fp.codigo);
            // The first option is checked, so getSelectedPayment finds a choice as soon as the
            // options have loaded.
            if (i == 0) {
                rb.setChecked(true);
            }
            rgPayment.addView(rb);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow goes through the back dispatcher, so it leaves the screen the
        // same way the back button does.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
