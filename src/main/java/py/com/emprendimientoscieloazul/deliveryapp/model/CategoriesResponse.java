/*
 * Gson shape of a categories reply. Each field also accepts the alternate JSON keys listed.
 */
package py.com.emprendimientoscieloazul.deliveryapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoriesResponse {

    @SerializedName(value = "success", alternate = {"ok", "status"})
    public boolean success;

    @SerializedName(value = "categories", alternate = {"categorias", "data"})
    public List<Category> categories;
}
