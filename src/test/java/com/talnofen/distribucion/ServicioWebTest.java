package com.talnofen.distribucion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs that talk to the company's web service, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServicioWebTest extends Escenario {

    private void escribir(int id, String texto) {
        ((EditText) app.findViewById(id)).setText(texto);
    }

    @Test
    public void ajustesDeRedSeGuardanYLasLlamadasLosUsan() throws Exception {
        instalarDatos();
        sql("INSERT INTO notas (nen_clave, nen_subclave, nen_numtab, nen_fecha, nen_texto, traspasado) VALUES (1001, 0, 1, '02/12/2026', 'Llamar antes de las 10', 0)");
        arrancar();
        menu(8);
        assertEquals(texto(R.string.opcion_no_disponible), toast());
        entrar("0000");
        menu(8);
        assertEquals(R.layout.pantalla_config, pantalla());
        assertEquals("203.0.113.10:8083", ((EditText) app.findViewById(R.id.edt_servidor_externo)).getText().toString());
        escribir(R.id.edt_servidor_externo, ServidorPrueba.direccion());
        escribir(R.id.edt_servidor_interno, ServidorPrueba.direccion());
        escribir(R.id.edt_numero_serie, "TAB-AJUSTES");
        pulsar(R.id.btn_cfg_aceptar);
        assertEquals(texto(R.string.actualizacion_ok), toast());
        assertEquals(R.layout.pantalla_principal, pantalla());
        assertEquals(ServidorPrueba.direccion(), consultar(new File(DATABASES, "usuarios"), "SELECT ip_externa FROM config"));

        menu(5);
        assertEquals("TAB-AJUSTES", mensajeDialogo());

        menu(11);
        esperar(() -> "1".equals(datos("SELECT traspasado FROM notas")), 20000);
        assertEquals("Llamar antes de las 10", ServidorPrueba.recibido("SELECT nen_texto FROM nota WHERE agente='TAB-AJUSTES'"));
    }

    @Test
    public void descargaGeneraDescargaEInstalaElFichero() throws Exception {
        instalarDatos();
        entrarConServidor("TAB-DESCARGA");
        menu(0);
        esperar(() -> "Recargar datos".equals(String.valueOf(shadowOf(dialogo()).getTitle())), 30000);
        assertTrue(new File(FILES, "84a00pda.db").exists());
        assertTrue(new File(FILES, "semaforo.txt").exists());
        String peticion = new String(java.nio.file.Files.readAllBytes(
                ServidorPrueba.trabajo().toPath().resolve(ultimoCodigo() + "/peticion.txt")));
        assertTrue(peticion, peticion.contains("pda=TAB-DESCARGA"));
        String generado = consultar(new File(FILES, "84a00pda.db"), "SELECT ver_hora FROM version");

        // Next start: the new file is installed at login and its date shown.
        controlador.pause().stop().destroy();
        arrancar();
        entrar("0000");
        assertEquals(generado, mensajeDialogo());
        assertEquals(generado, datos("SELECT ver_hora FROM version"));
        assertFalse(new File(FILES, "semaforo.txt").exists());
    }

    private static String ultimoCodigo() {
        String[] codigos = ServidorPrueba.trabajo().list((d, n) -> n.matches("[a-z][0-9]{3}"));
        java.util.Arrays.sort(codigos);
        return codigos[codigos.length - 1];
    }

    @Test
    public void descargaRechazadaConPedidosPendientesOSinNumeroDeSerie() throws Exception {
        instalarDatos();
        sql("INSERT INTO pedidos (ped_nument, ped_numcod, ped_numlin, ped_cajaA, ped_precio) VALUES (1001, 101, 1, 2, 75)");
        entrarConServidor("");
        menu(0);
        assertEquals(texto(R.string.no_descarga_pedidos_pendientes), toast());

        sql("DELETE FROM pedidos");
        menu(0);
        assertEquals("El numero de serie no puede estar en blanco", mensajeDialogo());
    }

    @Test
    public void sinFicheroDeDatosLaPreguntaAlEntrarLoDescarga() {
        entrarConServidor("TAB-PREGUNTA");
        assertEquals(texto(R.string.error_conectar_bd), mensajeDialogo());
        responder(DialogInterface.BUTTON_POSITIVE);
        esperar(() -> "Recargar datos".equals(String.valueOf(shadowOf(dialogo()).getTitle())), 30000);
        assertTrue(new File(FILES, "84a00pda.db").exists());
    }
}
