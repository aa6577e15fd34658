package com.talnofen.distribucion;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Activity holding the customer, catalogue and order screens; the three code cursors back the
 * photo browser and are picked by name.
 */
public class Principal extends Activity {

	private EditText edita_precio;
	private Cursor clientes;
	private Cursor codigos_temp;			// Listado de preventa
	private Cursor codigos_catalogo;		// Lista de catalogo
	private Cursor nc;
	
	
	private EditText comentarios_fra;
	private EditText comentarios_pedido;
	private TextView comentarios_carga;
	private Button btn_guardar_pedido;
	private RadioButton rb_canal1, rb_canal2;
	
	private DatePicker dp_fecha;
	private CheckBox chk_urgente;
	private TextView txt_total_pedido;
	
	private int posicion_linea_pedido;
	
	private Gestor_DB bd;
	
	private float densidad;						// Para que lo puntuado se acomode a la densidad de pantalla
	private String nombre_cursor;
	private int ancho_pantalla;

	/**
	 * Popup with each agent's sales by month: one grid row per cursor row, year plus twelve month
	 * columns. The cursor is closed only when the accept button is pressed.
	 */
	private void obtener_pantalla_comparativa_agente() {
		LayoutInflater inflador = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflador.inflate(R.layout.pantalla_comparativa, null);
		final PopupWindow pw = new PopupWindow(v);
		
		pw.setFocusable(true);
		
		Button btn_acepta = (Button)v.findViewById(R.id.btn_aceptar_comparativa);
		TextView txt_titulo = (TextView)v.findViewById(R.id.comp_titulo);
		txt_titulo.setText("Comparativa total de ventas por Agente");
		
		final Cursor comparativa = bd.obtener_datos_comparativa_agente();
		startManagingCursor(comparativa);
		// With no rows only the message is shown, but the popup still opens with an empty grid.
		if (comparativa.getCount()==0) Funciones.mostrar_mensaje(getApplicationContext(), (getResources().getText(R.string.no_hay_datos).toString()));
		else {
			comparativa.moveToFirst();
			startManagingCursor(comparativa);
			
			String[] de = {"ejercicio","enero","febrero","marzo","abril","mayo","junio","julio","agosto","septiembre","octubre","noviembre","diciembre"};
			int[] a = {R.id.comp_ejercicio,R.id.comp_enero,R.id.comp_febrero,R.id.comp_marzo,R.id.comp_abril,R.id.comp_mayo,R.id.comp_junio,R.id.comp_julio,R.id.comp_agosto,R.id.comp_septiembre,R.id.comp_octubre,R.id.comp_noviembre,R.id.comp_diciembre};
			SimpleCursorAdapter mi_simple_adapter = new SimpleCursorAdapter(this, R.layout.plantilla_grid_comparativa, comparativa, de, a);

			GridView grid = (GridView)v.findViewById(R.id.grid_comparativa);
			grid.setAdapter(mi_simple_adapter);
		}
		btn_acepta.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				comparativa.close();
				pw.dismiss();				
			}
		});

        pw.showAtLocation(v, Gravity.CENTER, 0, 0);
		// Width is screen width minus 40 px; height is 230 dp in pixels, e.g. density 2.0 gives
		// 460 px.
		pw.update(0, 0, ancho_pantalla-40, (int)(230 * densidad));
	}
	
	/**
	 * Shows the customer's pending collections and risk limits. It always returns true. The name
	 * is read from the current row of clientes, so that cursor must already sit on the customer
	 * for clave.
	 */
	private boolean obtener_pantalla_cobros_pendientes(long clave) {
		Cursor cu = bd.obtener_cobros_pendientes(clave);
		
		// A zero key only triggers the warning; the lookup carries on.
		if (clave==0) Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.selecciona_cliente).toString());
		// Nothing pending: message only, no popup.
		if (cu.getCount()==0) {
			Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.documentos_pendientes).toString());
			return true;
		}
		
		LayoutInflater inflador = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflador.inflate(R.layout.pantalla_cobros_cliente_modal,null);
		TextView txt_cliente = (TextView)v.findViewById(R.id.campo1_cobros);
		
		final PopupWindow pw = new PopupWindow(v,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		pw.setBackgroundDrawable(null);
		
		Button btn_acepta = (Button)v.findViewById(R.id.btn_acepta_cobros);
		TextView nombre_cliente = (TextView)v.findViewById(R.id.txt_cliente_cobros);
		nombre_cliente.setText(clientes.getString(clientes.getColumnIndex("cli_nom")));
		
		String[] de = {"cob_numfra","cob_fecha","cob_importe","total"};
		int[] a = {R.id.campo1_cobros,R.id.campo2_cobros,R.id.campo3_cobros,R.id.campo4_cobros};
		SimpleCursorAdapter mi_simple_adapter = new SimpleCursorAdapter(this, R.layout.plantilla_grid_cobros, cu, de, a);
		GridView grid = (GridView)v.findViewById(R.id.grid_cobros);
		
		double riesgo = bd.obtener_total_riesgo_cliente(clave);
		int dias_vencidos_riesgo = bd.obtener_total_dias_riesgo_cliente(clave);
		String riesgo_txt = "Límite de riesgo disponible: " + String.valueOf(riesgo) + " €";
		TextView txt_riesgo = (TextView)v.findViewById(R.id.txt_limite_riesgo);
		txt_riesgo.setText(riesgo_txt);
		
		txt_riesgo = (TextView)v.findViewById(R.id.txt_limite_dias_factura);
		txt_riesgo.setText("Límite de días desde primera fecha de factura: " + String.valueOf(dias_vencidos_riesgo));
		// A zero limit collapses its row to 1 px instead of showing a zero value.
		if (riesgo==0) {
			LinearLayout layout = (LinearLayout)v.findViewById(R.id.linear_riesgo);
	        ViewGroup.LayoutParams icc = layout.getLayoutParams();
	        icc.height = 1;
	        layout.setLayoutParams(icc);
		}
		if (dias_vencidos_riesgo==0) {
			LinearLayout layout = (LinearLayout)v.findViewById(R.id.linear_limite_dias);
	        ViewGroup.LayoutParams icc = layout.getLayoutParams();
	        icc.height = 1;
	        layout.setLayoutParams(icc);
		}
		grid.setAdapter(mi_simple_adapter);
		grid.setOnItemLongClickListener(new OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> grid, View v,
					int pos, long id) {

				String numfra = cu.getString(cu.getColumnIndex("cob_numfra"));
				obtener_factura(numfra);
				Funciones.mostrar_mensaje(getApplicationContext(),numfra);
				return true;
			}
		});
		btn_acepta.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				pw.dismiss();					
			}
		});
		pw.showAtLocation(v, Gravity.CENTER,0,0);
		pw.setFocusable(true);
		
		return true;
	}
	
	/**
	 * Photo browser over one of three lists. Any name other than the first two falls back to nc.
	 * The name is kept in nombre_cursor so the arrow buttons reopen the same list.
	 */
	private void obtener_pantalla_foto_codigo(String tipo) {
		
		Cursor c;
		if (tipo.equals("codigos_temp")) c = codigos_temp;
		else {
			if (tipo.equals("codigos_catalogo")) c = codigos_catalogo;
			else c = nc;
		}
		if (tipo.equals("codigos_temp")) nombre_cursor = "codigos_temp";
		else {
			if (tipo.equals("codigos_catalogo")) nombre_cursor = "codigos_catalogo";
			else nombre_cursor = "nc";
		}
		int pos;
		
		if (tipo.equals("codigos_temp")) pos = get_posicion_codigo();
		else {
			if (tipo.equals("codigos_catalogo")) pos = get_posicion_catalogo();
			else pos = get_posicion_codigo_nuevo();
		}
		
		int total_filas = c.getCount();
		// Stepping before the first or past the last row ends here with a message instead of a
		// photo.
		if (pos>=0 && pos<total_filas) {
			View vista;
			if (nombre_cursor=="codigos_catalogo") vista = mostrar_foto(c, pos);
			else vista = mostrar_foto_cantidad(c, pos);
			final View foto = vista;
			final int posicion = pos;
			Button b_menos = (Button)vista.findViewById(R.id.btn_foto_menos);
			b_menos.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					// The image's own click handler runs for the current row before the position
					// moves.
					ImageView i = (ImageView)foto.findViewById(R.id.img_codigo);
					i.performClick();
					if (nombre_cursor.equals("codigos_temp")) {
						set_posicion_codigo(posicion-1);
						// The order line index follows the preventa position only; the other two
						// lists leave it alone.
						posicion_linea_pedido--;
					} else {
						if (nombre_cursor.equals("nc")) set_posicion_codigo_nuevo(posicion-1);
						else set_posicion_catalogo(posicion-1);
					}
					obtener_pantalla_foto_codigo(nombre_cursor);
				}
			});
			Button b_mas = (Button)vista.findViewById(R.id.btn_foto_mas);
			b_mas.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					ImageView i = (ImageView)foto.findViewById(R.id.img_codigo);
					i.performClick();
					if (nombre_cursor.equals("codigos_temp")) {
						set_posicion_codigo(posicion+1);
						posicion_linea_pedido++;
					} else {
						if (nombre_cursor.equals("nc")) {
							set_posicion_codigo_nuevo(posicion+1);
						} else  set_posicion_catalogo(posicion+1);
					}	
					obtener_pantalla_foto_codigo(nombre_cursor);
				}
			});
		} else {
			Funciones.mostrar_mensaje(getApplicationContext(), "No hay más fotos");
		}

	}
	
	/**
	 * Tariff popup for the current product. Accept copies cot_precio from the tariff cursor's
	 * current row into the price field.
	 */
	private void obtener_pantalla_tarifas_codigo(View b) {
		LayoutInflater inflador = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflador.inflate(R.layout.pantalla_tarifas,null);
		final PopupWindow pw = new PopupWindow(v);
		
		Cursor tarifas = bd.obtener_tarifas_codigo(get_subclave_codigo());
		if (tarifas==null) Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.no_hay_datos).toString());
	
		startManagingCursor(tarifas);
		String[] de = {"tar_clave","cot_precio","cot_observ","tipo"};
		int[] a = {R.id.campo1_tarifas,R.id.campo2_tarifas,R.id.campo3_tarifas,R.id.campo4_tarifas};
		SimpleCursorAdapter mi_simple_adapter = new SimpleCursorAdapter(this, R.layout.plantilla_grid_tarifas, tarifas, de, a);
		GridView grid = (GridView)v.findViewById(R.id.grid_tarifas);
		
		grid.setAdapter(mi_simple_adapter);
		
		Button btn_acepta = (Button)v.findViewById(R.id.btn_acepta_precio_tarifa);
		Button btn_cancela = (Button)v.findViewById(R.id.btn_cancela_precio_tarifa);
		
		btn_acepta.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				edita_precio.setText(String.valueOf(tarifas.getDouble(tarifas.getColumnIndex("cot_precio"))));
				pw.dismiss();
			}
		});
		btn_cancela.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				pw.dismiss();
				
			}
		});
		
		if (!mostrar_precio_productos()) {
			TextView t = (TextView)findViewById(R.id.campo2_tarifas);
			// Color.alpha(0) is 0, a fully transparent colour, so the price text is drawn
			// invisible when prices are not to be shown.
			t.setTextColor(Color.alpha(0));
		}
		
		pw.showAtLocation(b, Gravity.CENTER, 0, 0);
		// Base size 600x400, scaled only at density 1.5 or from 2.0 up, e.g. 2.0 gives 1200x800
		// px. Other densities keep the raw values.
		float widthDp = 600, heightDp = 400;
		if (densidad==1.5) {
			widthDp = widthDp * densidad;
			heightDp = heightDp * densidad;
		}
		if (densidad>=2.0f) {
			widthDp = widthDp * densidad;
			heightDp = heightDp * densidad;
		}
		pw.update(0, 0, (int)widthDp, (int)heightDp);
	}
	
	/**
	 * Order save screen: total, cash payment checks, load comments and any saved header.
	 */
	private void pantalla_guardar_pedido() {
		
		cambia_pantalla(R.layout.pantalla_grabar_pedido);
		btn_guardar_pedido = (Button)findViewById(R.id.btn_guardar_pedido);
		dp_fecha = (DatePicker)findViewById(R.id.dp_fecha_entrega);
		comentarios_fra = (EditText)findViewById(R.id.edit_comentarios_fra);
		comentarios_carga = (TextView)findViewById(R.id.edit_comentarios_carga);
		comentarios_pedido = (EditText)findViewById(R.id.edit_comentarios_pedido);
		rb_canal1 = (RadioButton)findViewById(R.id.rb_canal1);
		rb_canal2 = (RadioButton)findViewById(R.id.rb_canal2);
		chk_urgente = (CheckBox)findViewById(R.id.chk_urgente);
		txt_total_pedido = (TextView)findViewById(R.id.txt_total_pedido);
		
		// Index 0 is the order total shown. Indexes 1 to 3 are the amounts checked against the
		// cash limit.
		double totales[] = bd.obtener_total_pedido(get_subclave_cliente());
		
		txt_total_pedido.setText(String.format("%.2f",totales[0]) + " €");
		
		if (bd.cliente_condicion_contado(get_subclave_cliente())) {
			// For cash-only customers, any amount of 1000 or more disables saving. A single
			// message lists every amount over the limit and asks for confirmation.
			if (totales[1]>=1000 || totales[2]>=1000 || totales[3]>=1000) {
				btn_guardar_pedido.setEnabled(false);
				String mensaje = "";
				if (totales[1]>=1000) mensaje = getResources().getText(R.string.cobro_contado_superior_a).toString() + " (" + String.format("%.2f", totales[1]) + " €).\n";
				if (totales[2]>=1000) mensaje = mensaje + getResources().getText(R.string.cobro_contado_superior_b).toString() + " (" + String.format("%.2f", totales[2]) + " €).\n";
				if (totales[3]>=1000) mensaje = mensaje + getResources().getText(R.string.cobro_contado_superior_ab).toString() + " (" + String.format("%.2f", totales[3]) + " €).\n ";
				mensaje = mensaje + getResources().getText(R.string.esta_seguro_continuar).toString();
				mensaje_condicion_contado(mensaje);
			}
		}
		
		String comentarios = bd.obtener_comentarios_lineas(get_subclave_cliente());
		// One pass only: four newlines in a row become two, not one.
		comentarios = comentarios.replace("\n\n", "\n");
		if (comentarios.startsWith("\n")) comentarios = comentarios.substring(1);
		comentarios_carga.setText(comentarios);
		
		Cursor cab_pedido = bd.obtener_cabecera_pedido(get_subclave_cliente());
		startManagingCursor(cab_pedido);
		// Refills the form when a header was already entered. Type 1 selects channel 1 and
		// anything else channel 2. Urgent is set only for 1.
		if (cab_pedido!=null) {
			// Carga en pantalla los datos de la cabecera del pedido si lo ha introducido ya el usuario
			comentarios_fra.setText(cab_pedido.getString(cab_pedido.getColumnIndex("cab_comfra")));
			comentarios_pedido.setText(cab_pedido.getString(cab_pedido.getColumnIndex("cab_comcar")));
			if (Integer.parseInt(cab_pedido.getString(cab_pedido.getColumnIndex("cab_tipo")))==1) {
				rb_canal1.setChecked(true);
				rb_canal2.setChecked(false);
			} else {
				rb_canal1.setChecked(false);
				rb_canal2.setChecked(true);
			}
			if (Integer.parseInt(cab_pedido.getString(cab_pedido.getColumnIndex("cab_urgent")))==1) chk_urgente.setChecked(true);
			else chk_urgente.setChecked(false);
			try {
				// Stored dates use the French short format, day before month. If parsing fails the
				// picker keeps its default date.
				Date fecha = DateFormat.getDateInstance(DateFormat.SHORT, Locale.FRANCE).parse(cab_pedido.getString(cab_pedido.getColumnIndex("cab_fecha")));
				Calendar fecha_pedido = Calendar.getInstance(Locale.FRANCE);
				fecha_pedido.setTimeInMillis(fecha.getTime());
				dp_fecha.init(fecha_pedido.get(Calendar.YEAR), fecha_pedido.get(Calendar.MONTH), fecha_pedido.get(Calendar.DAY_OF_MONTH), null);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		
		// Taken when the screen is built, not at the click. Its time of day is joined to the
		// picked date.
		final Date now = new Date(System.currentTimeMillis());
		btn_guardar_pedido.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				int urgente = (chk_urgente.isChecked()) ? 1 : 0;
				// Channel 1 is the default when neither option is checked.
				int canal_venta = (rb_canal1.isChecked()) ? 1 : ((rb_canal2.isChecked()) ? 2 : 1); 
				Date fecha = new GregorianCalendar(dp_fecha.getYear(),dp_fecha.getMonth(),dp_fecha.getDayOfMonth(),now.getHours(),now.getMinutes(),now.getSeconds()).getTime();
				// When this customer and channel require invoice comments, an empty field blocks
				// saving with a message.
				if (comentarios_obligados(get_subclave_cliente(),String.valueOf(canal_venta))) {
					// obligado a poner comentarios para la factura
					if (comentarios_fra.getText().toString().isEmpty()) {
						Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.comentarios_factura_obligados).toString());
					} else guardar_pedido(get_subclave_cliente(),canal_venta,comentarios_pedido.getText().toString(),comentarios_fra.getText().toString(),urgente,fecha,now);
				} else guardar_pedido(get_subclave_cliente(),canal_venta,comentarios_pedido.getText().toString(),comentarios_fra.getText().toString(),urgente,fecha,now);
			}
		});
		
	}
	
}
