package com.talnofen.distribucion;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Principal extends Activity {

    private String link_servidor_obtener_factura;
    /**
     * A fixed locale for toUpperCase keeps the "CORRECTO" check independent of the device's
     * default locale.
     */
    private final Locale spanish = new Locale("ES");
    private Gestor_DB bd;



    /**
     * Posts the pending notes as the form field "notes" to the server path given in the first
     * parameter; the notes themselves are the second parameter.
     */
    class EnviarNotas extends AsyncTask<String, Integer, Void> {
        /**
         * Each task instance owns its own dialog, so a new instance is needed for every run.
         */
        ProgressDialog dialogo = new ProgressDialog(Principal.this);
        String resultado_envio;

        public void onPreExecute() {
            dialogo.setMessage(getResources().getText(R.string.enviando_notas).toString());
            dialogo.setIndeterminate(true);
            dialogo.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialogo.show();
        }

        protected Void doInBackground(String... parametros_entrada) {
            try {
                String url = obtener_link_servidor() + parametros_entrada[0];

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost postRequest = new HttpPost(url);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("notes", parametros_entrada[1]));
                postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpClient.execute(postRequest);
                // Reset before the status check so a non-200 reply is never mistaken for an
                // earlier success.
                resultado_envio = null;
                // Respuesta OK del servidor
                if (response.getStatusLine().toString().contains("HTTP/1.1 200 OK") == true) {
                    // Obtenemos la respuesta del servidor
                    HttpEntity entity = response.getEntity();
                    InputStream instream = new BufferedInputStream(entity.getContent());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    // The newlines added while reading are removed here, so a multi-line body
                    // becomes one string: "Correcto\n" ends up as "Correcto".
                    resultado_envio = sb.toString().replace("\n", "");
                }
            } catch (ClientProtocolException e) {
                resultado_envio = e.getMessage();
            } catch (IOException e) {
                resultado_envio = e.getMessage();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            dialogo.dismiss();
            // Success means only that the reply contains "CORRECTO" in any case. On an I/O error
            // resultado_envio holds the exception message, which is appended to the failure text.
            if (resultado_envio != null && resultado_envio.toUpperCase(spanish).contains("CORRECTO")) {
                mostrar_dialogo(getResources().getText(R.string.enviar_notas).toString(), getResources().getText(R.string.notas_enviadas_ok).toString(), "I");
                // Notes are marked as sent only after the server confirms them, so a failed send
                // leaves them pending for the next attempt.
                bd.marcar_notas_traspasadas();
                cargar_configuracion();
            } else
                mostrar_dialogo(getResources().getText(R.string.enviar_notas).toString(), getResources().getText(R.string.notas_enviadas_ko).toString() + "\n" + resultado_envio, "E");
        }
    }


    /**
     * Posts the orders as the form field "comanda" to the server path given in the first
     * parameter. On success, the notes are sent next.
     */
    class EnviarPedidos extends AsyncTask<String, Integer, Void> {
        ProgressDialog dialogo = new ProgressDialog(Principal.this);
        String resultado_envio;

        public void onPreExecute() {
            dialogo.setMessage(getResources().getText(R.string.enviando_pedidos).toString());
            dialogo.setIndeterminate(true);
            dialogo.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialogo.show();
        }

        protected Void doInBackground(String... parametros_entrada) {
            try {
                String url = obtener_link_servidor() + parametros_entrada[0];

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost postRequest = new HttpPost(url);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("comanda", parametros_entrada[1]));
                postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpClient.execute(postRequest);
                resultado_envio = null;
                // Respuesta OK del servidor
                if (response.getStatusLine().toString().contains("HTTP/1.1 200 OK") == true) {
                    // Obtenemos la respuesta del servidor
                    HttpEntity entity = response.getEntity();
                    InputStream instream = new BufferedInputStream(entity.getContent());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    resultado_envio = sb.toString().replace("\n", "");
                }

            } catch (ClientProtocolException e) {
                resultado_envio = e.getMessage();
            } catch (IOException e) {
                resultado_envio = e.getMessage();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            dialogo.dismiss();
            if (resultado_envio != null && resultado_envio.toUpperCase(spanish).contains("CORRECTO")) {
                mostrar_dialogo(getResources().getText(R.string.enviar_pedidos).toString(), getResources().getText(R.string.pedidos_enviados_ok).toString(), "I");
                // Orders are deleted only after the server confirms them. Notes are sent after
                // that, so they never go out when the order upload fails.
                bd.borrar_pedidos();
                cargar_configuracion();

                //Enviamos también las notas
                enviar_notas();
            } else
                mostrar_dialogo(getResources().getText(R.string.enviar_pedidos).toString(), getResources().getText(R.string.pedidos_enviados_ko).toString() + "\n" + resultado_envio, "E");

        }
    }


    /**
     * Clase para mostrar el progreso de descompresion de un fichero en Segundo Plano
     */
    class Descomprimir extends AsyncTask<String, Integer, Void> {
        ProgressDialog dialogo = new ProgressDialog(Principal.this);

        public void onPreExecute() {
            dialogo.setMessage(getResources().getText(R.string.descomprimiendo).toString());
            dialogo.setIndeterminate(true);
            dialogo.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialogo.show();
        }

        /**
         * Unzips the archive at the path given in the first parameter, entry by entry, into the
         * app's files folder.
         */
        protected Void doInBackground(String... parametros_entrada) {
            try {
                FileInputStream fin = new FileInputStream(parametros_entrada[0]);
                CheckedInputStream checksum = new CheckedInputStream(fin, new Adler32());
                ZipInputStream zip = new ZipInputStream(new BufferedInputStream(checksum));
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    int size;
                    int progreso = 0;
                    byte[] buffer = new byte[8192];
                    // Mode 0 writes each entry into the app's private files folder under the
                    // entry's own name and replaces any existing file.
                    FileOutputStream fos = openFileOutput(entry.getName(), 0);
                    BufferedOutputStream dest = new BufferedOutputStream(fos, buffer.length);
                    while ((size = zip.read(buffer, 0, buffer.length)) != -1) {
                        progreso += size;
                        dest.write(buffer, 0, size);
                        publishProgress(new Integer[]{Integer.valueOf((int) (progreso / entry.getSize() * 100L))});
                    }
                    dest.flush();
                    dest.close();
                }
                zip.close();

            } catch (Exception e) {
                Log.e("Descomprimir fichero", e.getMessage());
                mostrar_dialogo("Error al descomprimir el fichero", e.getMessage(), "E");
            }

            return null;
        }

        public void onProgressUpdate(Integer... progress) {
            Log.d("ANDRO_ASYNC", progress[0] + "");
            dialogo.setProgress(progress[0].intValue());
        }

        protected void onPostExecute(Void result) {
            dialogo.dismiss();
            Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.fichero_descomprimido).toString());
            mostrar_dialogo_cerrar();
        }
    }


    /**
     * Clase para descargar la factura en formato PDF
     */
    public class ObtenerFacturaPDF extends AsyncTask<String, Integer, Void> {
        ProgressDialog dialogo = new ProgressDialog(Principal.this);
        String fichero_descargado;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            dialogo.setMessage(getResources().getText(R.string.descargando).toString());
            dialogo.setIndeterminate(false);
            dialogo.setMax(100);
            dialogo.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialogo.show();
        }

        @Override
        protected Void doInBackground(String... parametros_entrada) {

            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            String url = obtener_link_servidor() + link_servidor_obtener_factura;
            String ruta_fichero = "";
            try {
                URL file_url = new URL(url + parametros_entrada[0]);
                URLConnection ucon = file_url.openConnection();
                ucon.connect();
                int metaLength = ucon.getContentLength();
                Log.d("ANDRO_ASYNC", "Tamaño del fichero: " + metaLength);

                // Declaramos el objeto para recibir los datos
                BufferedReader reader = new BufferedReader(new InputStreamReader(file_url.openStream()));
                // Obtenemos el contenido
                String resultado_obtenido = "";
                String linea;
                // Lines are joined with nothing between them, so a Base64 body split over several
                // lines is rebuilt as one string before decoding.
                while ((linea = reader.readLine()) != null)
                    resultado_obtenido = resultado_obtenido + linea;

                // Ruta del fichero donde guardar el resultado decodificado
                String sdcard = "";
                // The PDF goes to the public Downloads folder when external storage is mounted,
                // and to the app's private files folder otherwise.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                } else {
                    sdcard = getFilesDir().getAbsolutePath().toString();
                }
                // The invoice reference also names the file, with slashes swapped so it stays a
                // single file name: "A/123" becomes "A_123.pdf".
                ruta_fichero = sdcard + File.separator + parametros_entrada[0].replace("/", "_") + ".pdf";

                // The server answers with the literal text "ERROR" when there is no invoice. An
                // empty path makes onPostExecute see a zero-length file and show the error dialog.
                if ("ERROR".equals(resultado_obtenido.toString())) {
                    fichero_descargado = "";
                    return null;
                } else {
                    // Decodificamos el fichero
                    byte[] bytes = Base64.decode(resultado_obtenido, Base64.NO_PADDING | Base64.NO_WRAP | Base64.CRLF);
                    try (FileOutputStream imageOutFile = new FileOutputStream(ruta_fichero, false)) {
                        imageOutFile.write(bytes);
                        imageOutFile.flush();
                        imageOutFile.close();
                    }
                    Thread.sleep(2000);
                    fichero_descargado = ruta_fichero;
                    return null;
                }


            } catch (Exception e) {
                fichero_descargado = "";
                return null;
            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.d("ANDRO_ASYNC_Descarga", progress[0] + "");
            dialogo.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d("Descargar factura PDF", fichero_descargado);
            File facturaPDF = new File(fichero_descargado);
            // The size is taken in whole kilobytes, so any file under 1024 bytes counts as a
            // failed download: 900 / 1024 = 0 shows the error dialog, while 2048 / 1024 = 2 goes
            // on to open the PDF. A path of "" gives a length of 0 and lands in the same branch.
            int file_size = Integer.parseInt(String.valueOf(facturaPDF.length() / 1024));
            if (file_size == 0) {
                mostrar_dialogo("Error al descagar el fichero", "Vuelva a intentarlo", "E");
            } else {
                try {
                    // Permisos para la visualización
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                        return;
                    } else {
                        // This authority string must match the FileProvider declared for the app,
                        // and the file must lie under one of its configured paths, or
                        // getUriForFile throws.
                        Uri fichero_uri = FileProvider.getUriForFile(getApplicationContext(), "com.talnofen.distribucion.fileprovider", facturaPDF);
                        Intent intent = new Intent(Intent.ACTION_VIEW, fichero_uri);
                        // The read grant lets the external viewer open the content URI. NO_HISTORY
                        // keeps the viewer out of the back stack.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.setDataAndType(fichero_uri, "application/pdf");
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            dialogo.dismiss();
        }
    }


    /**
     * Clase para descargar un fichero del servidor
     */
    public class DescargarFichero extends AsyncTask<String, Integer, Void> {
        ProgressDialog dialogo = new ProgressDialog(Principal.this);
        String fichero_descargado;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            dialogo.setMessage(getResources().getText(R.string.descargando).toString());
            dialogo.setIndeterminate(false);
            dialogo.setMax(100);
            dialogo.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialogo.show();
        }

        @Override
        protected Void doInBackground(String... parametros_entrada) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            String url = obtener_link_servidor();

            try {
                URL file_url = new URL(url + parametros_entrada[0]);
                URLConnection ucon = file_url.openConnection();
                ucon.connect();
                int metaLength = ucon.getContentLength();
                Log.d("ANDRO_ASYNC", "Tamaño del fichero: " + metaLength);

                InputStream input = new BufferedInputStream(file_url.openStream());
                OutputStream output = new FileOutputStream("/data/data/com.talnofen.distribucion/files/" + parametros_entrada[1]);

                byte[] data = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += (long) count;
                    // The percentage is worked out in long so total * 100 cannot overflow int,
                    // e.g. 524288 bytes read of 2097152 gives 52428800 / 2097152 = 25. A content
                    // length of 0 throws ArithmeticException here, which the catch below treats as
                    // a failed download.
                    publishProgress(new Integer[]{Integer.valueOf((int) (total * 100 / ((long) metaLength)))});
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();

                fichero_descargado = getFilesDir().getPath() + "/" + parametros_entrada[1];
                return null;
            } catch (Exception e) {
                fichero_descargado = "";
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.d("ANDRO_ASYNC_Descarga", progress[0] + "");
            dialogo.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d("Descargar fichero", fichero_descargado);
            // Modificamos el fichero de fecha del servidor
            Funciones.Escribir_Fichero_Fecha("/data/data/com.talnofen.distribucion/files/");
            // Intentamos descomprimir el fichero generado
            try {
                // onPostExecute runs on the main thread, and the progress dialog stays visible
                // through this pause because it is dismissed only afterwards.
                Thread.sleep(4000);
                // The archive is unzipped right after the download. An empty path makes the
                // FileInputStream in Descomprimir throw, and its catch handles it.
                descomprimir_fichero(fichero_descargado);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            dialogo.dismiss();
        }
    }

    /**
     * Clase para llamar al servicio web que ordena la generación de los fichero en el servidor
     */
    public class GenerarFichero extends AsyncTask<String, Integer, Void> {
        /**
         * Asks the server to build the file and expects a short code in return. That code is then
         * used to download the file.
         */
        ProgressDialog dialogo = new ProgressDialog(Principal.this);
        String resultado_generacion;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            dialogo.setMessage(getResources().getText(R.string.generando_fichero).toString());
            dialogo.setIndeterminate(true);
            dialogo.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialogo.show();
        }

        @Override
        protected Void doInBackground(String... parametros_entrada) {

            try {
                // Set first so the catch block always has a string to log.
                resultado_generacion = "";
                String url = obtener_link_servidor();

                URL url_servidor = new URL(url + parametros_entrada[0]);

                // Declaramos el objeto para recibir los datos
                BufferedInputStream reader_content = new BufferedInputStream(url_servidor.openStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(reader_content, "UTF-8"));
                StringBuilder salida = new StringBuilder();
                String linea;
                while ((linea = reader.readLine()) != null)
                    salida.append(linea + "\n");
                try {
                    // Esperamos un tiempo
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Newlines are removed so the reply is matched as a single line.
                resultado_generacion = salida.toString().replace("\n", "");
                if (resultado_generacion.indexOf("<body>") != -1) {
                    // Keeps only the text between <body> and </body>. If <body> is present but
                    // </body> is not, indexOf returns -1, substring throws, and the catch turns
                    // the result into "ERROR".
                    resultado_generacion = resultado_generacion.substring(resultado_generacion.indexOf("<body>") + "<body>".length(), resultado_generacion.indexOf("</body>"));
                }
            } catch (Exception e) {
                Log.e("Generando fichero", resultado_generacion);
                resultado_generacion = "ERROR";
                Log.e("Generando fichero", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Cerramos el dialogo
            dialogo.dismiss();
            // Mostramos el link del fichero generado
            Log.d("Generar fichero", resultado_generacion);
            // The reply must be exactly one letter followed by three digits, in either case, e.g.
            // "A123" or "b007". Any other text, including "ERROR" or an empty string, shows the
            // error dialog and nothing is downloaded.
            Pattern patron_retorno = Pattern.compile("[a-z][0-9]{3}", Pattern.CASE_INSENSITIVE);
            Matcher retorno = patron_retorno.matcher(resultado_generacion);
            if (retorno.matches()) {
                Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.fichero_generado).toString());
                // The matched code itself becomes the name passed on for the download.
                descargar_fichero(resultado_generacion);
            } else {
                mostrar_dialogo(getResources().getText(R.string.generando_fichero).toString(), getResources().getText(R.string.error_fichero_generado).toString(), "I");
            }
        }
    }
}
