/*
 * Runs the menu jobs that exchange data with the web service against ServidorPrueba and checks
 * both sides. On the tablet side it checks the files and rows left behind; on the server side,
 * what the server recorded, read with ServidorPrueba.recibido or from its job folder. Most tests
 * install the data file, log in with a serial that becomes the agent in the server's tables, start
 * a job by menu index and poll with esperar, since results appear after the call returns. One test
 * swaps in a local HTTP server that always answers "Incorrecto" to show that a failed send keeps
 * orders and notes.
 */
package com.talnofen.distribucion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The jobs that talk to the company's web service, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServicioWebTest extends Escenario {

    private void escribir(int id, String texto) {
        ((EditText) app.findViewById(id)).setText(texto);
    }

    @Test
    public void ajustesDeRedSeGuardanYLasLlamadasLosUsan() throws Exception {
        instalarDatos();
        // An unsent note (traspasado 0) for client 1001, so menu 11 has something to send once the
        // new settings are saved.
        sql("INSERT INTO notas (nen_clave, nen_subclave, nen_numtab, nen_fecha, nen_texto, traspasado) VALUES (1001, 0, 1, '02/12/2026', 'Llamar antes de las 10', 0)");
        arrancar();
        // The settings entry is refused before login; after logging in as "0000" it opens the
        // configuration screen.
        menu(8);
        assertEquals(texto(R.string.opcion_no_disponible), toast());
        entrar("0000");
        menu(8);
        assertEquals(R.layout.pantalla_config, pantalla());
        assertEquals("203.0.113.10:8083", ((EditText) app.findViewById(R.id.edt_servidor_externo)).getText().toString());
        // Both addresses point at ServidorPrueba, so the later note send proves the saved values
        // are used.
        escribir(R.id.edt_servidor_externo, ServidorPrueba.direccion());
        escribir(R.id.edt_servidor_interno, ServidorPrueba.direccion());
        escribir(R.id.edt_numero_serie, "TAB-AJUSTES");
        pulsar(R.id.btn_cfg_aceptar);
        assertEquals(texto(R.string.actualizacion_ok), toast());
        assertEquals(R.layout.pantalla_principal, pantalla());
        // Settings live in a separate usuarios database, read here directly from its config table.
        assertEquals(ServidorPrueba.direccion(), consultar(new File(DATABASES, "usuarios"), "SELECT ip_externa FROM config"));

        menu(5);
        assertEquals("TAB-AJUSTES", mensajeDialogo());

        menu(11);
        // The note counts as sent once traspasado is 1. The server stores 02/12/2026 as
        // 2026-12-02T00:00:00.
        esperar(() -> "1".equals(datos("SELECT traspasado FROM notas")), 20000);
        assertEquals("Llamar antes de las 10", ServidorPrueba.recibido("SELECT nen_texto FROM nota WHERE agente='TAB-AJUSTES'"));
        assertEquals("2026-12-02T00:00:00", ServidorPrueba.recibido("SELECT nen_fecha FROM nota WHERE agente='TAB-AJUSTES'"));
    }

    @Test
    public void descargaGeneraDescargaEInstalaElFichero() throws Exception {
        instalarDatos();
        entrarConServidor("TAB-DESCARGA");
        menu(0);
        // Waits up to 30 s for the reload dialog, the sign that the generated file has arrived.
        esperar(() -> "Recargar datos".equals(String.valueOf(shadowOf(dialogo()).getTitle())), 30000);
        assertTrue(new File(FILES, "84a00pda.db").exists());
        assertTrue(new File(FILES, "semaforo.txt").exists());
        // The request the server kept for its latest job must carry the tablet's serial.
        String peticion = new String(java.nio.file.Files.readAllBytes(
                ServidorPrueba.trabajo().toPath().resolve(ultimoCodigo() + "/peticion.txt")));
        assertTrue(peticion, peticion.contains("pda=TAB-DESCARGA"));
        // ver_hora of the downloaded file, compared later with what the login shows.
        String generado = consultar(new File(FILES, "84a00pda.db"), "SELECT ver_hora FROM version");

        // Next start: the new file is installed at login and its date shown.
        controlador.pause().stop().destroy();
        arrancar();
        entrar("0000");
        assertEquals(generado, mensajeDialogo());
        assertEquals(generado, datos("SELECT ver_hora FROM version"));
        // Installing removes semaforo.txt.
        assertFalse(new File(FILES, "semaforo.txt").exists());
    }

    private static String ultimoCodigo() {
        // Job folders are named by one lowercase letter and three digits, and the lexically
        // greatest is taken as the latest. With no matching folder the index is -1 and the call
        // throws.
        String[] codigos = ServidorPrueba.trabajo().list((d, n) -> n.matches("[a-z][0-9]{3}"));
        java.util.Arrays.sort(codigos);
        return codigos[codigos.length - 1];
    }

    @Test
    public void descargaRechazadaConPedidosPendientesOSinNumeroDeSerie() throws Exception {
        instalarDatos();
        // A pending order line blocks the download with a toast. Once it is deleted, the empty
        // serial is the next check to fail.
        sql("INSERT INTO pedidos (ped_nument, ped_numcod, ped_numlin, ped_cajaA, ped_precio) VALUES (1001, 101, 1, 2, 6.25)");
        entrarConServidor("");
        menu(0);
        assertEquals(texto(R.string.no_descarga_pedidos_pendientes), toast());

        sql("DELETE FROM pedidos");
        menu(0);
        assertEquals("El numero de serie no puede estar en blanco", mensajeDialogo());
    }

    @Test
    public void sinFicheroDeDatosLaPreguntaAlEntrarLoDescarga() {
        // No instalarDatos here, so the login finds no data file and offers the download, which
        // yes starts.
        entrarConServidor("TAB-PREGUNTA");
        assertEquals(texto(R.string.error_conectar_bd), mensajeDialogo());
        responder(DialogInterface.BUTTON_POSITIVE);
        esperar(() -> "Recargar datos".equals(String.valueOf(shadowOf(dialogo()).getTitle())), 30000);
        assertTrue(new File(FILES, "84a00pda.db").exists());
    }

    @Test
    public void versionBdMuestraLaFechaDelFichero() throws Exception {
        instalarDatos();
        entrarConServidor("TAB-VERSION");
        menu(14);
        assertEquals("01/12/2026 08:30:00", mensajeDialogo());
    }

    /**
     * A saved header for client 1001. Without it, menu 1 only asks to accept the pending order;
     * with it, the lines are sent.
     */
    private static final String PEDIDO_GUARDADO =
            "INSERT INTO cabecera (cab_nument, cab_tipo, cab_fecha, cab_comcar, cab_comfra, cab_urgent, cab_creacion) "
                    + "VALUES (1001, 1, '19/12/2026 09:00:00', 'Por la puerta de atrás', '', 1, '17/12/2026 10:15:00')";

    @Test
    public void enviarPedidosLosMandaYLosBorraYSiguenLasNotas() throws Exception {
        instalarDatos();
        entrarConServidor("TAB-PEDIDOS");
        // No lines gives a toast, lines without a header give a question, and lines with a header
        // are sent.
        menu(1);
        assertEquals(texto(R.string.no_hay_pedidos_pendientes), toast());

        sql("INSERT INTO pedidos (ped_nument, ped_numcod, ped_numlin, ped_cajaA, ped_uniA, ped_precio, ped_coment) VALUES (1001, 101, 1, 3, 0, 5.8, 'Sin prisa')");
        sql("INSERT INTO pedidos (ped_nument, ped_numcod, ped_numlin, ped_cajaA, ped_uniA, ped_precio, ped_coment) VALUES (1001, 102, 2, 0, 7, 1.6, '')");
        sql("INSERT INTO notas (nen_clave, nen_subclave, nen_numtab, nen_fecha, nen_texto, traspasado) VALUES (1001, 0, 1, '02/12/2026', 'Cobrar en efectivo', 0)");
        menu(1);
        assertEquals(texto(R.string.hay_pedidos_pendientes_aceptar), mensajeDialogo());

        sql(PEDIDO_GUARDADO);
        menu(1);
        // Polls the note flag; once it is 1 the lines must be gone and each field must match on
        // the server, with 5.8 compared within 0.001.
        esperar(() -> "1".equals(datos("SELECT traspasado FROM notas")), 30000);
        assertEquals("0", datos("SELECT COUNT(*) FROM pedidos"));
        assertEquals("1001", ServidorPrueba.recibido("SELECT cab_nument FROM cabecera WHERE agente='TAB-PEDIDOS'"));
        assertEquals("3", ServidorPrueba.recibido("SELECT ped_cajaA FROM pedidos WHERE agente='TAB-PEDIDOS' AND ped_numcod='101'"));
        assertEquals(5.8, Double.parseDouble(ServidorPrueba.recibido("SELECT ped_precio FROM pedidos WHERE agente='TAB-PEDIDOS' AND ped_numcod='101'")), 0.001);
        assertEquals("7", ServidorPrueba.recibido("SELECT ped_uniA FROM pedidos WHERE agente='TAB-PEDIDOS' AND ped_numcod='102'"));
        assertEquals("Cobrar en efectivo", ServidorPrueba.recibido("SELECT nen_texto FROM nota WHERE agente='TAB-PEDIDOS'"));
    }

    @Test
    public void enviarPedidosRechazadoMuestraLaRespuesta() throws Exception {
        instalarDatos();
        sql("INSERT INTO pedidos (ped_nument, ped_numcod, ped_numlin, ped_cajaA, ped_precio) VALUES (1001, 101, 1, 1, 6.25)");
        sql(PEDIDO_GUARDADO);
        // With an empty serial the server answers with an error naming the missing agent. The
        // dialog shows it and the line stays.
        entrarConServidor("");
        menu(1);
        esperar(() -> mensajeDialogo() != null && mensajeDialogo().startsWith(texto(R.string.pedidos_enviados_ko)), 30000);
        assertTrue(mensajeDialogo(), mensajeDialogo().contains("ERROR: falta el código del AGENTE"));
        assertEquals("1", datos("SELECT COUNT(*) FROM pedidos"));
    }

    @Test
    public void unaRespuestaIncorrectoNoBorraPedidosNiMarcaNotas() throws Exception {
        // Port 0 picks a free port. The handler answers every path with status 200 and body
        // "Incorrecto", giving the exact length so the body is sent with a fixed size.
        com.sun.net.httpserver.HttpServer servidor = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", peticion -> {
            byte[] respuesta = "Incorrecto".getBytes("UTF-8");
            peticion.sendResponseHeaders(200, respuesta.length);
            peticion.getResponseBody().write(respuesta);
            peticion.close();
        });
        servidor.start();
        try {
            instalarDatos();
            sql("INSERT INTO pedidos (ped_nument, ped_numcod, ped_numlin, ped_cajaA, ped_precio) VALUES (1001, 101, 1, 1, 6.25)");
            sql(PEDIDO_GUARDADO);
            sql("INSERT INTO notas (nen_clave, nen_subclave, nen_numtab, nen_fecha, nen_texto, traspasado) VALUES (1001, 0, 1, '02/12/2026', 'Cobrar en efectivo', 0)");
            // This overload points the login at the local server instead of ServidorPrueba.
            entrarConServidor("127.0.0.1:" + servidor.getAddress().getPort(), "TAB-INCORRECTO");
            menu(1);
            esperar(() -> mensajeDialogo() != null && mensajeDialogo().startsWith(texto(R.string.pedidos_enviados_ko)), 30000);
            // Status 200 alone is not success: with body "Incorrecto" the lines stay and the note
            // keeps traspasado 0.
            assertEquals("1", datos("SELECT COUNT(*) FROM pedidos"));
            menu(11);
            esperar(() -> mensajeDialogo().startsWith(texto(R.string.notas_enviadas_ko)), 30000);
            assertEquals("0", datos("SELECT traspasado FROM notas"));
        } finally {
            // Stopped with no delay even when an assertion fails, so the server never outlives the
            // test.
            servidor.stop(0);
        }
    }

    @Test
    public void facturaPendienteSeDescargaYSeAbre() throws Exception {
        instalarDatos();
        // date('now') and '+30 days' are SQLite date functions, so the debt is current whenever
        // the test runs.
        sql("INSERT INTO cobros (cob_nument, cob_numfra, cob_fecha, cob_vto, cob_importe) VALUES (1001, 'FV/99999', date('now'), date('now', '+30 days'), 12.5)");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // FileProvider keeps the roots of an earlier test's folders in a static cache.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // As on a tablet, the public Download folder lies in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        entrarConServidor("TAB-FACTURA");
        // First client, then its pending invoices popup. A long-press on the first invoice
        // downloads the PDF and opens a viewer.
        tocar(app.findViewById(R.id.lst_clientes), 0, false);
        pulsar(R.id.btn_pendientes);
        GridView facturas = popup().getContentView().findViewById(R.id.grid_cobros);
        tocar(facturas, 0, true);
        Intent visor = esperarActividad();
        assertEquals(Intent.ACTION_VIEW, visor.getAction());
        assertEquals("application/pdf", visor.getType());
        assertEquals("content", visor.getData().getScheme());
        // FV/24001 is saved as FV_24001.pdf, the slash replaced. ISO-8859-1 maps every byte to one
        // char, so the binary PDF can be searched as text.
        byte[] pdf = Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FV_24001.pdf").toPath());
        assertTrue(new String(pdf, "ISO-8859-1").startsWith("%PDF") && new String(pdf, "ISO-8859-1").contains("FACTURA FV/24001"));

        // Row 2 fails to download and ends in the error dialog.
        tocar(facturas, 2, true);
        esperar(() -> "Error al descagar el fichero".equals(String.valueOf(shadowOf(dialogo()).getTitle())), 30000);
    }

    private Intent esperarActividad() {
        // A one-element array lets the lambda keep the intent it polled. Each
        // getNextStartedActivity call removes an intent, so skipped permission requests are gone
        // for later callers.
        Intent[] siguiente = new Intent[1];
        // Skips the permission requests of the start.
        esperar(() -> (siguiente[0] = shadowOf(app).getNextStartedActivity()) != null
                && !siguiente[0].getAction().contains("REQUEST_PERMISSIONS"), 30000);
        return siguiente[0];
    }

    @Test
    public void exportarDejaLosPedidosYUnaCopiaDelFichero() throws Exception {
        instalarDatos();
        sql("INSERT INTO pedidos (ped_nument, ped_numcod, ped_numlin, ped_cajaA, ped_precio) VALUES (1001, 101, 1, 2, 6.25)");
        sql(PEDIDO_GUARDADO);
        entrarConServidor("TAB-EXPORTA");
        // Menu 12 writes datos.txt and a copy of the data file to external storage, then offers
        // them through a chooser wrapping ACTION_SEND.
        menu(12);
        assertEquals(texto(R.string.exportacion_ok), toast());
        File externa = Environment.getExternalStorageDirectory();
        String xml = new String(Files.readAllBytes(new File(externa, "datos.txt").toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<AGENTE>TAB-EXPORTA</AGENTE>") && xml.contains("<ped_numcod>101</ped_numcod>"));
        // The rows, their dates and types as the inline schema declares them.
        assertTrue(xml, xml.contains("<ped_cajaSC>0</ped_cajaSC>") && xml.contains("name=\"ped_cajaSC\""));
        // '19/12/2026 09:00:00' in cab_fecha is exported as 2026-12-19T00:00:00 without its time,
        // while cab_creacion keeps 10:15:00.
        assertTrue(xml, xml.contains("<cab_fecha>2026-12-19T00:00:00</cab_fecha>") && xml.contains("<cab_creacion>2026-12-17T10:15:00</cab_creacion>"));
        assertTrue(xml, xml.contains("xs:unsignedByte") && !xml.contains("unisgned"));
        // Equal length checks that the copy of the data file is complete.
        assertEquals(new File(DATABASES, "84a00pda.db").length(), new File(externa, "84a00pda.db").length());
        Intent selector = esperarActividad();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) selector.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void borrarInformacionBorraElFicheroTrasLaPregunta() throws Exception {
        instalarDatos();
        arrancar();
        menu(13);
        // Yes deletes the data file and shows the borrar_ok toast.
        assertEquals(texto(R.string.pregunta_borrar_bbdd), mensajeDialogo());
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals(texto(R.string.borrar_ok), toast());
        assertFalse(new File(DATABASES, "84a00pda.db").exists());
    }

    @Test
    public void ficheroCaducadoSeBorraYSeOfreceLaDescarga() throws Exception {
        instalarDatos();
        File datos = new File(DATABASES, "84a00pda.db");
        // 8 x 24 x 3600 x 1000 = 691,200,000 ms, eight days back. A file that old is deleted at
        // login, and the download is offered as when none exists.
        assertTrue(datos.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
        entrarConServidor("TAB-CADUCA");
        assertFalse(datos.exists());
        assertEquals(texto(R.string.error_conectar_bd), mensajeDialogo());
    }
}
