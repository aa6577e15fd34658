package com.talnofen.distribucion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class Principal extends Activity {
   
	// Constantes
	
	private static final String NOMBRE_FICHERO_BD = "84a00pda.db";
	private static final String NOMBRE_FICHERO_ZIP = "84a00pda.zip";
	private static final String NOMBRE_FICHERO_SEMAFORO = "semaforo.txt";
	private static final int LIMITE_TIEMPO_CARGAR_BD = 300000; // 5 minutos
	   
    private Gestor_DB bd;
    private Gestor_DB bd_usuarios;
    private String path_imagenes;
    private String servidor;
    private String ip_web_lan;
    
    private String clientes_contado;
    private String canales_contado;
    
    private int id_pantalla;
    
    private EditText edt_usr_red;
    private EditText edt_pwd_red;
    private EditText edt_ruta_red;
    private EditText edt_ruta_red_alergenos;
    private CheckBox chk_universal;
    
    private EditText edt_canales_contado;
    private EditText edt_clientes_contado;
    private EditText edt_numero_serie;
    
    private EditText edt_servidor_externo;
    private EditText edt_servidor_interno;
    
    private Button btn_cfg_aceptar;
    private Button btn_cfg_cancelar;
    
    private String link_servidor_envia;
    private String link_servidor_envia_notas;
    
    private void comprobar_fichero_bd(){
		final File fichero_temporal;
		
		fichero_temporal = new File("/data/data/com.talnofen.distribucion/files/" + NOMBRE_FICHERO_SEMAFORO);
		
		// Existe el semaforo de control de BD //
	    if (fichero_temporal.exists()) {
	    	final Calendar ahora = Calendar.getInstance();
	    	final Calendar momento_descarga = Calendar.getInstance();
	    	String mensaje = "";
	    	String tiempo_leido = "";
	    	
	    	try {
	    		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fichero_temporal)));
	    		mensaje = br.readLine();
	    		br.close();
	    	} catch (Exception ex) { Log.e("Ficheros", "Error al leer fichero desde memoria interna"); }
	    	
	    	// El momento de la descarga va tras el ';' //
	    	tiempo_leido = mensaje.indexOf(';') == -1 ? "0" : mensaje.substring(mensaje.indexOf(';') + 1);
		    
		    momento_descarga.setTimeInMillis(Long.valueOf(tiempo_leido));
		    
		    // Comprobar si fue hace mas de 5 minutos //
		    if (LIMITE_TIEMPO_CARGAR_BD < Long.valueOf( ahora.getTimeInMillis() - momento_descarga.getTimeInMillis() )) {
		    	// Preguntar si se instala el nuevo fichero de la BD //
		    	AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
		    	
		    	dialogo.setTitle("Base de datos no actualizada");
	    		dialogo.setMessage("Se ha encontrado un fichero de datos posterior al cargado en memoria, \u00bfdesea instalarlo?");
	    		dialogo.setPositiveButton(getResources().getText(R.string.si).toString(), new DialogInterface.OnClickListener() {
	    			@Override
                    public void onClick(DialogInterface dialogo, int id) {
	    				// Si se acepta la instalación del fichero en memoria interna //
	    				String mensaje_error;
	    				File db_file;
	    				
	    				db_file = new File("/data/data/com.talnofen.distribucion/databases/" + NOMBRE_FICHERO_BD);
	    				
	    				// Borrar la BD ya existente //
	    				if (db_file.exists()) {db_file.delete();}
	    				
						// Borrar el semaforo de control de BD //
	    				fichero_temporal.delete();
						
	    				mensaje_error = Funciones.mover_fichero("/data/data/com.talnofen.distribucion/files/" + NOMBRE_FICHERO_BD,
	    						"/data/data/com.talnofen.distribucion/databases/" + NOMBRE_FICHERO_BD, getApplicationContext());
	    				
						// Si el movimiento fue correcto se acualizan los datos de pantalla //
						if (mensaje_error == "") {
							cargar_configuracion();
							
							mostrar_version_archivo();
						} else {
				        	mostrar_dialogo("Error al mover el fichero","Error al cargar el nuevo fichero de datos: " +  mensaje_error,"E");
				        	cargar_configuracion();                    			
						}
						
	    				dialogo.dismiss();
	    			}
	    		});
	    		
	    		dialogo.setNegativeButton(getResources().getText(R.string.no).toString(), new DialogInterface.OnClickListener() {									
					@Override
					public void onClick(DialogInterface dialogo, int id) {
						dialogo.cancel();						
						// Borrar el semaforo de control de BD //
						fichero_temporal.delete();
						cargar_configuracion();	
					}
				});
	    		
	    		
	    		dialogo.create().show();
		    	
		    } else {
		    	// Tiempo inferior a 5 minutos: se instala el fichero directamente //
		    	fichero_temporal.delete();
		    	
		    	File db_file;
		    	String mensaje_error;
				
				db_file = new File("/data/data/com.talnofen.distribucion/databases/" + NOMBRE_FICHERO_BD);
				
				// Borrar la BD ya existente //
				if (db_file.exists()) {db_file.delete();}
				
				mensaje_error = Funciones.mover_fichero("/data/data/com.talnofen.distribucion/files/" + NOMBRE_FICHERO_BD,
						"/data/data/com.talnofen.distribucion/databases/" + NOMBRE_FICHERO_BD, getApplicationContext());
				
				// Si el movimiento fue correcto se acualizan los datos de pantalla //
				if (mensaje_error == "") {
					cargar_configuracion();
					
					mostrar_version_archivo();
				} else {
		        	mostrar_dialogo("Error al mover el fichero","Error al cargar el nuevo fichero de datos: " +  mensaje_error,"E");
		        	cargar_configuracion();                    			
				}
		    }
		} else {
			// No existe semaforo de control de BD //
			// Se carga la configuración //
			cargar_configuracion();
		}
	}    
    
    private void cargar_ip_servidor() {
    	if (this.bd_usuarios.abrir_db()) {
    		String[] configuracion_red;
    		
    		// leer configuracion de red // 
    		configuracion_red = this.bd_usuarios.obtener_datos_red();
        	    	
	    	// servidor externo de la configuración de red
	    	servidor = configuracion_red[4];
	    	
	    	// servidor interno de la configuración de red
			ip_web_lan = configuracion_red[5];
    	}
    }
    
    private final boolean es_cliente_contado(long id_cliente) {
    	String subcuenta_cliente = this.bd.obtener_subcuenta_cliente(id_cliente).toUpperCase();
    	    	
    	String[] aux_clientes_contado = this.clientes_contado.toUpperCase().replaceAll("/ /g", "").replace(";",",").split("/,/g");
    	    	
    	boolean es_cliente = false;
    	for (String cliente : aux_clientes_contado) {
    		if (cliente.indexOf(subcuenta_cliente) >= 0) {
    			es_cliente = true;
    			break;
    		}
    	}
    	
    	return es_cliente;
    }
    
    private final boolean comentarios_obligados(long id_cliente, String id_canal) {
    	boolean es_cliente_valido = this.es_cliente_contado(id_cliente);
    	boolean canal_valido = false;
    	
    	if (es_cliente_valido) {
    		String[] aux_canales_contado = this.canales_contado.toUpperCase().replaceAll("/ /g", "").replace(";",",").split("/,/g");
    		
    		for(String canal : aux_canales_contado) {
    			if (canal.indexOf(id_canal.toUpperCase().trim()) >= 0) {
    				canal_valido = true;
    				break;
    			}
    		}
    	}
    	
    	return (es_cliente_valido && canal_valido);
    }
    
    private void comprobar_directorios() {
    	File directorio;
    	
    	// en el caso de que no lo encuentre crea todas las rutas necesarias
    	directorio = new File("/data/data/com.talnofen.distribucion/databases/");
    	if (!directorio.exists()) { directorio.mkdirs();}
		
    	directorio = new File("/data/data/com.talnofen.distribucion/files/");
    	if (!directorio.exists()) { directorio.mkdirs();}
    	
    	directorio = new File(path_imagenes);
        if (!directorio.exists()) { directorio.mkdirs(); }
        
    }
    
    private void comprobar_usuario(String p_entorno) {
    	boolean conexion_correcta;
    	
    	conexion_correcta = this.bd_usuarios.abrir_db();
    	
    	if (conexion_correcta) {
    		boolean existe_usuario;
    		
    		// usuario registrado o clave maestra
    		existe_usuario = this.bd_usuarios.comprobar_usuario(p_entorno) || p_entorno.compareTo("<clave_maestra>") == 0;
    		
    		// si existe el usuario solicitado continua con el sistema de contro de Base de datos de la aplicacion
    		if (existe_usuario) {
    			comprobar_fichero_bd();
    		} else {
    			Funciones.mostrar_mensaje(getApplicationContext(), getResources().getString(R.string.error_usuario));
    		}
    	}
    	
    	if (this.bd_usuarios != null) {
    		this.bd_usuarios.close();
    	}
    }
    
    private boolean conectar_a_servidor(String ip_servidor) {
    	boolean conexion_ok = false;
    	
    	HttpURLConnection connection = null;
    	
		Log.i("AsyncTask", "doInBackground: Estableciendo conexi\u00f3n");
		try {
			URL url = new URL("http://" + ip_servidor);
			connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            Log.i("Codigo de respuesta:", String.valueOf(connection.getResponseCode()));
            Log.i("Mensaje de respuesta:", connection.getResponseMessage());
            
            if (connection.getResponseCode() == 200) { conexion_ok = true; }
		} catch (Exception e) {
			System.out.println("Error: " + e.getMessage());
		}
    	
		return conexion_ok;
    	
    }
    
    private void configuracion_red() {
    	if (this.id_pantalla == R.layout.pantalla_principal) {
    		boolean conexion_correcta;
    		
        	conexion_correcta = this.bd_usuarios.abrir_db();
        	
        	if (conexion_correcta) {
        		String[] datos_red;
        		        		
        		cambia_pantalla(R.layout.pantalla_config);
        		
        		// Coger todos los campos de pantalla //
        		btn_cfg_aceptar = (Button)findViewById(R.id.btn_cfg_aceptar);
        		btn_cfg_cancelar = (Button)findViewById(R.id.btn_cfg_cancelar);
        		
        		chk_universal = (CheckBox)findViewById(R.id.chk_universal);
        		
        		edt_usr_red = (EditText)findViewById(R.id.edt_usr_red); 
        		edt_pwd_red = (EditText)findViewById(R.id.edt_pwd_red); 
        		edt_ruta_red = (EditText)findViewById(R.id.edt_ruta_red); 
        		edt_ruta_red_alergenos = (EditText)findViewById(R.id.edt_ruta_red_alergenos); 
        		edt_servidor_externo = (EditText)findViewById(R.id.edt_servidor_externo); 
        		edt_servidor_interno = (EditText)findViewById(R.id.edt_servidor_interno);
        		edt_numero_serie = (EditText)findViewById(R.id.edt_numero_serie);        		
        		edt_canales_contado = (EditText)findViewById(R.id.edt_canales_contado);
        		edt_clientes_contado = (EditText)findViewById(R.id.edt_clientes_contado);
        		        		
        		datos_red = this.bd_usuarios.obtener_datos_red();
        		
        		edt_usr_red.setText(datos_red[0]);
				edt_pwd_red.setText(datos_red[1]);
				edt_ruta_red.setText(datos_red[2]);
				edt_ruta_red_alergenos.setText(datos_red[6]);
				
				// 1 -> true , 0 -> false
				chk_universal.setChecked(datos_red[3].compareTo("1") == 0);
				
				edt_servidor_externo.setText(datos_red[4]);
				edt_servidor_interno.setText(datos_red[5]);
				
				edt_clientes_contado.setText(datos_red[7]);
				edt_canales_contado.setText(datos_red[8]);
				edt_numero_serie.setText(datos_red[9]);
        		
        		if (this.bd_usuarios != null) { this.bd_usuarios.close(); }
        		
        		btn_cfg_aceptar.setOnClickListener(new View.OnClickListener() {			
        			public void onClick(View v) {
        				String usuario;
        				String password;
        				String ruta_red;
        				String ruta_red_alergenos;
        				String servidor_externo;
        				String servidor_interno;
        				String canales_contado;
        				String clientes_contado;
        				String numero_serie;
        				boolean universal;
        				boolean correcto;
        				
        				usuario = edt_usr_red.getText().toString();
        				password = edt_pwd_red.getText().toString();
        				ruta_red = edt_ruta_red.getText().toString();
        				ruta_red_alergenos = edt_ruta_red_alergenos.getText().toString();
        				servidor_externo = edt_servidor_externo.getText().toString();
        				servidor_interno = edt_servidor_interno.getText().toString();
        				canales_contado = edt_canales_contado.getText().toString();
        				clientes_contado = edt_clientes_contado.getText().toString();
        				numero_serie = edt_numero_serie.getText().toString();
        				universal = chk_universal.isChecked();
        				
        				correcto = bd_usuarios.actualiza_configuracion(usuario,
        						password, 
        						ruta_red, 
        						Boolean.valueOf(universal), 
        						servidor_interno, 
        						servidor_externo, 
        						ruta_red_alergenos,
        						clientes_contado,
        						canales_contado,
        						numero_serie);
        				        				
        				if (!correcto) {
        					Funciones.mostrar_mensaje(getApplicationContext() , getResources().getText(R.string.error_actualizar_config).toString());
    					} else {
    						cargar_ip_servidor();        						
    						Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.actualizacion_ok).toString());
    					}
        				cargar_configuracion();
        			}
        		});
        		
        		btn_cfg_cancelar.setOnClickListener(new View.OnClickListener(){
        			public void onClick(View v){
        				cargar_configuracion();
        			}        			
        		});
        	}
        	
    	} else {
    		Funciones.mostrar_mensaje(getApplicationContext() , getResources().getString(R.string.opcion_no_disponible));
    	}
    }
    
    private void copiar_imagenes() {
    	try {
    		new CopiarImagenesAlergenos().execute();
    	} catch (Exception ex) {
    		mostrar_dialogo("Error", ex.getMessage(), "E");
    	}
    }
    
    private void descargar_fichero(String ruta_imagen) {
    	try {
    		ruta_imagen = "/" + ruta_imagen + "/" + NOMBRE_FICHERO_ZIP;
    		new DescargarFichero().execute(new String[]{ruta_imagen, NOMBRE_FICHERO_ZIP});
    	} catch (Exception ex) {
    		mostrar_dialogo("Error", ex.getMessage(), "E");
    	}
    }
    
    private void obtener_factura(String id_factura) {
    	try {
    		new ObtenerFacturaPDF().execute(id_factura.trim());
    	} catch (Exception ex) {
    		mostrar_dialogo("Error", ex.getMessage(), "E");
    	}
    }
    
    private void descomprimir_fichero(String nombre_fichero) {
    	try {
    		new Descomprimir().execute(nombre_fichero);
    	} catch (Exception ex) {
    		mostrar_dialogo("Error", ex.getMessage(), "E");
    	}
    }
    
    private void enviar_email(String email) {
	    Intent email_intent = new Intent(Intent.ACTION_SEND);
	    
	    email_intent.setType("message/rfc822");
	    email_intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email }); 
	    	    	    
	    email_intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.asunto));
	    email_intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.cuerpo_mensaje));	        
	    
	    try {
            startActivity(Intent.createChooser(email_intent, getResources().getString(R.string.asunto)));
            // Volver a la pantalla principal //
            cargar_configuracion();
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(
                this, getResources().getString(R.string.no_hay_cliente_email),
                Toast.LENGTH_SHORT).show();
        }
    }
    
    private void enviar_email_bd(String email, String ruta_bd, String xml) {
	    Intent email_intent = new Intent(Intent.ACTION_SEND);
	    
	    email_intent.setType("plain/text");
	    email_intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
	    
	    // Para poder enviar el fichero binario //
	    if (ruta_bd.compareTo("") != 0) {
	    	email_intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(ruta_bd)));
	    }	    
	    	    	    
	    email_intent.putExtra(Intent.EXTRA_SUBJECT, "Base de datos");
	    email_intent.putExtra(Intent.EXTRA_TEXT, "PDA: " + numero_serie() + "\n" + xml);	    	    
	    
	    try {
            startActivity(Intent.createChooser(email_intent, getResources().getString(R.string.asunto)));
            // Volver a la pantalla principal //
            cargar_configuracion();
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(
                this, getResources().getString(R.string.no_hay_cliente_email),
                Toast.LENGTH_SHORT).show();
        }
    }
    
    private void enviar_notas() {
     // Generación del XML de salida de notas //
		ObtenerXmlNotas obtener_xml_notas = new ObtenerXmlNotas(this.getApplicationContext(),
				this.bd, this.numero_serie());
		String path_salida_xml_nota = obtener_xml_notas.getXMLDestino();

		String servidor = link_servidor_envia_notas;

		new EnviarNotas().execute(new String[] { servidor, path_salida_xml_nota });
    }
    
    private void enviar_pedidos() {
    	try {
			// comprueba que haya pedidos pendientes de enviar
    		if (this.bd.hay_pedidos_pendientes()) {
    			if (this.bd.hay_pedidos_pendientes_aceptar()) {
    				 new AlertDialog.Builder(this)
                     .setTitle(R.string.enviar_pedidos)
                     .setMessage(R.string.hay_pedidos_pendientes_aceptar)
                     .setCancelable(true)
                     .setNeutralButton(R.string.aceptar,
                             new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int id) {
                                     dialog.cancel();
                                 }
                             }).show();
    				 
					Funciones.mostrar_mensaje(getApplicationContext() , getResources().getString(R.string.hay_pedidos_pendientes_aceptar));
    			} else {
    				// Generación del XML de salida de pedidos //
    				ObtenerXmlPedidos obtener_xml_pedidos = new ObtenerXmlPedidos(this.getApplicationContext(), this.bd, this.numero_serie());
    				ObtenerXmlNotas obtener_xml_notas = new ObtenerXmlNotas(this.getApplicationContext(), this.bd, this.numero_serie());
    				
    				String path_salida_xml_pedido = obtener_xml_pedidos.getXMLDestino();
    				String path_salida_xml_nota = obtener_xml_notas.getXMLDestino();
    				
    			    String servidor = link_servidor_envia;
    			    
    			    new EnviarPedidos().execute(new String[]{servidor, path_salida_xml_pedido , path_salida_xml_nota});
    			}
    			
		    } else {
				Funciones.mostrar_mensaje(getApplicationContext() , getResources().getString(R.string.no_hay_pedidos_pendientes));
			}
    		
    	} catch(Exception ex) {
    		mostrar_dialogo("Error", ex.getMessage(), "E");
    	}
    	
    }
    
    private boolean exporta_bd() {
    	boolean exportado = false;
    	String path_salida_xml = "";
    	String nombre_bd = "";
    	String nombre_datos = "";
    	
    	try {    		    		
    		// Generación del XML de salida //
    		ObtenerXmlPedidos obtener_xml = new ObtenerXmlPedidos(this.getApplicationContext(), this.bd, this.numero_serie());
    		path_salida_xml = obtener_xml.getXMLDestino();
    		
    	} catch (Exception ex) {
    		mostrar_dialogo("Error", ex.getMessage(), "E"); 
    		
    	}
    	    
    	try {
	    	// Compruebo que la memoria SD sea escribible
		    File file = Environment.getExternalStorageDirectory();
		    if (file.canWrite()) {
		    	// Nombre de la BD exportada
		    	nombre_bd = file.getAbsolutePath() + "/" + NOMBRE_FICHERO_BD;
		    	nombre_datos = file.getAbsolutePath() + "/datos.txt";
		    	
		    	File db_exportada = new File(nombre_bd);
		    	File db_temporal = new File(nombre_datos);
		    	
		    	// Borrar la base de datos exportada si ya existe
		    	if (db_exportada.exists()) {
		    		db_exportada.delete();
		    	}
		    	
		    	// Borrar el fichero de datos si ya existe
		    	if (db_temporal.exists()) {
		    		db_temporal.delete();
		    	}
		    	
		    	// Escribir el fichero de datos con el XML de pedidos
		    	Funciones.Escribir_Fichero(nombre_datos, path_salida_xml);

		        Funciones.copiar_fichero("/data/data/com.talnofen.distribucion/databases/" + NOMBRE_FICHERO_BD, nombre_bd);
		        
		        // Exportado si existen los dos ficheros
		        if (db_exportada.exists() && db_temporal.exists()) {exportado = true;}
		    }   
		    
		    enviar_email_bd("destinatario@distribuidor.example",nombre_bd, path_salida_xml);
		    
    	} catch (Exception ex) {
    		mostrar_dialogo("Error", ex.getMessage(), "E");
    	}
    	   	    
		return exportado;
    }
}
