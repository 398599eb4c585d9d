/*
 * Holds a single process-wide cart as a list of lines, one per product id, and edits it in place.
 * Screens reach it through getInstance, so changes made on one screen show on every other screen
 * that reads it. Quantities are doubles because some products sell in halves, and the total is
 * computed from the lines each time it is asked for.
 */
package py.com.emprendimientoscieloazul.deliveryapp.data;

import java.util.ArrayList;
import java.util.List;

import py.com.emprendimientoscieloazul.deliveryapp.model.CartItem;
import py.com.emprendimientoscieloazul.deliveryapp.model.Product;

/**
 * The one shared cart. Lines are keyed by product id; fraccionable products step by 0.5, others
 * by 1.
 */
public final class CartManager {

    private static final CartManager INSTANCE = new CartManager();

    private final List<CartItem> items = new ArrayList<>();

    private CartManager() {}

    public static CartManager getInstance() {
        return INSTANCE;
    }

    /**
     * The live list, read by position by CartAdapter.
     */
    public List<CartItem> getItems() {
        return items;
    }

    public void addProduct(Product product, double quantity) {
        if (product == null) return;
        // A product already in the cart only grows its quantity; the first Product object stored
        // for that id is kept.
        CartItem line = find(product.id);
        if (line == null) {
            line = new CartItem();
            line.product = product;
            items.add(line);
        }
        line.quantity += quantity;
    }

    public void increment(int productId) {
        CartItem line = find(productId);
        if (line != null) line.quantity += step(line);
    }

    /**
     * Removes the line when nothing is left.
     */
    public void decrement(int productId) {
        CartItem line = find(productId);
        if (line == null) return;
        line.quantity -= step(line);
        // Comparing against a small threshold instead of zero absorbs rounding left by quantities
        // added through addProduct. For example, a fraccionable line at 0.5 drops to 0 and is
        // removed.
        if (line.quantity <= 0.0001) items.remove(line);
    }

    public void removeProduct(int productId) {
        CartItem line = find(productId);
        if (line != null) items.remove(line);
    }

    public void clear() {
        items.clear();
    }

    /**
     * Sum of price × quantity; a null price counts 0.
     */
    public double getTotal() {
        double total = 0.0;
        for (CartItem ci : items) {
            // For example, a price of 12000 at quantity 1.5 adds 18000.
            if (ci.product != null && ci.product.price != null) total += ci.product.price * ci.quantity;
        }
        return total;
    }

    private static double step(CartItem line) {
        // A missing product or a missing flag counts as not fraccionable, so the step is 1.
        Integer flag = line.product == null ? null : line.product.prop_fraccionable;
        return flag != null && flag == 1 ? 0.5 : 1.0;
    }

    private CartItem find(int productId) {
        for (CartItem ci : items) {
            if (ci.product != null && ci.product.id == productId) return ci;
        }
        return null;
    }
}
