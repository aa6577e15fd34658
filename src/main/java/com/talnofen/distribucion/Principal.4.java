package com.talnofen.distribucion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import java.io.File;
import java.util.Locale;

/**
 * Activity that swaps whole layouts through cambia_pantalla and looks its views up again each
 * time, so view fields are only valid for the screen currently shown.
 */
public class Principal extends Activity
{
    /**
     * Language-only locale used for upper-casing product names; Locale stores the language code in
     * lowercase.
     */
    private final Locale spanish = new Locale("ES");

    private Gestor_DB bd, bd_usuarios;
    private Cursor clientes;
    private Cursor codigos;
    private Cursor nc;
    private ListView lst_clientes;
    private EditText edt_password_antiguo, edt_password_nuevo, edt_password_confirma;
    private int alto_pantalla, ancho_pantalla;
    private float densidad;
    private long subclave_cliente;
    private Button btn_acepta_password, btn_cancela_password;

    /**
     * Opens the new-code screen for the products matching texto_busqueda. If the query returns
     * null, a no-data message is shown and the current screen is kept.
     */
    private void añadir_nuevo_codigo(String texto_busqueda)
    {
        nc = bd.obtener_nuevo_codigo(texto_busqueda);

        if(nc == null)
            Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.no_hay_datos).toString());
        else
        {
            // Preparar la pantalla nuevo código
            cambia_pantalla(R.layout.pantalla_nuevo_codigo);
            if (codigos != null) codigos.close(); // Forzar liberación del cursor de "codigos"
            // From here on the activity manages the lifecycle of the nc cursor.
            startManagingCursor(nc);

            final Button btn_acepta_nuevo_codigo, btn_cancela_nuevo_codigo, btn_foto_nuevo_codigo;
            final GridView grid_nuevo_codigo;
            String[] columnas_codigos;
            NuevoCodigoCursorAdapter nc_cursor_adapter;
            final TextView txt_cod;
            int[] posiciones;

            btn_acepta_nuevo_codigo = (Button) findViewById(R.id.btn_acepta_nuevo_codigo);
            btn_cancela_nuevo_codigo = (Button) findViewById(R.id.btn_cancela_nuevo_codigo);
            btn_foto_nuevo_codigo = (Button) findViewById(R.id.btn_foto_nuevo_codigo);
            columnas_codigos = new String[]{"cod_numcod", "cod_nomcod", "cod_unicaj", "cod_tipuni", "precio", "existencia"};
            posiciones = new int[]{R.id.campo1_nuevo_codigo, R.id.campo2_nuevo_codigo, R.id.campo3_nuevo_codigo,
                                   R.id.campo4_nuevo_codigo, R.id.campo5_nuevo_codigo, R.id.campo6_nuevo_codigo};
            nc_cursor_adapter = new NuevoCodigoCursorAdapter(
                    this,
                    R.layout.plantilla_grid_nuevo_codigo,
                    nc,
                    columnas_codigos,
                    posiciones
            );
            nc_cursor_adapter.gestor = bd;
            // The client and the price flag are taken once when the adapter is built; a later
            // change of selection does not reach it.
            nc_cursor_adapter.subclave_cliente = get_subclave_cliente();
            nc_cursor_adapter.mostrar_precios = mostrar_precio_productos();

            grid_nuevo_codigo = (GridView) findViewById(R.id.grid_nuevo_codigo);
            txt_cod = (TextView) findViewById(R.id.txt_nuevo_codigo);

            // Only screens at least 1280 px wide with density 1.5 or more get a computed grid
            // height; the rest keep the height from the layout.
            if(ancho_pantalla >= 1280 && densidad >= 1.5)
            {
                ViewGroup.LayoutParams params;

                params = grid_nuevo_codigo.getLayoutParams();
                // 235 is in dp and the int cast drops the fraction: alto_pantalla 800 at densidad
                // 1.5 gives 800 - 352 = 448 px.
                params.height = alto_pantalla - (int)(235 * densidad);
                grid_nuevo_codigo.setLayoutParams(params);
            }

            grid_nuevo_codigo.setAdapter(nc_cursor_adapter);

            grid_nuevo_codigo.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
                {
                    String nom_codigo;

                    nom_codigo = nc.getString(nc.getColumnIndex("cod_nomcod"));
                    set_posicion_codigo_nuevo(position);
                    // Spanish locale, so upper-casing follows Spanish rules whatever the device
                    // language is.
                    txt_cod.setText(nom_codigo.toUpperCase(spanish));
                }
            });

            grid_nuevo_codigo.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState)
                {
                    // Restaurar el estado de la vista
                    if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                    {
                        absListView.setBackgroundResource(0);
                        // Clears the name shown for the last tapped item, which no longer matches
                        // what is on screen after scrolling.
                        txt_cod.setText("");
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                }
            });

            btn_acepta_nuevo_codigo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ContentValues values;
                    String[] tarifas_cliente;

                    values = new ContentValues();

                    // Reads the row the nc cursor currently stands on; both prices are then looked
                    // up for that product and the selected client.
                    long cod_subclave = nc.getLong(nc.getColumnIndex("cod_subclave"));
                    double cod_precio = bd.buscar_precio_pedidos(cod_subclave, get_subclave_cliente(), false);
                    double cod_precio_caja = bd.buscar_precio_caja(cod_subclave, get_subclave_cliente());
                    String cliente_actual = clientes.getString(clientes.getColumnIndex("cli_nom"));

                    if(bd.existe_codigo_en_codigos_temp(cod_subclave))
                    {
                        // El código ya está en el pedido: buscar su línea y volver a pedidos
                        bd.buscar_linea_pedido(cod_subclave);
                        cargar_pedidos(cliente_actual, true);
                    }
                    else
                    {
                        // A zero price means the product cannot be added for this client; the user
                        // gets codigo_no_disponible and stays on this screen.
                        if(cod_precio != 0)
                        {
                            tarifas_cliente = bd.obtener_tarifas_cliente(get_subclave_cliente());

                            // _id is set to cod_subclave, so codigos_temp holds at most one line
                            // per product; the check above sends a repeated product to its
                            // existing line instead of inserting.
                            values.put("_id", cod_subclave);
                            values.put("cod_subclave", cod_subclave);
                            values.put("cod_numcod", nc.getString(nc.getColumnIndex("cod_numcod")));
                            values.put("cod_nomcod", nc.getString(nc.getColumnIndex("cod_nomcod")));
                            values.put("cod_precio", cod_precio);
                            values.put("precio", cod_precio);
                            values.put("precio_caja", cod_precio_caja);
                            values.put("cod_tipuni", nc.getString(nc.getColumnIndex("cod_tipuni")));
                            // A new line starts with no quantities, discounts or history; only
                            // codes, prices, promotion and the current date carry values.
                            values.put("cajasA", 0);
                            values.put("unidadesA", 0);
                            values.put("cajasB", 0);
                            values.put("unidadesB", 0);
                            values.put("cajasAB", 0);
                            values.put("unidadesAB", 0);
                            values.put("cajasSC", 0);
                            values.put("unidadesSC", 0);
                            values.put("caract", 0);
                            values.put("ult_fecha", Funciones.obtener_fecha_actual());
                            values.put("ult_preu", 0);
                            values.put("ult_acum", 0);
                            values.put("quant_acum_any", 0);
                            values.put("descuentoA", 0);
                            values.put("descuentoB", 0);
                            values.put("ult_cajas", 0);
                            values.put("ult_unidades", 0);
                            values.put("demanat", 0);
                            values.put("numlin", 0);
                            values.put("muestra", 0);
                            values.put("ult_numcod", cod_subclave);
                            values.put("cod_unicaj", nc.getString(nc.getColumnIndex("cod_unicaj")));
                            // Needs at least one tariff for the client, since an empty array from
                            // obtener_tarifas_cliente throws here before the insert; only the
                            // first tariff, trimmed, is used to find promotions.
                            values.put("promocio", bd.buscar_promociones(cod_subclave, tarifas_cliente[0].trim()));
                            bd.inserta("codigos_temp", values);

                            cargar_pedidos(cliente_actual, true);
                        }
                        else
                        {
                            Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.codigo_no_disponible).toString());
                        }
                    }
                }
            });

            btn_cancela_nuevo_codigo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String cliente_actual = clientes.getString(clientes.getColumnIndex("cli_nom"));
                    cargar_pedidos(cliente_actual, true);
                }
            });


            btn_foto_nuevo_codigo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    obtener_pantalla_foto_codigo("nc");
                }
            });
        }
    }

    /**
     * Asks for confirmation before deleting the local database file. The dialog cannot be
     * dismissed without choosing an answer.
     */
    private void borrar_bbdd()
    {
        final AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getText(R.string.pregunta_borrar_bbdd))
                .setCancelable(false)
                .setPositiveButton(getResources().getText(R.string.si), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The database is closed before its file is deleted; if delete() returns
                        // false, borrar_ko is shown.
                        if(bd != null)
                            bd.close();

                        File fichero;
                        boolean borrado_ok;

                        // Fixed path inside the app's private databases directory.
                        fichero = new File("/data/data/com.talnofen.distribucion/databases/84a00pda.db");
                        borrado_ok = fichero.delete();

                        if(borrado_ok)
                            Funciones.mostrar_mensaje(getApplicationContext(), getResources().getString(R.string.borrar_ok));
                        else
                            Funciones.mostrar_mensaje(getApplicationContext(), getResources().getString(R.string.borrar_ko));
                    }

                })
                .setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Deletes the orders of the selected client after confirmation. If no client is selected, only
     * a message is shown.
     */
    private void borrar_pedido_cliente()
    {
        long subclave_cliente;
        final AlertDialog.Builder builder;
        String nom_cliente;

        subclave_cliente = get_subclave_cliente();

        // Zero means no client is selected, which is also the state that ending a scroll in the
        // client list leaves.
        if(subclave_cliente != 0)
        {
            builder = new AlertDialog.Builder(this);
            nom_cliente = getResources().getText(R.string.borrar_pedidos_cliente).toString() + " " +
                          clientes.getString(clientes.getColumnIndex("cli_nom"));

            builder.setMessage(nom_cliente)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getText(R.string.si), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // The selected client is read again at confirmation rather than
                            // reusing the value checked above.
                            bd.borrar_pedido_cliente(get_subclave_cliente());
                            cargar_configuracion();
                        }

                    })
                    .setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
        else
        {
            Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.debe_seleccionar_cliente).toString());
        }
    }

    /**
     * Deletes all orders after confirmation, then reloads through cargar_configuracion.
     */
    private void borrar_pedidos()
    {
        final AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getText(R.string.confirmacion_borrar_pedidos).toString())
                .setCancelable(false)
                .setPositiveButton(getResources().getText(R.string.si), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        bd.borrar_pedidos();
                        cargar_configuracion();
                    }

                })
                .setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Shows the password change screen. On success, or on cancel, it returns through
     * cargar_configuracion.
     */
    private void cambiar_password()
    {
        // If the user database cannot be opened, the screen does not change and no message is
        // shown.
        if(bd_usuarios.abrir_db())
        {
            cambia_pantalla(R.layout.pantalla_cambiar_password);

            btn_acepta_password = (Button) findViewById(R.id.btn_acepta_password);
            btn_cancela_password = (Button) findViewById(R.id.btn_cancela_password);

            edt_password_antiguo = (EditText) findViewById(R.id.editPasswordAntiguo);
            edt_password_nuevo = (EditText) findViewById(R.id.editPasswordNuevo);
            edt_password_confirma = (EditText) findViewById(R.id.editPasswordConfirma);

            btn_acepta_password.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String password_antiguo, password_nuevo, password_confirma;

                    password_antiguo = edt_password_antiguo.getText().toString();
                    password_nuevo = edt_password_nuevo.getText().toString();
                    password_confirma = edt_password_confirma.getText().toString();

                    // Checks run in order: the old password must be accepted, then both new
                    // entries must be exactly equal (compareTo, case-sensitive), and only then is
                    // the change written.
                    if(bd_usuarios.comprobar_usuario(password_antiguo))
                    {
                        if(password_nuevo.compareTo(password_confirma) == 0)
                        {
                            if(bd_usuarios.cambiar_password(password_antiguo, password_nuevo))
                            {
                                Funciones.mostrar_mensaje(getApplicationContext(), getResources().getString(R.string.cambio_password_ok));
                                cargar_configuracion();
                            }
                            else
                                Funciones.mostrar_mensaje(getApplicationContext(), getResources().getString(R.string.cambio_password_ko));
                        }
                        else
                            Funciones.mostrar_mensaje(getApplicationContext(), getResources().getString(R.string.passwords_no_iguales));
                    }
                    else
                        Funciones.mostrar_mensaje(getApplicationContext(), getResources().getString(R.string.password_incorrecto));
                }
            });

            btn_cancela_password.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    cargar_configuracion();
                }
            });
        }
    }

    /**
     * Loads the clients of a route into the list and wires selection, long press and scrolling. A
     * null query result leaves the list untouched and shows a message.
     */
    private void cargar_clientes(final String ruta, final String mostrar_todos, boolean reordenar)
    {
        Cursor cursor;

        // The route is stored before the query, so it is kept even when no clients come back.
        set_ruta(ruta);

        cursor = bd.obtener_clientes(ruta, mostrar_todos, reordenar);
        // clientes is replaced even when the query returns null, so handlers that read it later
        // see null.
        clientes = cursor;

        if(clientes == null)
        {
            Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.no_hay_datos).toString());
        }
        else
        {
            String[] columnas_clientes;
            int[] campos_vista_cliente;
            Button btn_comparativa;
            SimpleCursorAdapter clientes_cursor_adapter;

            // From here on the activity manages the lifecycle of the clientes cursor.
            startManagingCursor(clientes);

            columnas_clientes = new String[]{"cli_nom", "pendents"};
            campos_vista_cliente = new int[]{R.id.lista1, R.id.lista0};

            clientes_cursor_adapter = new SimpleCursorAdapter(this, R.layout.plantilla_clientes, clientes, columnas_clientes, campos_vista_cliente);

            clientes_cursor_adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
            {
                @Override
                public boolean setViewValue(View view, final Cursor cursor, int columnIndex)
                {
                    boolean valor_devuelto;
                    int viewId;
                    long subclave_cliente;
                    TextView vista_texto;
                    valor_devuelto = true;
                    viewId = view.getId();
                    subclave_cliente = cursor.getLong(cursor.getColumnIndex("_id"));
                    vista_texto = (TextView) view;

                    // Pending orders take priority over pending lines, so a client with both shows
                    // green, never orange. The colours apply only to lista1, and lista0 shows
                    // "(P)" only for pending codes.
                    if(bd.tiene_pedidos_pendientes(subclave_cliente) && viewId == R.id.lista1)
                    {
                        vista_texto.setText(cursor.getString(cursor.getColumnIndex("cli_nom")));
                        vista_texto.setBackgroundColor(Color.rgb(15, 100, 47));
                        vista_texto.setTextColor(Color.rgb(255, 255, 255));
                    }
                    else if(bd.tiene_lineas_pendientes(subclave_cliente) && viewId == R.id.lista1)
                    {
                        vista_texto.setText(cursor.getString(cursor.getColumnIndex("cli_nom")));
                        vista_texto.setBackgroundColor(Color.rgb(209, 143, 0));
                        vista_texto.setTextColor(Color.rgb(255, 255, 255));
                    }
                    else if(bd.tiene_codigos_pendientes(subclave_cliente) && viewId == R.id.lista0)
                    {
                        vista_texto.setText("(P)");
                    }
                    else
                    {
                        // List rows are reused while scrolling, so a background left from another
                        // client is cleared here; returning false lets SimpleCursorAdapter write
                        // the column value itself.
                        view.setBackgroundResource(0);
                        valor_devuelto = false;
                    }

                    return valor_devuelto;
                }
            });

            lst_clientes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    String cliente_actual;

                    // The client is selected before the contado check, so a blocked client stays
                    // selected even though its orders are not opened.
                    set_subclave_cliente(id);

                    if(es_cliente_contado(id))
                    {
                        Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.cliente_bloqueado).toString());
                    }
                    else
                    {
                        cliente_actual = clientes.getString(clientes.getColumnIndex("cli_nom"));
                        getWindow().setTitle(getResources().getText(R.string.app_name) + " - " + cliente_actual);
                        cargar_pedidos(cliente_actual, false);
                    }

                    // Returns false, so the long press is not reported as handled.
                    return false;
                }
            });

            lst_clientes.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    String cliente_actual;

                    // Establecer el cliente seleccionado (subclave y nombre en el título de la ventana)
                    set_subclave_cliente(id);
                    cliente_actual = clientes.getString(clientes.getColumnIndex("cli_nom"));
                    getWindow().setTitle(getResources().getText(R.string.app_name) + " - " + cliente_actual);
                }
            });

            lst_clientes.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    // When scrolling stops or flings, the selection is dropped (subclave 0) and
                    // the title loses the client name; anything that needs a client then requires
                    // a new tap.
                    if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                    {
                        view.setBackgroundResource(0);
                        set_subclave_cliente(0);
                        getWindow().setTitle(getResources().getText(R.string.app_name));
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                }
            });

            lst_clientes = (ListView) findViewById(R.id.lst_clientes);
            lst_clientes.setAdapter(clientes_cursor_adapter);
            btn_comparativa = (Button) findViewById(R.id.btn_comparativa);

            btn_comparativa.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    obtener_pantalla_comparativa();
                }
            });
        }
    }
}
