package py.com.emprendimientoscieloazul.deliveryapp.data.local;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DeliveryDao {

    @Query("SELECT * FROM deliveries ORDER BY nombre ASC")
    List<DeliveryEntity> getAll();

    /**
     * The most recently saved delivery: a replaced row gets a new id, so the highest id is the
     * latest.
     */
    @Query("SELECT * FROM deliveries ORDER BY id DESC LIMIT 1")
    DeliveryEntity getLast();

    /**
     * Exact match on the stored string; null when no row has that phone.
     */
    @Query("SELECT * FROM deliveries WHERE telefono = :telefono LIMIT 1")
    DeliveryEntity findByTelefono(String telefono);

    /**
     * Replacing on the unique telefono index keeps one row per phone.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long upsert(DeliveryEntity delivery);
}
