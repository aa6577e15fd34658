package com.talnofen.distribucion;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.io.File;
import java.util.Locale;

public class Principal extends Activity {

	private Gestor_DB bd;

	private Button btn_foto_aceptar;
	private EditText edita_foto_precio;
	private EditText edita_foto_ua;
	private EditText edita_foto_ca;
	private EditText edita_foto_usc;
	private EditText edita_foto_csc;
	private CheckBox check_foto_muestra;
	private int tipo_datos_pedido;
	private float densidad;
	private int alto_pantalla;
	private int ancho_pantalla;
	private String nombre_cursor;
	private final Locale spanish = new Locale("ES");
	private Cursor clientes;
	private ErrorPrecio error_precio;
	private int posicion_linea_pedido;
	private String path_imagenes;
	private String path_imagenes_alergenos;

// este método muestra un pequeño ppopup con la imagen,nombre y clave 
// del código y permite definir la cantidad a pedir
	private View mostrar_foto_cantidad (final Cursor cursor,final int posicion) {
		
	  LayoutInflater inflater = (LayoutInflater) getSystemService(
			    Context.LAYOUT_INFLATER_SERVICE);
	  
	  final View pview = inflater.inflate(R.layout.pantalla_foto_cantidad, null);	  	  
	  final PopupWindow pw=new PopupWindow(pview);
	  pw.setFocusable(true);		
	
	  // Kept so that tapping the image can reopen the order grid at this same line.
	  posicion_linea_pedido=posicion;
	  if (cursor.moveToPosition(posicion)) {
		  
		  final long[] id={cursor.getLong(cursor.getColumnIndex("_id"))}; // para la query
		  String[] alergenos=bd.obtener_alergenos_codigo(id[0]);
		  String foto=bd.obtener_foto_codigo(id[0]).toLowerCase(spanish);
		  String clave=bd.obtener_clave_codigo(id[0]).toLowerCase(spanish);
		  String nombre=bd.obtener_nombre_codigo(id[0]).toLowerCase(spanish);
		  String descripcion=bd.obtener_descripcion_codigo(id[0]);
		  final ImageView img_codigo = (ImageView) pview.findViewById(R.id.img_codigo);
		  final TextView txt_clave = (TextView) pview.findViewById(R.id.txt_foto_clave);
		  final TextView txt_nombre = (TextView) pview.findViewById(R.id.txt_foto_nombre);
		  final TextView txt_descri = (TextView) pview.findViewById(R.id.txt_foto_descri);
		  txt_clave.setText(clave.toUpperCase(spanish));
		  txt_nombre.setText(nombre.toUpperCase(spanish));
		  txt_descri.setText(descripcion);
		  
	      edita_foto_precio = (EditText) pview.findViewById(R.id.fot_precio);
	      // si nunca se muestran los precios ponemos el color de fuente a 0
	      if (!mostrar_precio_productos()) { 
	    	  // Colour 0 is fully transparent, so the price is hidden but still present for
	    	  // validation on accept.
	    	  edita_foto_precio.setTextColor(0);
	      }
	      String precio_texto=cursor.getString(cursor.getColumnIndex("precio")); 
	      // Only the exact text "0" triggers a lookup of the order price for this client; other
	      // zero forms such as "0.0" are shown as they are.
	      if (precio_texto.contentEquals("0")) {
	    	long id_cod=Long.parseLong(cursor.getString(cursor.getColumnIndex("_id")));
	  		double precio_codigo=bd.buscar_precio_pedidos(id_cod,get_subclave_cliente(),false);
	  		edita_foto_precio.setText(String.valueOf(precio_codigo));
	      }
	      else edita_foto_precio.setText(precio_texto);
	      edita_foto_ua = (EditText) pview.findViewById(R.id.fot_edita_ua);
	      edita_foto_ca = (EditText) pview.findViewById(R.id.fot_edita_ca);
	      edita_foto_usc = (EditText) pview.findViewById(R.id.fot_edita_usc);
	      edita_foto_csc = (EditText) pview.findViewById(R.id.fot_edita_csc);
	      check_foto_muestra = (CheckBox) pview.findViewById(R.id.fot_check_muestra);
	      btn_foto_aceptar=(Button) pview.findViewById(R.id.btn_foto_aceptar);
	      edita_foto_ua.setText(cursor.getString(cursor.getColumnIndex("unidadesA")));
	      edita_foto_ca.setText(cursor.getString(cursor.getColumnIndex("cajasA")));
	      edita_foto_usc.setText(cursor.getString(cursor.getColumnIndex("unidadesSC")));
	      edita_foto_csc.setText(cursor.getString(cursor.getColumnIndex("cajasSC")));
	      // The sample box starts enabled only when the line is already a sample.
	      check_foto_muestra.setEnabled(cursor.getString(cursor.getColumnIndex("muestra")).contentEquals("1"));
	      check_foto_muestra.setChecked(cursor.getString(cursor.getColumnIndex("muestra")).contentEquals("1"));
	      // para controlar que no se hagan muestras si no hay unidades de regalo
	      edita_foto_usc.addTextChangedListener(new TextWatcher() {
	    	  
	    	  public void afterTextChanged(Editable s){
	    		  // Only the exact text "0" disables the sample box; an empty field leaves it
	    		  // enabled.
	    		  check_foto_muestra.setEnabled(!edita_foto_usc.getText().toString().contentEquals("0")); // si las unidades SC estan a 0 se desabilita 
	    	  }
	    	  
	    	  public void beforeTextChanged(CharSequence s,int start,int count,int after){
	    		  check_foto_muestra.setEnabled(!edita_foto_usc.getText().toString().contentEquals("0"));
	    	  }
	    	  
	    	  public void onTextChanged(CharSequence s,int start,int before,int count){
	    	  }
	    	  
	      });
	      
	      btn_foto_aceptar.setOnClickListener(new View.OnClickListener() {
	    	  
	  		public void onClick(View vista) {
	  		  // The cursor is shared and can move while the popup is open, so it is set back to
	  		  // this line before reading.
	  		  cursor.moveToPosition(posicion);
	  		  long codigo_id=cursor.getLong(cursor.getColumnIndex("_id"));
	  		  double precio_cod=cursor.getDouble(cursor.getColumnIndex("cod_precio"));
	  		  // For the "nc" cursor the typed price decides, otherwise the stored cod_precio does;
	  		  // the block message only applies to "nc".
	  		  boolean precio_cero=(nombre_cursor=="nc"?Double.parseDouble(edita_foto_precio.getText().toString()):precio_cod)==0;
	  		  if (precio_cero && nombre_cursor=="nc"){ // no permitimos marcar el código si no está disponible
	  			  Funciones.mostrar_mensaje(getApplicationContext(),getResources().getText(R.string.codigo_no_disponible).toString());
	  		  }
	  		  else {
	  			  
	  			  String[] cajas_unidades={edita_foto_precio.getText().toString(),edita_foto_ca.getText().toString(),edita_foto_ua.getText().toString(),edita_foto_csc.getText().toString(),edita_foto_usc.getText().toString(),(check_foto_muestra.isChecked()?"1":"0")};
	  			  // Covers all six entries: price, boxes A, units A, boxes SC, units SC and sample
	  			  // flag.
	  			  for (int i=0;i<=5;i++) {
	  				  // Empty fields become "0" so the parseInt and parseDouble calls below do not
	  				  // throw on them; any other non-numeric text still throws.
	  				  cajas_unidades[i]=(cajas_unidades[i].compareTo("")==0?"0":cajas_unidades[i]);
	  			  }
	  			  boolean datos=comprobar_hay_datos_linea_foto(pview);
	  			  Cursor cursor_temp=bd.obtener_datos_codigo(codigo_id);
	  			  int uni_caja=cursor_temp.getInt(cursor_temp.getColumnIndex("cod_unicaj"));
	  			  int caja_a=Integer.parseInt(cajas_unidades[1]); // para comprobar si hay algo en cajas o unidades
	  			  int caja_b=Integer.parseInt(cajas_unidades[3]);
	  			  int uni_a=Integer.parseInt(cajas_unidades[2]);
	  			  int uni_b=Integer.parseInt(cajas_unidades[4]);
	  			  boolean hay_a=(caja_a>0||caja_b>0);
	  			  boolean hay_b=(uni_a>0||uni_b>0);
	  			  // Units above one box's worth become boxes: with cod_unicaj 12, 30 units give 2
	  			  // more boxes and 6 units; exactly 12 units stay as units because the test is
	  			  // strict.
	  			  if (uni_a>uni_caja && (uni_caja==0 || uni_a/uni_caja>=1)) {
	  					// A zero units-per-box value is treated as 1, so every unit becomes a box:
	  					// 5 units give 5 boxes and 0 units.
	  					if (uni_caja==0) uni_caja=1;
	  					int calculo=uni_a/uni_caja;
	  					uni_a=uni_a-(calculo*uni_caja);
	  					caja_a=caja_a+calculo;
	  					hay_a=true;
	  			  }
	  			  if (uni_b>uni_caja && (uni_caja==0 || uni_b/uni_caja>=1)) {
	  				  if (uni_caja==0) uni_caja=1;
	  				  int calculo=uni_b/uni_caja;
	  				  caja_b=caja_b+calculo;
	  				  uni_b=uni_b-(calculo*uni_caja);
	  				  // Converted gift units count as boxes, so the box line is written for them.
	  				  hay_a=true;
	  			  }  
	  			  Gestor_DB.CodigoPrecio codigo_temp=bd.buscar_precio_codigo(codigo_id,get_subclave_cliente());
	  			  if (datos) { // si se han introducido datos 			  
	  				  // The box line stores only boxes, with every unit column at 0. The unit line
	  				  // below stores only units, so one code can give two separate order lines.
	  				  if (hay_a) { // si hay algo en cajas
	  					  // true checks against the box price range and false against the unit
	  					  // range. On rejection the matching range from codigo_temp is shown.
	  					  if (validar_precio_codigo(Double.valueOf(cajas_unidades[0]),codigo_id,get_subclave_cliente(),true)) { // se comprueba que el precio se encuentra dentro del rango de la caja
		  					  ContentValues valores=new ContentValues();
		  					valores.put("ped_precio",Double.parseDouble(cajas_unidades[0]));
		  					  	valores.put("ped_cajaA",caja_a);
		  					  	valores.put("ped_uniA",0);
		  					  	valores.put("ped_cajaB",0);
		  					  	valores.put("ped_uniB",0);
		  					  	valores.put("ped_cajaAB",0);
		  					  	valores.put("ped_uniAB",0);
		  					  	valores.put("ped_cajaSC",caja_b);
		  					  	valores.put("ped_uniSC",0);
		  					  	valores.put("ped_carac","");
		  					  	valores.put("ped_coment","");
		  					  	valores.put("ped_dtoa",0);
		  					  	valores.put("ped_dtob",0);
		  					  	valores.put("ped_muestr",cajas_unidades[5]);		  					  
		  					  	if (bd.insertar_codigo_en_pedido(get_subclave_cliente(),codigo_id,valores)) {
		  					  		ContentValues valores_temp=new ContentValues(); // valores temporales para mandar al datagrid de operaciones
		  					  		valores_temp.put("precio",Double.parseDouble(cajas_unidades[0]));
		  					  		valores_temp.put("cajasA",caja_a);
		  					  		valores_temp.put("unidadesA",0);
		  					  		valores_temp.put("cajasB",0);
		  					  		valores_temp.put("unidadesB",0);
		  					  		valores_temp.put("cajasAB",0);
		  					  		valores_temp.put("unidadesAB",0);
		  					  		valores_temp.put("cajasSC",caja_b);
		  					  		valores_temp.put("unidadesSC",0);
		  					  		valores_temp.put("caract","");
		  					  		valores_temp.put("coment","");
		  					  		valores_temp.put("descuentoA",0);
		  					  		valores_temp.put("descuentoB",0);
		  					  		valores_temp.put("muestra",cajas_unidades[5]);
		  					  		if (!bd.existe_codigo_en_codigos_temp(codigo_id,true)) bd.duplicar_linea_codigos_temp(codigo_id); // se duplica en codigos_temp por si no existe
		  					  		String texto_consulta="cod_subclave="+codigo_id;
		  					  		// This filter matches only the box row of this code in
		  					  		// codigos_temp, leaving its unit row untouched.
		  					  		texto_consulta+=" AND (cajasA>0 OR cajasB>0 OR cajasAB>0 OR cajasSC>0)";
		  					  		long columnas=bd.update("codigos_temp",valores_temp,texto_consulta);
		  					  		// Exactly one row is expected to match; any other count is
		  					  		// shown to the user.
		  					  		if (columnas!=1) Funciones.mostrar_mensaje(getBaseContext(),"Filas actualizadas: "+columnas);

		  					  	}
		  	  						// After validar_precio_codigo, error_precio.activo means the
		  	  						// price was adjusted. The warning shows the minimum, maximum,
		  	  						// entered price and the difference rounded to 2 decimals.
		  	  						if (error_precio.activo) { // si se ha hecho un ajuste en el precio escribimos el mensaje de advertencia                 			
		  	  							String clave=bd.obtener_clave_codigo(codigo_id);
		  	  							String texto=getResources().getText(R.string.precio_entre_a_b_c_d_e).toString().replace("{a}",clave).replace("{b}",String.valueOf(error_precio.precio_minimo)).replace("{c}",String.valueOf(error_precio.precio_maximo)).replace("{d}", String.valueOf((Double.valueOf(cajas_unidades[0])))).replace("{e}",String.format("%.2f",error_precio.diferencia));
		  	  							mostrar_dialogo("Cuidado", texto, "W");                                               	
		  					  		}		  					  									  		
	  					  } // si no es válido el precio
	  					  else {
	  							String texto=getResources().getText(R.string.precio_entre_a_b).toString().replace("{a}",String.valueOf(codigo_temp.caja.rango.precio_minimo).toString()).replace("{b}",String.valueOf(codigo_temp.caja.rango.precio_maximo).toString());
	  							mostrar_dialogo("Info", texto, "I");		  					  		} 
	  					  	} 
                  			
  	                  		if (hay_b) { // si hay algo en unidades
  				  				  if (validar_precio_codigo(Double.valueOf(cajas_unidades[0]),codigo_id,get_subclave_cliente(),false)) { // se comprueba que el precio se encuentra dentro del rango de la unidad
	  					  				ContentValues valores=new ContentValues();
	  		  					  			valores.put("ped_precio",Double.parseDouble(cajas_unidades[0]));
	  		  					  			valores.put("ped_cajaA",0);
	  		  					  			valores.put("ped_uniA",uni_a);
	  		  					  			valores.put("ped_cajaB",0);
	  		  					  			valores.put("ped_uniB",0);
	  		  					  			valores.put("ped_cajaAB",0);
	  		  					  			valores.put("ped_uniAB",0);
	  		  					  			valores.put("ped_cajaSC",0);
	  		  					  			valores.put("ped_uniSC",uni_b);
	  		  					  			valores.put("ped_carac","");
	  		  					  			valores.put("ped_coment","");
	  		  					  			valores.put("ped_dtoa",0);
	  		  					  			valores.put("ped_dtob",0);
	  		  					  			valores.put("ped_muestr",cajas_unidades[5]);
	  					  					if (bd.insertar_codigo_en_pedido(get_subclave_cliente(),codigo_id,valores)) {
	  					  						ContentValues valores_temp=new ContentValues(); // valores temporales para mandar al datagrid de operaciones
	  					  						valores_temp.put("precio",Double.parseDouble(cajas_unidades[0]));
	  					  						valores_temp.put("cod_precio",Double.parseDouble(cajas_unidades[0]));
	  					  						valores_temp.put("cajasA",0);
	  					  						valores_temp.put("unidadesA",uni_a);
	  					  						valores_temp.put("cajasB",0);
	  					  						valores_temp.put("unidadesB",0);
	  					  						valores_temp.put("cajasAB",0);
	  					  						valores_temp.put("unidadesAB",0);
	  					  						valores_temp.put("cajasSC",0);
	  					  						valores_temp.put("unidadesSC",uni_b);
	  					  						valores_temp.put("caract","");
	  					  						valores_temp.put("coment","");
	  					  						valores_temp.put("descuentoA",0);
	  					  						valores_temp.put("descuentoB",0);
	  					  						valores_temp.put("muestra",cajas_unidades[5]);
	  					  						String texto_consulta="cod_subclave="+codigo_id;
	  					  						// This filter matches only the row with no boxes,
	  					  						// which is the unit row of this code.
	  					  						texto_consulta+=" AND cajasA=0 AND cajasB=0 AND cajasAB=0 AND cajasSC=0";
	  					  						long columnas=bd.update("codigos_temp",valores_temp,texto_consulta);
	  					  						if (columnas!=1) Funciones.mostrar_mensaje(getBaseContext(),"Filas actualizadas: "+columnas);
	  					  					}
	  					  					if (error_precio.activo) { // si se ha hecho un ajuste en el precio escribimos el mensaje de advertencia                 			
  	  											String clave=bd.obtener_clave_codigo(codigo_id);
  	  											String texto=getResources().getText(R.string.precio_entre_a_b_c_d_e).toString().replace("{a}",clave).replace("{b}",String.valueOf(error_precio.precio_minimo)).replace("{c}",String.valueOf(error_precio.precio_maximo)).replace("{d}", String.valueOf((Double.valueOf(cajas_unidades[0])))).replace("{e}",String.format("%.2f",error_precio.diferencia));
  	  											mostrar_dialogo("Cuidado", texto, "W");                                               	
  					  								}			  					  									  					  					
	  	  		  				  				  } // si no es válido el precio
	  						  				  else {
	  						  								String texto=getResources().getText(R.string.precio_entre_a_b).toString().replace("{a}",String.valueOf(codigo_temp.unitario.rango.precio_minimo).toString()).replace("{b}",String.valueOf(codigo_temp.unitario.rango.precio_maximo).toString());
	  						  								mostrar_dialogo("Info", texto, "I");		  					  		}
                     			}

  				  				String nom=clientes.getString(clientes.getColumnIndex("cli_nom")); // para sacar el nombre del cliente
	  	                  		if (cursor.equals("codigos_temp")) {
	  	                  			cargar_pedidos(nom,true); // volver a mostrar el grid de pedidos
	  	                  			poner_a_cero_linea(); // poner las cajas y unidades a 0
                     				}
  	  					  			cursor.requery();
	  			  			} // cierre si se ha introducido datos
	  			  			// The keyboard is hidden after every accept that passes the zero-price
	  			  			// check, whether or not anything was stored.
	  			  			InputMethodManager imm=(InputMethodManager)Principal.this.getSystemService(Context.INPUT_METHOD_SERVICE); // se cierra el teclado virtual						
	  			  			imm.hideSoftInputFromWindow(vista.getWindowToken(),0);  	  			  			
	  			  			} // else de la comprobación de precios a cero
	  			    	}
	  			  	    });	    		
	  			  	    
		  		
		  		File imagen=new File(path_imagenes+foto);
		  		// An empty photo name or a missing file shows the no_disponible image.
		  		if (foto.isEmpty() || !imagen.exists()) { // no tiene imagen
		  			img_codigo.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.no_disponible));
		  		}
		  		else { // si existe
		  			img_codigo.setImageBitmap(BitmapFactory.decodeFile(imagen.getAbsolutePath()));		  						  			
		  		}
		  		
