/*
 * Shows the shared cart held by CartManager and keeps the total, the half-portion warning and the
 * empty-state views in step with it. CartAdapter calls updateTotal after each plus, minus or
 * remove, and onResume repeats the refresh whenever the screen comes back. Checkout is blocked
 * while the fraccionable quantities add up to an odd half. The class also holds a routine that
 * builds an order payload from the cart items, the last stored customer and delivery rows, and the
 * user data in preferences, then posts it through Retrofit from a background thread.
 */
package py.com.emprendimientoscieloazul.deliveryapp.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import py.com.emprendimientoscieloazul.deliveryapp.R;
import py.com.emprendimientoscieloazul.deliveryapp.api.RetrofitClient;
import py.com.emprendimientoscieloazul.deliveryapp.data.CartManager;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.AppDatabase;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.CustomerEntity;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.DeliveryEntity;
import py.com.emprendimientoscieloazul.deliveryapp.model.CartItem;
import py.com.emprendimientoscieloazul.deliveryapp.model.GenericResponse;
import py.com.emprendimientoscieloazul.deliveryapp.util.CurrencyFormatter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CartActivity extends AppCompatActivity {

    private RecyclerView rvCart;
    private TextView tvTotal;
    private TextView tvFraccionableWarning;
    private Button btnCheckout;
    private Button btnClearCart;
    private View emptyCartState;
    private View summarySection;
    private Button btnEmptyContinue;

    private CartAdapter adapter;

    private static final String TAG = "CartActivity";

    private static final String PREFS_NAME = "auth";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_USERNAME = "user_username";
    private static final String KEY_CODIGO_EMPRESA = "codigo_empresa";

    /**
     * One background thread handles the Room reads, which keeps database access off the main
     * thread and runs queued tasks in the order they were submitted.
     */
    private final Executor dbExecutor =
            Executors.newSingleThreadExecutor();


    // Flag para evitar el doble envío del pedido
    private boolean pedidoEnviado = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle("Carrito");
        }

        rvCart = findViewById(R.id.rvCart);
        tvTotal = findViewById(R.id.tvTotal);
        tvFraccionableWarning = findViewById(R.id.tvFraccionableWarning);
        btnCheckout = findViewById(R.id.btnCheckout);
        btnClearCart = findViewById(R.id.btnClearCart);
        emptyCartState = findViewById(R.id.emptyCartState);
        summarySection = findViewById(R.id.summarySection);
        btnEmptyContinue = findViewById(R.id.btnEmptyContinue);

        rvCart.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reads the same CartManager singleton that the rest of the screen uses, and
        // this::updateTotal is the callback it fires after every change.
        adapter = new CartAdapter(CartManager.getInstance(), this::updateTotal);
        rvCart.setAdapter(adapter);

        updateTotal();
        updateEmptyState();

        if (btnCheckout != null) {
            btnCheckout.setOnClickListener(v -> {
                // updateFraccionableWarning already disables the button in this state, and the
                // click handler checks again before opening checkout.
                if (hasUnpairedFraccionableHalves()) {
                    Toast.makeText(this, "Hay productos fraccionados sin par (0.5). Agregá otro 0.5.", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent it = new Intent(this, CheckoutActivity.class);
                startActivity(it);
            });
        }

        if (btnClearCart != null) {
            btnClearCart.setOnClickListener(v -> {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.cart_clear_confirm_title)
                        .setMessage(R.string.cart_clear_confirm_message)
                        .setPositiveButton(R.string.cart_clear_confirm_yes, (dialog, which) -> {
                            // Clearing the singleton empties the cart for every screen.
                            // updateTotal then also hides the list and summary through
                            // updateEmptyState.
                            CartManager.getInstance().clear();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            updateTotal();
                            Toast.makeText(this, "Carrito vacío", Toast.LENGTH_SHORT).show();
                        })
                        .setNegativeButton(R.string.cart_clear_confirm_no, null)
                        .show();
            });
        }

        if (btnEmptyContinue != null) {
            btnEmptyContinue.setOnClickListener(v -> finish());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Sending the up arrow through the back dispatcher makes it behave the same as the
            // system back action.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refrescar UI cuando volvemos a Cart (por ejemplo desde Checkout)
        if (adapter != null) adapter.notifyDataSetChanged();
        updateTotal();
        updateEmptyState();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // This only logs. The order is not sent from here when the activity finishes.
        if (isFinishing()) {
            Log.w(TAG, "onStop: isFinishing=true (no enviarPedidoAlCerrar; se envía desde CheckoutActivity)");
        }
    }

    private void enviarPedidoAlCerrar() {
        // evita doble envío
        if (pedidoEnviado) {
            Log.w(TAG, "enviarPedidoAlCerrar: pedido ya fue enviado (skip)");
            return;
        }
        // The flag is raised before the empty-cart check. Any call, even one that finds the cart
        // empty, uses up the single send allowed for this activity instance.
        pedidoEnviado = true;

        List<CartItem> items = CartManager.getInstance().getItems();
        if (items == null || items.isEmpty()) {
            Log.w(TAG, "enviarPedidoAlCerrar: carrito vacío (skip)");
            return;
        }

        // The total comes from CartManager instead of being summed from the detail, so skipped
        // null items do not change it.
        final double total = CartManager.getInstance().getTotal();

        // Construimos el detalle ANTES de ir a background
        List<Map<String, Object>> detalle = new ArrayList<>();
        // Each valid item becomes a map with product_id, nombre, precio and cantidad. Items
        // without a product are left out of the detail.
        for (CartItem ci : items) {
            if (ci == null || ci.product == null) {
                Log.w(TAG, "enviarPedidoAlCerrar: item nulo o sin producto (skip)");
                continue;
            }
            Map<String, Object> it = new HashMap<>();
            it.put("product_id", ci.product.id);
            it.put("nombre", ci.product.name);
            it.put("precio", ci.product.price);
            it.put("cantidad", ci.quantity);
            detalle.add(it);
        }

        Log.w(TAG, "enviarPedidoAlCerrar: items=" + items.size() + ", detalle=" + detalle.size() + ", total=" + total);

        // Room queries must not run on the main thread, so the two lookups and the call setup run
        // on dbExecutor.
        dbExecutor.execute(() -> {
            AppDatabase db = AppDatabase.getInstance(CartActivity.this);
            // getLast supplies the most recently saved customer and delivery rows. Either may be
            // null, and the map helpers turn null into an empty map.
            CustomerEntity customer = db.customerDao().getLast();
            DeliveryEntity delivery = db.deliveryDao().getLast();

            Log.w(TAG, "enviarPedidoAlCerrar: customer=" + (customer == null ? "null" : "ok")
                    + ", delivery=" + (delivery == null ? "null" : "ok")
                    + ", usuario.user_id=" + getUsuarioMap().get("user_id"));

            // The payload always carries the keys total, items, cliente, delivery and usuario,
            // although cliente and delivery may be empty maps.
            Map<String, Object> payload = new HashMap<>();
            payload.put("total", total);
            payload.put("items", detalle);
            payload.put("cliente", toCustomerMap(customer));
            payload.put("delivery", toDeliveryMap(delivery));
            payload.put("usuario", getUsuarioMap());

            // El payload incluye el token del usuario: solo se registran las claves
            Log.w(TAG, "enviarPedidoAlCerrar: payload keys=" + payload.keySet());


            // enqueue returns at once, and both callbacks only log, so the screen shows nothing
            // about success or failure.
            RetrofitClient.getApi().postPedido(payload).enqueue(new Callback<GenericResponse>() {
                @Override
                public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                    Log.w(TAG, "Pedido enviado: code=" + response.code() + ", success=" + response.isSuccessful());
                }

                @Override
                public void onFailure(Call<GenericResponse> call, Throwable t) {
                    Log.w(TAG, "Error enviando pedido", t);
                }
            });
        });
    }

    /**
     * Builds the usuario map from the auth preferences. Missing values become null strings,
     * user_id 0 and codigo_empresa 1.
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
     * Copies the customer row's fields under the API key names. A null row gives an empty map
     * instead of null, so the payload key is always set.
     */
    private static Map<String, Object> toCustomerMap(CustomerEntity c) {
        Map<String, Object> m = new HashMap<>();
        if (c == null) return m;
        m.put("id", c.id);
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
     * Follows the same pattern as toCustomerMap for the delivery row, with fewer fields.
     */
    private static Map<String, Object> toDeliveryMap(DeliveryEntity d) {
        Map<String, Object> m = new HashMap<>();
        if (d == null) return m;
        m.put("id", d.id);
        m.put("codigo", d.codigo);
        m.put("nombre", d.nombre);
        m.put("telefono", d.telefono);
        m.put("email", d.email);
        m.put("observacion", d.observacion);
        return m;
    }

    /**
     * This is the single refresh point, called by the adapter callback, the clear dialog and
     * onResume. It reformats the total, then recomputes the warning and the empty state.
     */
    private void updateTotal() {
        double total = CartManager.getInstance().getTotal();
        tvTotal.setText(CurrencyFormatter.formatGs(total));
        updateFraccionableWarning();
        updateEmptyState();
    }

    /**
     * Shows the warning and disables and dims the checkout button (alpha 0.7) exactly when the
     * fraccionable halves do not pair up.
     */
    private void updateFraccionableWarning() {
        boolean hasIssue = hasUnpairedFraccionableHalves();
        if (tvFraccionableWarning != null) {
            tvFraccionableWarning.setVisibility(hasIssue ? View.VISIBLE : View.GONE);
        }
        if (btnCheckout != null) {
            btnCheckout.setEnabled(!hasIssue);
            btnCheckout.setAlpha(hasIssue ? 0.7f : 1.0f);
        }
    }

    /**
     * Adds up the quantities of items whose product has prop_fraccionable equal to 1, and returns
     * true when that sum, rounded to the nearest half, ends in .5. For example, 0.5 + 1.0 gives
     * 1.5, which returns true. 0.5 + 0.5 gives 1.0, which returns false.
     */
    private boolean hasUnpairedFraccionableHalves() {
        List<CartItem> items = CartManager.getInstance().getItems();
        if (items == null || items.isEmpty()) return false;

        double sum = 0.0;
        for (CartItem ci : items) {
            if (ci == null || ci.product == null) continue;
            Integer flag = ci.product.prop_fraccionable;
            if (flag != null && flag == 1) {
                // Fraccionable: sumar su cantidad
                sum += ci.quantity;
            }
        }

        // Rounding to the nearest half absorbs floating-point error. Math.round rounds ties up, so
        // a sum of 1.25 becomes round(2.5) = 3, then 1.5, and counts as an odd half.
        double rounded = Math.round(sum * 2.0) / 2.0;
        double frac = Math.abs(rounded - Math.floor(rounded));
        // The tolerance compares the fraction with 0.5 without relying on exact double equality.
        return Math.abs(frac - 0.5) < 0.0001;
    }

    /**
     * A null or empty item list hides the list and the summary and shows the empty-state view.
     * Each view is null-checked before use.
     */
    private void updateEmptyState() {
        List<CartItem> items = CartManager.getInstance().getItems();
        boolean isEmpty = (items == null || items.isEmpty());

        if (rvCart != null) {
            rvCart.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
        if (emptyCartState != null) {
            emptyCartState.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
        if (summarySection != null) {
            summarySection.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }
}
