package py.com.emprendimientoscieloazul.deliveryapp.data.local;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CustomerDao {

    /**
     * Sorted by name, then surname for equal names.
     */
    @Query("SELECT * FROM customers ORDER BY nombre ASC, apellido ASC")
    List<CustomerEntity> getAll();

    /**
     * The most recently saved customer: a replaced row gets a new id, so the highest id is the
     * latest.
     */
    @Query("SELECT * FROM customers ORDER BY id DESC LIMIT 1")
    CustomerEntity getLast();

    /**
     * Exact match on the stored string; returns null when no row has that phone.
     */
    @Query("SELECT * FROM customers WHERE telefono = :telefono LIMIT 1")
    CustomerEntity findByTelefono(String telefono);

    /**
     * Replacing on the unique telefono index keeps one row per phone.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long upsert(CustomerEntity customer);
}
