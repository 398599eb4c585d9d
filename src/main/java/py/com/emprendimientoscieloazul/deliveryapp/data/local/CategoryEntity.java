/*
 * One row of the local category cache, keyed by the category's own id rather than by a generated
 * one.
 */
package py.com.emprendimientoscieloazul.deliveryapp.data.local;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Tabla local de categorías (caché offline).
 */
@Entity(tableName = "categories")
public class CategoryEntity {

    @PrimaryKey
    public int id;

    public String name;
    public String color;
    public Integer visible;
    public String imageUrl;
}
