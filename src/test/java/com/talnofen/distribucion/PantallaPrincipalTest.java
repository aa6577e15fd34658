/*
 * Tests the main screen and the jobs reached from it and its menu, on a data file installed fresh
 * before each test. Covered are routes and the client list with its filters and colours, client
 * data, pending invoices, notes, comparisons, the rules for opening an order, deleting orders, the
 * catalogue, changing the password, the version dialog and the back key. Tests log in through
 * entrar(). The helpers fetch lst_clientes again after each change of route, filter or screen
 * rather than reuse an old reference.
 */
package com.talnofen.distribucion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen and the jobs reached from it and from the menu, on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class PantallaPrincipalTest extends Escenario {

    /**
     * The client list last fetched; tests refresh it after anything that may redraw the screen.
     */
    private ListView clientes;

    @Before
    public void datos() throws Exception {
        // JUnit runs Escenario's @Before first, so the databases folder is empty when the data
        // file is installed.
        instalarDatos();
    }

    private void entrar() {
        // Logs in with the server settings and its own serial, then keeps the client list.
        entrarConServidor("TAB-PRINCIPAL");
        clientes = app.findViewById(R.id.lst_clientes);
    }

    /**
     * Builds the row through the adapter and returns the name shown in lista1.
     */
    private String nombre(int posicion) {
        View fila = clientes.getAdapter().getView(posicion, null, clientes);
        return ((TextView) fila.findViewById(R.id.lista1)).getText().toString();
    }

    /**
     * Changing the spinner and idling lets the list reload before it is fetched again.
     */
    private void ruta(int posicion) {
        ((Spinner) app.findViewById(R.id.cmb_ruta)).setSelection(posicion);
        idle();
        clientes = app.findViewById(R.id.lst_clientes);
    }

    /**
     * The window title, where the app puts the selected client or product after " - ".
     */
    private String titulo() {
        return String.valueOf(shadowOf(app.getWindow()).getTitle());
    }

    /**
     * Sends the back key straight to the activity's handler.
     */
    private void atras() {
        app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Selects a client of the "all routes" list by its key. */
    private void seleccionar(long cliente, boolean largo) {
        // Row ids are client keys, so the loop finds the row by id; an unknown key fails the test
        // at once.
        clientes = app.findViewById(R.id.lst_clientes);
        for (int i = 0; i < clientes.getCount(); i++) {
            if (clientes.getItemIdAtPosition(i) == cliente) {
                tocar(clientes, i, largo);
                return;
            }
        }
        throw new AssertionError("no client " + cliente);
    }

    @Test
    public void pantallaPrincipalListaRutasClientesFiltrosYColores() {
        // One client gets an order line and a header, another only a line; the colour checks below
        // tell these cases apart.
        sql("INSERT INTO pedidos (ped_nument, ped_numcod, ped_numlin, ped_cajaA, ped_precio) VALUES (1002, 101, 1, 1, 6)");
        sql("INSERT INTO cabecera (cab_nument, cab_tipo, cab_fecha, cab_comcar, cab_comfra, cab_urgent, cab_creacion) VALUES (1002, 1, '19/12/2026 09:00:00', '', '', 0, '17/12/2026 10:00:00')");
        sql("INSERT INTO pedidos (ped_nument, ped_numcod, ped_numlin, ped_uniA, ped_precio) VALUES (1003, 102, 2, 4, 1.8)");
        entrar();
        Spinner rutas = app.findViewById(R.id.cmb_ruta);
        // The spinner has 3 entries, and the first lists 7 clients.
        assertEquals(3, rutas.getCount());
        assertEquals(7, clientes.getCount());

        // The route at position 1 has 4 clients.
        ruta(1);
        assertEquals(4, clientes.getCount());
        assertEquals("BAR EL PUERTO - VALENCIA", nombre(0));
        assertEquals("HOTEL LAS ARENAS - VALENCIA", nombre(3));
        View conPedido = clientes.getAdapter().getView(1, null, clientes);
        // Green background for the row of the client with a full order.
        assertEquals(Color.rgb(15, 100, 47), ((ColorDrawable) conPedido.findViewById(R.id.lista1).getBackground()).getColor());
        View conLineas = clientes.getAdapter().getView(2, null, clientes);
        // Orange background for the row whose client has order lines only.
        assertEquals(Color.rgb(209, 143, 0), ((ColorDrawable) conLineas.findViewById(R.id.lista1).getBackground()).getColor());
        View conCompras = clientes.getAdapter().getView(0, null, clientes);
        assertEquals("(P)", ((TextView) conCompras.findViewById(R.id.lista0)).getText().toString());

        EditText filtro = app.findViewById(R.id.edit_filtro);
        // The test sends a key event after setText, as typing would, to make the screen filter the
        // list.
        filtro.setText("arenas");
        filtro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
        clientes = app.findViewById(R.id.lst_clientes);
        // The lower-case text matches the upper-case name.
        assertEquals(1, clientes.getCount());
        assertEquals("HOTEL LAS ARENAS - VALENCIA", nombre(0));

        filtro.setText("");
        // Checking chk_pendientes leaves 1 client.
        app.findViewById(R.id.chk_pendientes).performClick();
        idle();
        clientes = app.findViewById(R.id.lst_clientes);
        assertEquals(1, clientes.getCount());
        assertEquals("SUPERMERCADO LA PLAZA - PATERNA", nombre(0));

        ((android.widget.CheckBox) app.findViewById(R.id.chk_pendientes)).setChecked(false);
        // With the box cleared, the refresh button brings back the route's 4 clients.
        pulsar(R.id.btn_refresca);
        clientes = app.findViewById(R.id.lst_clientes);
        assertEquals(4, clientes.getCount());
        tocar(clientes, 3, false);
        // Tapping a row puts that client's name at the end of the title.
        assertTrue(titulo(), titulo().endsWith(" - HOTEL LAS ARENAS - VALENCIA"));

        // A data file without cli_numsub: the town filter stays within the route.
        controlador.pause().stop().destroy();
        // Removes the column that the town filter otherwise uses.
        sql("ALTER TABLE clientes DROP COLUMN cli_numsub");
        entrar();
        ruta(1);
        filtro = app.findViewById(R.id.edit_filtro);
        filtro.setText("valencia");
        filtro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // Only the route's 2 clients that match "valencia" remain.
        assertEquals(2, ((ListView) app.findViewById(R.id.lst_clientes)).getCount());
    }

    @Test
    public void datosClienteMuestraSusCamposYEnviaEmail() {
        entrar();
        // Menu item 2 needs a selected client; without one it shows a toast.
        menu(2);
        assertEquals(texto(R.string.debe_seleccionar_cliente), toast());
        seleccionar(1001, false);
        menu(2);
        assertEquals(R.layout.pantalla_datos_cliente, pantalla());
        assertEquals("BAR EL PUERTO", ((TextView) app.findViewById(R.id.txt_nombre_cliente)).getText().toString());
        assertEquals("B46000001", ((TextView) app.findViewById(R.id.txt_cif)).getText().toString());
        assertEquals("Giro a 30 días", ((TextView) app.findViewById(R.id.txt_forma_pago)).getText().toString());
        pulsar(R.id.btn_envia_email);
        // Permission requests are also started activities, so they are skipped until the chooser
        // comes.
        Intent selector = shadowOf(app).getNextStartedActivity();
        while (selector != null && !Intent.ACTION_CHOOSER.equals(selector.getAction())) selector = shadowOf(app).getNextStartedActivity();
        // The e-mail itself travels inside the chooser as EXTRA_INTENT.
        Intent email = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"barelpuerto@correo.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Sending the e-mail leaves the app on the main screen.
        assertEquals(R.layout.pantalla_principal, pantalla());

        seleccionar(1001, false);
        menu(2);
        // The accept button on the data screen returns to the main screen.
        pulsar(R.id.btn_acepta_cliente);
        assertEquals(R.layout.pantalla_principal, pantalla());
    }

    @Test
    public void pendientesMuestraFacturasTotalesYLimites() {
        entrar();
        seleccionar(1001, false);
        pulsar(R.id.btn_pendientes);
        View cobros = popup().getContentView();
        GridView facturas = cobros.findViewById(R.id.grid_cobros);
        // Client 1001 has two pending invoices; the second row's key and amount are checked.
        assertEquals(2, facturas.getCount());
        View segunda = facturas.getAdapter().getView(1, null, facturas);
        assertEquals("FV/24015", ((TextView) segunda.findViewById(R.id.campo1_cobros)).getText().toString());
        // The amount is parsed and compared with a tolerance, so its number format does not
        // matter.
        assertEquals(505.65, Double.parseDouble(((TextView) segunda.findViewById(R.id.campo4_cobros)).getText().toString()), 0.001);
        assertTrue(((TextView) cobros.findViewById(R.id.txt_limite_riesgo)).getText().toString().startsWith("Límite de riesgo disponible: "));
        // A height of 1 is how a section is collapsed; for 1001 the risk section is shown.
        assertTrue(cobros.findViewById(R.id.linear_riesgo).getLayoutParams().height != 1);
        cobros.findViewById(R.id.btn_acepta_cobros).performClick();

        seleccionar(1002, false);
        pulsar(R.id.btn_pendientes);
        cobros = popup().getContentView();
        // For 1002 both the risk and the day-limit sections are collapsed to 1.
        assertEquals(1, cobros.findViewById(R.id.linear_riesgo).getLayoutParams().height);
        assertEquals(1, cobros.findViewById(R.id.linear_limite_dias).getLayoutParams().height);
        cobros.findViewById(R.id.btn_acepta_cobros).performClick();

        seleccionar(1006, false);
        pulsar(R.id.btn_pendientes);
        // For 1006 no popup opens, only the documentos_pendientes toast.
        assertEquals(texto(R.string.documentos_pendientes), toast());
    }

    @Test
    public void notasSeAnadenEditanYBorran() {
        entrar();
        pulsar(R.id.btn_notas);
        assertEquals(texto(R.string.debe_seleccionar_cliente), toast());
        seleccionar(1001, false);
        pulsar(R.id.btn_notas);
        View notas = popup().getContentView();
        ListView lista = notas.findViewById(R.id.list_notas);
        // Removing a note with none selected shows a toast.
        notas.findViewById(R.id.btn_notas_menos).performClick();
        idle();
        assertEquals(texto(R.string.debe_seleccionar_nota), toast());

        // Two taps add two notes, numbered 1 and 2 for the client in nen_numtab.
        notas.findViewById(R.id.btn_notas_mas).performClick();
        notas.findViewById(R.id.btn_notas_mas).performClick();
        idle();
        assertEquals(2, lista.getCount());
        // The first note is dated today in dd/MM/yyyy form.
        String hoy = new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date());
        assertEquals(hoy, datos("SELECT nen_fecha FROM notas WHERE nen_clave=1001 AND nen_numtab=1"));

        tocar(lista, 0, false);
        EditText nota = notas.findViewById(R.id.edt_notas_nota);
        // Tapping a note enables its text for editing.
        assertTrue(nota.isEnabled());
        nota.setText("Cerrado los lunes");
        // The list draws its rows again before Guardar: the tapped note is still the one saved.
        lista.getAdapter().getView(1, null, lista);
        notas.findViewById(R.id.btn_notas_guardar).performClick();
        idle();
        assertEquals("Cerrado los lunes", datos("SELECT nen_texto FROM notas WHERE nen_clave=1001 AND nen_numtab=1"));
        // The other note keeps its empty text.
        assertEquals("", datos("SELECT nen_texto FROM notas WHERE nen_clave=1001 AND nen_numtab=2"));

        // Note 2 is tapped and then row 0 is drawn again; the delete must still remove note 2.
        tocar(lista, 1, false);
        lista.getAdapter().getView(0, null, lista);
        notas.findViewById(R.id.btn_notas_menos).performClick();
        idle();
        assertEquals(texto(R.string.borrar_registro), mensajeDialogo());
        responder(DialogInterface.BUTTON_POSITIVE);
        // One note is left: the edited first one.
        assertEquals("1", datos("SELECT COUNT(*) FROM notas"));
        assertEquals("Cerrado los lunes", datos("SELECT nen_texto FROM notas"));
    }

    @Test
    public void comparativasDelClienteYDelAgente() {
        entrar();
        seleccionar(1001, false);
        // Opens the selected client's comparison popup.
        app.findViewById(R.id.btn_comparativa).performClick();
        idle();
        GridView meses = popup().getContentView().findViewById(R.id.grid_comparativa);
        // Two rows; the first row's January is 820.5.
        assertEquals(2, meses.getCount());
        View anterior = meses.getAdapter().getView(0, null, meses);
        assertEquals(820.5, Double.parseDouble(((TextView) anterior.findViewById(R.id.comp_enero)).getText().toString()), 0.001);
        popup().getContentView().findViewById(R.id.btn_aceptar_comparativa).performClick();

        // Menu item 16 shows the same grid for the agent.
        menu(16);
        meses = popup().getContentView().findViewById(R.id.grid_comparativa);
        assertEquals(2, meses.getCount());
        View agente = meses.getAdapter().getView(0, null, meses);
        // The expected January is written as a sum of seven amounts, the first being the 820.5 of
        // client 1001 seen above.
        double enero = 820.5 + 2300 + 400 + 300 + 150 + 600 + 1500;
        assertEquals(enero, Double.parseDouble(((TextView) agente.findViewById(R.id.comp_enero)).getText().toString()), 0.001);
    }

    @Test
    public void abrirPedidoSegunContadoVencimientosYRiesgo() {
        entrar();
        // A long press opens an order; for 1005 a toast refuses it and the screen stays.
        seleccionar(1005, true);
        assertEquals(texto(R.string.cliente_bloqueado), toast());
        assertEquals(R.layout.pantalla_principal, pantalla());

        // For 1003 a dialog titled "Cliente bloqueado" stops the order.
        seleccionar(1003, true);
        assertEquals("Cliente bloqueado", String.valueOf(shadowOf(dialogo()).getTitle()));
        assertEquals(R.layout.pantalla_principal, pantalla());

        // For 1004 the risk-limit dialog stops it.
        seleccionar(1004, true);
        assertTrue(mensajeDialogo(), mensajeDialogo().startsWith("Se ha sobrepasado el límite permitido de riesgo"));
        assertEquals(R.layout.pantalla_principal, pantalla());

        // For 1007 a warning is shown, but the order screen still opens.
        seleccionar(1007, true);
        assertEquals("Cliente a punto de bloquear", String.valueOf(shadowOf(dialogo()).getTitle()));
        assertEquals(R.layout.pantalla_pedido_escalable, pantalla());

        // A new activity, so the next client starts from the main screen.
        controlador.pause().stop().destroy();
        entrar();
        seleccionar(1002, true);
        // For 1002 the pending-invoice popup with one invoice appears over the opened order.
        assertEquals(1, ((GridView) popup().getContentView().findViewById(R.id.grid_cobros)).getCount());
        assertEquals(R.layout.pantalla_pedido_escalable, pantalla());
    }

    @Test
    public void borrarPedidosDelClienteYTodosTrasLaPregunta() {
        for (int cliente : new int[] {1001, 1002}) {
            // Each client gets a line and a header; the key fills both ped_nument and ped_numlin.
            sql("INSERT INTO pedidos (ped_nument, ped_numcod, ped_numlin, ped_cajaA, ped_precio) VALUES (?, 101, ?, 1, 6.25)", cliente, cliente);
            sql("INSERT INTO cabecera (cab_nument, cab_tipo, cab_fecha, cab_comcar, cab_comfra, cab_urgent, cab_creacion) VALUES (?, 1, '19/12/2026 09:00:00', '', '', 0, '17/12/2026 10:00:00')", cliente);
        }
        entrar();
        seleccionar(1002, false);
        // Menu item 4 asks before deleting the selected client's orders; a negative answer keeps
        // both.
        menu(4);
        responder(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("2", datos("SELECT COUNT(*) FROM cabecera"));
        seleccionar(1002, false);
        menu(4);
        responder(DialogInterface.BUTTON_POSITIVE);
        // group_concat lists the keys left: only 1001's line and header remain.
        assertEquals("1001", datos("SELECT group_concat(ped_nument) FROM pedidos"));
        assertEquals("1001", datos("SELECT group_concat(cab_nument) FROM cabecera"));

        // Menu item 3 deletes all orders after its own confirmation.
        menu(3);
        assertEquals(texto(R.string.confirmacion_borrar_pedidos), mensajeDialogo());
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", datos("SELECT COUNT(*) FROM pedidos"));
        assertEquals("0", datos("SELECT COUNT(*) FROM cabecera"));
    }

    @Test
    public void catalogoFiltraYSeleccionaProductos() {
        entrar();
        menu(10);
        ListView catalogo = app.findViewById(R.id.list_codigos_catalogo);
        // The catalogue lists 8 products; row 2 shows unit type "K".
        assertEquals(8, catalogo.getCount());
        View fila = catalogo.getAdapter().getView(2, null, catalogo);
        assertEquals("QUESO MANCHEGO CURADO", ((TextView) fila.findViewById(R.id.catalogo_nombre)).getText().toString());
        assertEquals("K", ((TextView) fila.findViewById(R.id.catalogo_tipo_unidades)).getText().toString());

        EditText filtro = app.findViewById(R.id.catalogo_edit_filtro);
        filtro.setText("gal");
        filtro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_L));
        catalogo = app.findViewById(R.id.list_codigos_catalogo);
        // "gal" leaves one product.
        assertEquals(1, catalogo.getCount());
        tocar(catalogo, 0, false);
        // Tapping a product puts its name at the end of the title.
        assertTrue(titulo(), titulo().endsWith(" - GALLETAS MARIA 800G"));

        filtro.setText("a0");
        // The refresh button applies the filter without a key event; "a0" matches 2 products.
        pulsar(R.id.btn_refresca_catalogo);
        assertEquals(2, ((ListView) app.findViewById(R.id.list_codigos_catalogo)).getCount());
        // Accepting leaves the catalogue for the main screen.
        pulsar(R.id.btn_aceptar_catalogo);
        assertEquals(R.layout.pantalla_principal, pantalla());
    }

    @Test
    public void cambiarPasswordYEntrarConElNuevo() {
        entrar();
        // Menu item 6 opens the password change screen.
        menu(6);
        ((EditText) app.findViewById(R.id.editPasswordAntiguo)).setText("1111");
        ((EditText) app.findViewById(R.id.editPasswordNuevo)).setText("2468");
        ((EditText) app.findViewById(R.id.editPasswordConfirma)).setText("2468");
        pulsar(R.id.btn_acepta_password);
        // A wrong old password is refused first.
        assertEquals(texto(R.string.password_incorrecto), toast());
        ((EditText) app.findViewById(R.id.editPasswordAntiguo)).setText("0000");
        ((EditText) app.findViewById(R.id.editPasswordConfirma)).setText("2469");
        pulsar(R.id.btn_acepta_password);
        // Then a confirmation that does not match the new password is refused.
        assertEquals(texto(R.string.passwords_no_iguales), toast());
        ((EditText) app.findViewById(R.id.editPasswordConfirma)).setText("2468");
        pulsar(R.id.btn_acepta_password);
        // Correct values change the password and return to the main screen.
        assertEquals(texto(R.string.cambio_password_ok), toast());
        assertEquals(R.layout.pantalla_principal, pantalla());

        // A new activity reads the stored password: the old one is refused and the new one is
        // accepted.
        controlador.pause().stop().destroy();
        arrancar();
        entrar("0000");
        assertEquals(texto(R.string.error_usuario), toast());
        entrar("2468");
        assertEquals(R.layout.pantalla_principal, pantalla());
    }

    @Test
    public void versionAppYTeclaAtrasEnCadaPantalla() {
        entrar();
        menu(15);
        // Menu item 15 shows "63" as the version message.
        assertEquals("63", mensajeDialogo());

        seleccionar(1001, false);
        menu(2);
        // From each of these screens the back key returns to the main screen.
        atras();
        assertEquals(R.layout.pantalla_principal, pantalla());
        menu(8);
        atras();
        assertEquals(R.layout.pantalla_principal, pantalla());
        menu(6);
        atras();
        assertEquals(R.layout.pantalla_principal, pantalla());
        menu(10);
        atras();
        assertEquals(R.layout.pantalla_principal, pantalla());

        // On the order screen the back key only shows a toast and the order stays open.
        seleccionar(1001, true);
        atras();
        assertEquals(texto(R.string.tecla_no_disponible), toast());
        assertEquals(R.layout.pantalla_pedido_escalable, pantalla());
    }
}
