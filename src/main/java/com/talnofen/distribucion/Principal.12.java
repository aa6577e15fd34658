package com.talnofen.distribucion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

public class Principal extends Activity {

	//copia de las imágenes de alergenos al dispositivo
	public class CopiarImagenesAlergenos extends AsyncTask<Void, Integer, Boolean>{
		/**
		 * The dialog is built when the task object is created and is bound to this activity.
		 */
		ProgressDialog progreso = new ProgressDialog(Principal.this);
		@Override
		public void onPreExecute(){
			super.onPreExecute();
			progreso.setMessage(getResources().getText(R.string.obteniendo_imagenes_alergenos).toString());
			progreso.setIndeterminate(false);
			progreso.setMax(100);
			progreso.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progreso.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params){
			boolean resultado = false;
			
			bd_usuarios.abrir_db();

			String datos_red[] = bd_usuarios.obtener_datos_red();
			
			// The allergen share path is element 6 of the network data. Backslashes become
			// slashes, "smb:" is added when missing, and a trailing slash is ensured so jcifs
			// treats the URL as a directory and file names can be appended to it.
			String ruta_red = datos_red[6].replace("\\", "/");
			if(!ruta_red.contains("smb:"))
				ruta_red = "smb:"+ ruta_red;
			if(!ruta_red.endsWith("/"))
				ruta_red += "/";
			
		    // The domain is empty. Elements 0 and 1 of the network data are passed as user name
		    // and password.
		    NtlmPasswordAuthentication autenticacion = new NtlmPasswordAuthentication("", datos_red[0], datos_red[1]);
			try {
				// This registers the smb: URL scheme with jcifs before any SmbFile is built from a
				// URL.
				jcifs.Config.registerSmbURLHandler();
				SmbFile dir_red = new SmbFile(ruta_red, autenticacion);

				File local = new File(path_imagenes_alergenos);
				
				if(!local.exists())
					local.mkdirs();
	
	        	// Only plain files are copied. Subdirectories of the share are skipped, not
	        	// walked.
	        	SmbFileFilter filtro = new SmbFileFilter() {
	        	    public boolean accept(SmbFile fichero) throws SmbException {
	        	        return !fichero.isDirectory();
	        	    }
	        	};
				
				SmbFile[] ficheros_red = dir_red.listFiles(filtro);
			    
		        for(int i=0; i<ficheros_red.length; i++){
		        	File file_local = new File(path_imagenes_alergenos + ficheros_red[i].getName());
		        	Date date_local = new Date(file_local.lastModified());
		        	Date date_red = new Date(ficheros_red[i].lastModified());
		        	// A local copy older than the remote file is deleted, so the size check below
		        	// sees it as missing and copies it again. A file with a newer remote date is
		        	// therefore refreshed even when its size is unchanged.
		        	if(file_local.isFile() && date_local.compareTo(date_red) == -1)
		        		file_local.delete();
		
        			// The file is copied when it is missing or its size differs from the remote
        			// file. A file with the same size and a date no older than the remote one is
        			// left alone.
        			if(!file_local.isFile() || ficheros_red[i].length() != file_local.length()) {
		        		InputStream in = ficheros_red[i].getInputStream();
		        		// FileOutputStream overwrites any existing file of the same name.
		        		OutputStream out = new FileOutputStream(path_imagenes_alergenos + ficheros_red[i].getName());
		
		        		byte[] buf = new byte[1024];
		        		int len;
		        		// read returns -1 at end of stream, which ends the 1 KB copy loop.
		        		while ((len = in.read(buf)) > 0) {
		        			out.write(buf, 0, len);
		        		}     	
		        		out.flush();
		        		out.close();
		        		in.close();
		        		
		        	}
		        	// This is the percentage of files processed so far, using integer division.
		        	// For example, after the first of 3 files the value is 1*100/3 = 33, and after
		        	// the last it is 100. An empty listing never enters the loop, so nothing is
		        	// divided by zero.
		        	publishProgress((i + 1)*100/ficheros_red.length);
		        }
		        // The result is true only when every file was handled. Any exception skips this
		        // line and the task returns false.
		        resultado = true;
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			return resultado;
		}
		
		@Override
		protected void onProgressUpdate(Integer ... valores) {
			Log.d("ANDRO_ASY_Obt_ima_aler", valores[0]+"");
			progreso.setProgress(valores[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			progreso.dismiss();
			// The regular image copy always follows the allergen copy, even when the allergen copy
			// failed. Its dialog is shown only after this one is dismissed.
			new CopiarImagenes().execute();
			if (!result)
				Funciones.mostrar_mensaje(getApplicationContext(), 
						getResources().getString(R.string.error_conexion_servidor_img));
		}
	}
	//copia de las imágenes al dispositivo
	public class CopiarImagenes extends AsyncTask<Void, Integer, Boolean>{
		ProgressDialog progreso = new ProgressDialog(Principal.this);
		@Override
		public void onPreExecute(){
			super.onPreExecute();
			progreso.setMessage(getResources().getText(R.string.obteniendo_imagenes).toString());
			progreso.setIndeterminate(false);
			progreso.setMax(100);
			progreso.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progreso.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params){
			boolean resultado = false;
			
			bd_usuarios.abrir_db();

			String datos_red[] = bd_usuarios.obtener_datos_red();
			
			// Regular images come from element 2 of the network data. The path is normalised the
			// same way as the allergen path.
			String ruta_red = datos_red[2].replace("\\", "/");
			if(!ruta_red.contains("smb:"))
				ruta_red = "smb:"+ ruta_red;
			if(!ruta_red.endsWith("/"))
				ruta_red += "/";
			
		    NtlmPasswordAuthentication autenticacion = new NtlmPasswordAuthentication("", datos_red[0], datos_red[1]);

			try {
				jcifs.Config.registerSmbURLHandler();
				SmbFile dir_red = new SmbFile(ruta_red, autenticacion);

				File local = new File(path_imagenes);
				
				if(!local.exists())
					local.mkdirs();
				
				SmbFile[] ficheros_red = dir_red.listFiles(new SmbImageFileFilter());
			    
		        for(int i=0; i<ficheros_red.length; i++){
		        	File file_local = new File(path_imagenes + ficheros_red[i].getName());
		        	Date date_local = new Date(file_local.lastModified());
		        	Date date_red = new Date(ficheros_red[i].lastModified());
		        	if(file_local.isFile() && date_local.compareTo(date_red) == -1) {
		        		// On Android 11 and later without all-files access, this opens the system
		        		// settings screen for that permission. The deletion below runs at once and
		        		// does not wait for the user's choice.
		        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							if (!Environment.isExternalStorageManager()) {
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
								startActivity(intent);
							}
						}
		        		Funciones.Borrar_Fichero(getBaseContext(), file_local);

			        }

        			if(!file_local.isFile() || ficheros_red[i].length() != file_local.length()) {
						// A missing local file reports length 0, so a non-empty remote file also
						// reaches this deletion before being copied.
						if(ficheros_red[i].length() != file_local.length()) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								if (!Environment.isExternalStorageManager()) {
									Intent intent = new Intent();
									intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
									Uri uri = Uri.fromParts("package", getPackageName(), null);
									intent.setData(uri);
									startActivity(intent);
								}
							}
							Funciones.Borrar_Fichero(getBaseContext(), file_local);
						}
		        		InputStream in = ficheros_red[i].getInputStream();
		        		OutputStream out = new FileOutputStream(path_imagenes + ficheros_red[i].getName());
		
		        		byte[] buf = new byte[1024];
		        		int len;
		        		while ((len = in.read(buf)) > 0) {
		        			out.write(buf, 0, len);
		        		}
		
		        		out.flush();
		        		out.close();
		        		in.close();
		
		        	}
		        	// This gives the same integer percentage as in the allergen copy. For example,
		        	// 5 files yield 20, 40, 60, 80 and 100.
		        	publishProgress((i + 1)*100/ficheros_red.length);
		        }
		        resultado = true;
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			return resultado;
		}
		
		@Override
		protected void onProgressUpdate(Integer ... valores) {
			Log.d("ANDRO_ASYNC_Obt_imagen", valores[0]+"");
			progreso.setProgress(valores[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			progreso.dismiss();
			if (!result)
				Funciones.mostrar_mensaje(getApplicationContext(), 
						getResources().getString(R.string.error_conexion_servidor_img));
		}
	}
	
	//funcion que controla la pantalla catalogo
	private void pantalla_catalogo() {
		cambia_pantalla(R.layout.pantalla_catalogo);
		//asociar controles
        btn_aceptar_catalogo = (Button)findViewById(R.id.btn_aceptar_catalogo);
        btn_refresca_catalogo = (Button)findViewById(R.id.btn_refresca_catalogo);
        list_codigos_catalogo = (ListView)findViewById(R.id.list_codigos_catalogo);

        btn_aceptar_catalogo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cargar_configuracion();
			}
        });
        
