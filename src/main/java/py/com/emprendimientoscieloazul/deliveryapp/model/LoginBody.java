/*
 * Login request body carrying a username and a password.
 */
package py.com.emprendimientoscieloazul.deliveryapp.model;

public class LoginBody {
    public String username;
    public String password;
}
