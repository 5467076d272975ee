package siwo.orangesuiteble.app;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The pending records that MainActivity.lanzapila uploads: one line of altatosend.txt a record,
 * its 17 fields joined by ';' in the order that lanzapila reads them.
 */
public final class Pila {

    static final String ARCHIVO = "altatosend.txt";

    private Pila() {
    }

    /**
     * Appends the record of the order that the screen was started with. The order line ("mac"
     * extra) is the one the orders dialog shows: orden, suborden, date, time, cliente, telefono,
     * direc, precio, servicio, sertipo joined by '¡'. recibe must not be empty, as split(";")
     * drops trailing empty fields and lanzapila would skip the line.
     */
    static void agrega(Context context, Intent datos, String idmaquina, String observaciones,
                       String recibe) throws IOException {
        String nota = datos.getStringExtra("mac");
        // With no order line, every order field below is empty.
        String[] orden = nota == null ? new String[0] : nota.split("¡");
        // One Date feeds both the date and the time field, so the two agree. Locale.US keeps the
        // digits ASCII.
        Date ahora = new Date();
        // Order line parts used: 0 orden, 1 suborden, 5 telefono, 4 cliente, 8 servicio, 7 precio.
        // The three empty fields are latitud, longitud and foto.
        String[] campos = {
                datos.getStringExtra("franqcode"),
                campo(orden, 0),
                campo(orden, 1),
                campo(orden, 5),
                campo(orden, 4),
                datos.getStringExtra("tipo"),
                campo(orden, 8),
                campo(orden, 7),
                datos.getStringExtra("claveu"),
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(ahora),
                idmaquina,
                new SimpleDateFormat("HH:mm:ss", Locale.US).format(ahora),
                "", "", "",
                observaciones,
                recibe};
        StringBuilder linea = new StringBuilder();
        for (int i = 0; i < campos.length; i++) {
            // A ';' or a line break inside a value would split the record when it is read back.
            String valor = campos[i] == null ? "" : campos[i].replace(';', ',').replace('\n', ' ');
            linea.append(i == 0 ? "" : ";").append(valor);
        }
        agrega(context, linea + "\n");
    }

    /** Appends lines that are already records, each ending in '\n', as they are. */
    static void agrega(Context context, String lineas) throws IOException {
        OutputStreamWriter archivo = new OutputStreamWriter(
                context.openFileOutput(ARCHIVO, Context.MODE_APPEND), "UTF-8");
        // MODE_APPEND creates the file when it is missing and keeps the earlier records.
        archivo.write(lineas);
        archivo.close();
    }

    private static String campo(String[] partes, int i) {
        // Missing parts become "". Each part is trimmed, so "5003 " gives "5003".
        return i < partes.length ? partes[i].trim() : "";
    }
}
