/*
 * Shows the product catalog from the local database, but only when a saved login token exists;
 * otherwise it redirects to the login screen. Category and product reads run one at a time on a
 * background executor. Their results are copied into the lists the two adapters were built on,
 * then posted back to the main thread, where a pending-load counter drives a fading overlay.
 * Search text refilters the loaded products in memory and does not read the database again.
 * WorkManager runs a catalog sync once and then periodically, and each newly succeeded sync
 * triggers one reload of categories and all products.
 */
package py.com.emprendimientoscieloazul.deliveryapp.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import py.com.emprendimientoscieloazul.deliveryapp.R;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.AppDatabase;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.CategoryEntity;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.ProductEntity;
import py.com.emprendimientoscieloazul.deliveryapp.model.Category;
import py.com.emprendimientoscieloazul.deliveryapp.model.Product;
import py.com.emprendimientoscieloazul.deliveryapp.sync.SyncCatalogWorker;

public class HomeActivity extends AppCompatActivity implements CategoryAdapter.OnCategoryClickListener {
    private static final String TAG = "HomeActivity";
    /**
     * Preferences file holding the login token and user names; performLogout clears every key in
     * it.
     */
    private static final String PREFS_NAME = "auth";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_USERNAME = "user_username";
    private static final String KEY_ORDERS_TODAY_DATE = "orders_today_date";
    private static final String KEY_ORDERS_TODAY_COUNT = "orders_today_count";

    /**
     * Counts reads started by loadCategories or loadProducts whose results have not yet reached
     * the main thread. It is changed only on the main thread.
     */
    private int pendingLoads = 0;

    private DrawerLayout drawerLayout;
    private NavigationView navView;
    private ActionBarDrawerToggle drawerToggle;

    private View loadingOverlay;
    private EditText etSearchProducts;

    private RecyclerView rvCategories;
    private CategoryAdapter categoryAdapter;
    private RecyclerView rvProducts;
    private ProductAdapter productAdapter;

    /**
     * Last loaded product set, either all products or one category, before the search filter is
     * applied.
     */
    private final List<Product> productsBase = new ArrayList<>();
    /**
     * Shared with CategoryAdapter. After every load, index 0 holds the synthetic "Todas" entry
     * with id 0.
     */
    private final List<Category> categories = new ArrayList<>();
    /**
     * The list ProductAdapter was built on, so it is cleared and refilled in place and never
     * replaced.
     */
    private final List<Product> productsFiltered = new ArrayList<>();
    private String currentSearchQuery = "";

    private final int codigoEmpresa = 1;
    private final int codigoCaja = 1;


    /**
     * A single thread runs reads in submission order, and their main-thread posts arrive in that
     * order. If two category clicks come quickly, the later selection is applied last.
     */
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();

    /**
     * Both sync requests carry this tag, so the observer in scheduleCatalogSync sees one-time and
     * periodic runs alike.
     */
    private static final String TAG_CATALOG_SYNC = "catalog_sync";
    private static final String UNIQUE_CATALOG_SYNC_ONCE = "catalog_sync_once";
    private static final String UNIQUE_CATALOG_SYNC_PERIODIC = "catalog_sync_periodic";

    /** Ids of the succeeded syncs whose catalog has already been reloaded. */
    private final Set<UUID> reloadedSyncIds = new HashSet<>();

