/*
 * A saved delivery person. The id is generated, and the unique index on telefono allows one row
 * per phone number.
 */
package py.com.emprendimientoscieloazul.deliveryapp.data.local;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Deliveries guardados al hacer pedidos; uno por teléfono.
 */
@Entity(tableName = "deliveries", indices = {@Index(value = "telefono", unique = true)})
public class DeliveryEntity {

    @PrimaryKey(autoGenerate = true)
    public long id;

    public Integer codigo;
    public String nombre;
    public String telefono;
    public String email;
    public String observacion;
}
