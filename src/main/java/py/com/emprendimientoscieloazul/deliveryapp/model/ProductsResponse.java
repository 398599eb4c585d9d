/*
 * Gson shape of a product list reply, with alternate keys for each field.
 */
package py.com.emprendimientoscieloazul.deliveryapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductsResponse {

    @SerializedName(value = "success", alternate = {"ok", "status"})
    public boolean success;

    /**
     * The list can also arrive under productos or data. A missing key leaves it null.
     */
    @SerializedName(value = "products", alternate = {"productos", "data"})
    public List<Product> products;
}
