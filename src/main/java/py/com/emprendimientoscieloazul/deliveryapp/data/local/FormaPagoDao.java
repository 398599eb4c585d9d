/*
 * Reads, bulk-inserts and clears the cached payment methods; an insert replaces any row with the
 * same codigo.
 */
package py.com.emprendimientoscieloazul.deliveryapp.data.local;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FormaPagoDao {

    /**
     * The predeterminado one comes first, since checkout preselects the first entry.
     */
    @Query("SELECT * FROM formas_pago WHERE codigo_empresa = :codigoEmpresa ORDER BY props_predeterminado DESC, codigo ASC")
    List<FormaPago> getByEmpresa(int codigoEmpresa);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertAll(List<FormaPago> formasPago);

    /**
     * This empties the table for every empresa, not only one.
     */
    @Query("DELETE FROM formas_pago")
    void clearAll();
}
