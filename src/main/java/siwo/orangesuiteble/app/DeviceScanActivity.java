/*
 * Scans for Bluetooth LE devices while the screen is in the foreground and lists each device once,
 * by name or "(sin nombre)", with its address. The callback appends to dispositivos and to the
 * adapter together, so list row i is dispositivos.get(i). Tapping a row queues a record through
 * Pila.agrega with the device address as idmaquina and the "usuario" extra as recibe, then closes.
 * With no adapter or Bluetooth off, onCreate closes the screen and leaves scanner null, so
 * onResume and onPause skip the scan.
 */
package siwo.orangesuiteble.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the Bluetooth LE devices that a scan finds. Choosing one queues the pending record of the
 * order with that device as idmaquina.
 */
public class DeviceScanActivity extends AppCompatActivity {

    TextView orden;
    ListView lista;
    private BluetoothLeScanner scanner;
    private final ArrayList<BluetoothDevice> dispositivos = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> adapter;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // BluetoothDevice equality goes by address, so a device the scan reports again adds no
            // second row.
            if (!dispositivos.contains(device)) {
                dispositivos.add(device);
                String nombre = device.getName() == null ? "(sin nombre)" : device.getName();
                adapter.add(nombre + "\n" + device.getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);

        orden = (TextView) findViewById(R.id.tvOrden);
        lista = (ListView) findViewById(R.id.lvDispositivos);
        orden.setText(describeOrden(getIntent()));

        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        if (adaptador == null || !adaptador.isEnabled()) {
            Toast.makeText(this, "Bluetooth no disponible o apagado", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        scanner = adaptador.getBluetoothLeScanner();

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        lista.setAdapter(adapter);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                guardaRegistro(dispositivos.get(i));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scanner != null) {
            // The scan starts in onResume and stops in onPause with the same callback object, so
            // it runs only while the screen is visible.
            scanner.startScan(callback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scanner != null) {
            scanner.stopScan(callback);
        }
    }

    private void guardaRegistro(BluetoothDevice device) {
        try {
            // Pila.agrega takes the order line and credentials from the intent that started this
            // screen; observaciones is left empty.
            Pila.agrega(this, getIntent(), device.getAddress(), "",
                    getIntent().getStringExtra("usuario"));
        } catch (IOException e) {
            Toast.makeText(this, "Error al guardar el registro", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Registro guardado: " + device.getAddress(), Toast.LENGTH_SHORT).show();
        finish();
    }

    /** The type and the order line that the screen was started with. */
    static String describeOrden(Intent intent) {
        // With no "mac" extra only the type is shown; a missing "tipo" extra prints as "null".
        String nota = intent.getStringExtra("mac");
        return intent.getStringExtra("tipo") + (nota == null ? "" : "\n" + nota);
    }
}
