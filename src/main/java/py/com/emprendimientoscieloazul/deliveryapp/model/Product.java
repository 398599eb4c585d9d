/*
 * Gson model of one product as the API returns it. Most fields accept several alternate key
 * spellings, so different reply shapes fill the same fields.
 */
package py.com.emprendimientoscieloazul.deliveryapp.model;

import com.google.gson.annotations.SerializedName;

public class Product {

    @SerializedName(value = "codigo", alternate = {"id", "product_id", "codigo_producto"})
    public int id;

    @SerializedName(value = "producto", alternate = {"name", "nombre"})
    public String name;

    @SerializedName(value = "description", alternate = {"detalle", "detalle_producto", "observacion", "descripcion"})
    public String description;

    /**
     * Boxed Double, so a reply with no price key leaves null instead of 0.0.
     */
    @SerializedName(value = "precio_venta", alternate = {"price", "precio", "importe"})
    public Double price;

    @SerializedName(value = "imageUrl", alternate = {"image_url", "imagen", "url_imagen", "foto"})
    public String imageUrl;

    @SerializedName(value = "codigo_categoria", alternate = {"categoryId", "category_id", "categoria_id"})
    public int categoryId;

    /**
     * Boxed Integer, so a missing activo or alternate key stays null.
     */
    @SerializedName(value = "activo", alternate = {"available", "disponible"})
    public Integer active;

    /**
     * Read only from the exact key props_cantidad_minima, with no alternates. A missing key leaves
     * 0.0.
     */
    @SerializedName("props_cantidad_minima")
    public double prop_cantidad_minima;

    /**
     * Read only from prop_fraccionable. Boxed, so an absent key stays null.
     */
    @SerializedName("prop_fraccionable")
    public Integer prop_fraccionable;
}
