/*
 * Lets the user enter the five configuration values and saves them as one ';'-joined line in
 * inidata.txt, then returns to the main screen. onCreate binds the fields and wires the button to
 * guardaConfig. guardaConfig builds the line through valor, writes the file, and on success
 * restarts MainActivity and closes itself; a write error shows a toast and leaves the screen open.
 */
package siwo.orangesuiteble.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Writes the first line of inidata.txt, codigo;nombre;usuario;clave;telefono, that
 * MainActivity.onCreate reads.
 */
public class Config extends AppCompatActivity {

    EditText codigo, nombre, usuario, clave, telefono;
    Button guardar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        codigo = (EditText) findViewById(R.id.etCodigo);
        nombre = (EditText) findViewById(R.id.etNombre);
        usuario = (EditText) findViewById(R.id.etUsuario);
        clave = (EditText) findViewById(R.id.etClave);
        telefono = (EditText) findViewById(R.id.etTelefono);
        guardar = (Button) findViewById(R.id.btGuardar);

        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardaConfig();
            }});
    }

    private void guardaConfig() {
        String linea = valor(codigo) + ";" + valor(nombre) + ";" + valor(usuario) + ";"
                + valor(clave) + ";" + valor(telefono);
        try {
            // MODE_PRIVATE replaces any earlier file, so the file holds only the newest line.
            OutputStreamWriter fout = new OutputStreamWriter(
                    openFileOutput("inidata.txt", MODE_PRIVATE), "UTF-8");
            fout.write(linea + "\n");
            fout.close();
        } catch (IOException ex) {
            Toast.makeText(this, "Error al guardar la configuración", Toast.LENGTH_LONG).show();
            // Returning here keeps the entered values on screen and skips the restart.
            return;
        }
        // CLEAR_TOP recreates the main screen, whose onCreate reads the new values.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Trims the text and turns each ';' into ',' so that every value stays one field, e.g. "a;b "
     * becomes "a,b".
     */
    private static String valor(EditText campo) {
        return campo.getText().toString().trim().replace(';', ',');
    }
}
