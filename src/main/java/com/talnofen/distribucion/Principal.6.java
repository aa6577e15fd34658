package com.talnofen.distribucion;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * Order screen: route and client selection, the grid of codes for the current client's order, and
 * the editors for one order line.
 */
public class Principal extends Activity { 
	
	private Gestor_DB bd;
	private int num_lineas;
	private float densidad;
	
	private Spinner cmb_rutas;
	private CheckBox chk_pendientes;

	// Gstión de cambio de ruta.
	private int posicion_rutas;
	
	// Gestión de codigos
	private Cursor codigos;
	private TextView txt_codigo;
	private Cursor codigos_temp;
	
	
	private Cursor rutas;
	private Button btn_tarifa;
	// Locale para pasar a mayúsculas
	private final Locale spanish = new Locale("ES");
	
	// lineas del pedido
	
	private EditText edita_precio;
	private EditText edita_CA;
	private EditText edita_UA;
	private EditText edita_CB;
	private EditText edita_UB;
	private EditText edita_CAB;
	private EditText edita_UAB;
	private EditText edita_CSC;
	private EditText edita_USC;
	private EditText edita_comentario;	
	private TextView txt_promo;
	private EditText edita_dtoa;
	private EditText edita_dtob;
	private CheckBox check_muestra;

	// Lineas temporales y según foto
	
	private EditText edita_foto_precio;
	private EditText edita_foto_ca;
	private EditText edita_foto_ua;
	private EditText edita_foto_csc;
	private EditText edita_foto_usc;
	private long subclave_codigo_temp;
	
	// Para el filtro
	private EditText edt_filtro;
	
	private int posicion_linea_pedido;
	
	
	
	
	
	
	//-----------------------------------------------------------------
	
