/*
 * Plain record with a code, a name and contact fields.
 */
package py.com.emprendimientoscieloazul.deliveryapp.model;

public class Delivery {
    public int codigo;
    public String nombre;
    public String telefono;
    public String email;
    public String observacion;
}
