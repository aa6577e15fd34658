/*
 * Drives a client's order screen under Robolectric. The helpers open the order with a long-press
 * on the client list, read grid rows by building fresh adapter views and tap rows to load the line
 * editor. They then query the pedidos table directly to check what each button saved. The grid
 * field is shared state, reassigned wherever the list may have changed, so helpers re-fetch it
 * before reading. The tests use products A001, A002 and C001 of client 1001, saved as product
 * numbers 101, 102 and 105.
 */
package com.talnofen.distribucion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Taking an order on the order screen, on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class PedidoTest extends Escenario {

    /**
     * Grid of order lines on the current screen. abrirPedido, fila and several tests reassign it
     * after actions that change the list, so a stale reference is never read.
     */
    private GridView grid;

    /**
     * Every test starts from what instalarDatos leaves, run before each one.
     */
    @Before
    public void datos() throws Exception {
        instalarDatos();
    }

    /** Logs in and opens the order of a client (long-press in the "all routes" list). */
    private void abrirPedido(long cliente) {
        // Logs in only when no activity exists yet, so a second call in the same test reuses the
        // running activity, as guardarPedidoConTotalYCabecera does after saving.
        if (app == null) entrarConServidor("TAB-PEDIDO");
        ListView clientes = app.findViewById(R.id.lst_clientes);
        for (int i = 0; i < clientes.getCount(); i++) {
            // Matches on the adapter's item id, here compared with the client number, rather than
            // on the row position.
            if (clientes.getItemIdAtPosition(i) == cliente) {
                tocar(clientes, i, true);
                grid = app.findViewById(R.id.grid_codigos);
                return;
            }
        }
        // A missing client fails the test here instead of leaving grid pointing at the wrong
        // screen.
        throw new AssertionError("no client " + cliente);
    }

    private String celda(int fila, int campo) {
        // Passing null as convertView makes the adapter inflate a new row, so the value comes from
        // the adapter's current data; campo is one of the row's column ids.
        View v = grid.getAdapter().getView(fila, null, grid);
        return ((TextView) v.findViewById(campo)).getText().toString();
    }

    private int fila(String codigo) {
        // Re-fetched on every lookup because saving a line can add rows, for example a box row and
        // a unit row for one code.
        grid = app.findViewById(R.id.grid_codigos);
        for (int i = 0; i < grid.getCount(); i++) {
            // Compares column campo1, the code text. When one code has two rows the first match
            // wins, which for A001 is the unit row, as
            // cancelarRestauraYUnaLineaSinCantidadesNoSeGuarda relies on.
            if (celda(i, R.id.campo1).equals(codigo)) return i;
        }
        // -1 means the code is not listed; anadirCodigoNuevoAlPedido asserts this for a code that
        // must not be added.
        return -1;
    }

    private EditText campo(int id) {
        return app.findViewById(id);
    }

    private void editar(String codigo) {
        // A short tap (false) loads the row into the line editor and enables its fields.
        tocar(grid, fila(codigo), false);
    }

    /** Types a price in the price popup that a touch on the price field opens. */
    private void precio(String precio) {
        // Down time and event time are both now, and (1, 1) lies inside the field. Only
        // ACTION_DOWN is sent, which is enough to open the price popup.
        long t = SystemClock.uptimeMillis();
        campo(R.id.edita_precio).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        View ventana = popup().getContentView();
        ((EditText) ventana.findViewById(R.id.precio_codigo)).setText(precio);
        ventana.findViewById(R.id.btn_aceptar_precio).performClick();
        // idle() follows the accept click, as after every popup button in these tests, before the
        // editor is read.
        idle();
    }

    private String pedido(String columna, int producto, String condicion) {
        // Always scoped to client 1001. The condition picks the box row (ped_cajaA>0) or the unit
        // row (ped_uniA>0) of one product, or is "1" when only one row exists; only literals from
        // these tests are passed in.
        return datos("SELECT " + columna + " FROM pedidos WHERE ped_nument=1001 AND ped_numcod=" + producto + " AND " + condicion);
    }

    @Test
    public void lineasDelPedidoEditorYPliegueEnCajas() {
        abrirPedido(1001);
        // Client 1001's order starts with three candidate codes and no saved lines, as the line
        // counter starting with "0 " shows.
        assertEquals(3, grid.getCount());
        int a001 = fila("A001");
        // campo4 shows 6.0 for A001, the same price the editor loads below.
        assertEquals(6.0, Double.parseDouble(celda(a001, R.id.campo4)), 0.001);
        assertEquals("IND", celda(a001, R.id.campo16));
        View c001 = grid.getAdapter().getView(fila("C001"), null, grid);
        // The background of C001's campo2 must be a ColorDrawable of this exact colour, or the
        // cast fails.
        assertEquals(Color.rgb(26, 200, 96), ((ColorDrawable) c001.findViewById(R.id.campo2).getBackground()).getColor());
        assertTrue(((TextView) app.findViewById(R.id.txt_num_lineas)).getText().toString().startsWith("0 "));

        editar("A001");
        assertTrue(campo(R.id.edita_ca).isEnabled());
        assertEquals(6.0, Double.parseDouble(campo(R.id.edita_precio).getText().toString()), 0.001);
        // Increment and decrement act on the focused field, so the focus request decides which
        // quantity changes: 0 +1 +1 -1 leaves 1 box.
        campo(R.id.edita_ca).requestFocus();
        pulsar(R.id.btn_incrementar);
        pulsar(R.id.btn_incrementar);
        pulsar(R.id.btn_decrementar);
        assertEquals("1", campo(R.id.edita_ca).getText().toString());
        // 30 units fold into boxes of 12, giving 2 boxes plus 6 units. The box row saves 1 + 2 = 3
        // boxes at the box price 5.80, and the unit row keeps 6 units at 6.00 with the comment.
        campo(R.id.edita_ua).setText("30");
        campo(R.id.edita_comentario).setText("Etiquetar");
        pulsar(R.id.btn_aceptar_codigo);
        assertEquals("3", pedido("ped_cajaA", 101, "ped_cajaA>0"));
        assertEquals(5.8, Double.parseDouble(pedido("ped_precio", 101, "ped_cajaA>0")), 0.001);
        assertEquals("6", pedido("ped_uniA", 101, "ped_uniA>0"));
        assertEquals(6.0, Double.parseDouble(pedido("ped_precio", 101, "ped_uniA>0")), 0.001);
        assertEquals("Etiquetar", pedido("ped_coment", 101, "ped_uniA>0"));
        grid = app.findViewById(R.id.grid_codigos);
        // Splitting one code into a box row and a unit row raises the grid from 3 to 4 rows.
        assertEquals(4, grid.getCount());
        // 3 x 12 x 5.80 = 208.80, plus 36.00 is 244.80, and adding 10 % gives 269.28.
        // String.format uses the default locale, so the expected decimal mark follows it.
        pulsar(R.id.btn_aceptar_pedido);
        // (3 boxes x 12 x 5.80 + 6 x 6.00) with 10 % VAT.
        assertEquals(String.format("%.2f", 269.28) + " €", ((TextView) app.findViewById(R.id.txt_total_pedido)).getText().toString());
    }

    @Test
    public void precioFueraDeRangoAvisaORechazaSegunElAgente() {
        abrirPedido(1001);
        editar("A002");
        // The popup sets 1.0, outside A002's allowed range.
        precio("1.0");
        campo(R.id.edita_ua).setText("2");
        pulsar(R.id.btn_aceptar_codigo);
        // With the agent options as installed, an out-of-range price only warns: a dialog titled
        // "Cuidado" appears and the line is still saved at 1.0.
        assertEquals("Cuidado", String.valueOf(shadowOf(dialogo()).getTitle()));
        // Last bought at 1.5: (1 - 1.5 / 1.0) x 100.
        assertEquals("El precio de A002 debe estar entre 1.6 y 1.6: se ha introducido 1.0 (diferencia " + String.format("%.2f", -50.0) + ")", mensajeDialogo());
        assertEquals(1.0, Double.parseDouble(pedido("ped_precio", 102, "ped_uniA=2")), 0.001);
        // A box line is checked against the box range, from the box price up to the unit price.
        editar("A001");
        precio("1.0");
        campo(R.id.edita_ca).setText("1");
        pulsar(R.id.btn_aceptar_codigo);
        // The same formula with 6.0 as reference gives (1 - 6.0 / 1.0) x 100 = -500.
        assertEquals("El precio de A001 debe estar entre 5.8 y 6.0: se ha introducido 1.0 (diferencia " + String.format("%.2f", -500.0) + ")", mensajeDialogo());

        // age_puepre=0 turns the same check into a rejection: the message loses its difference
        // part and nothing is written.
        sql("UPDATE opciones SET age_puepre=0");
        editar("A002");
        precio("1.2");
        campo(R.id.edita_ua).setText("5");
        pulsar(R.id.btn_aceptar_codigo);
        assertEquals("El precio debe estar entre 1.6 y 1.6", mensajeDialogo());
        // The earlier 2 units remain instead of the 5 just typed, which shows the rejected line
        // was not saved.
        assertEquals("2", pedido("ped_uniA", 102, "1"));
    }

    @Test
    public void cancelarRestauraYUnaLineaSinCantidadesNoSeGuarda() {
        abrirPedido(1001);
        editar("C001");
        // Loading C001 shows its promotion text in txt_promo.
        assertEquals("12+1 gratis", ((TextView) app.findViewById(R.id.txt_promo)).getText().toString());
        campo(R.id.edita_ca).setText("9");
        // Cancel disables the editor, and campo5 still shows 0 boxes despite the 9 typed.
        pulsar(R.id.btn_cancelar_codigo);
        assertFalse(campo(R.id.edita_ca).isEnabled());
        assertEquals("0", celda(fila("C001"), R.id.campo5));
        editar("C001");
        assertEquals("0", campo(R.id.edita_ca).getText().toString());
        // Accepting a line whose quantities are all zero writes no row at all.
        pulsar(R.id.btn_aceptar_codigo);
        assertEquals("0", datos("SELECT COUNT(*) FROM pedidos"));

        // A code with a box row and a unit row: cancelling the unit row leaves the box row alone.
        editar("A001");
        campo(R.id.edita_ca).setText("1");
        campo(R.id.edita_ua).setText("2");
        pulsar(R.id.btn_aceptar_codigo);
        // The unit row keeps A001's first position while the box row is appended, so cajas is the
        // last index.
        int unidades = fila("A001"), cajas = grid.getCount() - 1;
        assertEquals("A001 1", celda(cajas, R.id.campo1) + " " + celda(cajas, R.id.campo5));
        // Tapping the unit row directly, changing it and cancelling must leave both rows as saved:
        // 1 box in campo5 and 2 units in campo6.
        tocar(grid, unidades, false);
        campo(R.id.edita_ua).setText("5");
        pulsar(R.id.btn_cancelar_codigo);
        grid = app.findViewById(R.id.grid_codigos);
        assertEquals("1", celda(cajas, R.id.campo5));
        assertEquals("2", celda(unidades, R.id.campo6));
    }

    @Test
    public void unidadesQueCompletanUnaCajaPasanACaja() {
        abrirPedido(1001);
        editar("C001");
        // Emptied so the increment starts from an empty field, which the button treats as 0 and
        // turns into 1.
        campo(R.id.edita_ua).setText("");
        campo(R.id.edita_ua).requestFocus();
        pulsar(R.id.btn_incrementar);
        assertEquals("1", campo(R.id.edita_ua).getText().toString());
        // Exactly one box worth of units (12) becomes a single box row for product 105, with no
        // unit row.
        campo(R.id.edita_ua).setText("12");
        pulsar(R.id.btn_aceptar_codigo);
        assertEquals("1", datos("SELECT COUNT(*) FROM pedidos"));
        assertEquals("1", pedido("ped_cajaA", 105, "1"));
    }

    @Test
    public void filtrosExistenciasTarifasYFoto() {
        abrirPedido(1001);
        editar("C001");
        campo(R.id.edita_ca).setText("1");
        pulsar(R.id.btn_aceptar_codigo);
        // The radio filters narrow the grid: rd_pedidos lists only the code with a saved line,
        // rd_pendientes 2 rows and rd_todos all 4.
        app.findViewById(R.id.rd_pedidos).performClick();
        idle();
        grid = app.findViewById(R.id.grid_codigos);
        assertEquals(1, grid.getCount());
        assertEquals("C001", celda(0, R.id.campo1));
        app.findViewById(R.id.rd_pendientes).performClick();
        idle();
        grid = app.findViewById(R.id.grid_codigos);
        assertEquals(2, grid.getCount());
        app.findViewById(R.id.rd_todos).performClick();
        idle();
        grid = app.findViewById(R.id.grid_codigos);
        assertEquals(4, grid.getCount());

        // A long-press (true) opens the stock popup instead of the editor. Its figures are shown
        // as double text, hence the ".0".
        tocar(grid, fila("A001"), true);
        View stock = popup().getContentView();
        assertEquals("240.0", ((TextView) stock.findViewById(R.id.existencias_existencias)).getText().toString());
        assertEquals("36.0", ((TextView) stock.findViewById(R.id.existencias_cantidad_pendiente_servir)).getText().toString());
        assertEquals("120.0", ((TextView) stock.findViewById(R.id.existencias_cantidad_pendiente_recibir)).getText().toString());
        assertEquals("7 días", ((TextView) stock.findViewById(R.id.existencias_plazo_entrega)).getText().toString());
        stock.findViewById(R.id.btn_aceptar_existencias).performClick();

        editar("A001");
        // A001's tariff list has 5 entries. The price of row 2 is read before the tap so the
        // editor can be compared with it after accepting.
        pulsar(R.id.btn_tarifa);
        View tarifas = popup().getContentView();
        GridView lista = tarifas.findViewById(R.id.grid_tarifas);
        assertEquals(5, lista.getCount());
        View elegida = lista.getAdapter().getView(2, null, lista);
        double precio = Double.parseDouble(((TextView) elegida.findViewById(R.id.campo2_tarifas)).getText().toString());
        tocar(lista, 2, false);
        tarifas.findViewById(R.id.btn_acepta_precio_tarifa).performClick();
        idle();
        assertEquals(precio, Double.parseDouble(campo(R.id.edita_precio).getText().toString()), 0.001);

        // The photo popup opens on the edited code, and btn_foto_mas moves it to the next code,
        // A002. Units typed there are saved as a line for product 102 and shown in its row.
        pulsar(R.id.btn_foto);
        View foto = popup().getContentView();
        assertEquals("A001", ((TextView) foto.findViewById(R.id.txt_foto_clave)).getText().toString());
        foto.findViewById(R.id.btn_foto_mas).performClick();
        idle();
        foto = popup().getContentView();
        assertEquals("A002", ((TextView) foto.findViewById(R.id.txt_foto_clave)).getText().toString());
        ((EditText) foto.findViewById(R.id.fot_edita_ua)).setText("4");
        foto.findViewById(R.id.btn_foto_aceptar).performClick();
        idle();
        assertEquals("4", pedido("ped_uniA", 102, "1"));
        assertEquals("4", celda(fila("A002"), R.id.campo6));
    }

    @Test
    public void tarifasConPreciosOcultos() {
        // enc_nmopre=1 on client 1001 is the setting under test; with it, loading a line leaves
        // the tariff button disabled.
        sql("UPDATE clientes SET enc_nmopre=1 WHERE ent_subclave=1001");
        abrirPedido(1001);
        editar("C001");
        assertFalse(app.findViewById(R.id.btn_tarifa).isEnabled());
        // Closing the photo from its image reopens the line with the tariff button enabled.
        pulsar(R.id.btn_foto);
        popup().getContentView().findViewById(R.id.img_codigo).performClick();
        idle();
        pulsar(R.id.btn_tarifa);
        GridView lista = popup().getContentView().findViewById(R.id.grid_tarifas);
        View fila = lista.getAdapter().getView(0, null, lista);
        // A text colour of 0 is Color.TRANSPARENT, so the tariff prices are in the list but drawn
        // invisibly.
        assertEquals(0, ((TextView) fila.findViewById(R.id.campo2_tarifas)).getCurrentTextColor());
    }

    @Test
    public void anadirCodigoNuevoAlPedido() {
        abrirPedido(1001);
        // "zzz" matches nothing and only raises a toast. "rr" matches three codes and switches to
        // the new-code screen.
        campo(R.id.edit_nuevo_codigo).setText("zzz");
        pulsar(R.id.btn_nuevo);
        assertEquals(texto(R.string.no_hay_datos), toast());
        campo(R.id.edit_nuevo_codigo).setText("rr");
        pulsar(R.id.btn_nuevo);
        assertEquals(R.layout.pantalla_nuevo_codigo, pantalla());
        GridView nuevos = app.findViewById(R.id.grid_nuevo_codigo);
        assertEquals(3, nuevos.getCount());
        tocar(nuevos, 1, false);
        // A short tap on a candidate puts its description in txt_nuevo_codigo.
        assertEquals("JAMON SERRANO RESERVA", ((TextView) app.findViewById(R.id.txt_nuevo_codigo)).getText().toString());
        pulsar(R.id.btn_foto_nuevo_codigo);
        ((EditText) popup().getContentView().findViewById(R.id.fot_precio)).setText("");
        popup().getContentView().findViewById(R.id.btn_foto_aceptar).performClick();
        idle();
        assertEquals(texto(R.string.codigo_no_disponible), toast());
        // Accepting the selected candidate returns to the order screen with B002 added as a fourth
        // row at 12.5.
        pulsar(R.id.btn_acepta_nuevo_codigo);
        assertEquals(R.layout.pantalla_pedido_escalable, pantalla());
        assertEquals(12.5, Double.parseDouble(celda(fila("B002"), R.id.campo4)), 0.001);
        assertEquals(4, grid.getCount());

        // A code already in the order goes back to its line.
        campo(R.id.edit_nuevo_codigo).setText("rr");
        pulsar(R.id.btn_nuevo);
        tocar(app.findViewById(R.id.grid_nuevo_codigo), 0, false);
        pulsar(R.id.btn_acepta_nuevo_codigo);
        assertEquals(R.layout.pantalla_pedido_escalable, pantalla());
        // Still 4 rows, so no duplicate row was added.
        assertEquals(4, ((GridView) app.findViewById(R.id.grid_codigos)).getCount());

        // "turron" finds a code that cannot be added. Cancel leaves the new-code screen and the
        // code never reaches the grid.
        campo(R.id.edit_nuevo_codigo).setText("turron");
        pulsar(R.id.btn_nuevo);
        tocar(app.findViewById(R.id.grid_nuevo_codigo), 0, false);
        pulsar(R.id.btn_acepta_nuevo_codigo);
        assertEquals(texto(R.string.codigo_no_disponible), toast());
        pulsar(R.id.btn_cancela_nuevo_codigo);
        assertEquals(R.layout.pantalla_pedido_escalable, pantalla());
        assertEquals(-1, fila("E001"));
    }

    @Test
    public void guardarPedidoConTotalYCabecera() {
        abrirPedido(1001);
        // With no saved lines the order cannot be accepted, and a toast says so.
        pulsar(R.id.btn_aceptar_pedido);
        assertEquals(texto(R.string.no_hay_datos_pedido), toast());
        editar("C001");
        campo(R.id.edita_ua).setText("10");
        // 10 x 2.10 = 21.00, less 10 % is 18.90, and 18.90 x 1.21 = 22.869, shown as 22.87.
        campo(R.id.edita_dtoa).setText("10");
        campo(R.id.edita_comentario).setText("Caja abierta");
        pulsar(R.id.btn_aceptar_codigo);
        pulsar(R.id.btn_aceptar_pedido);
        assertEquals(R.layout.pantalla_grabar_pedido, pantalla());
        // 10 x 2.10 less 10 % with 21 % VAT.
        assertEquals(String.format("%.2f", 22.87) + " €", ((TextView) app.findViewById(R.id.txt_total_pedido)).getText().toString());
        // Line comments reach the header's load comments, prefixed with their code.
        assertTrue(((TextView) app.findViewById(R.id.edit_comentarios_carga)).getText().toString().contains("C001: Caja abierta"));
        campo(R.id.edit_comentarios_pedido).setText("Entregar por la mañana");
        // rb_canal2 is stored as cab_tipo 2 and chk_urgente as cab_urgent 1; the order comment
        // goes to cab_comcar.
        app.findViewById(R.id.rb_canal2).performClick();
        app.findViewById(R.id.chk_urgente).performClick();
        pulsar(R.id.btn_guardar_pedido);
        assertEquals(texto(R.string.pedido_guardado_ok), toast());
        assertEquals(R.layout.pantalla_principal, pantalla());
        assertEquals("2", datos("SELECT cab_tipo FROM cabecera WHERE cab_nument=1001"));
        assertEquals("1", datos("SELECT cab_urgent FROM cabecera WHERE cab_nument=1001"));
        assertEquals("Entregar por la mañana", datos("SELECT cab_comcar FROM cabecera WHERE cab_nument=1001"));

        // app is still set, so abrirPedido skips the login and opens the order from the main
        // screen.
        abrirPedido(1001);
        pulsar(R.id.btn_aceptar_pedido);
        // The header screen reloads the stored channel and comment.
        assertTrue(((android.widget.RadioButton) app.findViewById(R.id.rb_canal2)).isChecked());
        assertEquals("Entregar por la mañana", campo(R.id.edit_comentarios_pedido).getText().toString());
        app.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(R.layout.pantalla_pedido_escalable, pantalla());
    }

    @Test
    public void clienteDeContadoConfirmaImportesGrandes() {
        // For client 1006, 14 boxes of A001 make the accept ask for confirmation, and saving stays
        // disabled until the answer is yes.
        abrirPedido(1006);
        editar("A001");
        campo(R.id.edita_ca).setText("14");
        pulsar(R.id.btn_aceptar_codigo);
        pulsar(R.id.btn_aceptar_pedido);
        assertTrue(mensajeDialogo(), mensajeDialogo().endsWith(texto(R.string.esta_seguro_continuar)));
        assertFalse(app.findViewById(R.id.btn_guardar_pedido).isEnabled());
        // No keeps the order screen. Accepting again asks again, and yes enables saving, which
        // writes one header for 1006.
        responder(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.layout.pantalla_pedido_escalable, pantalla());

        pulsar(R.id.btn_aceptar_pedido);
        responder(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.findViewById(R.id.btn_guardar_pedido).isEnabled());
        pulsar(R.id.btn_guardar_pedido);
        assertEquals("1", datos("SELECT COUNT(*) FROM cabecera WHERE cab_nument=1006"));
    }

    @Test
    public void cancelarPedidoLoBorraTrasLaPregunta() {
        abrirPedido(1001);
        editar("C001");
        campo(R.id.edita_ca).setText("1");
        pulsar(R.id.btn_aceptar_codigo);
        pulsar(R.id.btn_cancelar_pedido);
        // No keeps the saved line; yes deletes every line and returns to the main screen.
        responder(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", datos("SELECT COUNT(*) FROM pedidos"));
        pulsar(R.id.btn_cancelar_pedido);
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", datos("SELECT COUNT(*) FROM pedidos"));
        assertEquals(R.layout.pantalla_principal, pantalla());
    }

    @Test
    public void salirEnElPedidoConLineasGuardaLaCabecera() {
        abrirPedido(1001);
        editar("C001");
        campo(R.id.edita_ca).setText("1");
        pulsar(R.id.btn_aceptar_codigo);
        // Saving a line alone writes no header.
        assertEquals("0", datos("SELECT COUNT(*) FROM cabecera"));
        // Pausing and stopping the activity is what writes a header of type 1 for client 1001.
        controlador.pause().stop();
        assertEquals("1", datos("SELECT cab_tipo FROM cabecera WHERE cab_nument=1001"));
    }
}