		private void cargar_grid_pedidos (boolean eliminar, int id,
				int posicion_inicial) {
			
			// Creamos el cursor con todo el pedido
			if (!eliminar) {
				// Loads the order grid for the current client. With eliminar false it is built
				// from the client's codes; with true the temporary codes are reloaded after a
				// deletion using id. A posicion_inicial above 0 checks that row and enables
				// editing.
				Cursor solo_codigos_cliente = bd.obtener_codigos_cliente(get_subclave_cliente());
				startManagingCursor(solo_codigos_cliente);
				// Two cursors come from the same query. codigos feeds the grid and the click
				// handlers, so moving codigos_temp does not move the grid's rows. Both are built
				// before the source cursor is closed.
				codigos = bd.temp_codigos(solo_codigos_cliente, get_subclave_cliente());
				codigos_temp = bd.temp_codigos(solo_codigos_cliente, get_subclave_cliente());
				if (solo_codigos_cliente != null) solo_codigos_cliente.close();
			} else {
				codigos = bd.obtener_codigos_temporales(get_subclave_cliente(), id);
				codigos_temp = bd.obtener_codigos_temporales(get_subclave_cliente(), id);
			}
				
			// The line count label is updated even when codigos is null and the method returns
			// early.
			num_lineas = bd.obtener_num_lineas_pedido(get_subclave_cliente());
			TextView consulta;
			consulta = (TextView) findViewById(R.id.txt_num_lineas);
			String lineas = String.valueOf(num_lineas)+" "
					+getResources().getText(R.string.lineas_en_pedido).toString();
			consulta.setText(lineas);
			
			if (codigos == null) {
				Funciones.mostrar_mensaje(
						getApplicationContext(),
						getResources().getText(
								R.string.no_hay_datos).toString());
				return;
			} else {
				
				startManagingCursor(codigos);
				// from and to pair by index: 17 columns go to campo1 to campo17. A new column
				// needs a view in the same slot.
				String[] from = new String[] {"cod_numcod", "cod_nomcod",
						"cod_unicaj", "precio", "cajasA", "unidadesA",
						"cajasAB", "unidadesAB", "ult_fecha", "ult_preu", "ult_acum",
						"quant_acum_any", "ult_cajas", "ult_unidades",
						"precio_caja", "tarifa_u", "tarifa_c" };
				int[] to = new int[] { R.id.campo1, R.id.campo2, R.id.campo3,
						R.id.campo4, R.id.campo5, R.id.campo6, 
						R.id.campo7, R.id.campo8,
						R.id.campo9, R.id.campo10, R.id.campo11, 
						R.id.campo12, R.id.campo13, R.id.campo14,
						R.id.campo15, R.id.campo16, R.id.campo17};
				CodigosCursorAdapter codigos_adaptador = new CodigosCursorAdapter(this,
						R.layout.plantilla_grid_pedidos_escalable, codigos, from, to);
				
				GridView grid_codigos = (GridView) findViewById(R.id.grid_codigos);
				final boolean mostrar_precio = mostrar_precio_productos();
				codigos_adaptador.mostrar_precios = mostrar_precio;
				
				grid_codigos.setAdapter(codigos_adaptador);
				// Scrolling is done only after a deletion; position 0 is already the top.
				if (eliminar && posicion_inicial > 0) {
					grid_codigos.smoothScrollToPositionFromTop(posicion_inicial, 0);
				}
				grid_codigos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int position, long id1) { // id es la clave única de codigo (viene de la vista)
						// Obtenemos el codigo seleccionado.
						txt_codigo = (TextView) findViewById(R.id.codigo_seleccionado);
						set_subclave_codigo(id1);
						set_posicion_codigo(position);
						// Grid positions match cursor rows, so the clicked row is read by moving
						// the shared cursor. Any other reader of codigos must position it again.
						codigos.moveToPosition(position);
						String temp_cod_nomcod = codigos.getString(codigos
								.getColumnIndex("cod_nomcod"));
						String temp_cod_tipuni = codigos.getString(codigos
								.getColumnIndex("cod_tipuni"));
						txt_codigo.setText("Cód.Sel: "
								+ temp_cod_nomcod.toUpperCase(spanish).trim()+" ("+
								temp_cod_tipuni.toUpperCase(spanish).trim()+")");
							
						Boolean hay_precio = cargar_valores_en_editar_codigos(codigos, position, mostrar_precio, id1);

						// Activa editar código
						if (hay_precio) {
							// Stores the first visible position plus one; the scroll listener
							// stores it without the offset.
							posicion_linea_pedido = grid_codigos.getFirstVisiblePosition()+1;
							activar_editar_codigo(true);
						} else {
							Funciones.mostrar_mensaje(
									getApplicationContext(), getResources().getText(
											R.string.no_hay_precio).toString());
							activar_editar_codigo(false);
						}
						btn_tarifa = (Button) findViewById(R.id.btn_tarifa);
						btn_tarifa.setEnabled(mostrar_precio);
					}
						
					
				});
				
				// Para mostrar datos de existencias
				
				grid_codigos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
							long id1) {
						codigos.moveToPosition(position);
						long codigo_temp = codigos.getLong(codigos
								.getColumnIndex("_id"));
						set_subclave_codigo(codigo_temp);
						// Obtenemos el codigo seleccionado
						
						String nombre_producto = codigos.getString(codigos
								.getColumnIndex("cod_nomcod"));
						String codigo_producto = codigos.getString(codigos
								.getColumnIndex("cod_numcod"));
						
						Gestor_DB.Stocks consulta_stock = bd.obtener_stocks(codigo_producto.toUpperCase(spanish).toString());

						LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
						  
						final View dialogView = inflater.inflate(R.layout.pantalla_existencias, null);

					    final PopupWindow pw = new PopupWindow(dialogView);
					    
					    // Focusable so the popup takes input focus while it is shown.
					    pw.setFocusable(true);
					     
					     // Botón para cerrar la ventana de existencias
					     Button btn_aceptar_existencias = (Button) dialogView.findViewById(R.id.btn_aceptar_existencias);
					     
					     TextView codigo_ex = (TextView) dialogView.findViewById(R.id.existencias_clave_codigo);
					     codigo_ex.setText(codigo_producto.toUpperCase(spanish));
					     
					     TextView nombre_producto_ex = (TextView) dialogView.findViewById(R.id.existencias_nombre_codigo);
					     nombre_producto_ex.setText(nombre_producto.toUpperCase(spanish));
					     
					     TextView existencias_ex = (TextView) dialogView.findViewById(R.id.existencias_existencias);
					     existencias_ex.setText(Double.toString(consulta_stock.existencias));
					     
					     TextView existencias_pendientes_servir = (TextView) dialogView.findViewById(R.id.existencias_cantidad_pendiente_servir);
					     existencias_pendientes_servir.setText(Double.toString(consulta_stock.servir.cantidad.doubleValue()));
					     
					     TextView existencias_fecha_pedido = (TextView) dialogView.findViewById(R.id.existencias_fecha_pedido);
					     existencias_fecha_pedido.setText(consulta_stock.recepcion.fecha_pedido.toString());
					     
					     TextView existencias_plazo_entrega = (TextView) dialogView.findViewById(R.id.existencias_plazo_entrega);
					     existencias_plazo_entrega.setText(consulta_stock.recepcion.plazo_entrega.toString());
					     
					     TextView existencias_cantidad_pendiente_recibir = (TextView) dialogView.findViewById(R.id.existencias_cantidad_pendiente_recibir);
					     existencias_cantidad_pendiente_recibir.setText(Double.toString(consulta_stock.recepcion.cantidad.doubleValue()));
					     
					     //Listener para el botón Aceptar
					     btn_aceptar_existencias.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								pw.dismiss();
							}
						});
					     
					     pw.showAtLocation(dialogView, Gravity.CENTER, 0, 0);
					     // A PopupWindow built from a view alone has no size, so it is sized after
					     // showing: 540 dp times 1.25 wide by 360 dp high, e.g. 1350 x 720 px at
					     // density 2.0.
					     pw.update(0, 0, (int)(540*densidad*1.25), (int)(360*densidad));
					     
					     // Returning false leaves the long press unconsumed.
					     return false;
					}
				});
				
				// ---------------------------------------------------------------------------------------------
				
				// Listener del scroll para guardar la posición de la linea del pedido.
				grid_codigos.setOnScrollListener(new AbsListView.OnScrollListener () {

					public void onScroll(AbsListView grid_codigos, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						
						posicion_linea_pedido = grid_codigos.getFirstVisiblePosition();
						
					}
					
					public void onScrollStateChanged(AbsListView grid_codigos,
							int scroll_Estado) {
						// 0 is SCROLL_STATE_IDLE and 2 is SCROLL_STATE_FLING. A touch drag (1)
						// clears nothing until it ends in one of these. Clearing sets the selected
						// code to 0 and disables editing.
						if(scroll_Estado == 0 || scroll_Estado == 2)
		                {
							try {
								grid_codigos.setBackgroundResource(0);
								set_subclave_codigo(0);
								//Elimina el código seleccionado si el usuario ha hecho scroll
								txt_codigo = (TextView) findViewById(R.id.codigo_seleccionado);
								txt_codigo.setText("");
								
								activar_editar_codigo(false);
		                        
		                    } catch (Exception e) {
		                    	mostrar_dialogo("Error", e.getMessage(), "E");
							}
		                }						
					}
				});	
				
				// ------------------------------------------------------------------------------------------------------
				// Nos vamos a la línea anterior en que estabamos trabajando o si hemos borrado una a una línea anterior
				if (posicion_inicial > 0) {
					// setItemChecked only shows a checked item if the grid has a choice mode.
					grid_codigos.setItemChecked(posicion_inicial, true);
					activar_editar_codigo(true);
				}
			}				
		}
		
		// ------------------------------------------------------------------------------------------------------
		
			

		private void cargar_rutas() {
			rutas = bd.obtener_rutas();
			if (rutas == null) {
				Funciones.mostrar_mensaje(
						getApplicationContext(),
						getResources().getText(
								R.string.no_hay_datos).toString());
			} else {
				startManagingCursor(rutas);
				String[] from = new String[] { "rut_nomrut" };
				int[] to = new int[] { R.id.combo };
				final SimpleCursorAdapter rutas_adaptador = new SimpleCursorAdapter(this,
						R.layout.plantilla_combo, rutas, from, to);
				cmb_rutas = (Spinner) findViewById(R.id.cmb_ruta);
				cmb_rutas.setAdapter(rutas_adaptador);
				cmb_rutas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {

					public void onItemSelected(AdapterView<?> adaptador, View vista,
							int posicion, long id) {
						// The route is read from column 1 of the rutas cursor, so the column order
						// of obtener_rutas decides which value is passed on. The spinner item is
						// that cursor moved to the selected row.
						SQLiteCursor evaluador = (SQLiteCursor) cmb_rutas.getItemAtPosition(posicion);
						String ruta = String.valueOf(evaluador.getString(1));
						set_ruta(ruta);
						// Runs on every selection, including the one the spinner reports when the
						// adapter is first set, so clients load with the current filter text and
						// pending checkbox.
						cargar_clientes(ruta, edt_filtro.getText().toString(), chk_pendientes.isChecked());
						posicion_rutas = posicion;
					}

					public void onNothingSelected(AdapterView<?> adaptador) {
						
					}
				});				
				
				// Position 0 is the spinner's default, so only a later saved route is restored.
				// Restoring triggers onItemSelected and reloads the clients.
				if (posicion_rutas != 0) {
					cmb_rutas.setSelection(posicion_rutas);
				}
			}
			
		}	
	
		
		/**
		 * Fills the line editors from the given row of codigos and remembers subclave_codigo_temp.
		 * Returns whether a price was found.
		 */
		private boolean cargar_valores_en_editar_codigos(Cursor codigos,
				int position, boolean mostrar_precio, long subclave_codigo_temp) {
			codigos.moveToPosition(position);

			this.subclave_codigo_temp = subclave_codigo_temp;

			edita_precio = (EditText) findViewById(R.id.edita_precio);
			edita_CA = (EditText) findViewById(R.id.edita_ca);
			edita_UA = (EditText) findViewById(R.id.edita_ua);
			edita_CB = (EditText) findViewById(R.id.edita_cb);
			edita_UB = (EditText) findViewById(R.id.edita_ub);
			edita_CAB = (EditText) findViewById(R.id.edita_cab);
			edita_UAB = (EditText) findViewById(R.id.edita_uab);
			edita_CSC = (EditText) findViewById(R.id.edita_csc);
			edita_USC = (EditText) findViewById(R.id.edita_usc);
			edita_comentario = (EditText) findViewById(R.id.edita_comentario);
			txt_promo = (TextView) findViewById(R.id.txt_promo);
			edita_dtoa = (EditText) findViewById(R.id.edita_dtoa);
			edita_dtob = (EditText) findViewById(R.id.edita_dtob);
			check_muestra = (CheckBox) findViewById(R.id.check_muestra);

			boolean hay_precio;
			
			String temp_precio = codigos.getString(codigos
					.getColumnIndex("precio"));
			long temp_cod_subclave = codigos.getLong(codigos
					.getColumnIndex("cod_subclave"));
			
			// The cursor price is used only if it is not exactly "0" and the row's cod_subclave
			// matches the id passed in. Otherwise the price is looked up again, and a zero result
			// means there is no price.
			if (temp_precio.contentEquals("0") || temp_cod_subclave != subclave_codigo_temp) {
				double precio_codigo_temp = bd
						.buscar_precio_pedidos(subclave_codigo_temp,
								get_subclave_cliente(), false);
				hay_precio = precio_codigo_temp != 0;
				edita_precio.setText(String
						.valueOf(precio_codigo_temp));
			} else { 
				edita_precio.setText(codigos.getString(codigos
						.getColumnIndex("precio")));
				hay_precio = true;
			}

			// Without price permission the price stays in the field, but its text is made
			// invisible.
			if (!mostrar_precio) {
				edita_precio.setTextColor(Color.TRANSPARENT);
			}
			bd.obtener_clave_codigo(subclave_codigo_temp);
			
			edita_CA.setText(codigos.getString(codigos
					.getColumnIndex("cajasA")));
			edita_UA.setText(codigos.getString(codigos
					.getColumnIndex("unidadesA")));
			edita_CB.setText(codigos.getString(codigos
					.getColumnIndex("cajasB")));
			edita_UB.setText(codigos.getString(codigos
					.getColumnIndex("unidadesB")));
			edita_CAB.setText(codigos.getString(codigos
					.getColumnIndex("cajasAB")));
			edita_UAB.setText(codigos.getString(codigos
					.getColumnIndex("unidadesAB")));
			edita_CSC.setText(codigos.getString(codigos
					.getColumnIndex("cajasSC")));
			edita_USC.setText(codigos.getString(codigos
					.getColumnIndex("unidadesSC")));
			edita_comentario.setText(codigos.getString(codigos
					.getColumnIndex("coment")));
			txt_promo.setText(codigos.getString(codigos
					.getColumnIndex("promocio")));
			edita_dtoa.setText(codigos.getString(codigos
					.getColumnIndex("descuentoA")));
			edita_dtob.setText(codigos.getString(codigos
					.getColumnIndex("descuentoB")));
			// Only exactly "0" unchecks the sample box; any other value checks it.
			if (codigos.getString(codigos.getColumnIndex("muestra")).contentEquals("0")) {
				check_muestra.setChecked(false);
			} else {
				check_muestra.setChecked(true);
			}
			return hay_precio;
		}	
		
		// --------------------------------------------------------------------------------------------
		

		private boolean comprobar_hay_datos_linea() {
			// True when any of the eight quantity fields holds something other than an empty
			// string or "0".
			edita_precio = (EditText) findViewById(R.id.edita_precio);
			edita_CA = (EditText) findViewById(R.id.edita_ca);
			edita_UA = (EditText) findViewById(R.id.edita_ua);
			edita_CB = (EditText) findViewById(R.id.edita_cb);
			edita_UB = (EditText) findViewById(R.id.edita_ub);
			edita_CAB = (EditText) findViewById(R.id.edita_cab);
			edita_UAB = (EditText) findViewById(R.id.edita_uab);
			edita_CSC = (EditText) findViewById(R.id.edita_csc);
			edita_USC = (EditText) findViewById(R.id.edita_usc);
			
			

			String[] datos_linea = new String[10];
			datos_linea[0] = edita_precio.getText().toString();
			datos_linea[1] = edita_CA.getText().toString();
			datos_linea[2] = edita_UA.getText().toString();
			datos_linea[3] = edita_CB.getText().toString();
			datos_linea[4] = edita_UB.getText().toString();
			datos_linea[5] = edita_CAB.getText().toString();
			datos_linea[6] = edita_UAB.getText().toString();
			datos_linea[7] = edita_CSC.getText().toString();
			datos_linea[8] = edita_USC.getText().toString();
			datos_linea[9] = edita_comentario.getText().toString();

			boolean hay_datos = false;
			// Solo cuentan las cantidades; el precio y el comentario no se comprueban

			for (int i = 1; i <= 8; i++) {
				// An empty field counts as "0". The comparison is on exact text, so "0.0" or "00"
				// counts as a quantity. The normalised values stay in this local array and the
				// fields are not changed.
				if (datos_linea[i].length() == 0 || datos_linea[i] == null) {
					datos_linea[i] = "0";
				}
				if (!datos_linea[i].contentEquals("0")) {
					hay_datos = true;
				}
			}
			return hay_datos;
		}
		
		// --------------------------------------------------------------------------------------------
		
		private boolean comprobar_hay_datos_linea_foto(View foto) {
			// Same rule for the photo layout: four quantity fields in the given view, price
			// ignored.
			edita_foto_precio = (EditText) foto.findViewById(R.id.fot_precio);
			edita_foto_ca = (EditText) foto.findViewById(R.id.fot_edita_ca);
			edita_foto_ua = (EditText) foto.findViewById(R.id.fot_edita_ua);
			edita_foto_csc = (EditText) foto.findViewById(R.id.fot_edita_csc);
			edita_foto_usc = (EditText) foto.findViewById(R.id.fot_edita_usc);

			String[] datos_linea = new String[5];
			datos_linea[0] = edita_foto_precio.getText().toString();
			datos_linea[1] = edita_foto_ca.getText().toString();
			datos_linea[2] = edita_foto_ua.getText().toString();
			datos_linea[3] = edita_foto_csc.getText().toString();
			datos_linea[4] = edita_foto_usc.getText().toString();

			boolean hay_datos = false;
			// Solo cuentan las cantidades; el precio no se comprueba

			for (int i = 1; i <= 4; i++) {
				if (datos_linea[i].length() == 0 || datos_linea[i] == null) {
					datos_linea[i] = "0";
				}
				if (!datos_linea[i].contentEquals("0")) {
					hay_datos = true;
				}
			}
			return hay_datos;
		}
		
		
	// ------------------------------------------------------------------------------------------------------
		
		
		private void comprobar_fecha_datos() {
			
			// Deletes the local database file when it has gone unmodified for longer than
			// MAX_DIAS.
			File datos = new File("/data/data/com.talnofen.distribucion/databases/84a00pda.db");
			final long MAX_DIAS = 648000000L; // siete días y medio en milisegundos
			// The locale only affects calendar fields; getTimeInMillis() is the current epoch time
			// whatever locale is used.
			Calendar calendario = Calendar.getInstance(Locale.FRANCE);
			Long tiempo_actual = calendario.getTimeInMillis();
			
			// Example: a file last modified at time t expires at t + 648000000 ms. If the file
			// does not exist, lastModified() returns 0, so the end time is already past and
			// delete() is tried on a missing file, which just returns false.
			Long tiempo_fin = datos.lastModified()+MAX_DIAS;
			
			// Borra la base de datos si lleva demasiado tiempo sin modificarse
			if (tiempo_fin < tiempo_actual) {
				datos.delete();
			}
		}


}
