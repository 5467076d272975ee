/*
 * Stand-in for the app's backend at https://backend.example, which can't be had here. It serves
 * the two scripts that MainActivity calls, over HTTPS on 127.0.0.1:443:
 *   GET  /intra2/registro/php/obtener_notas_por_op.php?franq=F&operador=O  the operator's orders,
 *        read from stubs/notas.txt;
 *   POST /ocore/datatables/insertar_orden.php  one pending record as a JSON object, printed and
 *        kept in registros for the caller that started the stand-in.
 * Its key pair is the one in the javax.net.ssl.trustStore file that the build makes with keytool;
 * -Djdk.net.hosts.file=stubs/hosts sends backend.example here.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    static final String[] CAMPOS = {"orden", "fprogram", "hprogram", "cliente", "telefono",
            "direc", "precio", "servicio", "sertipo", "suborden"};

    /** The records that insertar_orden.php received, in the order they came. */
    public final List<JSONObject> registros = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Milliseconds each reply is held back, to let a test overlap requests. */
    public volatile int retraso;

    private final HttpsServer server;

    public Backend() throws Exception {
        char[] clave = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore llaves = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            llaves.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(llaves, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/intra2/registro/php/obtener_notas_por_op.php", this::notas);
        server.createContext("/ocore/datatables/insertar_orden.php", this::inserta);
    }

    public Backend start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void notas(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String par : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = par.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONArray notas = new JSONArray();
        try {
            for (String linea : Files.readAllLines(Paths.get("stubs/notas.txt"), StandardCharsets.UTF_8)) {
                String[] f = linea.split(";", -1);
                if (linea.startsWith("#") || f.length != CAMPOS.length + 2
                        || !f[0].equals(query.get("franq")) || !f[1].equals(query.get("operador"))) {
                    continue;
                }
                JSONObject nota = new JSONObject();
                for (int i = 0; i < CAMPOS.length; i++) {
                    nota.put(CAMPOS[i], f[i + 2]);
                }
                notas.put(nota);
            }
            JSONObject respuesta = new JSONObject().put("estado", notas.length() > 0 ? "1" : "2");
            responde(exchange, notas.length() > 0 ? respuesta.put("notas", notas) : respuesta);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void inserta(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject registro = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            System.out.println("insertar_orden.php: " + registro);
            registros.add(registro);
            responde(exchange, new JSONObject().put("estado", "1"));
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private void responde(HttpExchange exchange, JSONObject cuerpo) throws IOException {
        try {
            Thread.sleep(retraso);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] bytes = cuerpo.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
