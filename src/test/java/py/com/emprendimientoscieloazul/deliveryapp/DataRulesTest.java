/*
 * Checks data rules below the UI: upsert by phone for customers and deliveries, payment forms
 * filtered by company with the predeterminado first, order rows inserted, updated and listed
 * newest first, and CartManager's merging, half steps and totals. Each test starts from
 * AppHost.resetApp, and Room calls run through AppHost.onDbThread. The static factories build
 * minimal entities and are reused by CheckoutTest and HomeTest.
 */
package py.com.emprendimientoscieloazul.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import py.com.emprendimientoscieloazul.deliveryapp.data.CartManager;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.AppDatabase;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.CustomerEntity;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.DeliveryEntity;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.FormaPago;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.OrderDao;
import py.com.emprendimientoscieloazul.deliveryapp.data.local.OrderEntity;
import py.com.emprendimientoscieloazul.deliveryapp.model.CartItem;
import py.com.emprendimientoscieloazul.deliveryapp.model.Product;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    @Before
    public void setUp() throws Exception {
        AppHost.resetApp();
    }

    @Test
    public void savingAKnownPhoneReplacesItsRowAndGetLastIsTheLatest() throws Exception {
        AppDatabase db = AppHost.db();
        AppHost.onDbThread(() -> {
            // Phone 0981 is saved twice, so the second save replaces its row: two customers
            // remain, and the later save, Ana María, is both getLast and the phone match.
            db.customerDao().upsert(customer("0981", "Ana"));
            db.customerDao().upsert(customer("0982", "Beto"));
            db.customerDao().upsert(customer("0981", "Ana María"));
            db.deliveryDao().upsert(delivery("0971", "Carlos"));
            db.deliveryDao().upsert(delivery("0972", "Dario"));
            db.deliveryDao().upsert(delivery("0971", "Carlos B."));
            return null;
        });

        List<CustomerEntity> customers = AppHost.onDbThread(() -> db.customerDao().getAll());
        assertEquals(2, customers.size());
        assertEquals("Ana María", AppHost.onDbThread(() -> db.customerDao().getLast()).nombre);
        assertEquals("Ana María", AppHost.onDbThread(() -> db.customerDao().findByTelefono("0981")).nombre);
        // Lookup compares the whole phone: the prefix 098 finds nothing.
        assertNull(AppHost.onDbThread(() -> db.customerDao().findByTelefono("098")));

        assertEquals(2, AppHost.onDbThread(() -> db.deliveryDao().getAll()).size());
        assertEquals("Carlos B.", AppHost.onDbThread(() -> db.deliveryDao().getLast()).nombre);
        assertEquals("Dario", AppHost.onDbThread(() -> db.deliveryDao().findByTelefono("0972")).nombre);
    }

    @Test
    public void formasPagoAreThoseOfTheCompanyWithThePredeterminadoFirst() throws Exception {
        AppDatabase db = AppHost.db();
        List<FormaPago> formas = AppHost.onDbThread(() -> {
            // Forms 1, 2 and 4 belong to company 1 and form 3 to company 2; of the three returned,
            // form 2, the only predeterminado one, comes first.
            db.formaPagoDao().upsertAll(Arrays.asList(forma(1, 1, 0), forma(2, 1, 1), forma(3, 2, 1), forma(4, 1, 0)));
            return db.formaPagoDao().getByEmpresa(1);
        });
        assertEquals(3, formas.size());
        assertEquals(2, formas.get(0).codigo);
        for (FormaPago fp : formas) assertEquals(1, fp.codigo_empresa);
    }

    @Test
    public void orderDaoInsertsUpdatesListsNewestFirstAndCounts() throws Exception {
        OrderDao dao = AppHost.db().orderDao();
        // insert returns the new row id, so the second id is greater than the first.
        long first = AppHost.onDbThread(() -> dao.insert(order(1000)));
        long second = AppHost.onDbThread(() -> dao.insert(order(2000)));
        assertTrue(first > 0 && second > first);

        AppHost.onDbThread(() -> {
            // updateStatus takes id, status, sentAt, responseCode and error; the pending row keeps
            // a null sentAt.
            dao.updateStatus(first, OrderEntity.STATUS_SENT, 3000L, 200, null);
            dao.updateStatus(second, OrderEntity.STATUS_PENDING, null, 401, "HTTP 401");
            return null;
        });

        List<OrderEntity> all = AppHost.onDbThread(dao::getAll);
        assertEquals(2, (int) AppHost.onDbThread(dao::getCount));
        // The row created at 2000 is newer, so getAll lists it first.
        assertEquals(second, all.get(0).id);
        assertEquals("HTTP 401", all.get(0).lastError);
        assertEquals(Integer.valueOf(401), all.get(0).responseCode);
        assertEquals(OrderEntity.STATUS_SENT, all.get(1).status);
        assertEquals(Long.valueOf(3000), all.get(1).sentAt);
        assertEquals(Integer.valueOf(200), all.get(1).responseCode);
    }

    @Test
    public void cartMergesLinesStepsByHalvesForFraccionableAndTotals() {
        CartManager cart = CartManager.getInstance();
        Product pizza = product(1, 40000.0, 1);
        Product soda = product(2, 10000.0, 0);
        // Adding product 1 again merges into its line: 0.5 + 1 = 1.5. Product 3 has no price but
        // still gets a line, making three, and the total is 40000 x 1.5 + 10000 x 2 = 80000, with
        // nothing added for product 3.
        cart.addProduct(pizza, 0.5);
        cart.addProduct(soda, 2);
        cart.addProduct(product(1, 40000.0, 1), 1);
        cart.addProduct(product(3, null, 0), 1);
        assertEquals(3, cart.getItems().size());
        assertEquals(1.5, cart.getItems().get(0).quantity, 0.0001);
        assertEquals(40000 * 1.5 + 20000, cart.getTotal(), 0.001);

        // increment steps a fraccionable line by 0.5 (1.5 to 2.0) and a whole one by 1 (2 to 3).
        cart.increment(1);
        cart.increment(2);
        assertEquals(2.0, cart.getItems().get(0).quantity, 0.0001);
        assertEquals(3.0, cart.getItems().get(1).quantity, 0.0001);

        // Four half steps take product 1 from 2.0 to 0, which drops its line; with product 3
        // removed, only product 2 remains.
        for (int i = 0; i < 4; i++) cart.decrement(1);
        cart.removeProduct(3);
        assertEquals(1, cart.getItems().size());
        CartItem left = cart.getItems().get(0);
        assertEquals(2, left.product.id);

        cart.clear();
        assertEquals(0.0, cart.getTotal(), 0.0);
    }

    /**
     * The name is Producto plus the id; price may be null, and fraccionable 1 marks a product
     * counted in halves.
     */
    static Product product(int id, Double price, int fraccionable) {
        Product p = new Product();
        p.id = id;
        p.name = "Producto " + id;
        p.price = price;
        p.prop_fraccionable = fraccionable;
        return p;
    }

    static CustomerEntity customer(String telefono, String nombre) {
        CustomerEntity c = new CustomerEntity();
        c.telefono = telefono;
        c.nombre = nombre;
        return c;
    }

    static DeliveryEntity delivery(String telefono, String nombre) {
        DeliveryEntity d = new DeliveryEntity();
        d.telefono = telefono;
        d.nombre = nombre;
        return d;
    }

    /**
     * tipo is Forma plus the code, the label the checkout radio button shows; predeterminado 1
     * marks the default form.
     */
    static FormaPago forma(int codigo, int empresa, int predeterminado) {
        FormaPago fp = new FormaPago();
        fp.codigo = codigo;
        fp.tipo = "Forma " + codigo;
        fp.codigo_empresa = empresa;
        fp.props_predeterminado = predeterminado;
        return fp;
    }

    /**
     * A pending order of 10000 stamped with the given creation time.
     */
    private static OrderEntity order(long createdAt) {
        OrderEntity o = new OrderEntity();
        o.createdAt = createdAt;
        o.status = OrderEntity.STATUS_PENDING;
        o.total = 10000;
        return o;
    }
}
