/*
 * Gson shape of a single-product reply.
 */
package py.com.emprendimientoscieloazul.deliveryapp.model;

import com.google.gson.annotations.SerializedName;

public class ProductResponse {

    @SerializedName(value = "success", alternate = {"ok", "status"})
    public boolean success;

    /**
     * The product can also arrive under producto or data.
     */
    @SerializedName(value = "product", alternate = {"producto", "data"})
    public Product product;
}