		  		if (alergenos!=null) {
			  		String[] alergenos_a=alergenos[0].split(",");
			  		String[] alergenos_b=alergenos[1].split(",");
			  		// Allergen slots are filled by split position, so both lists together must fit
			  		// in these 20 slots. Empty entries still use their slot: "3,,5" fills slots 0
			  		// and 2, and the second list starts at slot 3.
			  		String[] fotos=new String[20];
			  		String[] descripciones=new String[20];
			  		// Photos start as "" so the display loop can call isEmpty on unfilled slots;
			  		// descriptions are only read for slots that have a photo.
			  		for (int i=0;i<20;i++) fotos[i]="";
			  		for (int i=0;i<alergenos_a.length;i++) {
			  			String alergeno=alergenos_a[i];
			  			if (alergeno.isEmpty()) continue;
			  			String fot=bd.obtener_foto_alergeno(alergeno, true);
			  			String desc=bd.obtener_descripcion_alergeno(alergeno);
			  			// Only the file name after the last separator is kept and lowercased, then
			  			// joined to the allergen image folder. A name without separators keeps its
			  			// case.
			  			if (fot.contains("/")) fot=fot.substring(fot.lastIndexOf("/")+1).toLowerCase(spanish);
			  			if (fot.contains("\\")) fot=fot.substring(fot.lastIndexOf("\\")+1).toLowerCase(spanish);			  				
			  			fot=(fot.isEmpty()?"":path_imagenes_alergenos+fot);
			  			desc=(desc==null || desc.isEmpty()?"":desc);
			  			descripciones[i]=desc;
			  			fotos[i]=fot;			  			
			  		}
			  		for (int i=0;i<alergenos_b.length;i++) {
			  			String alergeno=alergenos_b[i];
			  			if (alergeno.isEmpty()) continue;
			  			String fot=bd.obtener_foto_alergeno(alergeno, false);
			  			String desc=bd.obtener_descripcion_alergeno(alergeno);
			  			if (fot.contains("/")) fot=fot.substring(fot.lastIndexOf("/")+1).toLowerCase(spanish);
			  			if (fot.contains("\\")) fot=fot.substring(fot.lastIndexOf("\\")+1).toLowerCase(spanish);
			  			fot=(fot.isEmpty()?"":path_imagenes_alergenos+fot);			  			
			  			fotos[alergenos_a.length+i]=fot;
			  			desc=(desc!=null && !desc.isEmpty()?desc:"");
			  			descripciones[alergenos_a.length+i]=desc;
			  			
			  		}
			  		// Views are looked up by name, img_foto_ale1 to img_foto_ale12, so slots 12 to
			  		// 19 are never displayed.
			  		for (int i=0;i<12;i++) { // se muestran como máximo 12 alérgenos
			  			if (!fotos[i].isEmpty()) {
			  				ImageView imagen_alergeno = (ImageView) pview.findViewById(getResources().getIdentifier("img_foto_ale"+(i+1),"id",getPackageName()));
			  				File imag=new File(fotos[i]);
			  				// A missing file or a directory falls back to a fixed packaged
			  				// resource.
			  				if (!imag.exists() || imag.isDirectory()) {
			  					imagen_alergeno.setImageURI(Uri.parse("android.resource://com.talnofen.distribucion/2130771978"));
			  				}
			  				else imagen_alergeno.setImageURI(Uri.parse(fotos[i]));
			  				final String nom=descripciones[i];
			  				imagen_alergeno.setContentDescription(nom);
			  				imagen_alergeno.setOnClickListener(new View.OnClickListener() {
					  	    	  
			  					  public void onClick(View view) {
			  						  String texto=getResources().getText(R.string.catalogo_txt_alergenos_si).toString();
			  						  mostrar_dialogo(texto, nom, "I");
			  					  }
			  					});
			  				}

			  		}
		  		} 
		  		
