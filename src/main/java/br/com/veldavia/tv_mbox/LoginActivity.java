/*
 * Signs the user in. entrar checks the two fields, posts them to /fazerLogin and reads the JSON
 * reply. On success "1", the token, the id and the logado flag are saved to the shared preferences
 * and MainActivity starts on a fresh task. Any other reply, a reply that cannot be parsed, or a
 * network error is shown both in the error TextView and as a toast.
 */
package br.com.veldavia.tv_mbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import br.com.veldavia.tv_mbox.Interfaces.IApplication;
import br.com.veldavia.tv_mbox.Interfaces.VolleyCallback;
import br.com.veldavia.tv_mbox.service.ApiService;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends FragmentActivity {

    private EditText usuario, senha;
    private TextView erro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        usuario = findViewById(R.id.usuario);
        senha = findViewById(R.id.senha);
        erro = findViewById(R.id.erro_login);

        findViewById(R.id.entrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                entrar();
            }
        });
    }

    private void entrar() {
        // The user name is trimmed, while the password is sent exactly as typed.
        String u = usuario.getText().toString().trim();
        String s = senha.getText().toString();
        // Blank fields never reach the server. A name made only of spaces counts as empty after
        // the trim.
        if (u.isEmpty() || s.isEmpty()) {
            Toast.makeText(this, "Preencha o usuário e a senha", Toast.LENGTH_SHORT).show();
            return;
        }
        // Clears the earlier error before the new attempt.
        erro.setText("");

        // A plain map without auth params, because no session exists yet.
        Map<String, String> params = new HashMap<>();
        params.put("usuario", u);
        params.put("senha", s);
        ApiService.load(this, "/fazerLogin", params, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JsonObject resposta = JsonParser.parseString(result).getAsJsonObject();
                    if (!resposta.get("success").getAsString().equals("1")) {
                        // The server's message is shown as it is. If the field is missing, the
                        // catch shows the generic text instead.
                        mostrarErro(resposta.get("message").getAsString());
                        return;
                    }
                    ((IApplication) getApplication()).getPref().edit()
                            .putString("token", resposta.get("token").getAsString())
                            .putString("id", resposta.get("id").getAsString())
                            .putBoolean("logado", true)
                            .apply();
                    // NEW_TASK with CLEAR_TASK removes the login screen from the task, so Back
                    // from the main screen cannot reopen it.
                    startActivity(new Intent(LoginActivity.this, MainActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } catch (Exception e) {
                    mostrarErro("Resposta inválida do servidor");
                }
            }

            @Override
            public void onError(VolleyError error) {
                mostrarErro(getString(R.string.unreachable_server));
            }
        });
    }

    private void mostrarErro(String mensagem) {
        erro.setText(mensagem);
        Toast.makeText(this, mensagem, Toast.LENGTH_SHORT).show();
    }
}
