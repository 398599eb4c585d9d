/*
 * Room DAO for the cached products. It reads all products or one category, sorted by name, and it
 * can bulk-replace rows or empty the table.
 */
package py.com.emprendimientoscieloazul.deliveryapp.data.local;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ProductDao {

    @Query("SELECT * FROM products ORDER BY name ASC")
    List<ProductEntity> getAll();

    @Query("SELECT * FROM products WHERE category_id = :categoryId ORDER BY name ASC")
    List<ProductEntity> getByCategoryId(int categoryId);

    /**
     * Products whose id already exists are replaced, so saving the same list again overwrites rows
     * instead of duplicating them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertAll(List<ProductEntity> products);

    @Query("DELETE FROM products")
    void clearAll();
}
