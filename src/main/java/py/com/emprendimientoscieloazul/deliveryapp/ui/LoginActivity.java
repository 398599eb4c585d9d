/*
 * Collects a user name and password, checks that both are filled, and posts them to the login
 * endpoint. Until the reply arrives the button is disabled and a progress bar is shown. A
 * successful reply with a token is written to the "auth" preferences before HomeActivity starts in
 * a fresh task and this screen finishes. A failure or a network error opens an error dialog and
 * leaves the form as it was. A separate launcher opens registration and copies the returned email
 * into the form.
 */
package py.com.emprendimientoscieloazul.deliveryapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import py.com.emprendimientoscieloazul.deliveryapp.R;
import py.com.emprendimientoscieloazul.deliveryapp.api.RetrofitClient;
import py.com.emprendimientoscieloazul.deliveryapp.model.LoginBody;
import py.com.emprendimientoscieloazul.deliveryapp.model.LoginResponse;
import py.com.emprendimientoscieloazul.deliveryapp.model.User;
import py.com.emprendimientoscieloazul.deliveryapp.util.MessageDialogHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Logs the seller in, stores the session in the "auth" preferences and opens HomeActivity.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Other screens must read the session from this same preferences file name.
     */
    private static final String PREFS_NAME = "auth";

    private EditText etEmail, etPassword;
    private Button btnLogin;
    private ProgressBar progressBarLogin;

    // RegisterActivity hands the new user's email back into the form.
    private final ActivityResultLauncher<Intent> registerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled registration or one that returns no data leaves the email field
                // unchanged.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    etEmail.setText(result.getData().getStringExtra(RegisterActivity.EXTRA_EMAIL));
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        progressBarLogin = findViewById(R.id.progressBarLogin);
        Button btnRegister = findViewById(R.id.btnRegister);

        btnLogin.setOnClickListener(v -> login());
        btnRegister.setOnClickListener(v -> registerLauncher.launch(new Intent(this, RegisterActivity.class)));
    }

    private void login() {
        // Only the user name is trimmed; the password is sent exactly as typed.
        String username = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            MessageDialogHelper.show(this, MessageDialogHelper.MessageType.WARN, "Datos incompletos",
                    "Ingresá tu usuario y tu contraseña.", null, null);
            return;
        }

        LoginBody body = new LoginBody();
        body.username = username;
        body.password = password;
        // Disabling the button here keeps a second tap from sending a second login while this one
        // is pending.
        setLoading(true);
        // The callbacks run on the main thread because RetrofitClient posts them to the main
        // looper, so they may touch views directly.
        RetrofitClient.getApi().login(body).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                setLoading(false);
                LoginResponse lr = response.body();
                // Anything short of a successful HTTP reply with success set and a non-empty token
                // counts as a failure. For example, HTTP 200 with success true but an empty token
                // still fails.
                if (!response.isSuccessful() || lr == null || !lr.success || lr.token == null || lr.token.isEmpty()) {
                    // The server's message is preferred. Without one, a 401 reply shows "No se
                    // pudo iniciar sesión (401)".
                    String message = lr != null && lr.message != null ? lr.message : "No se pudo iniciar sesión (" + response.code() + ")";
                    showError(message);
                    return;
                }
                // The session is saved before HomeActivity starts, because that screen reads it.
                saveSession(lr);
                Intent i = new Intent(LoginActivity.this, HomeActivity.class);
                // Clearing the task means Back from Home does not return to the login form.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // This path covers cases with no usable HTTP reply, such as an unreachable server.
                setLoading(false);
                showError("Error de red: no se pudo conectar con el servidor.");
            }
        });
    }

    /**
     * The keys and types HomeActivity, CheckoutActivity, CartActivity and SyncCatalogWorker read.
     */
    private void saveSession(LoginResponse lr) {
        // A reply without a user object still stores the token, with the fields of a new User.
        User user = lr.user != null ? lr.user : new User();
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString("token", lr.token)
                .putInt("user_id", user.id)
                .putString("user_name", user.name)
                .putString("user_username", user.username)
                .putInt("codigo_empresa", user.codigoEmpresa == null ? 1 : user.codigoEmpresa)
                .apply();
    }

    private void showError(String message) {
        MessageDialogHelper.show(this, MessageDialogHelper.MessageType.ERROR, "Error", message, null, null);
    }

    private void setLoading(boolean loading) {
        progressBarLogin.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!loading);
    }
}
