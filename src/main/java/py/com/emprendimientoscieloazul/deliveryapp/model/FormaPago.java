/*
 * Gson model of a payment method. Every field also reads its listed alternate keys.
 */
package py.com.emprendimientoscieloazul.deliveryapp.model;

import com.google.gson.annotations.SerializedName;

public class FormaPago {

    @SerializedName(value = "codigo", alternate = {"id", "forma_pago_id"})
    public int codigo;

    @SerializedName(value = "tipo", alternate = {"nombre", "descripcion", "forma_pago"})
    public String tipo;

    @SerializedName(value = "codigo_empresa", alternate = {"empresa_id"})
    public int codigo_empresa;

    /**
     * Primitive int flags: a reply that lacks the key leaves the field at 0, the same as an
     * explicit 0.
     */
    @SerializedName(value = "props_predeterminado", alternate = {"predeterminado", "default"})
    public int props_predeterminado;

    @SerializedName(value = "props_require_referencia", alternate = {"requiere_referencia", "require_reference"})
    public int props_require_referencia;
}
