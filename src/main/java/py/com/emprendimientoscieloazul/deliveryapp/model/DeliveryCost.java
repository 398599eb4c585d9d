/*
 * Holds a single cost as a whole number.
 */
package py.com.emprendimientoscieloazul.deliveryapp.model;

public class DeliveryCost {
    public int deliveryCost;
}
