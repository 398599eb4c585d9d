/*
 * Gson model of a logged-in user as returned in a login reply.
 */
package py.com.emprendimientoscieloazul.deliveryapp.model;

import com.google.gson.annotations.SerializedName;

public class User {

    /**
     * Only the key codigo fills id. A reply that uses id instead leaves it at 0.
     */
    @SerializedName("codigo")
    public int id;

    @SerializedName(value = "nombre_completo", alternate = {"name", "nombre"})
    public String name;

    @SerializedName(value = "usuario", alternate = {"username"})
    public String username;

    @SerializedName("email")
    public String email;

    /**
     * Boxed Integer fields stay null when their keys are absent.
     */
    @SerializedName("codigo_empresa")
    public Integer codigoEmpresa;

    @SerializedName("activo")
    public Integer activo;

    @SerializedName("codigo_usuario_tipo")
    public Integer codigoUsuarioTipo;
}
