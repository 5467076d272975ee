/*
 * Exercises Config, DeviceScanActivity and NewStandActivity under Robolectric and checks what each
 * writes to the app's private files. desde builds the start intent by clicking a button on a
 * configured MainActivity, so each screen gets the extras the main screen gives it. lineas reads a
 * file's lines and gives an empty list when the file does not exist.
 */
package siwo.orangesuiteble.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static siwo.orangesuiteble.app.MainActivityTest.INIDATA;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import backend.Backend;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

    static List<String> lineas(Activity activity, String archivo) throws Exception {
        File file = new File(activity.getFilesDir(), archivo);
        return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
    }

    /** The intent that the main screen's button starts its screen with. */
    static Intent desde(int boton) throws Exception {
        MainActivity main = MainActivityTest.inicia(INIDATA);
        main.findViewById(boton).performClick();
        // The intent is only recorded, not run; the caller builds the child screen from it.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void configSavesTheFiveValuesAndTheMainScreenShowsThem() throws Exception {
        // Config is set up without any inidata.txt; it only writes the file.
        Config config = Robolectric.buildActivity(Config.class).setup().get();
        int[] campos = {R.id.etCodigo, R.id.etNombre, R.id.etUsuario, R.id.etClave, R.id.etTelefono};
        String[] valores = {"202", "Sucursal Sur", "ana", "OP2", "5550001111"};
        for (int i = 0; i < campos.length; i++) {
            ((EditText) config.findViewById(campos[i])).setText(valores[i]);
        }
        config.findViewById(R.id.btGuardar).performClick();
        // The five values are joined with ';' in field order.
        assertEquals("202;Sucursal Sur;ana;OP2;5550001111", lineas(config, "inidata.txt").get(0));
        assertTrue(config.isFinishing());

        Intent main = shadowOf(config).getNextStartedActivity();
        // The intent carries CLEAR_TOP, and a main screen built from it reads the new file and
        // shows code 202 with the new user.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The backend is needed only for the main screen and is stopped in finally even when the
        // assertion fails.
        Backend backend = new Backend().start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
            assertEquals("Franquicia No. 202 Usuario : ana", MainActivityTest.mensaje(activity));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void choosingAScannedDeviceQueuesItsRecord() throws Exception {
        // The shadow adapter must be enabled before the scan screen is created, or onCreate closes
        // it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class,
                desde(R.id.btSurtimiento)).setup().get();
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adaptador.getRemoteDevice("AA:BB:CC:DD:EE:01");
        ScanResult resultado = new ScanResult(device, null, -60, 0);
        // Every registered callback gets the same result twice, and the list must still hold one
        // row.
        for (ScanCallback callback : shadowOf(adaptador.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(0, resultado);
            callback.onScanResult(0, resultado);
        }
        ListView lista = (ListView) scan.findViewById(R.id.lvDispositivos);
        assertEquals(1, lista.getAdapter().getCount());
        lista.performItemClick(null, 0, 0);

        List<String> lineas = lineas(scan, Pila.ARCHIVO);
        assertEquals(1, lineas.size());
        // split(";") drops trailing empty strings, so there are 17 fields only because the last
        // one, recibe, is the configured user. Index 5 is the tipo, 8 the clave, 9 and 11 the date
        // and time, and 10 the device address.
        String[] campos = lineas.get(0).split(";");
        assertEquals(17, campos.length);
        assertEquals("101", campos[0]);
        assertEquals("Lav", campos[5]);
        assertEquals("OP1", campos[8]);
        assertTrue(campos[9].matches("\\d{4}-\\d\\d-\\d\\d"));
        assertEquals("AA:BB:CC:DD:EE:01", campos[10]);
        assertTrue(campos[11].matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("juan", campos[16]);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void scanScreenClosesWithBluetoothOff() throws Exception {
        // With Bluetooth off, onCreate shows a toast and finishes before any scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class,
                desde(R.id.btNewModel)).setup().get();
        assertEquals("Bluetooth no disponible o apagado", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void recordScreenQueuesTheOrderOnlyWithRecibe() throws Exception {
        // The "mac" extra is added by hand in the '¡'-joined layout of the orders dialog;
        // Pila.agrega takes the order, suborder, client, phone, price and service from it.
        Intent intent = desde(R.id.btVentas).putExtra("mac", "5003 ¡2 ¡26-12-15 ¡10:15 ¡Tienda Luna¡5552223344 "
                + "¡Reforma 300 ¡1200.00 ¡Venta de máquina ¡Vent");
        NewStandActivity stand = Robolectric.buildActivity(NewStandActivity.class, intent).setup().get();
        ((EditText) stand.findViewById(R.id.etObservaciones)).setText("entregada");
        // A first save with no receiver shows the toast, keeps the screen open and writes no file.
        stand.findViewById(R.id.btGuardar).performClick();
        assertEquals("Indica quién recibe", ShadowToast.getTextOfLatestToast());
        assertFalse(stand.isFinishing());
        assertTrue(lineas(stand, Pila.ARCHIVO).isEmpty());

        ((EditText) stand.findViewById(R.id.etRecibe)).setText("Rosa");
        stand.findViewById(R.id.btGuardar).performClick();
        String[] campos = lineas(stand, Pila.ARCHIVO).get(0).split(";");
        assertEquals(17, campos.length);
        // These are the first nine fields: franchise, order, suborder, phone (item 5, trimmed),
        // client (item 4), tipo, service (item 8), price (item 7) and clave.
        String[] esperados = {"101", "5003", "2", "5552223344", "Tienda Luna", "Vent", "Venta de máquina",
                "1200.00", "OP1"};
        for (int i = 0; i < esperados.length; i++) {
            assertEquals(esperados[i], campos[i]);
        }
        // idmaquina is empty because this screen uses no device.
        assertEquals("", campos[10]);
        assertEquals("entregada", campos[15]);
        assertEquals("Rosa", campos[16]);
        assertTrue(stand.isFinishing());
    }
}
