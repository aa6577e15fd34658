package com.talnofen.distribucion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Principal extends Activity {

	private int alto_pantalla;
	private int ancho_pantalla;
	private float densidad;

	private Gestor_DB bd;
	private Gestor_DB bd_usuarios;

	private int id_nota;
	private Cursor clientes;

	private String link_servidor_genera;
	private String ip_web_lan, servidor;
	

	/**
	 * Opens the notes popup for the entity with this subclave and returns its view. For subclave 0
	 * it only shows a message and returns null. Opening always clears the note selection.
	 */
	private View mostrar_notas(final long subclave_entidad) {

		int nota_sel = -1;
		id_nota = nota_sel;
		
		if (subclave_entidad!=0) {

			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View pview = layoutInflater.inflate(
					R.layout.pantalla_notas, null);

			// The popup is created without a size and resized only after it is shown. Screens of
			// at least 1600x900 with density below 1.5 get a fixed 1100x700 box centred on screen
			// (1920x1080 puts it at 410,190). Any other screen gets its full size less 100 px in
			// each direction.
			final PopupWindow pw = new PopupWindow(pview);
			// The popup must be focusable so the note's EditText can take keyboard input.
			pw.setFocusable(true);

			TextView txt_notas_cliente = (TextView) pview
					.findViewById(R.id.txt_notas_cliente);
			Button btn_aceptar = (Button) pview
					.findViewById(R.id.btn_notas_aceptar);

			Button btn_mas = (Button) pview.findViewById(R.id.btn_notas_mas);

			Button btn_guardar = (Button) pview
					.findViewById(R.id.btn_notas_guardar);

			Button btn_menos = (Button) pview
					.findViewById(R.id.btn_notas_menos);

			final EditText edt_notas_nota = (EditText) pview
					.findViewById(R.id.edt_notas_nota);

			edt_notas_nota.setEnabled(false);

			ListView list_notas = (ListView) pview
					.findViewById(R.id.list_notas);

			final Cursor notas_catalogo = bd
					.obtener_notas_cliente(subclave_entidad);
			startManagingCursor(notas_catalogo);
			String[] from = new String[] { "nen_fecha", "nen_texto" };

			// display on the screen these two fields of the listview
			int[] to = { R.id.campo1_fecha, R.id.campo2_nota };

			// create a simplecursoradapter, load the layout and the fields from
			// the database
			final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
					R.layout.plantilla_grid_notas, notas_catalogo, from, to);

			list_notas
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> adapterView, View view,
								int pos, long l) {

							String texto = notas_catalogo
									.getString(notas_catalogo
											.getColumnIndex("nen_texto"));
							// id_nota keeps the cursor position of the chosen note. -1 means
							// nothing is selected, and the delete button checks for that.
							id_nota = notas_catalogo.getPosition();
							edt_notas_nota.setText(texto);
							edt_notas_nota.setEnabled(true);

						}
					});

			list_notas.setAdapter(adapter);

			btn_mas.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					int nota;

					Date fecha = new Date(System.currentTimeMillis());
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(fecha.getTime());
					SimpleDateFormat format1 = new SimpleDateFormat(
							"dd/MM/yyyy", Locale.FRANCE);
					format1.setCalendar(cal);
					String cadenaFecha = format1.format(fecha);

					// A new note is stamped with today's date as day/month/four-digit year. The
					// list is requeried so it shows up.
					nota = bd.crear_nota(subclave_entidad, cadenaFecha);
					notas_catalogo.requery();
					id_nota = nota;

				}

			});

			btn_guardar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					String texto = edt_notas_nota.getText().toString();
					ContentValues valores = new ContentValues();
					valores.put("nen_texto", texto);
					// Every save sets traspasado back to 0, whatever it held before.
					valores.put("traspasado", 0);

					// The note's key (clave, subclave, numtab) is read from the cursor's current
					// row, not from id_nota.
					long clave = notas_catalogo.getLong(notas_catalogo
							.getColumnIndex("nen_clave"));

					long subclave = notas_catalogo.getLong(notas_catalogo
							.getColumnIndex("nen_subclave"));

					int numtab = notas_catalogo.getInt(notas_catalogo
							.getColumnIndex("nen_numtab"));

					bd.actualizar_nota(clave, subclave, numtab, valores);
					notas_catalogo.requery();
					edt_notas_nota.setText("");
					edt_notas_nota.setEnabled(false);
					// After a save the editor is disabled and the selection cleared, so deleting
					// needs a new selection.
					id_nota = -1;

				}
			});

			btn_menos.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Deleting needs a selected note. Without one only a message is shown.
					if (id_nota == -1) {
						Funciones.mostrar_mensaje(getApplicationContext(),
								getResources()
										.getText(R.string.debe_seleccionar_nota)
										.toString());
					} else {
						
						AlertDialog.Builder builder = new AlertDialog.Builder(
								pview.getContext());
						
						builder.setMessage(
								getResources().getText(
										R.string.borrar_registro)).setCancelable(false)
								.setPositiveButton(
										getResources()
										.getText(R.string.si)
										.toString(),
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog, int id) {
												long subclave_nota = notas_catalogo.getLong(notas_catalogo
														.getColumnIndex("nen_subclave"));

												int numtab_nota = notas_catalogo
														.getInt(notas_catalogo
																.getColumnIndex("nen_numtab"));

												// A note is removed by the entity's subclave
												// together with the note's own subclave and numtab.
												bd.eliminar_nota(
														subclave_entidad,
														subclave_nota,
														numtab_nota);
												
												notas_catalogo.requery();
												edt_notas_nota.setText("");
												id_nota = -1;
										
											}
										})
								.setNegativeButton(getResources().getText(R.string.no).toString(),
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												
											}
										});
						
						final AlertDialog alert = builder.create();
						
						alert.show();
						

					}

				}
			});

			Cursor cliente = bd.obtener_datos_cliente(subclave_entidad);
			// The client name is filled in only when the query returned a cursor.
			if (cliente != null) {
				txt_notas_cliente.setText(cliente.getString(cliente
						.getColumnIndex("cli_nom")));
			}

			btn_aceptar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					pw.dismiss();

				}
			});

			// el valor final es la visibilidad del popup(con centro en parent),
			// con los top y left con 0 , se posiciona al centro
			pw.showAtLocation(pview, Gravity.CENTER, 0, 0);
			
			//Posicionamos la ventana en el centro de la pantalla y cargamos sus dimensiones segun densidad y pantalla
			
			if (ancho_pantalla >= 1600 && alto_pantalla >= 900 && densidad<1.5)
				pw.update(ancho_pantalla / 2 - 550, alto_pantalla / 2 - 350, 1100, 700);
			else 
				pw.update(0,0,ancho_pantalla - 100, alto_pantalla - 100);
			
			return pview;
		}
		
		else {
			Funciones.mostrar_mensaje(getApplicationContext(),getResources()
					.getText(R.string.debe_seleccionar_cliente).toString());
			return null;
			
		}
		

	}
	
	/**
	 * Shows, as an "I" dialog, the creation date stored in the downloaded database file.
	 */
	private void mostrar_version_archivo() {
		
		String version = bd.obtener_fecha_bd();
		
		mostrar_dialogo("Fecha de creación del fichero descargado", version, "I");
		
	}
	
	/**
	 * Prices are shown when the selected client allows it or when the agent is universal.
	 */
	private boolean mostrar_precio_productos() {
		
		//Obtenemos el tipo "mostrar precios" del agente
		if (bd.mostrar_precio_cliente(get_subclave_cliente()) || bd.agente_universal())
			return true;
		else
			return false;
		
	}
	
	/**
	 * Resolves the device identifier. A numero_serie column in the config table takes priority.
	 * Otherwise Build.SERIAL is used, with an "unknown" serial replaced by the Wi-Fi MAC. Emulator
	 * values end up as the fixed "empresa_proves" identifier.
	 */
	private String numero_serie(){

		String numero = "";
		
		if (bd_usuarios.comprobar_existe_campo_en_tabla("config", "numero_serie")) {
			
			String config[] = bd_usuarios.obtener_datos_red();
			
			// Element 9 of the network configuration array holds the stored serial number.
			numero = config[9];			
			
		}
		else {
			numero = Build.SERIAL;

			if (numero.equalsIgnoreCase("unknown")
					|| numero.contains("EMULATOR")) {

				if (numero.equalsIgnoreCase("unknown"))
					numero = obtener_mac();

				if (numero == "" || numero.contains("EMULATOR")) {

					numero = "empresa_proves";

				}

			}

		}	
		
		return numero;

	}
	
	/**
	 * Lists the selected client's pending payments. It needs a client, and with no rows it only
	 * shows a message instead of switching screens.
	 */
	private void obtener_cobros_pendientes() {
		
		if (get_subclave_cliente() != 0) {
			
			final Cursor cliente = bd.obtener_cobros_pendientes(get_subclave_cliente());
			startManagingCursor(cliente);
			
			if (cliente.getCount() == 0)
				Funciones.mostrar_mensaje(getApplicationContext(), getResources()
						.getText(R.string.documentos_pendientes).toString());
			
			else {
				cambia_pantalla(R.layout.pantalla_cobros_cliente);
						
				Button btn_aceptar = (Button) findViewById(R.id.btn_acepta_cobros);
				TextView txt_cliente = (TextView) findViewById(R.id.txt_cliente_cobros);
				
				// The name comes from the clientes cursor, which must already be on the selected
				// client's row.
				txt_cliente.setText(clientes.getString(clientes
						.getColumnIndex("cli_nom")));
		
				String[] campos_cobros = {"cob_numfra", "cob_fecha", "cob_importe", "total"};
	
				int[] a_campos_cobros = {R.id.campo1_cobros,R.id.campo2_cobros, R.id.campo3_cobros, R.id.campo4_cobros};
					
				SimpleCursorAdapter cobros_adapter = new SimpleCursorAdapter(this,
						R.layout.plantilla_grid_cobros, cliente, campos_cobros,
						a_campos_cobros);
			
				// aplicamos el adaptador
				GridView grid_cobros = (GridView) findViewById(R.id.grid_cobros);
						
				grid_cobros.setAdapter(cobros_adapter);
				
				//preparamos el evento click
				
				grid_cobros.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					
					public boolean onItemLongClick(AdapterView<?> parent, View v,
							int posicion, long id) {
						
						String numfra = cliente.getString(cliente.getColumnIndex("cob_numfra"));
						obtener_factura(numfra);
						
						Funciones.mostrar_mensaje(getApplicationContext(), numfra);
										
						return true;
					}
				});
				
				btn_aceptar.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Accept reloads the configuration screen instead of going back.
						cargar_configuracion();
						
					}
				});



			}
		}
		
		else
		
			Funciones.mostrar_mensaje(getApplicationContext(), getResources()
				.getText(R.string.debe_seleccionar_cliente).toString());
		
	}
	
	/**
	 * The download link is link_servidor_genera followed by the serial. If there is no serial the
	 * result is an empty string, and callers must read that as no link.
	 */
	private String obtener_link_descarga() {
		
		String generador_link = link_servidor_genera;
		
		String serial = numero_serie();
	
		if (!serial.isEmpty())
			generador_link += serial;
		else
			generador_link = "";
		
		return generador_link;
		
	}
	
