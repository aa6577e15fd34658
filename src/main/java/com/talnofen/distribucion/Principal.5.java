package com.talnofen.distribucion;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Principal extends Activity {

    private Gestor_DB bd; //Acceso a la base de datos
    private String path_imagenes; //Ruta donde están las imágenes de los productos
    private String path_imagenes_alergenos; //Ruta donde están las imágenes de los alérgenos
    private final Locale spanish = new Locale("ES"); //Español
    private EditText edt_nuevo_codigo;
    private TextView txt_codigo;
    private int posicion_linea_pedido;
    private Button btn_nuevo_codigo;
    private ListView list_codigos_catalogo;
    private Cursor codigos_catalogo;
    private int tipo_datos_pedido;
    private int num_lineas;

    // Carga los códigos del catálogo o una alguna clave concreta
    private void cargar_codigos_catalogo(String codigo_catalogo) {
        codigos_catalogo = bd.obtener_codigos_catalogo(codigo_catalogo);

        // These columns pair by position with the view ids in the adapter: photo, code, name and
        // unit type, then ten allergen views.
        String[] from = {"cod_foto", "cod_numcod", "cod_nomcod", "cod_tipuni", "foto1", "foto2", "foto3", "foto4", "foto5", "foto6", "foto7", "foto8", "foto9", "foto10"};

        // Without a cursor nothing is bound, and the list keeps its previous adapter and
        // listeners.
        if(codigos_catalogo == null){
            Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.no_hay_datos).toString());
            return;
        }

        // The activity takes over the cursor's lifecycle from here.
        startManagingCursor(codigos_catalogo);
        SimpleCursorAdapter adapter_grid = new SimpleCursorAdapter(
                this,
                R.layout.plantilla_codigos_catalogo,
                codigos_catalogo,
                from,
                new int[]{R.id.catalogo_foto, R.id.catalogo_clave, R.id.catalogo_nombre, R.id.catalogo_tipo_unidades, R.id.catalogo_alergeno_1, R.id.catalogo_alergeno_2, R.id.catalogo_alergeno_3, R.id.catalogo_alergeno_4, R.id.catalogo_alergeno_5, R.id.catalogo_alergeno_6, R.id.catalogo_alergeno_7, R.id.catalogo_alergeno_8, R.id.catalogo_alergeno_9, R.id.catalogo_alergeno_10});

        // Listener para ver la información del código al hacer clic en una celda
        list_codigos_catalogo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
                set_posicion_catalogo(pos);
                // The name is read from the shared cursor, so it has to be on the clicked row by
                // this point.
                String nomcod = codigos_catalogo.getString(codigos_catalogo.getColumnIndex("cod_nomcod")).toUpperCase(spanish);
                getWindow().setTitle(getResources().getText(R.string.app_name) + " - " + nomcod);
            }
        });

        /// Listener para obtener la información del código (p.e. su foto)
        list_codigos_catalogo.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long l) {
                set_posicion_catalogo(position);
                obtener_pantalla_foto_codigo("codigos_catalogo");
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });


        // Se asigna el adaptador al grid del catálogo
        list_codigos_catalogo.setAdapter(adapter_grid);

        // The binder is set after the first setAdapter. The second setAdapter call below makes the
        // list rebuild its rows with the binder.
        adapter_grid.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            boolean cargado = false;

            public boolean setViewValue(View vista, Cursor cursor, int columnIndex) {

                String codigo_foto, nombre_foto;
                int id_objeto;

                // The flag is reset on every call. Returning false leaves the view to the
                // adapter's default binding of its mapped column, which happens for allergen views
                // whose slot is empty.
                cargado = false;
                if (vista.getId() == R.id.catalogo_foto) {
                    codigo_foto = cursor.getString(cursor.getColumnIndex("cod_foto")).toLowerCase(spanish);

                    nombre_foto = path_imagenes + codigo_foto;
                    if (!codigo_foto.isEmpty() && codigo_foto != null && !codigo_foto.equals("null")) {
                        ImageView imagen = (ImageView) vista;
                        File imageFile = new File(nombre_foto);
                        if ((!imageFile.exists()) || ((imageFile.exists()) && (imageFile.isDirectory()))) {
                            // The bundled placeholder is shown when the file is missing or is a
                            // directory.
                            imagen.setImageURI(Uri.parse("android.resource://com.talnofen.distribucion/2130771978"));
                        } else {
                            imagen.setImageURI(Uri.parse(nombre_foto));
                        }
                    } else {
                        ((ImageView) vista).setImageURI(Uri.parse("android.resource://com.talnofen.distribucion/2130771978"));
                    }

                    // The photo view is always handled here, so default binding never applies to
                    // it.
                    cargado = true;
                } else {
                    // Obtiene los alérgenos afirmados y negados
                    String si = codigos_catalogo.getString(codigos_catalogo.getColumnIndex("alergenos_si"));
                    String no = codigos_catalogo.getString(codigos_catalogo.getColumnIndex("alergenos_no"));

                    // Si hay algún alérgeno se extrae su imagen
                    if (!(si.isEmpty() && no.isEmpty())) {

                        // An empty string splits into one empty element, so an empty si still
                        // takes slot 0 and the negated allergens start at slot 1, leaving
                        // alergeno_1 unbound.
                        String[] si_array = si.split(",");
                        String[] no_array = no.split(",");

                        String[] ruta_fotos_alergenos = new String[20];
                        String[] descripcion_fotos_alergenos = new String[20];
                        for (int i = 0; i < 20; i++) {
                            ruta_fotos_alergenos[i] = "";
                        }

                        String codigo_alergeno, foto_alergeno, desc_alergeno;

                        // Primero los alérgenos que se afirma que existen
                        for (int i = 0; i < si_array.length; i++) {
                            codigo_alergeno = si_array[i];
                            if (!codigo_alergeno.isEmpty()) {
                                foto_alergeno = bd.obtener_foto_alergeno(codigo_alergeno, true);
                                desc_alergeno = bd.obtener_descripcion_alergeno(codigo_alergeno);
                                // Only the file name after the last separator is kept and
                                // lowercased. For example, "C:\fotos\Gluten.PNG" becomes
                                // "gluten.png". A name without a separator keeps its case.
                                if (foto_alergeno.contains("/")) {
                                    foto_alergeno = foto_alergeno.substring(foto_alergeno.lastIndexOf("/") + 1).toLowerCase(spanish);
                                }
                                if (foto_alergeno.contains("\\")) {
                                    foto_alergeno = foto_alergeno.substring(foto_alergeno.lastIndexOf("\\") + 1).toLowerCase(spanish);
                                }
                                ruta_fotos_alergenos[i] = (foto_alergeno.isEmpty()) ? "" : path_imagenes_alergenos + foto_alergeno;
                                descripcion_fotos_alergenos[i] = (desc_alergeno != null && !desc_alergeno.isEmpty()) ? desc_alergeno : "";
                            }
                        }

                        // Después se muestran los alégenos que se afirma que no existen
                        for (int i = 0; i < no_array.length; i++) {
                            codigo_alergeno = no_array[i];
                            if (!codigo_alergeno.isEmpty()) {
                                foto_alergeno = bd.obtener_foto_alergeno(codigo_alergeno, false);
                                desc_alergeno = bd.obtener_descripcion_alergeno(codigo_alergeno);
                                if (foto_alergeno.contains("/")) {
                                    foto_alergeno = foto_alergeno.substring(foto_alergeno.lastIndexOf("/") + 1).toLowerCase(spanish);
                                }
                                if (foto_alergeno.contains("\\")) {
                                    foto_alergeno = foto_alergeno.substring(foto_alergeno.lastIndexOf("\\") + 1).toLowerCase(spanish);
                                }
                                // Negated allergens continue after the affirmed ones. For example,
                                // si "3,7" and no "5" fill slots 0 and 1, then slot 2.
                                ruta_fotos_alergenos[si_array.length + i] = (foto_alergeno.isEmpty()) ? "" : path_imagenes_alergenos + foto_alergeno;
                                descripcion_fotos_alergenos[si_array.length + i] = (desc_alergeno != null && !desc_alergeno.isEmpty()) ? desc_alergeno : "";
                            }
                        }

                        // Only slots 0 to 9 are shown. Slot i goes to view
                        // catalogo_alergeno_(i+1), and on each call the bound view matches at most
                        // one of them.
                        for (int i = 0; i < 10; i++) {
                            id_objeto = getResources().getIdentifier("catalogo_alergeno_" + (i + 1), "id", getPackageName());
                            if (vista.getId() == id_objeto && !ruta_fotos_alergenos[i].isEmpty()) {
                                ImageView imagen = (ImageView) vista;
                                File imageFile = new File(ruta_fotos_alergenos[i]);
                                if ((!imageFile.exists()) || ((imageFile.exists()) && (imageFile.isDirectory()))) {
                                    imagen.setImageURI(Uri.parse("android.resource://com.talnofen.distribucion/2130771978"));
                                } else {
                                    imagen.setImageURI(Uri.parse(ruta_fotos_alergenos[i]));
                                }

                                // This is a final copy so the click listener can capture this
                                // slot's description.
                                final String descripcion = descripcion_fotos_alergenos[i];
                                imagen.setContentDescription(descripcion_fotos_alergenos[i]);
                                imagen.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mostrar_dialogo(getResources().getText(R.string.catalogo_txt_alergenos_si).toString(), descripcion, "I");
                                    }
                                });
                                cargado = true;
                            }
                        }
                    }
                }
                return cargado;
            }
        });

        // Se hace un reset del adaptador
        list_codigos_catalogo.setAdapter(adapter_grid);
    }

    // Carga el pedido de un cliente
    private void cargar_pedidos(String pedido_actual, boolean mantiene_formato) {

        // Client checks run only on a fresh load. A reload that keeps the format skips the
        // blocking and risk rules.
        if (!mantiene_formato) {

            // Se obtienen los datos del cliente para saber el riesgo máximo que puede tener y la fecha del primer vencimiento
            // En caso de que la fecha del primer vencimiento supere la fecha actual entonces el cliente se encuentra bloqueado
            Cursor cursor_datos_cliente = bd.obtener_datos_cliente(get_subclave_cliente());
            // The client cursor is read without moving it, so obtener_datos_cliente must return it
            // already on the client's row.
            String forma_pago = cursor_datos_cliente.getString(cursor_datos_cliente.getColumnIndex("cond_cobro"));
            int margen_dias_cobros = cursor_datos_cliente.getInt(cursor_datos_cliente.getColumnIndex("lim_diafra"));
            double riesgo_maximo_cliente = cursor_datos_cliente.getDouble(cursor_datos_cliente.getColumnIndex("risc"));
            Date fecha = new Date();
            String primer_vencimiento_cliente = bd.obtener_dia_primer_vencimiento_cliente(get_subclave_cliente());
            // The database stores dates as yyyy-MM-dd, and users see dd-MM-yyyy.
            SimpleDateFormat formato_bd = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat formato_usuario = new SimpleDateFormat("dd-MM-yyyy");

            if (margen_dias_cobros > 0) { // Hay margen de días permitidos para cliente y se compara el primer vencimiento incrementado
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(formato_bd.parse(primer_vencimiento_cliente));
                    // The due date is copied before cal is advanced, because the same Calendar
                    // then becomes the block date. For example, a due day D with a margin of 5
                    // gives D+6 at midnight.
                    Date fecha_primer_vencimiento = new Date(cal.getTimeInMillis());
                  // Se incrementan los días de margen
                    cal.add(Calendar.DATE, margen_dias_cobros + 1); // Se suma un día ya que se habla de días enteros
                     // Fecha de bloqueo del cliente según el primer vencimiento y el margen de días
                    Date fecha_bloqueo = new Date(cal.getTimeInMillis());

                    // fecha carries the current time of day while parsed dates fall at midnight.
                    // The client is blocked once that moment is past the block date.
                    if(fecha_bloqueo.compareTo(fecha) < 0) { // Ya se ha superado la fecha de bloqueo y por tanto nos encontramos con el cliente bloqueado
                        String detalle;
                        detalle = "Se ha superado el límite máximo de días de cobros pendientes:\n";
                        detalle += "  - Día del primer vencimiento no pagado: " + formato_usuario.format(fecha_primer_vencimiento);
                        detalle += "\n  - Máximo de días permitidos desde el primer vencimiento: " + String.valueOf(margen_dias_cobros);

                        mostrar_dialogo("Cliente bloqueado", detalle, "E");

                        return; //la creación del pedido se aborta
                    }
                    // This warns when the due date has passed but the block date has not, and the
                    // order goes on.
                    if (fecha_primer_vencimiento.compareTo(fecha) < 0){ // Aviso, la fecha está a punto de superar la fecha de bloqueo
                        String detalle;
                        detalle = "Se ha superado el límite máximo de días de cobros pendientes:\n";
                        detalle += "  - Se le han otorgado: " + String.valueOf(margen_dias_cobros) + " días de margen para poder realizar pedidos.";
                        detalle += "\n  - Día del primer vencimiento no pagado: " + formato_usuario.format(fecha_primer_vencimiento);
                        detalle += "\n  - Máximo de días permitidos desde la primera factura: " + String.valueOf(margen_dias_cobros);
                        detalle += "\n  - Fecha de bloqueo: " + formato_usuario.format(fecha_bloqueo);

                        mostrar_dialogo("Cliente a punto de bloquear", detalle, "W");
                    }
                }catch(ParseException pe){
                    Log.d("Fecha primer vencimiento", pe.getMessage());
                }
            } else { // No hay margen de días entonces se van a comparar los días del primer vencimiento que superen el día actual
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(formato_bd.parse(primer_vencimiento_cliente));
                    Date fecha_primer_vencimiento = new Date(cal.getTimeInMillis());
                    if (fecha_primer_vencimiento.compareTo(fecha) < 0){ //Aviso el primer vencimiento supera la fecha actual
                        String detalle;
                        detalle = "Se ha superado el límite máximo de días de cobros pendientes:\n";
                        detalle += "  - Fecha actual: " + formato_usuario.format(fecha);
                        detalle += "\n  - Día del primer vencimiento no pagado: " + formato_usuario.format(fecha_primer_vencimiento);
                        detalle += "\n  - Forma de pago: " + forma_pago;
                        detalle += "\n  - No se han establecido días de margen";

                        mostrar_dialogo("Cliente candidato a bloquear", detalle, "W");
                    }
                }catch(ParseException pe){
                    Log.d("Fecha primer vencimiento 2", pe.getMessage());
                }
            }

            // A zero risk means no limit is set. In that case the pending collections screen is
            // shown, and loading the order continues afterwards.
            if(riesgo_maximo_cliente != 0) { // Se tiene un riesgo máximo, hay que comprobar que no se ha superado.
                double suma_cobros_pendientes = bd.obtener_total_cobros_pendientes(get_subclave_cliente());
                // Only a total strictly above the limit blocks. A total equal to the limit still
                // allows the order.
                if(suma_cobros_pendientes > riesgo_maximo_cliente){ // Se ha superado el riesgo máximo permitido
                    String detalle;
                    detalle = "";
                    detalle += "Se ha sobrepasado el límite permitido de riesgo permitido:";
                    detalle += "\n  - Riesgo máximo: " + String.valueOf(riesgo_maximo_cliente) + " Euros";
                    detalle += "\n  - Suma de cobros pendientes: " + String.valueOf(suma_cobros_pendientes) + " Euros";

                    mostrar_dialogo("Cliente bloqueado", detalle, "E");

                    return; //la creación del pedido se aborta
                }
            } else { // Si no hay riesgo máximo establecido para el cliente se pasa a la pantalla de cobros pendientes para
                     // mostrar las facturas pendientes de pago que tiene
                obtener_pantalla_cobros_pendientes(get_subclave_cliente());
            }
        }

        // The line count is reset on every load, even when the format is kept.
        num_lineas = 0;

        if (!mantiene_formato) {
            // The filter type and the line position survive only when mantiene_formato is true.
            // Otherwise both restart at "all" and 0.
            tipo_datos_pedido = 0; // Inicialmente el adaptador_pedidos muestra todo
        }

        cambia_pantalla(R.layout.pantalla_pedido_escalable);

        activar_editar_codigo(false);

        if (!mantiene_formato) {
            posicion_linea_pedido = 0; // Posición en el adaptador_pedidos del pedido
        }

        edt_nuevo_codigo = (EditText) findViewById(R.id.edit_nuevo_codigo);
        btn_nuevo_codigo = (Button) findViewById(R.id.btn_nuevo);
        Button btn_comparativa_pedidos = (Button) findViewById(R.id.btn_pedidos_comparativa);
        Button btn_mostrar_notas = (Button) findViewById(R.id.btn_pedidos_notas);
        Button btn_aceptar_pedido = (Button) findViewById(R.id.btn_aceptar_pedido);
        Button btn_cancelar_pedido = (Button) findViewById(R.id.btn_cancelar_pedido);

        // The grid is loaded before the listeners are attached, using the kept filter and
        // position.
        cargar_grid_pedidos(mantiene_formato, tipo_datos_pedido, posicion_linea_pedido);

        // Listener para el botón aceptar
        btn_aceptar_pedido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save screen opens only when the client has pending lines; otherwise a
                // message is shown.
                if (bd.tiene_lineas_pendientes(get_subclave_cliente())) {
                    pantalla_guardar_pedido();
                } else {
                    Funciones.mostrar_mensaje(getApplicationContext(), getResources().getString(R.string.no_hay_datos_pedido));
                }
            }
        });
        // Listener para eliminar el pedido no confirmado
        btn_cancelar_pedido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                borrar_pedido_cliente();
            }
        });
        // Listener para mostrar el dialogo de las notas
        btn_mostrar_notas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrar_notas(get_subclave_cliente());
            }
        });

        // Listener para el botón de añadir un nuevo código al pedido
        btn_nuevo_codigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                añadir_nuevo_codigo(edt_nuevo_codigo.getText().toString());
            }
        });

        RadioGroup rg_tipo_codigos = (RadioGroup) findViewById(R.id.rg_tipo_codigos);
        rg_tipo_codigos.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rd_pedidos:
                        tipo_datos_pedido = 1; 				// Muestra las líneas con cantidad (pedidos)
                        cargar_grid_pedidos(true, tipo_datos_pedido, -1);
                        break;

                    case R.id.rd_pendientes:
                        // There is no break here: this case falls through to the default branch,
                        // which reloads the grid with type 2. Unknown ids reload with the current
                        // type.
                        tipo_datos_pedido = 2; 				// Muestra las líneas pendientes de pedir = es un 0
                    default:
                        cargar_grid_pedidos(true, tipo_datos_pedido, -1);
                        break;

                    case R.id.rd_todos:
                        tipo_datos_pedido = 0; 				// Muestra todos los datos
                        cargar_grid_pedidos(true, tipo_datos_pedido, -1);
                        break;
                }

                // Any filter change clears the selected code and the line being edited, because
                // the old position refers to the previous grid.
                posicion_linea_pedido = 0;
                txt_codigo = (TextView) findViewById(R.id.codigo_seleccionado);
                txt_codigo.setText("");
                poner_a_cero_linea();
                activar_editar_codigo(false);
            }
        });

        // The listener is attached first so that performClick runs it and rebuilds the grid. A
        // RadioButton that is already checked does not fire the listener again.
        switch (tipo_datos_pedido) {
            case 1:
                RadioButton rd_pedidos = (RadioButton) findViewById(R.id.rd_pedidos);
                rd_pedidos.performClick();
                break;
            case 2:
                RadioButton rd_pendientes = (RadioButton) findViewById(R.id.rd_pendientes);
                rd_pendientes.performClick();
                break;
            default:
                RadioButton rd_todos = (RadioButton) findViewById(R.id.rd_todos);
                rd_todos.performClick();
                break;
        }

        // Listener para el botón de la comparativa de pedidos
        btn_comparativa_pedidos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obtener_pantalla_comparativa();
            }
        });
    }
}