    			img_codigo.setOnClickListener(new View.OnClickListener() {
      	    	  
    			  public void onClick(View view) {			    				
    				  pw.dismiss();
    				  // Closing from the image reloads the order grid at the saved line, except
    				  // for the "nc" cursor.
    				  if (!nombre_cursor.equals("nc")) cargar_grid_pedidos(true,tipo_datos_pedido,posicion_linea_pedido); // mostrar cursor pedidos
    			  }
    			});
    			
	  	    	// The popup is created without a size, so update() right after showing it sets its
	  	    	// bounds.
	  	    	pw.showAtLocation(pview,Gravity.CENTER,0,0);  
	  	    	// Large low-density screens get a centred 1400x900 window: on 1920x1080 it is
	  	    	// placed at x=260, y=90. Other screens use the whole screen minus 100 pixels in
	  	    	// each direction.
	  	    	if (ancho_pantalla>=1600 && alto_pantalla>=900 && densidad<1.5) pw.update(ancho_pantalla/2-700,alto_pantalla/2-450,1400,900); // si es una tablet con al menos 1600 pixeles de ancho y 900 de alto y densidad menor a 1,5
	  	    	else pw.update(0,0,ancho_pantalla-100,alto_pantalla-100);	  			
		  		
	  }
	  // The view is returned even when the position cannot be reached; in that case the popup is
	  // never shown.
	  return pview;
	}
	

}
