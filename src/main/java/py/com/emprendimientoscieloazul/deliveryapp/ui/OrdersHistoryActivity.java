/*
 * Shows the locally stored orders in a RecyclerView. The rows are read from Room on a single
 * worker thread and handed to the UI thread, which replaces the adapter's list and notifies it.
 * Afterwards either the list or an empty-state message is visible, depending on whether any rows
 * came back. The rows keep the order the DAO returns them in.
 */
package py.com.emprendimientoscieloazul.deliveryapp.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import py.com.emprendimientoscieloazul.deliveryapp.R;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.AppDatabase;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.OrderEntity;

/**
 * Lists the stored orders, newest first.
 */
public class OrdersHistoryActivity extends AppCompatActivity {

    /**
     * Room refuses queries on the main thread, so the read runs here.
     */
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    /**
     * This list is the adapter's backing list. It is changed only on the UI thread and then the
     * adapter is notified.
     */
    private final List<OrderEntity> orders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_history);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle("Pedidos históricos");
        }

        RecyclerView rvOrders = findViewById(R.id.rvOrders);
        TextView tvEmpty = findViewById(R.id.tvEmpty);
        OrdersHistoryAdapter adapter = new OrdersHistoryAdapter(orders);
        rvOrders.setLayoutManager(new LinearLayoutManager(this));
        rvOrders.setAdapter(adapter);

        dbExecutor.execute(() -> {
            List<OrderEntity> list = AppDatabase.getInstance(this).orderDao().getAll();
            runOnUiThread(() -> {
                // Clearing before adding replaces the contents instead of appending a second copy.
                orders.clear();
                orders.addAll(list);
                adapter.notifyDataSetChanged();
                // After the read, exactly one of the empty message and the list is visible.
                tvEmpty.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
                rvOrders.setVisibility(orders.isEmpty() ? View.GONE : View.VISIBLE);
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A read still running finishes first; the thread then ends.
        dbExecutor.shutdown();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
