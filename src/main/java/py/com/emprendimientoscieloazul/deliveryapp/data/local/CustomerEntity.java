/*
 * A saved customer. The database generates the id, and the unique telefono index allows one row
 * per phone number.
 */
package py.com.emprendimientoscieloazul.deliveryapp.data.local;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Clientes guardados al hacer pedidos; uno por teléfono.
 */
@Entity(tableName = "customers", indices = {@Index(value = "telefono", unique = true)})
public class CustomerEntity {

    @PrimaryKey(autoGenerate = true)
    public long id;

    public Integer codigo;
    public String nombre;
    public String apellido;
    public String telefono;
    public String direccion;
    public String email;
    public String ruc;
    public String observacion;
    // The coordinates are stored as text.
    public String latitud;
    public String longitud;
}