        catalogo_edit_filtro = (EditText)findViewById(R.id.catalogo_edit_filtro);
        catalogo_edit_filtro.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The catalogue reloads only once the filter holds at least 3 characters, and only
				// on letter, digit or backslash keys.
				if(catalogo_edit_filtro.getText().toString().length() > 2) {
					if ((keyCode>=KeyEvent.KEYCODE_A && keyCode <=KeyEvent.KEYCODE_Z) || //letras
						(keyCode>=KeyEvent.KEYCODE_0 && keyCode <=KeyEvent.KEYCODE_9) || //numeros
						keyCode==KeyEvent.KEYCODE_BACKSLASH) { //barra invertida
						cargar_codigos_catalogo(catalogo_edit_filtro.getText().toString());
					}
				}
				// Returning false lets the EditText still process the key.
				return false;
			}
       });        
        
        btn_refresca_catalogo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The refresh button reloads with the current filter regardless of its length.
				cargar_codigos_catalogo(catalogo_edit_filtro.getText().toString());
			}
        });
        
        // The first load uses an empty filter.
        cargar_codigos_catalogo("");
	}
	
	
	//controles de la pantalla de lineas
	private EditText edita_precio, edita_CA, edita_UA, edita_CB, edita_UB, edita_CAB, edita_UAB;
	private EditText edita_dtoa, edita_dtob, edita_comentario, edita_USC, edita_CSC;
	private TextView txt_promo;
	/**
	 * The controls are looked up again in the layout that is currently set, so this must run while
	 * the line screen is active. All quantity, price and discount fields are set to "0", and the
	 * comment and promotion texts are cleared.
	 */
	private void poner_a_cero_linea() {
		edita_precio = (EditText)findViewById(R.id.edita_precio);
		edita_CA = (EditText)findViewById(R.id.edita_ca);
		edita_UA = (EditText)findViewById(R.id.edita_ua);
		edita_CB = (EditText)findViewById(R.id.edita_cb);
		edita_UB = (EditText)findViewById(R.id.edita_ub);
		edita_CAB = (EditText)findViewById(R.id.edita_cab);
		edita_UAB = (EditText)findViewById(R.id.edita_uab);
		edita_CSC = (EditText)findViewById(R.id.edita_csc);
		edita_USC = (EditText)findViewById(R.id.edita_usc);
		edita_dtoa = (EditText)findViewById(R.id.edita_dtoa);
		edita_dtob = (EditText)findViewById(R.id.edita_dtob);
		edita_comentario = (EditText)findViewById(R.id.edita_comentario);
		txt_promo = (TextView)findViewById(R.id.txt_promo);
		
		this.edita_precio.setText("0");
		this.edita_CA.setText("0");
		this.edita_UA.setText("0");
		this.edita_CB.setText("0");
		this.edita_UB.setText("0");
		this.edita_CAB.setText("0");
		this.edita_UAB.setText("0");
		this.edita_CSC.setText("0");
		this.edita_USC.setText("0");
		this.edita_dtoa.setText("0");
		this.edita_dtob.setText("0");
		this.edita_comentario.setText("");
		this.txt_promo.setText("");
	}
	
	
	private void preguntar_descargar_fichero() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getText(R.string.error_conectar_bd)).setCancelable(false)
		.setPositiveButton(getResources().getText(R.string.si).toString(), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				generar_fichero_descarga();
			}
		}).setNegativeButton(getResources().getText(R.string.no).toString(), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	//si hay pedidos pendientes no se descarga; si no, se genera el fichero de descarga
	private void proceso_descarga_datos() {
		// Downloading is refused while orders are still pending.
		if (bd.hay_pedidos_pendientes())
			Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.no_descarga_pedidos_pendientes).toString());
		else
			generar_fichero_descarga();
	}

	//errores en los precios de los diferentes códigos
	private ErrorPrecio error_precio;
	
	//devuelve true si el precio es aceptable; si el agente puede modificar precios
	//y el precio queda fuera del rango, se registra el aviso en error_precio
	private boolean validar_precio_codigo(double precio, long subclave_producto, long subclave_sel, boolean es_caja) {
		Gestor_DB.CodigoPrecio precioCodigo = bd.buscar_precio_codigo(subclave_producto, subclave_sel);
		// This runs before every check, so a rejected price or an in-range price leaves no warning
		// from an earlier call.
		error_precio.BorrarDatos();
		
		if (!es_caja) {
			//precio unitario
			if ((precio != 0 && bd.agente_puede_modificar_precios()) ||
				(precio != 0 && precio >= precioCodigo.unitario.rango.precio_minimo && precio <= precioCodigo.unitario.rango.precio_maximo)) { 
				// An accepted price outside the range is still recorded in error_precio, together
				// with the range and the last purchase price.
				if (bd.agente_puede_modificar_precios() && 
					(precio < precioCodigo.unitario.rango.precio_minimo || precio > precioCodigo.unitario.rango.precio_maximo)) {

					this.error_precio.activo = true;
					this.error_precio.precio = precio;
					this.error_precio.precio_maximo = precioCodigo.unitario.rango.precio_maximo;
					this.error_precio.precio_minimo = precioCodigo.unitario.rango.precio_minimo;
					this.error_precio.precio_ultima_compra = precioCodigo.unitario.rango.precio_ultima_compra;
					this.error_precio.subclave = subclave_producto;
					this.error_precio.CalcularPorcentaje();
				}
			} else {
				return false;
			}
		}
		else {
			//precio caja
			if((precio != 0 && bd.agente_puede_modificar_precios()) ||
				(precio != 0 && precio >= precioCodigo.caja.rango.precio_minimo && precio <= precioCodigo.caja.rango.precio_maximo)) { 
				if (bd.agente_puede_modificar_precios() && 
					(precio < precioCodigo.caja.rango.precio_minimo || precio > precioCodigo.caja.rango.precio_maximo)) {

					this.error_precio.activo = true;
					this.error_precio.precio = precio;
					this.error_precio.precio_maximo = precioCodigo.unitario.rango.precio_maximo;
					this.error_precio.precio_minimo = precioCodigo.unitario.rango.precio_minimo;
					this.error_precio.precio_ultima_compra = precioCodigo.unitario.rango.precio_ultima_compra;
					this.error_precio.subclave = subclave_producto;
					this.error_precio.CalcularPorcentaje();
				}
			} else {
				return false;
			}
		}
		return true;
	}
	
	//los controles del login
	private Button btn_acepta_usuario, btn_cancela_usuario;
	private EditText edt_password;
	//pantalla de acceso de usuarios
	private void usuarios() {
		getWindow().setTitle(getResources().getText(R.string.app_name));
		cambia_pantalla(R.layout.pantalla_password);
		btn_acepta_usuario = (Button) findViewById(R.id.btn_acepta_usuario);
		btn_cancela_usuario = (Button) findViewById(R.id.btn_cancela_usuario);
		edt_password = (EditText) findViewById(R.id.editPassword);

		// If the user database check fails, the database is closed and the process exits before
		// any listener is attached.
		if (!bd_usuarios.comprobar_bd_usuarios()) {
			if(bd_usuarios != null) {
				bd_usuarios.close();
	    	}
        	setResult(Activity.RESULT_OK);
        	System.exit(0);		
		}

		btn_acepta_usuario.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				String password = edt_password.getText().toString();
				comprobar_usuario(password);
			}
		});

		btn_cancela_usuario.setOnClickListener(new View.OnClickListener() {
			@Override
    		public void onClick(View v) {
    			if(bd_usuarios != null) {
    				bd_usuarios.close();
				}
				cerrar_aplicacion();
    	    }
		});
	}
	
	//Obtiene la ruta de imagenes
	private String path_imagenes;

	//Obtiene la ruta de imagenes de alergenos
	private String path_imagenes_alergenos;
    
	//ruta de descarga
	private String ruta = "00  ";
	
	//establece la pantalla activa
	private void set_id_pantalla(int pantalla) {
		this.id_pantalla = pantalla;
	}
	//establece la ruta de donde se descargaron los datos
	private void set_ruta(String ruta_fichero) {
		this.ruta  = ruta_fichero;
	}
	//datos del cliente
	private void set_subclave_cliente(long cliente) {
		this.subclave_cliente = cliente;
	}
	//establece la subclave del codigo activo
	private void set_subclave_codigo(long subclave) {
		this.subclave_codigo = subclave;
	}

	private void set_posicion_codigo(int posicion_codigo) {
		this.posicion_cursor_codigo = posicion_codigo;
	}
	
	private void set_posicion_codigo_nuevo(int posicion_codigo_nuevo) {
		this.posicion_cursor_codigo_nuevo = posicion_codigo_nuevo;
	}
	
	
	private void set_posicion_catalogo(int posicion_catalogo) {
		this.posicion_cursor_catalogo = posicion_catalogo;
	}
	
	//comprueba si estamos en la pantalla de contraseña
	private boolean pantalla_password() {
		// The active screen is tracked by the layout id passed to set_id_pantalla.
		return this.id_pantalla == R.layout.pantalla_password;
	}
	//FUNCIONES PARA LOS GETS
	//funcion para obtener la pantalla activa
	private int get_id_pantalla() {
		return this.id_pantalla;
	}
	//funcion para obtener la ruta activa
	private String get_ruta() {
		return this.ruta;
	}
	//funcion para obtener datos del cliente
	private long get_subclave_cliente() {
		return this.subclave_cliente;
	}
	//funcion para obtener la subclave del codigo activo
	private long get_subclave_codigo() {
		return this.subclave_codigo;
	}

	private int get_posicion_codigo() {
		return this.posicion_cursor_codigo;
	}

	private int get_posicion_codigo_nuevo() {
		return this.posicion_cursor_codigo_nuevo;
	}
	
	private int get_posicion_catalogo() {
		return this.posicion_cursor_catalogo;
	}
	
	
	//base de datos
	private Gestor_DB bd;

	//base de datos de usuarios en local
	private Gestor_DB bd_usuarios;

	// datos
	private long subclave_cliente;
	private long subclave_codigo;

	private int id_pantalla;
    // campo filtro para busqueda en catalogo
    private EditText catalogo_edit_filtro;
    //// CONTROLES DE LA PANTALLA catalogo ////
    private ListView list_codigos_catalogo;
    private Button btn_aceptar_catalogo;
    private Button btn_refresca_catalogo;
    
    // posiciones de los cursores de los listviews
    private int posicion_cursor_codigo;
    private int posicion_cursor_codigo_nuevo;
    private int posicion_cursor_catalogo;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}
}
