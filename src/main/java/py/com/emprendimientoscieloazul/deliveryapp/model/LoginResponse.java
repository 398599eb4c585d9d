/*
 * Gson model of a login reply: a success flag, token, user and message.
 */
package py.com.emprendimientoscieloazul.deliveryapp.model;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {
    @SerializedName("success")
    public boolean success;

    @SerializedName(value = "token")
    public String token;

    /**
     * The user object is read from either the usuario or the user key.
     */
    @SerializedName(value = "usuario", alternate = {"user"})
    public User user;

    @SerializedName(value = "message", alternate = {"mensaje"})
    public String message;
}