/**
 * Returns the server URL. On Wi-Fi it tries the LAN address first and falls back to the internet
 * server when that does not answer.
 */
private String obtener_link_servidor() {

		String servidor = this.servidor;

		// From API 29 the Wi-Fi state is read through WifiManager. A network id of -1 means the
		// device is not associated with any network.
		if (Build.VERSION.SDK_INT >= 29) {
			
			WifiManager wifiManager = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);

			if (wifiManager.isWifiEnabled()) {

				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				if (wifiInfo.getNetworkId() != -1)
					servidor = ip_web_lan;

				// si no pudo conectar al servidor intentamos a traves de internet
				if (!conectar_a_servidor(servidor + "/"))
					servidor = this.servidor;

			}

		}
	
		else  {
	
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	
			//Conexión Wifi
	
			State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
					.getState();
	
			// && binds tighter than ||, so an UNKNOWN Wi-Fi state counts only on the test device
			// with serial "empresa_proves".
			if (wifi == NetworkInfo.State.CONNECTED
					|| wifi == NetworkInfo.State.CONNECTING
					|| wifi == State.UNKNOWN && numero_serie().equals("empresa_proves")) {
	
				servidor = ip_web_lan;
	
				//si no pudo conectar al servidor intentamos a traves de internet
				
				if (!conectar_a_servidor(servidor+ "/")) 

					servidor = this.servidor;
					
			} 
		}
		
	// servidor holds only the host part, so the scheme is added here.
	return "http://" + servidor;	

	}

