package com.talnofen.distribucion;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Activity for entering order lines per client and product code. This part handles editing the
 * line of one code.
 */
public class Principal extends Activity {
	private Gestor_DB bd;
	private Cursor clientes,codigos;
	private Button btn_tarifa=null,btn_incrementar=null,btn_decrementar=null;
	private Button btn_foto=null;
	private Button btn_aceptar_codigo=null,btn_cancelar_codigo=null;
	private EditText edita_precio=null;
	private EditText edita_CA=null,edita_UA=null,edita_CB=null,edita_UB=null,edita_CAB=null,edita_UAB=null,edita_CSC=null,edita_USC=null;
	private EditText edita_dtoa=null,edita_dtob=null,edita_comentario=null;
	private CheckBox check_muestra=null;
	private String[] datos_linea;
	private float densidad;
	private long subclave_codigo;
	private long subclave_codigo_temp;
	private ErrorPrecio error_precio;
	private boolean precio_modificado;


	/**
	 * Enables or disables editing of the current line. Each call snapshots the field values into
	 * linea and datos_linea, which cancel restores from, and binds the listeners again.
	 */
	private void activar_editar_codigo(boolean activar)
	{
		// Each editing session starts on the tariff price until the popup is accepted.
		precio_modificado=false;
		edita_precio=(EditText) findViewById(R.id.edita_precio);
		edita_CA=(EditText) findViewById(R.id.edita_ca);
		edita_UA=(EditText) findViewById(R.id.edita_ua);
		edita_CB=(EditText) findViewById(R.id.edita_cb);
		edita_UB=(EditText) findViewById(R.id.edita_ub);
		edita_CAB=(EditText) findViewById(R.id.edita_cab);
		edita_UAB=(EditText) findViewById(R.id.edita_uab);
		edita_CSC=(EditText) findViewById(R.id.edita_csc);
		edita_USC=(EditText) findViewById(R.id.edita_usc);

		edita_dtoa=(EditText)findViewById(R.id.edita_dtoa);
		edita_dtob=(EditText)findViewById(R.id.edita_dtob);
		edita_comentario=(EditText)findViewById(R.id.edita_comentario);
		check_muestra=(CheckBox)findViewById(R.id.check_muestra);

		//salvo los datos para volver a ellos en el caso de cancel
		final String linea[]={edita_precio.getText().toString(),
			edita_CA.getText().toString(),edita_UA.getText().toString(),
			edita_CB.getText().toString(),edita_UB.getText().toString(),
			edita_CAB.getText().toString(),edita_UAB.getText().toString(),
			edita_CSC.getText().toString(),edita_USC.getText().toString(),
			edita_comentario.getText().toString(),
			edita_dtoa.getText().toString(),edita_dtob.getText().toString(),
			check_muestra.isChecked()?"1":"0"};
		// datos_linea must hold at least 13 entries. The order is: 0 price; 1 to 8 box and unit
		// pairs for A, B, AB and SC; 9 comment; 10 and 11 discounts; 12 the sample flag as "1" or
		// "0".
		for (int i=0;i<=12;i++)
		{
			datos_linea[i]=linea[i];
		}

		btn_tarifa=(Button) findViewById(R.id.btn_tarifa);
		btn_incrementar=(Button) findViewById(R.id.btn_incrementar);
		btn_decrementar=(Button) findViewById(R.id.btn_decrementar);
		btn_foto=(Button) findViewById(R.id.btn_foto);
		btn_aceptar_codigo=(Button) findViewById(R.id.btn_aceptar_codigo);
		btn_cancelar_codigo=(Button) findViewById(R.id.btn_cancelar_codigo);
		
		edita_precio.setEnabled(activar);
		// Input type 0 keeps the soft keyboard closed, so the price changes only through the
		// popup.
		edita_precio.setInputType(0);
		edita_CA.setEnabled(activar);
		edita_UA.setEnabled(activar);
		edita_CB.setEnabled(activar);
		edita_UB.setEnabled(activar);
		edita_CAB.setEnabled(activar);
		edita_UAB.setEnabled(activar);
		edita_CSC.setEnabled(activar);
		edita_USC.setEnabled(activar);
		edita_dtoa.setEnabled(activar);
		edita_dtob.setEnabled(activar);
		// The sample box is enabled only while editing and while USC is not exactly "0". An empty
		// field or "00" still enables it.
		if (activar && edita_USC.getText().toString().contentEquals("0")==false)
			check_muestra.setEnabled(true);
		else
			check_muestra.setEnabled(false);
		btn_tarifa.setEnabled(activar);
		btn_incrementar.setEnabled(activar);
		btn_decrementar.setEnabled(activar);
		btn_foto.setEnabled(activar);
		btn_aceptar_codigo.setEnabled(activar);
		btn_cancelar_codigo.setEnabled(activar);

		edita_precio.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the touch go on to the field's default handling. The popup
				// opens only on ACTION_DOWN and only while editing is enabled.
				if (edita_precio.isEnabled()==false)
					return false;
				if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
	                	// Obtenemos un LayoutInflater
	                	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                	// Inflamos el widget layout
	                	View layout = inflater.inflate(R.layout.pantalla_precio_codigo, null);
		                
	                	// Como es un PopUp le pasamos el layout inflado
	                	final PopupWindow pw = new PopupWindow(layout);
	                	pw.setFocusable(true);
	                	Button btn_aceptar_precio=(Button)layout.findViewById(R.id.btn_aceptar_precio);
	                	Button btn_cancelar_precio=(Button)layout.findViewById(R.id.btn_cancelar_precio);
	                	TextView precio_clave_codigo=(TextView)layout.findViewById(R.id.precio_clave_codigo);
	                	// Reads from the codigos cursor as it is currently positioned, so it must
	                	// be on the code being edited.
	                	precio_clave_codigo.setText(codigos.getString(codigos.getColumnIndex("cod_numcod")));
	                	TextView precio_nombre_codigo=(TextView)layout.findViewById(R.id.precio_nombre_codigo);
	                	precio_nombre_codigo.setText(codigos.getString(codigos.getColumnIndex("cod_nomcod")));
	                	final EditText edt_precio_codigo=(EditText)layout.findViewById(R.id.precio_codigo);
	                	edt_precio_codigo.setText(edita_precio.getText());
	                	btn_aceptar_precio.setOnClickListener(new OnClickListener() {						
							@Override
							public void onClick(View v) {
								edita_precio.setText(edt_precio_codigo.getText());
								// Marks the price as typed by hand. On accept this decides whether
								// boxes take this price or the tariff box price.
								precio_modificado=true;
								pw.dismiss();
							}
						});
	                	btn_cancelar_precio.setOnClickListener(new OnClickListener() {						
							@Override
							public void onClick(View v) {
								pw.dismiss();
							}
						});
	                	pw.showAtLocation(layout,Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
	                	// The popup is 540 by 300 dp scaled by 1.25. At density 2.0 that is 1350
	                	// by 750 pixels.
	                	pw.update(0,0,(int)(densidad*540*1.25),(int)(densidad*300*1.25));
	                }
				return false;
			}
		});
		
		edita_CA.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) {			
				EditText entrada=(EditText) v;
				// Selecting the whole text on touch makes a new value replace the old one instead
				// of being appended. Returning false keeps the normal focus and cursor handling.
				entrada.selectAll();
				return false;
			}
		});
		
		edita_CA.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		});
        
        edita_CB.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) {			
				EditText entrada=(EditText) v;
				entrada.selectAll();
				return false;
			}
		});
        edita_dtoa.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) {			
				EditText entrada=(EditText) v;
				entrada.selectAll();
				return false;
			}
		});
        edita_dtob.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) {			
				EditText entrada=(EditText) v;
				entrada.selectAll();
				return false;
			}
		});
        edita_CAB.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) {			
				EditText entrada=(EditText) v;
				entrada.selectAll();
				return false;
			}
		});
        edita_CSC.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) {			
				EditText entrada=(EditText) v;
				entrada.selectAll();
				return false;
			}
		});
        edita_UA.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) {			
				EditText entrada=(EditText) v;
				entrada.selectAll();
				return false;
			}
		});
        edita_UB.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) {			
				EditText entrada=(EditText) v;
				entrada.selectAll();
				return false;
			}
		});
        edita_UAB.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) {			
				EditText entrada=(EditText) v;
				entrada.selectAll();
				return false;
			}
		});
        edita_USC.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) {			
				EditText entrada=(EditText) v;
				entrada.selectAll();
				return false;
			}
		});
        
        edita_USC.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {	
				// Checked both before and after the change. beforeTextChanged still sees the old
				// text, so the final state comes from afterTextChanged.
				check_muestra.setEnabled(edita_USC.getText().toString().contentEquals("0")?false:true);
			}
			
			@Override
			public void afterTextChanged(Editable s) {	
				check_muestra.setEnabled(edita_USC.getText().toString().contentEquals("0")?false:true);
			}
		});

		btn_tarifa.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				obtener_pantalla_tarifas_codigo(arg0);				
			}
			
		});
        btn_foto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				obtener_pantalla_foto_codigo("codigos_temp");				
			}
		});

		btn_aceptar_codigo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String linea[]={edita_precio.getText().toString(),
						edita_CA.getText().toString(),edita_UA.getText().toString(),
						edita_CB.getText().toString(),edita_UB.getText().toString(),
						edita_CAB.getText().toString(),edita_UAB.getText().toString(),
						edita_CSC.getText().toString(),edita_USC.getText().toString(),
						edita_comentario.getText().toString(),
						edita_dtoa.getText().toString(),edita_dtob.getText().toString(),
						check_muestra.isChecked()?"1":"0"};
				// Empty fields become "0" so the parseInt and valueOf calls below do not fail on
				// them. Index 9, the comment, is kept as typed, including when empty.
				for (int i=0;i<=12;i++)
				{
					if (i!=9)
						linea[i]=(linea[i].compareTo("")==0)?"0":linea[i];
				}

                boolean hayDatos = comprobar_hay_datos_linea();

				Cursor cursor_codigo=bd.obtener_datos_codigo(get_subclave_codigo());
				// cod_unicaj is read as the number of units per box. The cursor is read without
				// being moved, so it must come back already positioned on the row.
				int UNIxCAJA=cursor_codigo.getInt(cursor_codigo.getColumnIndex("cod_unicaj"));

				int CAfinal=Integer.parseInt(linea[1]);
				int CBfinal=Integer.parseInt(linea[3]);
				int CABfinal=Integer.parseInt(linea[5]);
				int CSCfinal=Integer.parseInt(linea[7]);
				int UAfinal=Integer.parseInt(linea[2]);
				int UBfinal=Integer.parseInt(linea[4]);
				int UABfinal=Integer.parseInt(linea[6]);
				int USCfinal=Integer.parseInt(linea[8]);
				// Taken from the typed units before they are folded into boxes, so it stays true
				// even when every unit converts; the unit branch then writes zero units.
				boolean existe_unidad=(UAfinal>0)||(UBfinal>0)||(UABfinal>0)||(USCfinal>0);
				boolean existe_caja=(CAfinal>0)||(CBfinal>0)||(CABfinal>0)||(CSCfinal>0)?true:false;
				// las unidades que completan una caja pasan a contarse como cajas
				existe_caja=(UAfinal>UNIxCAJA)&&((int)(UAfinal/(UNIxCAJA==0?1:UNIxCAJA))>=1)?true:existe_caja;
				existe_caja=(UBfinal>UNIxCAJA)&&((int)(UBfinal/(UNIxCAJA==0?1:UNIxCAJA))>=1)?true:existe_caja;
				existe_caja=(UABfinal>UNIxCAJA)&&((int)(UABfinal/(UNIxCAJA==0?1:UNIxCAJA))>=1)?true:existe_caja;
				existe_caja=(USCfinal>UNIxCAJA)&&((int)(USCfinal/(UNIxCAJA==0?1:UNIxCAJA))>=1)?true:existe_caja;
				// Worked example with 12 per box: UA=30 gives cajas=2, so CA grows by 2 and UA
				// drops to 30-24=6. With a box size of 0 every unit becomes a box and UA ends at
				// 0.
				if (UAfinal>UNIxCAJA)
				{
					// The 0-to-1 replacement stays in UNIxCAJA, so the B, AB and SC blocks that
					// follow compare against 1 instead of 0.
					UNIxCAJA=(UNIxCAJA==0)?1:UNIxCAJA;
					int cajas=(int)(UAfinal/UNIxCAJA);
					if (cajas>=1)
					{
						CAfinal+=cajas;
						UAfinal-=(UNIxCAJA*cajas);
					}
				}
				if (UBfinal>UNIxCAJA)
				{
					UNIxCAJA=(UNIxCAJA==0)?1:UNIxCAJA;
					int cajas=(int)(UBfinal/UNIxCAJA);
					if (cajas>=1)
					{
						CBfinal+=cajas;
						UBfinal-=(UNIxCAJA*cajas);
					}
				}
				if (UABfinal>UNIxCAJA)
				{
					UNIxCAJA=(UNIxCAJA==0)?1:UNIxCAJA;
					int cajas=(int)(UABfinal/UNIxCAJA);
					if (cajas>=1)
					{
						CABfinal+=cajas;
						UABfinal-=(UNIxCAJA*cajas);
					}
				}
				if (USCfinal>UNIxCAJA)
				{
					UNIxCAJA=(UNIxCAJA==0)?1:UNIxCAJA;
					int cajas=(int)(USCfinal/UNIxCAJA);
					if (cajas>=1)
					{
						CSCfinal+=cajas;
						USCfinal-=(UNIxCAJA*cajas);
					}
				}

                Gestor_DB.CodigoPrecio precios;
                precios=bd.buscar_precio_codigo(get_subclave_codigo(),get_subclave_cliente());

                // When comprobar_hay_datos_linea reports nothing, nothing is saved and the line
                // stays open. Only the keyboard is hidden.
                if (hayDatos) {
                    // A line may hold both boxes and units. Each branch writes its own order entry
                    // and its own codigos_temp row, the box one with units forced to 0 and the
                    // unit one with boxes forced to 0.
                    if (existe_caja) {

                        boolean validar=validar_precio_codigo(Double.valueOf(linea[0]), get_subclave_codigo(),get_subclave_cliente(),true);
                        if (validar){
                            ContentValues contentvalues=new ContentValues();
                            // Unless the price was accepted through the popup, boxes are priced at
                            // the tariff box price, not the figure shown in the field. The unit
                            // branch always uses the typed price.
                            if (precio_modificado==false)
                                contentvalues.put("ped_precio",precios.caja.rango.precio);
                            else
                                contentvalues.put("ped_precio",Double.valueOf(Double.parseDouble(linea[0])));
                            contentvalues.put("ped_cajaA",CAfinal);
                            contentvalues.put("ped_uniA",0);
                            contentvalues.put("ped_cajaB",CBfinal);
                            contentvalues.put("ped_uniB",0);
                            contentvalues.put("ped_cajaAB",CABfinal);
                            contentvalues.put("ped_uniAB",0);
                            contentvalues.put("ped_cajaSC",CSCfinal);
                            contentvalues.put("ped_uniSC",0);
                            contentvalues.put("ped_carac","");
                            contentvalues.put("ped_coment",linea[9]);
                            // Discounts and the sample flag are stored as integers in the order
                            // but as the typed strings in codigos_temp.
                            contentvalues.put("ped_dtoa",Integer.parseInt(linea[10]));
                            contentvalues.put("ped_dtob",Integer.parseInt(linea[11]));
                            contentvalues.put("ped_muestr",Integer.parseInt(linea[12]));
                            boolean inserta_codigo=bd.insertar_codigo_en_pedido(get_subclave_cliente(), get_subclave_codigo(), contentvalues);
                            if (inserta_codigo){
                                ContentValues valorestemporal=new ContentValues();
                                if (precio_modificado==false)
                                    valorestemporal.put("precio",precios.caja.rango.precio);
                                else
                                    valorestemporal.put("precio",Double.valueOf(Double.parseDouble(linea[0])));
                                valorestemporal.put("cajasA",CAfinal);
                                valorestemporal.put("unidadesA",0);
                                valorestemporal.put("cajasB",CBfinal);
                                valorestemporal.put("unidadesB",0);
                                valorestemporal.put("cajasAB",CABfinal);
                                valorestemporal.put("unidadesAB",0);
                                valorestemporal.put("cajasSC",CSCfinal);
                                valorestemporal.put("unidadesSC",0);
                                valorestemporal.put("caract","");
                                valorestemporal.put("coment",linea[9]);
                                valorestemporal.put("descuentoA",linea[10]);
                                valorestemporal.put("descuentoB",linea[11]);
                                valorestemporal.put("muestra",linea[12]);
                                boolean existe_codigo=bd.existe_codigo_en_codigos_temp(get_subclave_codigo(),true);
                                // Only the box branch creates a row when none exists. The unit
                                // branch never duplicates and only touches an existing row with no
                                // boxes.
                                if (!existe_codigo)
                                    //duplica todos los datos del código en la tabla codigos_temp
                                    bd.duplicar_linea_codigos_temp(get_subclave_codigo());
                                //actualiza con los nuevos valores la cajas y unidades del código
                                String where="cod_subclave="+get_subclave_codigo();
                                where+=" AND (cajasA>0 OR cajasB>0 OR cajasAB>0 OR cajasSC>0)";
                                // The box row is matched by having some box count above zero. The
                                // unit update matches only rows whose box counts are all zero,
                                // which keeps the two rows of one code apart.
                                long registros=bd.update("codigos_temp",
                                        valorestemporal,where);
                                // A count other than 1 is only reported as a toast, and the flow
                                // goes on.
                                if (registros!=1){
                                    Funciones.mostrar_mensaje(getBaseContext(), "Filas actualizadas: "+registros);
                                }
                            }
                            // Read after a passing validation. The price lies outside the allowed
                            // range, but the line has already been saved.
                            if (error_precio.activo){
                                String texto;
                                String clave_codigo=bd.obtener_clave_codigo(get_subclave_codigo());
                                //tomar de strings.xml precio_entre_a_b_c_d_e y reemplazar los
                                //valores indicados
                                texto=getResources().getText(R.string.precio_entre_a_b_c_d_e).toString();
                                texto=texto.replace("{a}", clave_codigo);
                                texto=texto.replace("{b}", String.valueOf(error_precio.precio_minimo));
                                texto=texto.replace("{c}", String.valueOf(error_precio.precio_maximo));
                                texto=texto.replace("{d}", String.valueOf(Double.valueOf(linea[0])));
                                // The difference is formatted with two decimals in the default
                                // locale, so 1.5 gives "1.50".
                                texto=texto.replace("{e}", String.format("%.2f",error_precio.diferencia));
                                //mostrar precio mayor o menor al rango permitido, pero no bloquea
                                mostrar_dialogo("Cuidado", texto, "W");
                            }
                        }else{
                            //mostrar mensaje si el precio es menor al precio mínimo o x encima del máximo
                            String texto;
                            // Shown when validation fails. Nothing is written for this part of the
                            // line.
                            texto=getResources().getText(R.string.precio_entre_a_b).toString();
                            texto=texto.replace("{a}", String.valueOf(precios.caja.rango.precio_minimo));
                            texto=texto.replace("{b}", String.valueOf(precios.caja.rango.precio_maximo));
                            mostrar_dialogo("Info", texto, "I");
                        }
                    }
                    if (existe_unidad) {
                        boolean validar=validar_precio_codigo(Double.valueOf(linea[0]), get_subclave_codigo(),get_subclave_cliente(),false);
                        if (validar){
                            ContentValues contentvalues=new ContentValues();
                            contentvalues.put("ped_precio",Double.valueOf(Double.parseDouble(linea[0])));
                            contentvalues.put("ped_cajaA",0);
                            contentvalues.put("ped_uniA",UAfinal);
                            contentvalues.put("ped_cajaB",0);
                            contentvalues.put("ped_uniB",UBfinal);
                            contentvalues.put("ped_cajaAB",0);
                            contentvalues.put("ped_uniAB",UABfinal);
                            contentvalues.put("ped_cajaSC",0);
                            contentvalues.put("ped_uniSC",USCfinal);
                            contentvalues.put("ped_carac","");
                            contentvalues.put("ped_coment",linea[9]);
                            contentvalues.put("ped_dtoa",Integer.parseInt(linea[10]));
                            contentvalues.put("ped_dtob",Integer.parseInt(linea[11]));
                            contentvalues.put("ped_muestr",Integer.parseInt(linea[12]));
                            boolean inserta_codigo=bd.insertar_codigo_en_pedido(get_subclave_cliente(), get_subclave_codigo(), contentvalues);
                            if (inserta_codigo){
                                ContentValues valorestemporal=new ContentValues();
                                valorestemporal.put("precio",Double.valueOf(Double.parseDouble(linea[0])));
                                // Only the unit branch also writes cod_precio.
                                valorestemporal.put("cod_precio",Double.valueOf(Double.parseDouble(linea[0])));
                                valorestemporal.put("cajasA",0);
                                valorestemporal.put("unidadesA",UAfinal);
                                valorestemporal.put("cajasB",0);
                                valorestemporal.put("unidadesB",UBfinal);
                                valorestemporal.put("cajasAB",0);
                                valorestemporal.put("unidadesAB",UABfinal);
                                valorestemporal.put("cajasSC",0);
                                valorestemporal.put("unidadesSC",USCfinal);
                                valorestemporal.put("caract","");
                                valorestemporal.put("coment",linea[9]);
                                valorestemporal.put("descuentoA",linea[10]);
                                valorestemporal.put("descuentoB",linea[11]);
                                valorestemporal.put("muestra",linea[12]);

                                //actualiza con los nuevos valores la cajas y unidades del código
                                String where="cod_subclave="+get_subclave_codigo();
                                where+=" AND cajasA=0 AND cajasB=0 AND cajasAB=0 AND cajasSC=0";
                                long registros=bd.update("codigos_temp",
                                        valorestemporal,where);
                                if (registros!=1){
                                    Funciones.mostrar_mensaje(getBaseContext(), "Filas actualizadas: "+registros);
                                }
                            }
                            if (error_precio.activo){
                                String texto;
                                String clave_codigo=bd.obtener_clave_codigo(get_subclave_codigo());
                                //tomar de strings.xml precio_entre_a_b_c_d_e y reemplazar los
                                //valores indicados
                                texto=getResources().getText(R.string.precio_entre_a_b_c_d_e).toString();
                                texto=texto.replace("{a}", clave_codigo);
                                texto=texto.replace("{b}", String.valueOf(error_precio.precio_minimo));
                                texto=texto.replace("{c}", String.valueOf(error_precio.precio_maximo));
                                texto=texto.replace("{d}", String.valueOf(Double.valueOf(linea[0])));
                                texto=texto.replace("{e}", String.format("%.2f",error_precio.diferencia));
                                //mostrar precio mayor o menor al rango permitido, pero no bloquea
                                mostrar_dialogo("Cuidado", texto, "W");
                            }
                        }else{
                            //mostrar mensaje si el precio es menor al precio mínimo o x encima del máximo
                            String texto;
                            texto=getResources().getText(R.string.precio_entre_a_b).toString();
                            texto=texto.replace("{a}", String.valueOf(precios.unitario.rango.precio_minimo));
                            texto=texto.replace("{b}", String.valueOf(precios.unitario.rango.precio_maximo));
                            mostrar_dialogo("Info", texto, "I");
                        }
                    }

                    // Reported in an error dialog only. The saves above have already happened, and
                    // the reset below still runs.
                    if (get_subclave_codigo()!=subclave_codigo_temp){
                        String texto="Error, el código que estamos editando es diferente al código seleccionado.\nSubclave código seleccionado: {a},\nSubclave código editado: {b}\nAvisar a Empresa Ejemplo: 555010203";
                        texto=texto.replace("{a}",String.valueOf(get_subclave_codigo()));
                        texto=texto.replace("{b}",String.valueOf(subclave_codigo));
                        mostrar_dialogo("Error", texto, "E");
                    }
                    String clientePedido=clientes.getString(clientes.getColumnIndex("cli_nom"));
                    // The steps run in this order: reload the order list, clear the line, then
                    // call this method with false. That call takes a new snapshot and disables the
                    // fields.
                    cargar_pedidos(clientePedido,true);

                    poner_a_cero_linea();
                    activar_editar_codigo(false);
                }

				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //hide keyboard
			}
		});	
		//Si cancelamos restaurar los datos introducidos
		btn_cancelar_codigo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				//restauro los datos de la línea
				ContentValues contentvalues=new ContentValues();				
				// Restores from the snapshot taken when editing was activated. Those values are
				// parsed without the empty-to-"0" step, so each numeric field must have held an
				// integer at that point. The update matches every codigos_temp row of the code,
				// not just one.
				contentvalues.put("precio",Double.valueOf(Double.parseDouble(linea[0])));
				contentvalues.put("cajasA",Integer.parseInt(linea[1]));
				contentvalues.put("unidadesA",Integer.parseInt(linea[2]));
				contentvalues.put("cajasB",Integer.parseInt(linea[3]));
				contentvalues.put("unidadesB",Integer.parseInt(linea[4]));
				contentvalues.put("cajasAB",Integer.parseInt(linea[5]));
				contentvalues.put("unidadesAB",Integer.parseInt(linea[6]));
				contentvalues.put("cajasSC",Integer.parseInt(linea[7]));
				contentvalues.put("unidadesSC",Integer.parseInt(linea[8]));
				contentvalues.put("caract","");
				contentvalues.put("coment",linea[9]);
				contentvalues.put("descuentoA",Integer.parseInt(linea[10]));
				contentvalues.put("descuentoB",Integer.parseInt(linea[11]));
				contentvalues.put("muestra",Integer.parseInt(linea[12]));
				String where="cod_subclave="+get_subclave_codigo();
				long registros=bd.update("codigos_temp",
						contentvalues,where);
				if (registros!=1){
					Funciones.mostrar_mensaje(getBaseContext(), "Filas actualizadas: "+registros);
				}
				String clientePedido=clientes.getString(clientes.getColumnIndex("cli_nom"));
                cargar_pedidos(clientePedido, true);
				poner_a_cero_linea();
				activar_editar_codigo(false);
			}
		});
		btn_incrementar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only the focused field changes, by 1. The field must hold an integer.
				if (edita_CA.isFocused()) 
					edita_CA.setText(String.valueOf(Integer.parseInt(edita_CA.getText().toString())+1));
				if (edita_UA.isFocused())
					edita_UA.setText(String.valueOf(Integer.parseInt(edita_UA.getText().toString())+1));
				if (edita_CB.isFocused())
					edita_CB.setText(String.valueOf(Integer.parseInt(edita_CB.getText().toString())+1));
				if (edita_UB.isFocused())
					edita_UB.setText(String.valueOf(Integer.parseInt(edita_UB.getText().toString())+1));
				if (edita_CAB.isFocused())
					edita_CAB.setText(String.valueOf(Integer.parseInt(edita_CAB.getText().toString())+1));
				if (edita_UAB.isFocused())
					edita_UAB.setText(String.valueOf(Integer.parseInt(edita_UAB.getText().toString())+1));
				if (edita_CSC.isFocused())
					edita_CSC.setText(String.valueOf(Integer.parseInt(edita_CSC.getText().toString())+1));
				if (edita_USC.isFocused())
					edita_USC.setText(String.valueOf(Integer.parseInt(edita_USC.getText().toString())+1));
				if (edita_dtoa.isFocused())
					edita_dtoa.setText(String.valueOf(Integer.parseInt(edita_dtoa.getText().toString())+1));
				if (edita_dtob.isFocused())
					edita_dtob.setText(String.valueOf(Integer.parseInt(edita_dtob.getText().toString())+1));
			}
		});
		btn_decrementar.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// This button never takes a value below 0.
				if (edita_CA.isFocused() && Integer.parseInt(edita_CA.getText().toString())>0)
					edita_CA.setText(String.valueOf(Integer.parseInt(edita_CA.getText().toString())-1));
				if (edita_UA.isFocused() && Integer.parseInt(edita_UA.getText().toString())>0)
					edita_UA.setText(String.valueOf(Integer.parseInt(edita_UA.getText().toString())-1));
				if (edita_CB.isFocused() && Integer.parseInt(edita_CB.getText().toString())>0)
					edita_CB.setText(String.valueOf(Integer.parseInt(edita_CB.getText().toString())-1));
				if (edita_UB.isFocused() && Integer.parseInt(edita_UB.getText().toString())>0)
					edita_UB.setText(String.valueOf(Integer.parseInt(edita_UB.getText().toString())-1));
				if (edita_CAB.isFocused() && Integer.parseInt(edita_CAB.getText().toString())>0)
					edita_CAB.setText(String.valueOf(Integer.parseInt(edita_CAB.getText().toString())-1));
				if (edita_UAB.isFocused() && Integer.parseInt(edita_UAB.getText().toString())>0)
					edita_UAB.setText(String.valueOf(Integer.parseInt(edita_UAB.getText().toString())-1));
				if (edita_CSC.isFocused() && Integer.parseInt(edita_CSC.getText().toString())>0)
					edita_CSC.setText(String.valueOf(Integer.parseInt(edita_CSC.getText().toString())-1));
				if (edita_USC.isFocused() && Integer.parseInt(edita_USC.getText().toString())>0)
					edita_USC.setText(String.valueOf(Integer.parseInt(edita_USC.getText().toString())-1));
				if (edita_dtoa.isFocused() && Integer.parseInt(edita_dtoa.getText().toString())>0)
					edita_dtoa.setText(String.valueOf(Integer.parseInt(edita_dtoa.getText().toString())-1));	
				if (edita_dtob.isFocused() && Integer.parseInt(edita_dtob.getText().toString())>0)
					edita_dtob.setText(String.valueOf(Integer.parseInt(edita_dtob.getText().toString())-1));							
			}
		});
	}
}
