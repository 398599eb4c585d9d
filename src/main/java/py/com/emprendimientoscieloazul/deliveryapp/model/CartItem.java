/*
 * One cart line: a product and its quantity, which may be fractional.
 */
package py.com.emprendimientoscieloazul.deliveryapp.model;

public class CartItem {
    public Product product;
    public double quantity;
}
