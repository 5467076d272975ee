/*
 * Shows the order the screen was started with, through DeviceScanActivity.describeOrden, and on
 * save queues its record through Pila.agrega with the entered observaciones and receiver. The
 * receiver is required: an empty value shows a toast and writes nothing. On a write error the
 * screen stays open; on success it closes.
 */
package siwo.orangesuiteble.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Records the work on an order that needs no device: takes "observaciones" and who received it,
 * and queues the pending record.
 */
public class NewStandActivity extends AppCompatActivity {

    TextView orden;
    EditText observaciones, recibe;
    Button guardar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_stand);

        orden = (TextView) findViewById(R.id.tvOrden);
        observaciones = (EditText) findViewById(R.id.etObservaciones);
        recibe = (EditText) findViewById(R.id.etRecibe);
        guardar = (Button) findViewById(R.id.btGuardar);
        orden.setText(DeviceScanActivity.describeOrden(getIntent()));

        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardaRegistro();
            }});
    }

    private void guardaRegistro() {
        String quienRecibe = recibe.getText().toString().trim();
        // Pila.agrega needs a non-empty recibe, since it is the last field and an empty one would
        // make the upload skip the line.
        if (quienRecibe.isEmpty()) {
            Toast.makeText(this, "Indica quién recibe", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // idmaquina is empty because no device is involved.
            Pila.agrega(this, getIntent(), "", observaciones.getText().toString().trim(), quienRecibe);
        } catch (IOException e) {
            Toast.makeText(this, "Error al guardar el registro", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Registro guardado", Toast.LENGTH_SHORT).show();
        finish();
    }
}
