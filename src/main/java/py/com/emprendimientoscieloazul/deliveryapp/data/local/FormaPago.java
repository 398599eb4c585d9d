package py.com.emprendimientoscieloazul.deliveryapp.data.local;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Tabla local de formas de pago por empresa.
 */
@Entity(tableName = "formas_pago")
public class FormaPago {

    @PrimaryKey
    public int codigo;

    public String tipo;
    public int codigo_empresa;
    public int props_predeterminado;
    public int props_require_referencia;
}