    /**
     * Returns the count stored for today. If the saved date is missing or from another day, it
     * resets the stored date to today and the count to 0, and returns 0. The US locale keeps the
     * formatted date in ASCII digits, so comparisons do not depend on the device language.
     */
    private static int getOrdersTodayCount(SharedPreferences sp) {
        if (sp == null) return 0;
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        String savedDate = sp.getString(KEY_ORDERS_TODAY_DATE, null);
        if (savedDate == null || !savedDate.equals(today)) {
            sp.edit()
                    .putString(KEY_ORDERS_TODAY_DATE, today)
                    .putInt(KEY_ORDERS_TODAY_COUNT, 0)
                    .apply();
            return 0;
        }
        return sp.getInt(KEY_ORDERS_TODAY_COUNT, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Throws if the menu item has no SearchView action view.
        Objects.requireNonNull(searchView).setQueryHint("Buscar productos...");
        searchView.setBackgroundColor(Color.WHITE);
        searchView.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_input));
        // Lets the expanded search field span the whole toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        EditText searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (searchEditText != null) {
            searchEditText.setTextColor(Color.BLACK);
            searchEditText.setHintTextColor(Color.GRAY);
        }
        // Submit and every keystroke both refilter productsBase in memory. Clearing the text
        // restores the full loaded list.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                currentSearchQuery = query;
                applyProductFilter();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                currentSearchQuery = newText;
                applyProductFilter();
                return true;
            }
        });
        // Opening search selects "Todas" and reloads every product, so the query searches the
        // whole catalog instead of one category. The stored query is reapplied when that load
        // arrives.
        searchView.setOnSearchClickListener(view -> {
            categoryAdapter.setSelectedPos(0);
            loadProducts(null);
            if (rvCategories != null)
                rvCategories.scrollToPosition(0);
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem cartItem = menu.findItem(R.id.action_cart);
        if (cartItem != null) {
            // Tints the icons white; each requireNonNull throws if its item has no icon.
            Objects.requireNonNull(cartItem.getIcon()).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            Objects.requireNonNull(searchItem.getIcon()).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home button first, opening or closing the drawer.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) return true;
        if (item.getItemId() == R.id.action_cart) {
            startActivity(new Intent(this, CartActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer instead of leaving the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }
        super.onBackPressed();
    }

    private void performLogout() {
        // Removes the token and user names, so the next onCreate check sends the user to login.
        // The task-clearing flags keep Back from returning here.
        SharedPreferences.Editor ed = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        ed.clear();
        ed.apply();
        Intent i = new Intent(this, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Lowercases with the ROOT locale so results do not depend on the device language, then trims
     * and collapses whitespace runs. For example, "  Pizza   GRANDE " becomes "pizza grande", and
     * null becomes "".
     */
    private static String normalize(String s) {
        if (s == null) return "";
        return s.toLowerCase(Locale.ROOT)
                .trim()
                .replaceAll("\\s+", " ");
    }

    /**
     * Shows the overlay only on the transition from 0 to 1 pending loads.
     */
    private void beginLoad() {
        pendingLoads++;
        if (pendingLoads == 1) showLoading(true);
    }

    /**
     * Clamped at 0 so an extra call cannot go negative. Example from onCreate: two loads raise the
     * counter to 2, the first delivery lowers it to 1 with the overlay kept, and the second
     * reaches 0 and hides it.
     */
    private void endLoad() {
        pendingLoads = Math.max(0, pendingLoads - 1);
        if (pendingLoads == 0) showLoading(false);
    }

    /**
     * Fades in or out over 150 ms. After hiding, alpha is reset to 1 once the view is GONE. Calls
     * that match the current visibility do nothing.
     */
    private void showLoading(boolean show) {
        if (loadingOverlay == null) return;
        if (show) {
            if (loadingOverlay.getVisibility() != View.VISIBLE) {
                loadingOverlay.setAlpha(0f);
                loadingOverlay.setVisibility(View.VISIBLE);
                loadingOverlay.animate().alpha(1f).setDuration(150).start();
            }
        } else {
            if (loadingOverlay.getVisibility() == View.VISIBLE) {
                loadingOverlay.animate()
                        .alpha(0f)
                        .setDuration(150)
                        .withEndAction(() -> {
                            loadingOverlay.setVisibility(View.GONE);
                            loadingOverlay.setAlpha(1f);
                        })
                        .start();
            }
        }
    }

    /**
     * Reads every category on the executor and copies non-null rows into model objects. A "Todas"
     * entry with id 0 is put first; onCategoryClick and loadProducts treat id 0 as no filter. The
     * list is replaced on the main thread and the selection reset to position 0.
     */
    private void loadCategories() {
        beginLoad();

        dbExecutor.execute(() -> {
            List<CategoryEntity> entities = AppDatabase.getInstance(this).categoryDao().getAll();
            List<Category> list = new ArrayList<>();
            if (entities != null) {
                for (CategoryEntity ce : entities) {
                    if (ce == null) continue;
                    Category c = new Category();
                    c.id = ce.id;
                    c.name = ce.name;
                    c.color = ce.color;
                    c.visible = ce.visible;
                    c.imageUrl = ce.imageUrl;
                    list.add(c);
                }
            }

            Category all = new Category();
            all.id = 0;
            all.name = "Todas";
            list.add(0, all);

            runOnUiThread(() -> {
                categories.clear();
                categories.addAll(list);
                if (categoryAdapter != null) {
                    categoryAdapter.setSelectedPos(0);
                    categoryAdapter.notifyDataSetChanged();
                }
                endLoad();
            });
        });
    }

    /**
     * Takes the first letter of each whitespace-separated word, lowercased; "big red box" gives
     * "brb". Blank input gives "".
     */
    private static String initialsOf(String name) {
        if (name == null) return "";
        String[] parts = name.trim().toLowerCase(Locale.ROOT).split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts)
            if (p != null && !p.isEmpty()) sb.append(p.charAt(0));
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String token = sp.getString(KEY_TOKEN, null);
        // Runs before setContentView and returns early, so no views or adapters are created on
        // this path.
        if (token == null || token.trim().isEmpty()) {
            Intent i = new Intent(this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        setContentView(R.layout.activity_home);

        // Throws if the theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).setSubtitle("Carta");

        drawerLayout = findViewById(R.id.drawerLayout);
        navView = findViewById(R.id.navView);
        loadingOverlay = findViewById(R.id.loadingOverlay);

        rvCategories = findViewById(R.id.rvCategories);
        rvProducts = findViewById(R.id.rvProducts);
        updateDrawerHeader();

        if (drawerLayout != null && getSupportActionBar() != null) {
            drawerToggle = new ActionBarDrawerToggle(
                    this,
                    drawerLayout,
                    R.string.app_name,
                    R.string.app_name
            );
            drawerLayout.addDrawerListener(drawerToggle);
            // Refreshes the header each time the drawer opens, so the name and order count stay
            // current.
            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    updateDrawerHeader();
                }
            });
            // Aligns the hamburger icon with the drawer's current open state.
            drawerToggle.syncState();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (navView != null) {
            // Handles the history and logout items. Any other item only closes the drawer and
            // returns false, so it is not shown as selected.
            navView.setNavigationItemSelectedListener(item -> {
                if (item.getItemId() == R.id.nav_orders_history) {
                    startActivity(new Intent(this, OrdersHistoryActivity.class));
                    if (drawerLayout != null) drawerLayout.closeDrawer(Gravity.START);
                    return true;
                } else if (item.getItemId() == R.id.nav_logout) {
                    performLogout();
                    if (drawerLayout != null) drawerLayout.closeDrawer(Gravity.START);
                    return true;
                }
                if (drawerLayout != null) drawerLayout.closeDrawer(Gravity.START);
                return false;
            });
        }
        categoryAdapter = new CategoryAdapter(categories, this);

        // Passes product fields as extras. A null price is sent as 0.0 and a null
        // prop_fraccionable as 0. The category name comes from the currently loaded categories and
        // is null if no entry matches.
        productAdapter = new ProductAdapter(productsFiltered, product -> {
            if (product == null) return;
            Intent intent = new Intent(this, ProductDetailActivity.class);
            intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, product.id);
            intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT_NAME, product.name);
            intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT_PRICE, product.price == null ? 0.0 : product.price.doubleValue());
            intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT_CATEGORY_ID, product.categoryId);

            String categoryName = null;
            for (Category c : categories) {
                if (c != null && c.id == product.categoryId) {
                    categoryName = c.name;
                    break;
                }
            }
            intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT_CATEGORY_NAME, categoryName);

            intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT_IMAGE_URL, product.imageUrl);
            intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT_FRACCIONABLE, product.prop_fraccionable == null ? 0 : product.prop_fraccionable.intValue());

            startActivity(intent);
        }, categoryId -> {
            if (categoryId == 0) return null;
            for (Category c : categories) {
                if (c != null && c.id == categoryId) return c.name;
            }
            return null;
        });


        if (rvCategories != null) {
            rvCategories.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            rvCategories.setAdapter(categoryAdapter);
        }
        if (rvProducts != null) {
            // Products are laid out in a two-column grid.
            rvProducts.setLayoutManager(new GridLayoutManager(this, 2));
            rvProducts.setAdapter(productAdapter);
        }

        // Both loads are counted, so the overlay stays up until both have been delivered.
        loadCategories();
        loadProducts(null);
        scheduleCatalogSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the header when returning from other screens, such as after placing an order.
        updateDrawerHeader();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reads still queued finish first; the thread then ends.
        dbExecutor.shutdown();
    }

    /**
     * Shows the stored name, or the username if the name is blank or missing. The order total is
     * read on the executor and written back on the main thread.
     */
    private void updateDrawerHeader() {
        if (navView == null) return;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        View header = navView.getHeaderView(0);
        if (header == null) return;
        TextView tvName = header.findViewById(R.id.tvActiveUserName);
        TextView tvOrdersToday = header.findViewById(R.id.tvOrdersToday);
        String name = sp.getString(KEY_USER_NAME, "");
        if (name == null) name = "";
        if (name.trim().isEmpty()) {
            String username = sp.getString(KEY_USER_USERNAME, "");
            name = username == null ? "" : username;
        }
        if (tvName != null) tvName.setText(name);
        if (tvOrdersToday != null) {
            dbExecutor.execute(() -> {
                int ordersCount = AppDatabase.getInstance(this).orderDao().getCount();
                runOnUiThread(() -> tvOrdersToday.setText("Pedidos históricos: " + ordersCount));
            });
        }
    }

    private void loadProducts(Integer categoryId) {
        beginLoad();
        // Both null and 0 (the "Todas" id) mean every product. For example, loadProducts(0) reads
        // getAll and loadProducts(3) reads getByCategoryId(3).
        final Integer filterCategoryId = (categoryId == null || categoryId == 0) ? null : categoryId;
        dbExecutor.execute(() -> {
            List<ProductEntity> entities;
            if (filterCategoryId == null) {
                entities = AppDatabase.getInstance(this).productDao().getAll();
            } else {
                entities = AppDatabase.getInstance(this).productDao().getByCategoryId(filterCategoryId);
            }
            List<Product> list = new ArrayList<>();
            if (entities != null) {
                for (ProductEntity pe : entities) {
                    if (pe == null) continue;
                    Product p = new Product();
                    p.id = pe.id;
                    p.name = pe.name;
                    p.description = pe.description;
                    p.price = pe.price;
                    p.imageUrl = pe.imageUrl;
                    p.categoryId = pe.categoryId;
                    p.active = pe.active;
                    p.prop_fraccionable = pe.prop_fraccionable;
                    p.prop_cantidad_minima = pe.prop_cantidad_minima;
                    list.add(p);
                }
            }

            // Replaces the base list and then reapplies the current query, so switching category
            // keeps the typed search.
            runOnUiThread(() -> {
                productsBase.clear();
                productsBase.addAll(list);
                applyProductFilter();
                endLoad();
            });
        });
    }

    @Override
    public void onCategoryClick(Category category) {
        if (category == null) return;
        // The "Todas" entry is passed as null, so all products are loaded.
        loadProducts(category.id == 0 ? null : category.id);
    }

    /**
     * Both requests need a connected network. A failed one-time run retries with exponential
     * backoff starting at 10 seconds, and the periodic run repeats every 6 hours. With KEEP, a new
     * launch leaves an unfinished one-time request or an existing periodic schedule in place
     * instead of adding a duplicate.
     */
    private void scheduleCatalogSync() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest once = new OneTimeWorkRequest.Builder(SyncCatalogWorker.class)
                .addTag(TAG_CATALOG_SYNC)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000, TimeUnit.MILLISECONDS)
                .build();

        WorkManager.getInstance(this).enqueueUniqueWork(
                UNIQUE_CATALOG_SYNC_ONCE,
                ExistingWorkPolicy.KEEP,
                once
        );

        PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(
                SyncCatalogWorker.class,
                6, TimeUnit.HOURS
        ).addTag(TAG_CATALOG_SYNC).setConstraints(constraints).build();

        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                UNIQUE_CATALOG_SYNC_PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                periodic
        );

        // The observer follows this activity's lifecycle. When tagged work newly succeeds,
        // categories and all products are reloaded from the database, once for that run; a
        // finished run still listed is not reloaded again when other tagged work changes state.
        WorkManager.getInstance(this).getWorkInfosByTagLiveData(TAG_CATALOG_SYNC).observe(this, workInfos -> {
            if (workInfos == null) return;
            for (WorkInfo workInfo : workInfos) {
                // add returns true only for an id not seen before, so the same check also records
                // it. The set lives with this activity instance, so after re-creation a success
                // that is still listed triggers one more reload. The break means one reload covers
                // a single emission.
                if (workInfo != null && workInfo.getState() == WorkInfo.State.SUCCEEDED
                        && reloadedSyncIds.add(workInfo.getId())) {
                    loadCategories();
                    loadProducts(null);
                    break;
                }
            }
        });
    }

    /**
     * A product matches when every query word appears somewhere in its normalized name; only the
     * name is searched. Example: "piz gra" matches "Pizza Grande" but not "Pizza Chica". An empty
     * query copies the whole base list.
     */
    private void applyProductFilter() {
        String query = normalize(currentSearchQuery);
        productsFiltered.clear();
        if (TextUtils.isEmpty(query)) {
            productsFiltered.addAll(productsBase);
            if (productAdapter != null) productAdapter.notifyDataSetChanged();
            return;
        }
        // Normalized text has single spaces and no edges, so each token is one non-empty word.
        String[] tokens = query.split("\\s+");
        for (Product p : productsBase) {
            if (p == null) continue;
            String normalizedName = normalize(p.name);
            boolean matches = true;
            for (String token : tokens) {
                if (token == null || token.isEmpty()) continue;
                if (!normalizedName.contains(token)) {
                    matches = false;
                    break;
                }
            }
            if (matches) productsFiltered.add(p);
        }
        if (productAdapter != null) productAdapter.notifyDataSetChanged();
    }
}
