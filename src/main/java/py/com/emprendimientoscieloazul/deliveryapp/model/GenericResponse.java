/*
 * Minimal reply with a success flag and a message.
 */
package py.com.emprendimientoscieloazul.deliveryapp.model;

public class GenericResponse {
    public boolean success;
    public String message;
}
