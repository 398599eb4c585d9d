package py.com.emprendimientoscieloazul.deliveryapp.data.local;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's Room database: the catalog cache, the orders and the saved customers and deliveries.
 */
@Database(entities = {ProductEntity.class, CategoryEntity.class, FormaPago.class, OrderEntity.class,
        CustomerEntity.class, DeliveryEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // volatile makes the double-checked locking below see a fully built instance. AppHost clears
    // this field by its name through reflection, so renaming it breaks the test reset.
    private static volatile AppDatabase instance;

    private OrderDao orderDao;

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context keeps the database from holding on to whichever
                    // activity asked first.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "delivery.db")
                            .build();
                }
            }
        }
        return instance;
    }

    public abstract ProductDao productDao();

    public abstract CategoryDao categoryDao();

    public abstract FormaPagoDao formaPagoDao();

    public abstract CustomerDao customerDao();

    public abstract DeliveryDao deliveryDao();

    /**
     * The orders DAO is the hand-kept OrderDao_Impl, so Room generates none for it.
     */
    public synchronized OrderDao orderDao() {
        if (orderDao == null) {
            orderDao = new OrderDao_Impl(this);
        }
        return orderDao;
    }
}
