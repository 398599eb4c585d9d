/*
 * Collects a name, email and password, checks that none is empty, and sends them as a NewUser
 * through RetrofitClient's postNuevoUsuario call. If the call succeeds, it hands the entered email
 * back to the launching screen. onCreate binds the fields and buttons. submit validates the input,
 * disables the create button and enqueues the request. Both callbacks turn the button back on, and
 * onResponse reads the JSON reply before it either shows an error or finishes with RESULT_OK.
 */
package py.com.emprendimientoscieloazul.deliveryapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import py.com.emprendimientoscieloazul.deliveryapp.R;
import py.com.emprendimientoscieloazul.deliveryapp.api.RetrofitClient;
import py.com.emprendimientoscieloazul.deliveryapp.model.NewUser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Key that holds the registered email in the result intent; the launching activity must read
     * this same key.
     */
    public static final String EXTRA_EMAIL = "extra_email";

    private EditText etName, etEmail, etPassword;
    private Button btnCreate;
    private Button btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        etName = findViewById(R.id.etName);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        btnCreate = findViewById(R.id.btnCreate);
        btnBack = findViewById(R.id.btnBack);

        // Finishes without calling setResult, so the caller receives the default cancelled result
        // and no email.
        btnBack.setOnClickListener(v -> finish());
        btnCreate.setOnClickListener(v -> submit());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate goes through the back dispatcher, so it behaves like
        // the system back action.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void submit() {
        String name = etName.getText() == null ? "" : etName.getText().toString().trim();
        String email = etEmail.getText() == null ? "" : etEmail.getText().toString().trim();
        // The password is not trimmed, unlike name and email, so a password of only spaces passes
        // the empty check and is sent as is.
        String password = etPassword.getText() == null ? "" : etPassword.getText().toString();

        // Fields are checked in order; the first empty one shows its toast and stops, so no
        // request is sent.
        if (name.isEmpty()) {
            Toast.makeText(this, "Ingrese nombre", Toast.LENGTH_SHORT).show();
            return;
        }
        if (email.isEmpty()) {
            Toast.makeText(this, "Ingrese email", Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.isEmpty()) {
            Toast.makeText(this, "Ingrese contraseña", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button stops a second tap from sending a duplicate registration while the
        // call is pending; both callbacks enable it again.
        if (btnCreate != null) btnCreate.setEnabled(false);

        NewUser payload = new NewUser();
        payload.nombre = name;
        payload.email = email;
        payload.password = password;

        RetrofitClient.getApi().postNuevoUsuario(payload).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (btnCreate != null) btnCreate.setEnabled(true);

                // A non-2xx status or an empty body counts as failure and shows the HTTP code,
                // e.g. a 409 reply gives "No se pudo registrar (409)".
                if (!response.isSuccessful() || response.body() == null) {
                    Toast.makeText(RegisterActivity.this, "No se pudo registrar (" + response.code() + ")", Toast.LENGTH_SHORT).show();
                    return;
                }

                JsonObject jo = response.body();

                // success defaults to true, so a body without a "success" field, or with one that
                // cannot be read as a boolean, is treated as registered.
                boolean success = true;
                if (jo.has("success") && !jo.get("success").isJsonNull()) {
                    try { success = jo.get("success").getAsBoolean(); } catch (Exception ignored) {}
                }

                String msg = null;
                if (jo.has("message") && !jo.get("message").isJsonNull()) {
                    try { msg = jo.get("message").getAsString(); } catch (Exception ignored) {}
                }
                // "mensaje" is read after "message", so when both are present the "mensaje" text
                // is the one shown.
                if (jo.has("mensaje") && !jo.get("mensaje").isJsonNull()) {
                    try { msg = jo.get("mensaje").getAsString(); } catch (Exception ignored) {}
                }

                if (!success) {
                    Toast.makeText(RegisterActivity.this, msg != null ? msg : "No se pudo registrar", Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast.makeText(RegisterActivity.this, msg != null ? msg : "Registrado", Toast.LENGTH_SHORT).show();

                // The email is the trimmed value captured when submit ran, not a value from the
                // server reply.
                Intent out = new Intent();
                out.putExtra(EXTRA_EMAIL, email);
                setResult(Activity.RESULT_OK, out);
                finish();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Covers requests that never produced an HTTP response; only a generic network
                // toast is shown.
                if (btnCreate != null) btnCreate.setEnabled(true);
                Toast.makeText(RegisterActivity.this, "Error de red", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