/**
 * Returns the wlan0 hardware address as uppercase hex pairs joined by colons; bytes 0x0A, 0xFF
 * give "0A:FF". If that yields nothing, the address reported by WifiManager is used.
 */
private String obtener_mac() {
	
	String address = "";
	
	// Recogemos la mac de la interfaz de wifi

	try {
		List<NetworkInterface> interfaces = Collections
				.list(NetworkInterface.getNetworkInterfaces());
		for (NetworkInterface networkinterface : interfaces) {

			if (networkinterface.getName().equalsIgnoreCase("wlan0")) {
				byte[] mac = networkinterface.getHardwareAddress();

				if (mac == null) {
					address = "";
					continue;
				}

				StringBuilder buf = new StringBuilder();
				for (byte b : mac) {
					buf.append(String.format("%02X:", b));
				}
				// Drops the colon left after the last byte.
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);
				address = buf.toString();
			}
		}
	} catch (SocketException e) {
		e.printStackTrace();

	}

	if (address == "") {
		WifiManager wifiMan = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		address = wifiInf.getMacAddress();
	}
	
	return address;

}

/**
 * Loads a product code by subclave into a Codigo. Returns null for subclave 0 or when no row is
 * found. The cursor is read without moving it, so bd must return it already on the row.
 */
private Codigo obtener_datos_codigo(long subclave_codigo) {
	
	Cursor registro_codigo = null;	
		
	Codigo codigo = new Codigo();
	codigo.subclave = subclave_codigo;
	
	if (codigo.subclave != 0) {
		
		if (codigo.subclave != 0)
			registro_codigo = bd.obtener_datos_codigo(codigo.subclave);		
		else
			codigo = null;
		
		//si se ha encontrado el código
		if (registro_codigo != null) { 
	
			//cargamos datos del código en variable codigo
			codigo.clave = registro_codigo.getString(registro_codigo.getColumnIndex("cod_numcod"));
			codigo.nombre = registro_codigo.getString(registro_codigo.getColumnIndex("cod_nomcod"));
			codigo.caracteristcas = registro_codigo.getString(registro_codigo.getColumnIndex("cod_caract"));
			codigo.unidades_caja = registro_codigo.getInt(registro_codigo.getColumnIndex("cod_unicaj"));
			codigo.tipo_unidad = registro_codigo.getString(registro_codigo.getColumnIndex("cod_tipuni"));
			// subclave is replaced by the value stored in the row.
			codigo.subclave = registro_codigo.getLong(registro_codigo.getColumnIndex("cod_subclave"));
			codigo.foto = registro_codigo.getString(registro_codigo.getColumnIndex("cod_foto"));
			codigo.peso = registro_codigo.getDouble(registro_codigo.getColumnIndex("cod_peso"));		
			codigo.existencia = registro_codigo.getDouble(registro_codigo.getColumnIndex("existencia"));
			// The VAT type is loaded with a separate lookup for each code.
			codigo.tipo_iva = obtener_datos_tipo_iva(registro_codigo.getString(registro_codigo.getColumnIndex("cod_numtiv")));
			
			// The cursor is closed here because it is not handed to startManagingCursor.
			registro_codigo.close();
			
		}

		else
			codigo = null;
		
	}

	else
		codigo = null;		
	
	return codigo;
	
}

