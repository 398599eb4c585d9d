/*
 * Declares the server's endpoints as Retrofit calls. Each method returns a Call that does nothing
 * until the caller enqueues or executes it. Bodies and replies are converted by the converter the
 * Retrofit instance was built with.
 */
package py.com.emprendimientoscieloazul.deliveryapp.api;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import py.com.emprendimientoscieloazul.deliveryapp.model.Category;
import py.com.emprendimientoscieloazul.deliveryapp.model.FormaPago;
import py.com.emprendimientoscieloazul.deliveryapp.model.GenericResponse;
import py.com.emprendimientoscieloazul.deliveryapp.model.LoginBody;
import py.com.emprendimientoscieloazul.deliveryapp.model.LoginResponse;
import py.com.emprendimientoscieloazul.deliveryapp.model.NewUser;
import py.com.emprendimientoscieloazul.deliveryapp.model.Product;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The delivery REST API.
 */
public interface ApiService {

    @POST("login")
    Call<LoginResponse> login(@Body LoginBody body);

    /**
     * The reply is read as a raw JSON object rather than as a model class.
     */
    @POST("usuarios")
    Call<JsonObject> postNuevoUsuario(@Body NewUser user);

    /**
     * Both codes go out as query parameters, for example categorias?empresa=1&sucursal=2.
     */
    @GET("categorias")
    Call<List<Category>> getCategories(@Query("empresa") int empresa, @Query("sucursal") int sucursal);

    /**
     * A null category asks for every product.
     */
    @GET("productos")
    Call<List<Product>> getProducts(@Query("empresa") int empresa, @Query("sucursal") int sucursal,
                                    @Query("categoria") Integer categoria);

    @GET("formas-pago")
    Call<List<FormaPago>> getFormasPago(@Query("empresa") int empresa);

    /**
     * The order is a free-form map, so its keys become the JSON field names sent to the server.
     */
    @POST("pedidos")
    Call<GenericResponse> postPedido(@Body Map<String, Object> pedido);
}
