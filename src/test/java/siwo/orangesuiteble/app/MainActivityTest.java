/*
 * Drives MainActivity under Robolectric against a local Backend that is started before each test
 * and stopped after it, with the app's private files seeded by escribe. The tests cover the
 * startup message and toolbar, the fallback to Config when inidata.txt is missing or short, the
 * buttons and menu items, the upload of altatosend.txt and the orders dialog. Work that finishes
 * on other threads is awaited with espera, which keeps running the main looper until a condition
 * holds or ten seconds pass.
 */
package siwo.orangesuiteble.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Five fields in the order Config writes them: codigo;nombre;usuario;clave;telefono.
     */
    static final String INIDATA = "101;Franquicia Centro;juan;OP1;5551234567";
    /**
     * Three queued records: a full 17-field line, a line whose fields are mostly empty but which
     * ends with a non-empty recibe, and a three-field line that the upload skips and keeps.
     */
    static final String PILA = "101;5001;1;5551234567;Lavandería Sol;Lav;Lavado de equipo;350.00;OP1;"
            + "2026-12-14;AA:BB:CC:DD:EE:FF;10:20:30;;;;sin novedad;juan\n"
            + "101;;;;;Vent;;;OP1;2026-12-14;;11:00:00;;;;;Rosa\n"
            + "101;5002;corta\n";

    Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend().start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Overwrites the file in the app's private files with UTF-8 text; this is where Config, Pila
     * and MainActivity read and write.
     */
    static void escribe(String archivo, String texto) throws Exception {
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(archivo, Context.MODE_PRIVATE)) {
            out.write(texto.getBytes("UTF-8"));
        }
    }

    /**
     * Polls every 20 ms and idles the main looper each time so that posted callbacks such as
     * toasts and dialogs run; it fails with "timed out" once 10000 ms pass without the condition
     * holding.
     */
    static void espera(BooleanSupplier condicion) throws InterruptedException {
        long fin = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * setup runs the whole start sequence up to visible, so anything the activity starts on resume
     * has already begun.
     */
    static MainActivity inicia(String inidata) throws Exception {
        escribe("inidata.txt", inidata + "\n");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String mensaje(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvMensajes)).getText().toString();
    }

    @Test
    public void startShowsConfigurationThenNetworkState() throws Exception {
        escribe("inidata.txt", INIDATA + "\n");
        // Only create has run here, and the message still includes the clave.
        ActivityController<MainActivity> pantalla = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = pantalla.get();
        assertEquals("Franquicia No. 101 Usuario : juan Clave : OP1", mensaje(activity));

        // After resume, with the backend running, the clave is dropped from the message, the toast
        // reports everything in order, all four buttons are shown and the label takes boton2's
        // fill color.
        pantalla.start().resume().visible();
        assertEquals("Franquicia No. 101 Usuario : juan", mensaje(activity));
        assertEquals("Todo en orden", ShadowToast.getTextOfLatestToast());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.config_settings));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings));
        for (int id : new int[] {R.id.btNewModel, R.id.btSurtimiento, R.id.btVentas, R.id.btOperaciones}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(color(activity.getDrawable(R.drawable.boton2)),
                color(activity.findViewById(R.id.tvMainLabel).getBackground()));
    }

    /**
     * Compares drawables by their solid fill color; the cast fails unless both are
     * GradientDrawable.
     */
    static int color(Drawable drawable) {
        return ((GradientDrawable) drawable).getColor().getDefaultColor();
    }

    @Test
    public void missingOrShortConfigurationOpensConfig() throws Exception {
        // null leaves inidata.txt unwritten; the other line has four fields, one short of five,
        // and both must open Config.
        for (String inidata : new String[] {null, "101;Centro;juan;OP1"}) {
            ShadowToast.reset();
            if (inidata != null) {
                escribe("inidata.txt", inidata);
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
            assertEquals("Aplicación no configurada", ShadowToast.getTextOfLatestToast());
            assertEquals(Config.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void menuOpensConfigOrGoesHome() throws Exception {
        MainActivity activity = inicia(INIDATA);
        // config_settings starts Config, and action_settings starts a home-screen intent.
        shadowOf(activity).clickMenuItem(R.id.config_settings);
        assertEquals(Config.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void buttonsOpenTheirScreensWithCredentials() throws Exception {
        MainActivity activity = inicia(INIDATA);
        // These are parallel arrays: button i must open pantallas[i] with tipo tipos[i], e.g.
        // btVentas opens NewStandActivity with "Vent".
        int[] botones = {R.id.btNewModel, R.id.btSurtimiento, R.id.btVentas};
        String[] tipos = {"Des", "Lav", "Vent"};
        Class<?>[] pantallas = {DeviceScanActivity.class, DeviceScanActivity.class, NewStandActivity.class};
        for (int i = 0; i < botones.length; i++) {
            activity.findViewById(botones[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(pantallas[i].getName(), intent.getComponent().getClassName());
            assertEquals("101", intent.getStringExtra("franqcode"));
            assertEquals("juan", intent.getStringExtra("usuario"));
            assertEquals("OP1", intent.getStringExtra("claveu"));
            assertEquals(tipos[i], intent.getStringExtra("tipo"));
        }
    }

    @Test
    public void resumeWithoutBackendOnWifiWarnsAndSendsNothing() throws Exception {
        // The backend is stopped while the connectivity shadow reports a connected Wi-Fi network,
        // so a network is present but the backend cannot be reached.
        backend.stop();
        ShadowConnectivityManager red = shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        red.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        escribe(Pila.ARCHIVO, PILA);

        MainActivity activity = inicia(INIDATA);
        TextView texto = (TextView) activity.findViewById(R.id.tvMensajes);
        assertEquals("!!No hay internet, verifica tus conexiones", texto.getText().toString());
        assertEquals(Color.RED, texto.getCurrentTextColor());
        assertEquals(color(activity.getDrawable(R.drawable.boton5)),
                color(activity.findViewById(R.id.tvMainLabel).getBackground()));
        // The queue file is still there, so nothing was uploaded or removed.
        assertTrue(new File(activity.getFilesDir(), Pila.ARCHIVO).exists());
    }

    @Test
    public void pendingRecordsAreUploadedAndOnlyTheSkippedLineKept() throws Exception {
        escribe(Pila.ARCHIVO, PILA);
        MainActivity activity = inicia(INIDATA);
        // Waits for the success toast and for the backend to have received two records, the first
        // two lines.
        espera(() -> "Registro de actividad actualizado".equals(ShadowToast.getTextOfLatestToast())
                && backend.registros.size() == 2);
        // The three-field line is not uploaded and is the only line left in the file.
        assertEquals(List.of("101;5002;corta"),
                Files.readAllLines(new File(activity.getFilesDir(), Pila.ARCHIVO).toPath()));
        JSONObject primero = backend.registros.get(0);
        String[] claves = {"franquicia", "orden", "suborden", "telefono", "pseudocliente", "claveservicio",
                "servicio", "precio", "pseudooper", "fechaarriv", "idmaquina", "tiempo", "latitud",
                "longitud", "foto", "observaciones", "recibe"};
        // The first line splits into 17 values in key order; the posted object must have exactly
        // these 17 keys with the matching values, the empty ones included.
        String[] valores = PILA.split("\n")[0].split(";", -1);
        assertEquals(claves.length, primero.length());
        for (int i = 0; i < claves.length; i++) {
            assertEquals(claves[i], valores[i], primero.getString(claves[i]));
        }
        assertEquals("Rosa", backend.registros.get(1).getString("recibe"));
    }

    @Test
    public void failedUploadsStayQueued() throws Exception {
        // A 1000 ms delay on each reply lets the test stop the backend once the first record has
        // arrived, while the other uploads are still pending.
        backend.retraso = 1000;
        escribe(Pila.ARCHIVO, PILA);
        File pila = new File(inicia(INIDATA).getFilesDir(), Pila.ARCHIVO);
        espera(() -> backend.registros.size() == 1);
        backend.stop();
        // Waits until the file is back to its original byte length, which means all three lines
        // are queued again.
        espera(() -> pila.length() == PILA.getBytes().length);
        String[] lineas = PILA.split("\n");
        // The skipped short line now comes first, followed by the two unfinished records in their
        // original order.
        assertEquals(List.of(lineas[2], lineas[0], lineas[1]), Files.readAllLines(pila.toPath()));
    }

    /**
     * Clicks the orders button, waits for a dialog and returns its list.
     */
    static ListView ordenes(MainActivity activity) throws Exception {
        activity.findViewById(R.id.btOperaciones).performClick();
        espera(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (ListView) dialog.findViewById(R.id.listView1);
    }

    @Test
    public void ordersLookupListsTheOperatorsOrders() throws Exception {
        ListView lista = ordenes(inicia(INIDATA));
        // With clave OP1 the list holds three orders, each shown as the order's fields joined by
        // '¡', the layout that Pila.agrega splits.
        assertEquals(3, lista.getAdapter().getCount());
        assertEquals("5001 ¡1 ¡26-12-14 ¡09:30 ¡Lavandería Sol¡5551234567 ¡Av. Juárez 120 ¡350.00 ¡"
                + "Lavado de equipo ¡Lav", lista.getAdapter().getItem(0));

        // The reset makes ordenes wait for the new dialog instead of finding the earlier one; a
        // configuration with a different clave yields an empty list.
        ShadowDialog.reset();
        assertEquals(0, ordenes(inicia("101;Centro;juan;OP9;555")).getAdapter().getCount());
    }

    @Test
    public void choosingAnOrderOpensItsScreen() throws Exception {
        MainActivity activity = inicia(INIDATA);
        ListView lista = ordenes(activity);
        // Item 0 is a "Lav" order and item 2 a "Vent" one. Each click passes the whole item as the
        // "mac" extra, and the type picks the screen: Lav opens the scan screen and Vent the
        // record screen.
        for (int i : new int[] {0, 2}) {
            lista.performItemClick(null, i, i);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            String orden = (String) lista.getAdapter().getItem(i);
            assertEquals(i == 0 ? DeviceScanActivity.class.getName() : NewStandActivity.class.getName(),
                    intent.getComponent().getClassName());
            assertEquals(orden, intent.getStringExtra("mac"));
            assertEquals(i == 0 ? "Lav" : "Vent", intent.getStringExtra("tipo"));
            assertEquals("101", intent.getStringExtra("franqcode"));
            assertEquals("OP1", intent.getStringExtra("claveu"));
        }
    }

    @Test
    public void eachReplyIsHandledByTheRequestThatMadeIt() throws Exception {
        escribe("inidata.txt", INIDATA + "\n");
        ActivityController<MainActivity> pantalla = Robolectric.buildActivity(MainActivity.class).setup();
        // The delay is set after setup, so the lookup and the upload started by the new resume
        // both wait on slow replies at once. Each must still end as its own: two records and the
        // upload toast, and exactly one dialog holding the three orders.
        backend.retraso = 500;
        escribe(Pila.ARCHIVO, PILA);
        pantalla.get().findViewById(R.id.btOperaciones).performClick();
        pantalla.pause().resume();
        espera(() -> backend.registros.size() == 2
                && "Registro de actividad actualizado".equals(ShadowToast.getTextOfLatestToast()));
        List<Dialog> dialogos = ShadowDialog.getShownDialogs();
        assertEquals(1, dialogos.size());
        assertEquals(3, ((ListView) dialogos.get(0).findViewById(R.id.listView1)).getAdapter().getCount());
    }
}
