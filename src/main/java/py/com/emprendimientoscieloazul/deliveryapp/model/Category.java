/*
 * Gson model for one category. Each field reads its primary JSON key or any listed alternate, so
 * differently spelled API replies map to the same field.
 */
package py.com.emprendimientoscieloazul.deliveryapp.model;

import com.google.gson.annotations.SerializedName;

public class Category {

    @SerializedName(value = "codigo", alternate = {"id", "category_id", "codigo_categoria"})
    public int id;

    @SerializedName(value = "categoria", alternate = {"name", "nombre", "descripcion"})
    public String name;

    @SerializedName(value = "props_color", alternate = {"color", "hex_color"})
    public String color;

    /**
     * Boxed Integer, so a reply without any of these keys leaves null rather than 0.
     */
    @SerializedName(value = "visible", alternate = {"activo", "available"})
    public Integer visible;

    @SerializedName(value = "imageUrl", alternate = {"image_url", "imagen", "url_imagen", "foto"})
    public String imageUrl;
}
