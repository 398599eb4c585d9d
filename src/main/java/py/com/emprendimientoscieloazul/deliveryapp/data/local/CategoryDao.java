/*
 * Reads the cached categories sorted by name, bulk-inserts them by replacing rows with the same
 * id, and empties the table.
 */
package py.com.emprendimientoscieloazul.deliveryapp.data.local;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CategoryDao {

    @Query("SELECT * FROM categories ORDER BY name ASC")
    List<CategoryEntity> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertAll(List<CategoryEntity> categories);

    @Query("DELETE FROM categories")
    void clearAll();
}
