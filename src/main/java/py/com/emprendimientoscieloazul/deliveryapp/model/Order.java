/*
 * In-memory order holding ids, status, total and its cart lines.
 */
package py.com.emprendimientoscieloazul.deliveryapp.model;

import java.util.List;

public class Order {
    public int id;
    public int userId;
    public String status;
    public double total;
    public List<CartItem> items;
}
