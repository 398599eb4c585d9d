package py.com.emprendimientoscieloazul.deliveryapp.data.local;

import java.util.List;

/**
 * Pedidos locales. Implemented by OrderDao_Impl, which AppDatabase hands out.
 */
public interface OrderDao {

    long insert(OrderEntity order);

    /**
     * sentAt, responseCode and lastError are nullable, so each can be stored as absent.
     */
    void updateStatus(long id, String status, Long sentAt, Integer responseCode, String lastError);

    List<OrderEntity> getAll();

    /**
     * Counts all stored orders.
     */
    int getCount();
}