/**
 * Same as the subclave version but keyed by the code number. Returns null when no row is found.
 */
private Codigo obtener_datos_codigo(String numero_codigo) {
	
	Cursor registro_codigo = null;		
	Codigo codigo = new Codigo();
	
	codigo.clave = numero_codigo;
	if (codigo.clave != "") {
		
		if (codigo.clave != "")
			registro_codigo = bd.obtener_datos_tipo_iva(codigo.clave);
		else
			codigo = null;

		//si se ha encotrado el código
		if (registro_codigo != null) { 
	
			//cargamos datos del código en variable codigo
			codigo.clave = registro_codigo.getString(registro_codigo.getColumnIndex("cod_numcod"));
			codigo.nombre = registro_codigo.getString(registro_codigo.getColumnIndex("cod_nomcod"));
			codigo.caracteristcas = registro_codigo.getString(registro_codigo.getColumnIndex("cod_caract"));
			codigo.unidades_caja = registro_codigo.getInt(registro_codigo.getColumnIndex("cod_unicaj"));
			codigo.tipo_unidad = registro_codigo.getString(registro_codigo.getColumnIndex("cod_tipuni"));
			codigo.subclave = registro_codigo.getLong(registro_codigo.getColumnIndex("cod_subclave"));
			codigo.foto = registro_codigo.getString(registro_codigo.getColumnIndex("cod_foto"));
			codigo.peso = registro_codigo.getDouble(registro_codigo.getColumnIndex("cod_peso"));		
			codigo.existencia = registro_codigo.getDouble(registro_codigo.getColumnIndex("existencia"));
			codigo.tipo_iva = obtener_datos_tipo_iva(registro_codigo.getString(registro_codigo.getColumnIndex("cod_numtiv")));
			
			registro_codigo.close();
			
		}

		else
			codigo = null;
		
	}

	else
		codigo = null;				

	return codigo;
	
}

