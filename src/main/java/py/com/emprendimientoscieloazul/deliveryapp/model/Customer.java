/*
 * Plain customer record. Latitude and longitude are kept as strings, not numbers.
 */
package py.com.emprendimientoscieloazul.deliveryapp.model;

public class Customer {
    public int codigo;
    public String nombre;
    public String apellido;
    public String telefono;
    public String email;
    public String direccion;
    public String latitud, longitud;
    public String ruc;
    public String observacion;
}
