/*
 * Main screen of the app. onCreate reads the franchise code, name, user, key and phone from the
 * first ';'-separated line of inidata.txt, and opens Config when that read fails. The buttons open
 * DeviceScanActivity or NewStandActivity with those values as extras. The operations button
 * fetches the operator's orders with ObtenerWebService and lists them in a dialog, and each item
 * in that list opens the activity that matches its service type. On each resume, if AnalisaRedes
 * reports a connection, lanzapila uploads every queued line of altatosend.txt through its own
 * ObtenerWebService task. The field hilo must be set just before each task is constructed, because
 * the task copies it to decide how onPostExecute treats its result: 2 for an order list, 3 for an
 * insert status.
 */
package siwo.orangesuiteble.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    Button gotonew;
    Button gotosur;
    Button gotovent;
    Button gotooper;
    TextView mensaje;
    TextView mainlabel;
    private TextView lvlabel;
    Boolean check;

    /**
     * Filled in onCreate from fields 0 to 4 of inidata.txt. codigof, usuario and claveu go out as
     * extras to DeviceScanActivity and NewStandActivity, and they stay null when the file could
     * not be read.
     */
    String usuario, claveu, codigof, nombref,teluser;
    String btname,mailuser;

    private final int OPER=10;
    /**
     * hilo is the mode for the next ObtenerWebService: 2 for the order search, 3 for the upload of
     * a queued record. resnum holds the parsed "estado" of the latest search: 1 means the reply
     * carries orders, and 2 gives the no-orders message.
     */
    Integer hilo,resnum;
    private ListView lv1;
    private ListView lv2;
    private ArrayAdapter<String> adapter1;
    private ArrayAdapter<String> adapter2;
    /**
     * Display lines rebuilt by onPostExecute for each search, one per readable order with fields
     * joined by '¡'. shownotaslist binds this list to the dialog, and the click listener splits
     * the chosen line again.
     */
    ArrayList<String> notas;
    private LinearLayout LLlayout;
    ObtenerWebService hiloconexion;
    AlertDialog dialog;
    /**
     * The order line last picked in the dialog, sent as the "mac" extra. It is null until an order
     * has been picked, which is also what the ventas button sends before then.
     */
    String nota;
    private ArrayList<String> deviceList_bonded = new ArrayList<String>();
    private ArrayList<String> deviceList_found = new ArrayList<String>();
    /**
     * Fields of the queued line lanzapila is working on, filled by split(";").
     */
    String[] lineatrip;


    String IP = "https://backend.example/intra2/registro/php/";
   String IP2 = "https://backend.example/ocore";
    /**
     * lanzabusqueda appends the franq and operador query parameters to this URL.
     */
    String GET_BY_ID = IP + "obtener_notas_por_op.php";
    String INSERT = IP2 + "/datatables/insertar_orden.php";

    private View dialogView;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);



        gotonew = (Button) findViewById(R.id.btNewModel);
        gotosur =  (Button) findViewById(R.id.btSurtimiento);
        gotovent = (Button) findViewById(R.id.btVentas);
        gotooper=  (Button) findViewById(R.id.btOperaciones);
        mensaje = (TextView) findViewById(R.id.tvMensajes);
        mainlabel = (TextView) findViewById(R.id.tvMainLabel);



        // Any failure here sends the user to Config: a missing file, an empty file (readLine
        // returns null, so split throws), or a line with fewer than five fields (index out of
        // range). onCreate still goes on to wire the buttons. Example: the line "A1;N;u1;k1;t1"
        // gives codigof "A1", nombref "N", usuario "u1", claveu "k1" and teluser "t1".
        try
        {
            BufferedReader fin =
                    new BufferedReader(
                            new InputStreamReader(
                                    openFileInput("inidata.txt")));

            String texto = fin.readLine();
            fin.close();
            String []parte= texto.split(";");
            codigof =parte[0];
            nombref = parte[1];
            usuario = parte[2];
            claveu = parte[3];
            teluser = parte[4];

            // This message shows the key. onResume replaces it with a text that leaves the key out
            // whenever AnalisaRedes reports a connection.
            mensaje.setText("Franquicia No. "+codigof+ " Usuario : "+usuario+ " Clave : "+claveu);
            mensaje.setTextColor(Color.BLACK);
        }
        catch (Exception ex)
        {
            Toast.makeText(this,"Aplicación no configurada", Toast.LENGTH_LONG).show();
            Intent intlogin=new Intent(this, Config.class);
            startActivity(intlogin);
        }


        // gotonew and gotosur differ only in the "tipo" extra they send, and neither sends nota.
        gotonew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("datos", "enviando: "+nota);
                Intent intent=new Intent(MainActivity.this, DeviceScanActivity.class);
                intent.putExtra("franqcode", codigof);
                intent.putExtra("usuario", usuario);
                intent.putExtra("claveu", claveu);
                intent.putExtra("tipo", "Des");
                startActivity(intent);
            }});

        gotosur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("datos", "enviando: "+nota);
                Intent intent=new Intent(MainActivity.this, DeviceScanActivity.class);
                intent.putExtra("franqcode", codigof);
                intent.putExtra("usuario", usuario);
                intent.putExtra("claveu", claveu);
                intent.putExtra("tipo", "Lav");
                startActivity(intent);
            }});

        // Unlike the two buttons above, this one also sends nota as "mac". That is the order last
        // picked in the dialog, or null.
        gotovent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("datos", "enviando: "+nota);
                Intent intent2=new Intent(MainActivity.this, NewStandActivity.class);
                intent2.putExtra("franqcode", codigof);
                intent2.putExtra("usuario", usuario);
                intent2.putExtra("claveu", claveu);
                intent2.putExtra("mac", nota);
                intent2.putExtra("tipo", "Vent");
                startActivity(intent2);
            }});

        // Starts the order search, whose result opens the order dialog once the task finishes.
        gotooper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lanzabusqueda();
            }});

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * action_settings brings up the home screen in a new task without finishing this activity.
     * config_settings opens Config so the stored data can be entered again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        if (id == R.id.config_settings)
        {
            Intent intent2=new Intent(this, Config.class);
            startActivity(intent2);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Wi-Fi is checked before mobile data, so when both are connected the label shows the Wi-Fi
     * background. When neither is connected, the label keeps whatever background it had.
     */
    @Override
    protected void onResume(){
        super.onResume();
        Boolean hayred;

        if(isNetworkAvailable()){
            if (isWiFi()){
                mainlabel.setBackground(getResources().getDrawable(R.drawable.boton5));
                check= true;
            }
            else if (isdatos())
            {
                mainlabel.setBackground(getResources().getDrawable(R.drawable.boton2));
                check= true;
            }
        }

        // The internet decision comes only from AnalisaRedes.isHayred, independently of the checks
        // above. When it is true, lanzapila runs and flushes the pending upload file on every
        // resume.
        AnalisaRedes cheknet= new AnalisaRedes();
        hayred= cheknet.isHayred();
        Log.i("redes", String.valueOf(hayred));
        if(hayred){
            Toast.makeText(this,"Todo en orden", Toast.LENGTH_SHORT).show();
            mensaje.setText("Franquicia No. "+codigof+ " Usuario : "+usuario);
            mensaje.setTextColor(Color.BLACK);
            lanzapila();
        }
        else if (!hayred){
            mensaje.setText("!!No hay internet, verifica tus conexiones");
            mensaje.setTextColor(Color.RED);
        }
    }



    /**
     * hilo must be set before the task is created: the task keeps it as its own mode, which
     * onPostExecute uses to route the result to the order list.
     */
    public void lanzabusqueda(){
        hilo = 2;
        hiloconexion = new ObtenerWebService();
        // Example: codigof "12" and claveu "7" give GET_BY_ID followed by "?franq=12&operador=7".
        // The values are concatenated without encoding. The second argument "2" selects the search
        // branch in doInBackground.
        String valoresURL= GET_BY_ID +"?franq="+codigof+"&operador="+claveu;
        Log.i("datos",valoresURL);
        hiloconexion.execute(valoresURL,"2");
    }






    /**
     * Each call inflates a new view, adapter and dialog over the current notas list. setDlistener
     * must run after lv1 is assigned here, because it attaches the click handler to that list.
     */
    private void shownotaslist(){
        dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.ordenes, null);
        adapter1 = new ArrayAdapter<String>(MainActivity.this,android.R.layout.simple_list_item_1, notas);
        lv1 = (ListView) dialogView.findViewById(R.id.listView1);
        lvlabel = (TextView) dialogView.findViewById(R.id.textView1);
        LLlayout = (LinearLayout) dialogView.findViewById(R.id.ll1);

        lv1.setAdapter(adapter1);
        lvlabel.setText("Operador : "+ claveu);


        dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle("Ordenes")
                .setView(dialogView)
                .create();

        dialog.show();

        setDlistener();

    }


    /**
     * The chosen line is split on '¡'. Index 9 is the service type, since onPostExecute builds
     * each line in the order orden, suborden, date, time, cliente, telefono, direc, precio,
     * servicio, type. The last field has no padding space, so it compares exactly. "Des" and "Lav"
     * go to DeviceScanActivity and close the dialog. Any other type opens NewStandActivity and
     * leaves the dialog showing. A line with fewer than ten fields throws, and the error is only
     * logged.
     */
    private void setDlistener()
    {
        lv1.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    nota = notas.get(i);
                    String []campos = nota.split("¡");
                    Log.i("datos", "enviando: "+nota+" tipo "+campos[9]);

                    if(campos[9].equals("Des") || campos[9].equals("Lav") ){
                        Intent intent=new Intent(MainActivity.this, DeviceScanActivity.class);
                        intent.putExtra("franqcode", codigof);
                        intent.putExtra("usuario", usuario);
                        intent.putExtra("claveu", claveu);
                        intent.putExtra("mac", nota);
                        intent.putExtra("tipo", campos[9]);
                        startActivity(intent);
                        dialog.cancel();
                        Log.i("datos", "Selecionaste " + nota);
                    }
                    else{
                        Intent intent2=new Intent(MainActivity.this, NewStandActivity.class);
                        intent2.putExtra("franqcode", codigof);
                        intent2.putExtra("usuario", usuario);
                        intent2.putExtra("claveu", claveu);
                        intent2.putExtra("mac", nota);
                        intent2.putExtra("tipo", campos[9]);
                        startActivity(intent2);
                    }



                }catch (Exception e){
                    e.printStackTrace();
                    Log.i("datos", "Error al seleccionar"+e.toString());
                }

            }
        });


    }

    /**
     * Returns true as soon as any network reported by getAllNetworkInfo is in the CONNECTED state.
     * A null manager or null array gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager conectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (conectivityManager != null) {
            NetworkInfo[] allNetworkinfo = conectivityManager.getAllNetworkInfo();
            if (allNetworkinfo != null) {
                for (int x = 0; x < allNetworkinfo.length; x++) {
                    if (allNetworkinfo[x].getState() == NetworkInfo.State.CONNECTED) {

                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isWiFi() {
        ConnectivityManager conectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = conectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo returns null on devices without this network type.
        return activeNetInfo != null && activeNetInfo.isConnected();
    }

    /**
     * Same test as isWiFi, for the mobile data network.
     */
    public boolean isdatos() {
        ConnectivityManager conectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = conectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return activeNetInfo != null && activeNetInfo.isConnected();
    }


    public boolean isBT() {
        ConnectivityManager conectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = conectivityManager.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
        return activeNetInfo != null && activeNetInfo.isConnected();
    }




    /**
     * Params: [0] is the URL and [1] is the mode, "2" for the order search or "3" for an insert.
     * For an insert, [2] to [18] are the seventeen record fields. The search returns the joined
     * orders, a message or "". The insert returns the server's estado, "" on a non-200 reply, or
     * "2" if an exception stopped it.
     */
    public class ObtenerWebService extends AsyncTask<String, Void,String> {
        Integer hilo = MainActivity.this.hilo;
        // The pending record that an insert task sends, queued again if the insert fails.
        String linea;
        @Override
        protected String doInBackground(String... params)
        {
            String cadena = params[0];
            URL url = null;
            // Left as "2" when the insert throws before estado is read. onPostExecute accepts only
            // "1", so the record is queued again.
            String devuelve="2";
            // Stays "" when the search reply is not 200 or fails early. onPostExecute then finds
            // no readable order and opens an empty dialog.
            String res="";
            if (params[1] == "2") {
                Log.i("datos", "Buscando ordenes");
                try {
                    url = new URL(cadena);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Linux; Android 1.5; es-ES) Ejemplo HTTP");
                    int respuesta = connection.getResponseCode();
                    StringBuilder result = new StringBuilder();

                    if (respuesta == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(connection.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                        reader.close();

                        JSONObject respuestaJSON = new JSONObject(result.toString());
                        // estado is trimmed and parsed. A non-numeric value is ignored, so resnum
                        // keeps the value from the previous search.
                        String resultJSON = respuestaJSON.getString("estado").trim();

                        Log.i("datos", "Respuesta" + resultJSON);
                        try {
                            resnum = Integer.parseInt(resultJSON);
                        } catch (NumberFormatException ex) {
                        }
                        // The message for resnum 2 has no '¿', so onPostExecute treats it as an
                        // unreadable order and the dialog opens empty. Any other estado returns
                        // "".
                        if (resnum == 1) {
                            JSONArray jNotas = respuestaJSON.getJSONArray("notas");
                            Log.i("datos", "datos ob" + jNotas);
                            // Fields separated by '¿', one order per '%'
                            for (int i = 0; i < jNotas.length(); i++) {
                                // getString throws JSONException when a key is missing. That ends
                                // the loop, and the orders already appended to res are still
                                // returned by the catch path below.
                                res = res + jNotas.getJSONObject(i).getString("orden") +
                                        "¿" + jNotas.getJSONObject(i).getString("fprogram") +
                                        "¿" + jNotas.getJSONObject(i).getString("hprogram") +
                                        "¿" + jNotas.getJSONObject(i).getString("cliente") +
                                        "¿" + jNotas.getJSONObject(i).getString("telefono") +
                                        "¿" + jNotas.getJSONObject(i).getString("direc") +
                                        "¿" + jNotas.getJSONObject(i).getString("precio") +
                                        "¿" + jNotas.getJSONObject(i).getString("servicio") +
                                        "¿" + jNotas.getJSONObject(i).getString("sertipo") +
                                        "¿" + jNotas.getJSONObject(i).getString("suborden") +
                                        "%";
                            }
                            Log.i("datos", "datos dd" + res);
                        }
                        else if (resnum == 2) {
                            res="Cliente Sin notas terminadas";
                        }
                    }
                    connection.disconnect();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return res;
            } else if (params[1] == "3") {
                Log.i("datos", "insert" + cadena);
                URL url2 = null;
                HttpURLConnection urlConnection;
                try {
                    url2 = new URL(cadena);
                    // setDoOutput makes HttpURLConnection send a POST once the body is written
                    // through getOutputStream.
                    urlConnection = (HttpURLConnection) url2.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.connect();
                    // Keys match the seventeen ';'-separated fields of a queued line, in the order
                    // lanzapila passes them as params[2] to params[18].
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("franquicia", params[2]);
                    jsonParam.put("orden", params[3]);
                    jsonParam.put("suborden", params[4]);
                    jsonParam.put("telefono", params[5]);
                    jsonParam.put("pseudocliente", params[6]);
                    jsonParam.put("claveservicio", params[7]);
                    jsonParam.put("servicio", params[8]);
                    jsonParam.put("precio", params[9]);
                    jsonParam.put("pseudooper", params[10]);
                    jsonParam.put("fechaarriv", params[11]);
                    jsonParam.put("idmaquina", params[12]);
                    jsonParam.put("tiempo", params[13]);
                    jsonParam.put("latitud", params[14]);
                    jsonParam.put("longitud", params[15]);
                    jsonParam.put("foto", params[16]);
                    jsonParam.put("observaciones", params[17]);
                    jsonParam.put("recibe", params[18]);

                    OutputStream os = urlConnection.getOutputStream();
                    // The JSON body is written as UTF-8, and the writer is closed before the
                    // status is read so that the whole body is sent.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(jsonParam.toString());
                    writer.flush();
                    writer.close();
                    int statusCode = urlConnection.getResponseCode();

                    StringBuilder result = new StringBuilder();
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(urlConnection.getInputStream())
                        );
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                        reader.close();

                        JSONObject respuestaJSON = new JSONObject(result.toString());
                        // estado is returned untrimmed, and onPostExecute compares it exactly with
                        // "1".
                        devuelve = respuestaJSON.getString("estado");
                        Log.i("datos", "devuelve" + devuelve);
                    } else {
                        // An empty result for a non-200 reply counts as a failure in
                        // onPostExecute, so the record is queued again.
                        devuelve = "";
                    }
                    urlConnection.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Log.i("datos", "Error Formet " + e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("datos", "Error IO " + e.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("datos", "Error JSON " + e.getMessage());
                }
                return devuelve;
            }

            // Any mode string other than "2" or "3" does no request and returns null.
            return null;

        }

            @Override
            protected void onCancelled(String s) {
                super.onCancelled(s);
            }

            @Override
            protected void onPostExecute(String s)
            {
                // hilo is the task's own mode, taken from the activity when the task was created,
                // so each result is handled as the request that made it.
                if (hilo == 2) {

                    try {
                        Log.i("datos", "Devuelve :" + s);
                        // A new list each time, so each dialog shows only the orders from this
                        // search.
                        notas = new ArrayList<String>();

                        String item[];
                        String Parte[];
                        // Example: "A¿...¿x%B¿...¿y%" splits into two items. split drops the
                        // trailing empty string left by the final '%', so no empty order appears.
                        // An input of "" gives one empty item, which is skipped as unreadable.
                        item = s.split("%");
                        String sen;
                        for (int i = 0; i < item.length; i++) {
                            try {
                                Parte = item[i].split("¿");
                                Log.i("datos", "Partes :" + Parte[0]);
                                // The display line reorders the fields as orden, suborden, date,
                                // time, cliente, telefono, direc, precio, servicio, sertipo,
                                // joined by '¡'. substring(2, 10) turns "yyyy-MM-dd" into
                                // "yy-MM-dd", and substring(0, 5) turns "hh:mm:ss" into "hh:mm".
                                // Shorter values throw, and the catch below skips that order.
                                sen = Parte[0] + " ¡" +
                                        Parte[9] + " ¡" +
                                        (Parte[1].substring(2, 10)) + " ¡" +
                                        Parte[2].substring(0, 5) + " ¡" +
                                        Parte[3] + "¡" +
                                        Parte[4] + " ¡" +
                                        Parte[5] + " ¡" +
                                        Parte[6] + " ¡"  +
                                        Parte[7] + " ¡" +
                                        Parte[8] ;

                                notas.add(sen);
                            } catch (Exception e) {
                                Log.i("datos", "Orden ilegible: " + item[i]);
                            }

                        }

                    } catch (Exception e) {
                    }
                    // The dialog opens even when no order could be read, and it then shows the
                    // orders parsed so far, if any.
                    shownotaslist();
                }

                // Only "1" counts as success. "", the default "2" and any other estado hand this
                // task's linea, with a newline added, to Pila.agrega.
                if (hilo == 3) {
                    if (s.equals("1")) {
                        s.trim();
                        Toast.makeText(MainActivity.this, "Registro de actividad actualizado", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, "Error al insetar dato de pila", Toast.LENGTH_SHORT).show();
                        Log.i("datos", "Error al insetar dato de pila");
                        try {
                            Pila.agrega(MainActivity.this, linea + "\n");
                        } catch (IOException e) {
                            Log.i("datos", "Error al guardar dato de pila " + e.getMessage());
                        }
                    }

                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
            }
    }




    /**
     * Does nothing but log when altatosend.txt is absent from the app's private files. Otherwise
     * every line is read before the file is deleted. contenido collects all lines and cont counts
     * them, but only the 17-field lines are uploaded.
     */
    private void lanzapila(){
        String[] mifiles=fileList();
        if(existe(mifiles, "altatosend.txt")) {
            Toast.makeText(MainActivity.this, "Actualizando registros, Espere un momento!", Toast.LENGTH_SHORT).show();
            try {
                InputStreamReader archivoz = new InputStreamReader(openFileInput("altatosend.txt"));
                BufferedReader brz = new BufferedReader(archivoz);
                String lineaz = brz.readLine();
                String contenido ="";
                String salta ="";
                int cont=0;
                lineatrip=null;
                // Each pending record is one line of 17 ';'-separated fields
                while (lineaz != null) {
                    contenido =contenido + lineaz +"\n";
                    cont++;
                    // split drops trailing empty strings. A line whose last field is empty, such
                    // as one ending in ";", therefore has fewer than 17 fields and is treated as
                    // corrupt.
                    lineatrip=lineaz.split(";");
                    Log.i("datos", "Cuantos campos" + String.valueOf(lineatrip.length));
                    // Only lines with exactly 17 ';'-separated fields are sent. Other lines are
                    // logged, skipped and written back after the file is deleted below.
                    if(lineatrip.length !=17 ){
                        Log.i("datos", "Error Insertando: dato corrupto " + lineaz);
                        salta = salta + lineaz + "\n";
                    }
                    else{
                        Log.i("datos", "Insertando " + lineaz);
                        // Set before the task is constructed, because the task copies hilo at
                        // construction.
                        hilo = 3;
                        hiloconexion = new ObtenerWebService();
                        // Given to the task before execute, so a failed upload can hand this exact
                        // line to Pila.agrega again.
                        hiloconexion.linea = lineaz;
                        hiloconexion.execute(INSERT, "3",
                                /*franquicia*/         lineatrip[0],
                                /*orden*/              lineatrip[1],
                                /*suborden*/           lineatrip[2],
                                /*telefono*/           lineatrip[3],
                                /*pseudocliente*/      lineatrip[4],
                                /*claveservicio*/      lineatrip[5],
                                /*servicio*/           lineatrip[6],
                                /*precio*/             lineatrip[7],
                                /*pseudooper*/         lineatrip[8],
                                /*fechaarriv*/         lineatrip[9],
                                /*idmaquina*/          lineatrip[10],
                                /*tiempo*/             lineatrip[11],
                                /*latitud*/            lineatrip[12],
                                /*longitud*/           lineatrip[13],
                                /*foto*/               lineatrip[14],
                                /*observaciones*/      lineatrip[15],
                                /*recibe*/             lineatrip[16]);
                    }
                    Log.i("Grabado", "emviando ");
                    lineaz = brz.readLine();
                }


                brz.close();
                archivoz.close();

                // The file is deleted as soon as every upload has been queued, before any of them
                // has finished. The skipped lines are written back here, and a failed upload
                // appends its line again in onPostExecute, to be retried on a later resume.
                try{
                    // The same file that openFileInput read, built from the app's files directory.
                    File file = new File(getFilesDir().getPath() + "/altatosend.txt");
                    if(!file.delete()){
                        Log.i("Grabado", "error Lote limpio "+file);
                    }else{
                        Log.i("Grabado", "Lote limpio "+lineaz);
                    }
                }
                catch (Exception e){
                    Log.i("Grabado", e.getMessage().toString());
                }
                // Lines with the wrong field count go back through Pila.agrega only when there is
                // at least one. Otherwise nothing is written here.
                if (!salta.isEmpty()) {
                    Pila.agrega(this, salta);
                }
                Log.i("Grabado", String.valueOf(cont));

            } catch (IOException e) {

            }



        }
        else{

            Log.i("Grabado", "No hay archivo ");
        }


    }







    /**
     * Linear search of the names returned by fileList. The match is exact and case-sensitive, and
     * an empty array gives false.
     */
    private boolean existe(String[] archivos, String archbusca) {
        for (int f = 0; f < archivos.length; f++) {
            if (archbusca.equals(archivos[f]))
                return true;
        }
        return false;
    }








}
