/*
 * Exercises the logged-in home screen and the screens it opens against the stub API: the synced
 * catalog, category chips, search, product detail into cart and checkout, cart buttons and order
 * history. setUp resets the app, starts the stub, logs in, builds HomeActivity and waits until the
 * catalog sync has filled both lists; tearDown stops the stub. A failing sync is made by stopping
 * the stub and enqueueing SyncCatalogWorker, then waiting until WorkManager has run it once and
 * queued it again. Helpers click a category chip, find a product's grid position and click a
 * button inside a cart line, each waiting for the view holder first.
 */
package py.com.emprendimientoscieloazul.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiStubServer;
import py.com.emprendimientoscieloazul.deliveryapp.data.CartManager;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.OrderEntity;
import py.com.emprendimientoscieloazul.deliveryapp.sync.SyncCatalogWorker;
import py.com.emprendimientoscieloazul.deliveryapp.ui.CartActivity;
import py.com.emprendimientoscieloazul.deliveryapp.ui.CheckoutActivity;
import py.com.emprendimientoscieloazul.deliveryapp.ui.HomeActivity;
import py.com.emprendimientoscieloazul.deliveryapp.ui.OrdersHistoryActivity;
import py.com.emprendimientoscieloazul.deliveryapp.ui.ProductDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Started in setUp; some tests stop it early so that the next sync fails.
     */
    private ApiStubServer stub;
    /**
     * Built in setUp and shared with the views below by the tests and helpers.
     */
    private HomeActivity home;
    private RecyclerView rvProducts;
    private RecyclerView rvCategories;

    @Before
    public void setUp() throws Exception {
        AppHost.resetApp();
        stub = AppHost.startStub();
        AppHost.logIn();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        rvProducts = home.findViewById(R.id.rvProducts);
        rvCategories = home.findViewById(R.id.rvCategories);
        // The catalog sync fills Room, then Home reloads: company 1 has 13 products, 11 categories.
        AppHost.idleUntil(() -> rvProducts.getAdapter().getItemCount() == 13 && rvCategories.getAdapter().getItemCount() == 12);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void syncedCatalogIsShownAndAFailedDownloadKeepsItAndRetries() throws Exception {
        // Room holds the 13 synced products and company 1's three payment forms.
        assertEquals(13, (int) AppHost.onDbThread(() -> AppHost.db().productDao().getAll().size()));
        assertEquals(3, (int) AppHost.onDbThread(() -> AppHost.db().formaPagoDao().getByEmpresa(1).size()));
        String grid = AppHost.texts(rvProducts);
        // Each grid card reads name, category and price in Gs., with a dot for thousands.
        assertTrue(grid, grid.contains("Coca Cola 2 litros\nGaseosas\n16.000 Gs."));
        // The chip list starts with Todas, which is why it holds one more entry than there are
        // synced categories.
        assertTrue(AppHost.texts(rvCategories).startsWith("Todas\nBebidas con alcohol\n"));

        // With the stub down the new sync fails and is queued for retry, while the 13 stored
        // products are kept.
        stub.stop();
        OneTimeWorkRequest again = OneTimeWorkRequest.from(SyncCatalogWorker.class);
        enqueueAndAwaitRetry(again);
        assertEquals(13, (int) AppHost.onDbThread(() -> AppHost.db().productDao().getAll().size()));
    }

    @Test
    public void categoryChipShowsThatCategoryAndTodasShowsAll() throws Exception {
        // Chip 4 holds the two burgers; chip 0 is Todas.
        clickCategory(4);
        AppHost.idleUntil(() -> rvProducts.getAdapter().getItemCount() == 2);
        String grid = AppHost.texts(rvProducts);
        assertTrue(grid, grid.contains("Hamburguesa Clásica") && grid.contains("Lomito Árabe"));

        // A sync that fails brings nothing new, so the chosen category stays on screen.
        stub.stop();
        enqueueAndAwaitRetry(new OneTimeWorkRequest.Builder(SyncCatalogWorker.class).addTag("catalog_sync").build());
        // No count change is awaited here, so the test idles about half a second, then checks that
        // the filter still shows 2.
        long settled = System.currentTimeMillis() + 500;
        AppHost.idleUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(2, rvProducts.getAdapter().getItemCount());

        clickCategory(0);
        AppHost.idleUntil(() -> rvProducts.getAdapter().getItemCount() == 13);
    }

    @Test
    public void searchGoesBackToTodasAndMatchesEveryWordInAnyOrder() throws Exception {
        clickCategory(4);
        AppHost.idleUntil(() -> rvProducts.getAdapter().getItemCount() == 2);

        // The SearchView starts collapsed, so its search button is clicked to expand it before a
        // query is set.
        SearchView search = AppHost.find(home.getWindow().getDecorView(), SearchView.class);
        search.findViewById(androidx.appcompat.R.id.search_button).performClick();
        // Words match regardless of case, order or extra spaces: quesos and PIZZA together match
        // only Pizza Cuatro Quesos.
        search.setQuery("quesos  PIZZA", false);
        AppHost.idleUntil(() -> rvProducts.getAdapter().getItemCount() == 1);
        assertTrue(AppHost.texts(rvProducts).startsWith("Pizza Cuatro Quesos\n"));

        // pizza alone gives 5, more than the 2 products of chip 4, so the search covers all
        // categories instead of the chosen one.
        search.setQuery("pizza", false);
        AppHost.idleUntil(() -> rvProducts.getAdapter().getItemCount() == 5);
    }

    @Test
    public void detailAddsToTheCartAndAnOddHalfBlocksCheckout() throws Exception {
        // Pizza Napolitana is product 101, a fraccionable one; its position is found by scrolling
        // the grid.
        rvProducts.findViewHolderForAdapterPosition(indexOfProduct("Pizza Napolitana")).itemView.performClick();
        ProductDetailActivity detail = AppHost.followStarted();
        TextView qty = detail.findViewById(R.id.tvDetailQty);
        // Minus goes down to 0,50 and stops there; the detail shows the quantity with a decimal
        // comma.
        AppHost.click(detail, R.id.btnDetailMinus);
        assertEquals("0,50", qty.getText().toString());
        AppHost.click(detail, R.id.btnDetailMinus);
        assertEquals("0,50", qty.getText().toString());
        // Adding closes the detail and stores 0.5 in the cart.
        AppHost.click(detail, R.id.btnAddToCart);
        assertTrue(detail.isFinishing());
        assertEquals(0.5, CartManager.getInstance().getItems().get(0).quantity, 0.0001);
        assertEquals(101, CartManager.getInstance().getItems().get(0).product.id);

        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_cart));
        CartActivity cart = AppHost.followStarted();
        // An odd half shows the warning and disables checkout.
        assertEquals(View.VISIBLE, cart.findViewById(R.id.tvFraccionableWarning).getVisibility());
        assertFalse(cart.findViewById(R.id.btnCheckout).isEnabled());

        RecyclerView rvCart = cart.findViewById(R.id.rvCart);
        // Two plus taps take 0.5 to 1.5, priced 45000 x 1.5 = 67500; the cart line shows the
        // quantity with a decimal point.
        clickInLine(rvCart, 0, R.id.btnCartPlus);
        clickInLine(rvCart, 0, R.id.btnCartPlus);
        AppHost.idleUntil(() -> rvCart.findViewHolderForAdapterPosition(0) != null);
        assertTrue(AppHost.texts(rvCart).startsWith("Pizza Napolitana\n45.000 Gs.\n67.500 Gs.\n-\n1.5\n+"));
        // A third tap makes 2.0, a whole number, so the warning hides and checkout opens
        // CheckoutActivity.
        clickInLine(rvCart, 0, R.id.btnCartPlus);
        assertEquals(View.GONE, cart.findViewById(R.id.tvFraccionableWarning).getVisibility());
        AppHost.click(cart, R.id.btnCheckout);
        assertTrue(AppHost.followStarted() instanceof CheckoutActivity);
    }

    @Test
    public void cartButtonsChangeTheLinesAndTheTotalAndClearAsksFirst() throws Exception {
        // Lines: 40000 x 1 + 10000 x 1 = 50000.
        CartManager.getInstance().addProduct(DataRulesTest.product(1, 40000.0, 1), 1);
        CartManager.getInstance().addProduct(DataRulesTest.product(2, 10000.0, 0), 1);
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        RecyclerView rvCart = cart.findViewById(R.id.rvCart);
        TextView total = cart.findViewById(R.id.tvTotal);
        assertEquals("50.000 Gs.", total.getText().toString());

        // Plus on the soda adds 10000, making 60000; minus on the fraccionable line takes it from
        // 1 to 0.5, so 20000 + 20000 = 40000 and the warning appears.
        clickInLine(rvCart, 1, R.id.btnCartPlus);
        assertEquals("60.000 Gs.", total.getText().toString());
        clickInLine(rvCart, 0, R.id.btnCartMinus);
        assertEquals("40.000 Gs.", total.getText().toString());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.tvFraccionableWarning).getVisibility());
        clickInLine(rvCart, 0, R.id.btnCartRemove);
        assertEquals("20.000 Gs.", total.getText().toString());
        assertEquals(1, rvCart.getAdapter().getItemCount());

        // Clear asks first: the negative button keeps the cart, the positive one empties it and
        // swaps the summary for the empty state, whose button closes the screen.
        AppHost.click(cart, R.id.btnClearCart);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idleUntil(() -> !confirm.isShowing());
        assertEquals(1, CartManager.getInstance().getItems().size());
        AppHost.click(cart, R.id.btnClearCart);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> CartManager.getInstance().getItems().isEmpty());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.emptyCartState).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.summarySection).getVisibility());
        AppHost.click(cart, R.id.btnEmptyContinue);
        assertTrue(cart.isFinishing());
    }

    @Test
    public void ordersHistoryShowsTheOrdersOrSaysThereAreNone() throws Exception {
        NavigationView nav = home.findViewById(R.id.navView);
        // The drawer item opens the history; with no orders yet it shows the empty text.
        nav.getMenu().performIdentifierAction(R.id.nav_orders_history, 0);
        OrdersHistoryActivity empty = AppHost.followStarted();
        AppHost.idleUntil(() -> empty.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);

        AppHost.onDbThread(() -> {
            OrderEntity o = new OrderEntity();
            o.status = OrderEntity.STATUS_PENDING;
            o.total = 55000;
            o.lastError = "HTTP 401";
            // The history card reads the customer and items from payloadJson, and the total and
            // error from the row itself.
            o.payloadJson = "{\"cliente\":{\"nombre\":\"Ana\",\"apellido\":\"Paz\"},\"delivery_cost\":10000,"
                    + "\"items\":[{\"nombre\":\"Pizza Napolitana\",\"cantidad\":1.0}]}";
            return AppHost.db().orderDao().insert(o);
        });
        nav.getMenu().performIdentifierAction(R.id.nav_orders_history, 0);
        OrdersHistoryActivity history = AppHost.followStarted();
        AppHost.idleUntil(() -> history.findViewById(R.id.tvEmpty).getVisibility() == View.GONE);
        String card = AppHost.texts(history.findViewById(R.id.rvOrders));
        // The first row after reset gets id 1, so the card is Pedido #1; a quantity of 1.0 shows
        // as 1, and costs use dots for thousands.
        assertTrue(card, card.startsWith("Pedido #1\nPENDIENTE\nCreado: "));
        assertTrue(card, card.contains("Cliente: Ana Paz\n1\nPizza Napolitana\nTotal envío: 10.000 Gs.\nTotal pedido: 55.000 Gs.\nHTTP 401"));
    }

    /**
     * Enqueues the request and polls its WorkInfo until one run has happened and the state is
     * ENQUEUED again, which is how WorkManager shows a worker that asked for a retry.
     */
    private void enqueueAndAwaitRetry(OneTimeWorkRequest request) throws Exception {
        WorkManager.getInstance(home).enqueue(request);
        AppHost.idleUntil(() -> {
            WorkInfo info = AppHost.onDbThreadUnchecked(() -> WorkManager.getInstance(home).getWorkInfoById(request.getId()).get());
            return info.getRunAttemptCount() == 1 && info.getState() == WorkInfo.State.ENQUEUED;
        });
    }

    /**
     * findViewHolderForAdapterPosition returns null for a chip that is not laid out, so the list
     * is scrolled first and the holder awaited.
     */
    private void clickCategory(int position) throws Exception {
        rvCategories.scrollToPosition(position);
        AppHost.idleUntil(() -> rvCategories.findViewHolderForAdapterPosition(position) != null);
        rvCategories.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Checks each position in turn, scrolling it into view, and returns the first whose card text
     * starts with the name plus a newline, so a longer name with the same start does not match. If
     * none matches it throws AssertionError; position is a fixed copy of i for the lambda.
     */
    private int indexOfProduct(String name) throws Exception {
        for (int i = 0; i < rvProducts.getAdapter().getItemCount(); i++) {
            int position = i;
            rvProducts.scrollToPosition(position);
            AppHost.idleUntil(() -> rvProducts.findViewHolderForAdapterPosition(position) != null);
            if (AppHost.texts(rvProducts.findViewHolderForAdapterPosition(i).itemView).startsWith(name + "\n")) return i;
        }
        throw new AssertionError(name + " is not shown");
    }

    /**
     * Waits for the line's view holder, which may be rebound after each change, before clicking
     * the button inside it.
     */
    private static void clickInLine(RecyclerView rv, int position, int buttonId) throws Exception {
        AppHost.idleUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(buttonId).performClick();
    }
}