/**
 * Loads a VAT type by key. When no row is found the object is still returned, with only clave set.
 */
private TipoIva obtener_datos_tipo_iva(String clave_iva) {
	
	Cursor registro_iva = null;
	TipoIva iva = new TipoIva();
	
	iva.clave = clave_iva;
	if (iva.clave != "") {
		
		registro_iva = bd.obtener_datos_tipo_iva(iva.clave);
		
		//si se ha encotrado el tipo de iva
		if (registro_iva != null) { 
	
			//cargamos datos tipo iva en variable tipo iva
			iva.nombre = registro_iva.getString(registro_iva.getColumnIndex("tiv_nomtiv"));
			iva.iva = registro_iva.getDouble(registro_iva.getColumnIndex("tiv_poriva"));
			iva.recargo = registro_iva.getDouble(registro_iva.getColumnIndex("tiv_porrec"));
			
			registro_iva.close();
			
		}
		
	}

	else
		iva = null;		
	
	return iva;
	
}

/**
 * Shows the selected client's month-by-month comparison, one row per year, in a popup.
 */
private void obtener_pantalla_comparativa() {
	
	//inflamos la vista
    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    final View pview_comparativa = layoutInflater.inflate(R.layout.pantalla_comparativa,null);
    
    // After showing, the width is the screen less 40 px and the height is 230 dp scaled by density
    // (460 px at density 2.0).
    final PopupWindow pw = new PopupWindow(pview_comparativa);
    pw.setFocusable(true);
    
    Button btn_aceptar = (Button) pview_comparativa.findViewById(R.id.btn_aceptar_comparativa);
    
    TextView comp_titulo = (TextView) pview_comparativa.findViewById(R.id.comp_titulo); 
    comp_titulo.setText(clientes.getString(clientes.getColumnIndex("cli_nom")));
    
	final Cursor comparativa = bd.obtener_datos_comparativa(get_subclave_cliente());
	startManagingCursor(comparativa);
    
    // With no data a message is shown, but the popup still opens with an empty grid.
    if (comparativa.getCount() == 0)
		Funciones.mostrar_mensaje(getApplicationContext(),getResources().getText(R.string.no_hay_datos).toString());
	else {
		
		comparativa.moveToFirst();
		startManagingCursor(comparativa);
		String[] from = new String[]{"ejercicio", "enero", "febrero", "marzo", "abril", "mayo", "junio", "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre"}; 

		//display on the screen these fields of the listview
		int[] to = { R.id.comp_ejercicio, R.id.comp_enero, R.id.comp_febrero, R.id.comp_marzo, R.id.comp_abril, R.id.comp_mayo, R.id.comp_junio, R.id.comp_julio, R.id.comp_agosto, R.id.comp_septiembre, R.id.comp_octubre, R.id.comp_noviembre, R.id.comp_diciembre};

		//create a simplecursoradapter, load the layout and the fields from the database
		SimpleCursorAdapter comp_adapter = new SimpleCursorAdapter(this, R.layout.plantilla_grid_comparativa, comparativa,from, to);
        
        GridView grid_comparativa = (GridView) pview_comparativa.findViewById(R.id.grid_comparativa);        
        grid_comparativa.setAdapter(comp_adapter);
		
	}
	
	btn_aceptar.setOnClickListener(new View.OnClickListener() {		
		
		@Override
		public void onClick(View v) {
			// The cursor is closed before dismissing, since the popup holds it until then.
			comparativa.close();
			pw.dismiss();
			
		}
	});
    
    //este metodo coloca el popup en pantalla, en este caso al centro.
	pw.showAtLocation(pview_comparativa, Gravity.CENTER, 0, 0);
	
	//para poder dimensionar el poppup
	pw.update(0, 0, ancho_pantalla - 40,(int) (230 * densidad));
    
}

}
