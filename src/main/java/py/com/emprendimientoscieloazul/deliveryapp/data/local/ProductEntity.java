/*
 * Room row for one cached product. Its id is set by the caller, not generated.
 */
package py.com.emprendimientoscieloazul.deliveryapp.data.local;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Tabla local de productos (caché offline).
 */
@Entity(tableName = "products")
public class ProductEntity {

    /**
     * With no autoGenerate, rows keep the id they are given, so ProductDao.upsertAll replaces rows
     * that share an id.
     */
    @PrimaryKey
    public int id;

    public String name;
    public String description;
    public Double price;

    public String imageUrl;

    /**
     * Integer allows NULL when the source value is absent.
     */
    public Integer active;

    @ColumnInfo(name = "prop_fraccionable")
    public Integer prop_fraccionable;

    @ColumnInfo(name = "category_id")
    public int categoryId;

    public double prop_cantidad_minima;
}
