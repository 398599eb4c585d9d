/*
 * Registration data: name, email and password for a new account.
 */
package py.com.emprendimientoscieloazul.deliveryapp.model;

public class NewUser {
    public String nombre;
    public String email;
    public String password;
}
