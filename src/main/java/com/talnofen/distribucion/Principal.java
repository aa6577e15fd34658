package com.talnofen.distribucion;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;

public class Principal extends Activity
{
	
	private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 101;
	
	private int      alto_pantalla;
	private int      ancho_pantalla;
	private Button   btn_acepta_password;
	private Button   btn_acepta_usuario;
	private Button   btn_aceptar_catalogo;
	private Button   btn_aceptar_cliente;
	private Button   btn_aceptar_codigo;
	private Button   btn_cancela_password;
	private Button   btn_cancela_usuario;
	private Button   btn_cancelar_codigo;
	private Button   btn_cfg_aceptar;
	private Button   btn_cfg_cancelar;
	private Button   btn_decrementar;
	private Button   btn_envia_email;
	private Button   btn_foto;
	private Button   btn_foto_aceptar;
	private Button   btn_guardar_pedido;
	private Button   btn_incrementar;
	private Button   btn_notas;
	private Button   btn_nuevo_codigo;
	private Button   btn_pendientes;
	private Button   btn_refresca;
	private Button   btn_refresca_catalogo;
	private Button   btn_tarifa;
	private EditText catalogo_edit_filtro;
	private CheckBox check_foto_muestra;
	private CheckBox check_muestra;
	private CheckBox chk_pendientes;
	private CheckBox chk_universal;
	private CheckBox chk_urgente;
	private Spinner  cmb_rutas;
	private Cursor   codigos;
	private Cursor   codigos_catalogo;
	private Cursor   codigos_temp;
	private TextView comentarios_carga;
	private EditText comentarios_fra;
	private EditText comentarios_pedido;
	private float    densidad;
	private float    densidad_escalada;
	private DatePicker dp_fecha;
	private EditText edita_CA;
	private EditText edita_CAB;
	private EditText edita_CB;
	private EditText edita_CSC;
	private EditText edita_UA;
	private EditText edita_UAB;
	private EditText edita_UB;
	private EditText edita_USC;
	private EditText edita_comentario;
	private EditText edita_dtoa;
	private EditText edita_dtob;
	private EditText edita_foto_ca;
	private EditText edita_foto_csc;
	private EditText edita_foto_precio;
	private EditText edita_foto_ua;
	private EditText edita_foto_usc;
	private EditText edita_precio;
	private EditText edt_canales_contado;
	private EditText edt_clientes_contado;
	private EditText edt_filtro;
	private EditText edt_nuevo_codigo;
	private EditText edt_numero_serie;
	private EditText edt_password;
	private EditText edt_password_antiguo;
	private EditText edt_password_confirma;
	private EditText edt_password_nuevo;
	private EditText edt_pwd_red;
	private EditText edt_ruta_red;
	private EditText edt_ruta_red_alergenos;
	private EditText edt_servidor_externo;
	private EditText edt_servidor_interno;
	private EditText edt_usr_red;
	private int      id_nota;
	private int      id_pantalla;
	private ListView list_codigos_catalogo;
	private ListView lst_clientes;
	private String   nombre_cursor;
	private int      posicion_cursor_codigo;
	private int      posicion_cursor_codigo_nuevo;
	private int      posicion_linea_pedido;
	private int      posicion_rutas;
	private RadioButton rb_canal1;
	private RadioButton rb_canal2;
	private long     subclave_cliente;
	private long     subclave_codigo;
	private long     subclave_codigo_temp;
	private int      tipo_pantalla;
	private TextView txt_agente_comercial;
	private TextView txt_cif;
	private TextView txt_codigo;
	private TextView txt_dirigirse;
	private TextView txt_domicilio_entrega;
	private TextView txt_domicilio_legal;
	private TextView txt_email;
	private TextView txt_forma_pago;
	private TextView txt_nombre_cliente;
	private TextView txt_nombre_legal;
	private TextView txt_promo;
	private TextView txt_ruta_comercial;
	private TextView txt_ruta_reparto;
	private TextView txt_tarifa_general;
	private TextView txt_tarifa_individual;
	private TextView txt_tlf_fax;
	private TextView txt_tlf_movil;
	private TextView txt_tlf_particular;
	private TextView txt_tlf_trabajo;
	private TextView txt_total_pedido;

	private final Locale spanish         = new Locale( "ES" );
	private Cursor       rutas;
	private Cursor       clientes;
	private String       ruta            = "00  ";
	private boolean      pausa_permitida = false;
	private Cursor nc;

	private final int    buffer                  = 8192;
	private final String STR_PASSWORD_SEGURIDAD  = "PASSWORD_PLACEHOLDER";
	private final int    dias_de_caducidad       = 15;
	private final String path_bd                 = "/data/data/com.talnofen.distribucion/databases/";
	private final String path_ficheros           = "/data/data/com.talnofen.distribucion/files/";
	private final String nombre_bd               = "84a00pda.db";
	private final String nombre_fichero_descarga = "84a00pda.zip";
	private final String protocolo               = "http";

	private String           web_genera                  = "";
	private String           path_imagenes               = "/data/data/com.talnofen.distribucion/imagenes/";
	private String           path_imagenes_alergenos     = path_imagenes + "alergenos/";
	private String           servidor                    = "203.0.113.10:8083";
	private String           ip_web_lan                  = "192.168.0.100:8083";
	private String           link_servidor_genera        = "/executara06.asp?metode=generar_fitxer&pda=";
	private String           link_servidor_envia         = "/executara06.asp?metode=gravar_comandes";
	private String           link_servidor_envia_notas   = "/executara06.asp?metode=gravar_notes";
	private String           link_servidor_obtener_factura = "/executara06.asp?metode=obtenir_fra&numero=";

	private Gestor_DB bd			= new Gestor_DB( getBaseContext(), nombre_bd, path_bd );
	private Gestor_DB bd_usuarios	= new Gestor_DB( getBaseContext(), "usuarios", path_bd );

	private String       clientes_contado         = "";
	private String       canales_contado          = "";
	private int          posicion_cursor_catalogo = 0;
	private String[]     datos_linea              = new String[14];
	private int          tipo_datos_pedido        = 0;
	private int          num_lineas               = 0;
	private ErrorPrecio  error_precio             = new ErrorPrecio();
	private boolean      precio_modificado        = false;
	boolean              ha_ido_bien              = true;
	
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		/* Mantener la pantalla encendida */
		getWindow().addFlags( android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

		WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();

		comprobar_permisos();
		
		tipo_pantalla = 0;

		/* Versiones >= 17: se obtienen las medidas reales de la pantalla */
		if( Build.VERSION.SDK_INT >= 17 ) {
			DisplayMetrics realMetrics = new DisplayMetrics();
			display.getRealMetrics( realMetrics );
			ancho_pantalla = realMetrics.widthPixels;
			alto_pantalla = realMetrics.heightPixels;
			
			Point size = new Point();
			display.getSize(size);
			if(size.y != 0 ) {
				alto_pantalla = size.y;
			}
			
		/* Versiones 14-16: se obtienen por reflexión */
		} else if( Build.VERSION.SDK_INT >= 14 ) {
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				ancho_pantalla = (Integer) Display.class.getMethod("getRawWidth").invoke( display );
				alto_pantalla = (Integer) mGetRawH.invoke( display );
			} catch( Exception e ) {
				ancho_pantalla = display.getWidth();
				alto_pantalla = display.getHeight();
				Log.e( "Display Info", "Couldn't use reflection to get the real display metrics." );
			}
		} else {
			display.getWidth();
			display.getHeight();
		}
		
		densidad_escalada = getResources().getDisplayMetrics().scaledDensity;
		densidad = getResources().getDisplayMetrics().density;
		
		if (densidad == densidad_escalada)
			tipo_pantalla = 0;
		else if (densidad < densidad_escalada) 
			tipo_pantalla = 1;
		else
			tipo_pantalla = 2;
		
		crear_directorio_imagenes();
		configura_path_imagenes();
		inicializacion();
		
		posicion_rutas = 0;
		usuarios();
	}

	
	/**
	 * 
	 * 'onKeyDown'
	 * 
	 * Gestiona la tecla 'Atrás' según la pantalla actual.
	 * 
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			/* Se ha pulsado 'Atrás', se actua en función de la pantalla */
			switch( get_id_pantalla() ) {
			case R.layout.pantalla_principal:
				cerrar_aplicacion();
				break;
			case R.layout.pantalla_pedido:
			case R.layout.pantalla_pedido_escalable:
				Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.tecla_no_disponible).toString());
				break;
			case R.layout.pantalla_cobros_cliente:
			case R.layout.pantalla_datos_cliente:
			case R.layout.pantalla_config:
			case R.layout.pantalla_cambiar_password:
			case R.layout.pantalla_catalogo:
				cargar_configuracion();
				break;
			case R.layout.pantalla_grabar_pedido:
				cargar_pedidos(clientes.getString(clientes.getColumnIndex("cli_nom")), true);
				break;
			default:
				return super.onKeyDown( keyCode, event );
			}
		} else {
			return super.onKeyDown( keyCode, event );
		}

		return true;
	}
	
	
	private static final int ID_MENU_DESCARGA              = 0;
	private static final int ID_MENU_ENVIAR_PEDIDOS        = 1;
	private static final int ID_MENU_VER_DATOS_CLIENTE     = 2;
	private static final int ID_MENU_BORRAR_PEDIDOS        = 3;
	private static final int ID_MENU_BORRAR_PEDIDOS_CLIENTE= 4;
	private static final int ID_MENU_SERIE                 = 5;
	private static final int ID_MENU_USUARIO               = 6;
	private static final int ID_MENU_COPIAR_IMAGENES       = 7;
	private static final int ID_MENU_CONFIGURACION         = 8;
	private static final int ID_MENU_SALIR                 = 9;
	private static final int ID_MENU_CATALOGO              = 10;
	private static final int ID_MENU_NOTAS                 = 11; 
	private static final int ID_MENU_COPIARBD              = 12; 
	private static final int ID_MENU_BORRARBD              = 13;
	private static final int ID_MENU_VERSION               = 14;
	private static final int ID_MENU_VERSION_APP           = 15;
	private static final int ID_MENU_COMPARATIVA_AGENTE    = 16;
	

	/**
	 * 
	 *  'onCreateOptionsMenu'
	 *  
	 *  Permite agregar un 'Menú' que es visible por defecto en la barra de Android.
	 *  
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		boolean resultado = super.onCreateOptionsMenu( menu );

		menu.add( Menu.NONE, ID_MENU_DESCARGA, Menu.NONE, R.string.descargar );
		menu.add( Menu.NONE, ID_MENU_ENVIAR_PEDIDOS, Menu.NONE, R.string.enviar_pedidos );
		menu.add( Menu.NONE, ID_MENU_VER_DATOS_CLIENTE, Menu.NONE, R.string.datos_cliente );
		menu.add( Menu.NONE, ID_MENU_BORRAR_PEDIDOS_CLIENTE, Menu.NONE, R.string.borrar_pedidos_cliente );
		menu.add( Menu.NONE, ID_MENU_BORRAR_PEDIDOS, Menu.NONE, R.string.borrar_pedidos );
		menu.add( Menu.NONE, ID_MENU_SERIE, Menu.NONE, R.string.numero_serie );
		menu.add( Menu.NONE, ID_MENU_COMPARATIVA_AGENTE, Menu.NONE, R.string.comparativa_agente );
		menu.add( Menu.NONE, ID_MENU_CATALOGO, Menu.NONE, R.string.catalogo );
		menu.add( Menu.NONE, ID_MENU_NOTAS, Menu.NONE, R.string.enviar_notas );
		menu.add( Menu.NONE, ID_MENU_COPIARBD, Menu.NONE, R.string.exportar_bd );
		menu.add( Menu.NONE, ID_MENU_USUARIO, Menu.NONE, R.string.cambiar_password );
		menu.add( Menu.NONE, ID_MENU_COPIAR_IMAGENES, Menu.NONE, R.string.copiar_imagenes );
		menu.add( Menu.NONE, ID_MENU_CONFIGURACION, Menu.NONE, R.string.config_red );
		menu.add( Menu.NONE, ID_MENU_VERSION, Menu.NONE, R.string.version_bd );
		menu.add( Menu.NONE, ID_MENU_VERSION_APP, Menu.NONE, R.string.version_app );
		menu.add( Menu.NONE, ID_MENU_BORRARBD, Menu.NONE, R.string.borrar_informacion );
		menu.add( Menu.NONE, ID_MENU_SALIR, Menu.NONE, R.string.salir );

		return resultado;
	}

	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() ) {
			case ID_MENU_BORRAR_PEDIDOS_CLIENTE:
				if (!pantalla_password()) {
					borrar_pedido_cliente();
				} else {
					Funciones.mostrar_mensaje(getApplicationContext(),getResources().getString(R.string.identificate));;
				}
				return true;
			case ID_MENU_BORRAR_PEDIDOS:
				if (!pantalla_password()) {
					borrar_pedidos();
				} else {
					Funciones.mostrar_mensaje(getApplicationContext(),getResources().getString(R.string.identificate));;
				}
				return true;
			case ID_MENU_DESCARGA:
				if (!pantalla_password()) {
					proceso_descarga_datos();
				} else {
					Funciones.mostrar_mensaje(getApplicationContext(),getResources().getString(R.string.identificate));;
				}
				return true;
			case ID_MENU_USUARIO:
				if (!pantalla_password()) {
					cambiar_password();
				} else {
					Funciones.mostrar_mensaje(getApplicationContext(),getResources().getString(R.string.identificate));;
				}
				return true;
			case ID_MENU_VERSION:
				if (!pantalla_password()) {
					mostrar_version_archivo();
				} else {
					Funciones.mostrar_mensaje(getApplicationContext(),getResources().getString(R.string.identificate));;
				}
				return true;

			case ID_MENU_ENVIAR_PEDIDOS:
				if (!pantalla_password()) {
					enviar_pedidos();
				} else {
					Funciones.mostrar_mensaje(getApplicationContext(),getResources().getString(R.string.identificate));;
				}
				return true;
			case ID_MENU_NOTAS:
				if (!pantalla_password()) {
					enviar_notas();
				} else {
					Funciones.mostrar_mensaje(getApplicationContext(),getResources().getString(R.string.identificate));;
				}
				return true;
			case ID_MENU_SERIE:
				if (!pantalla_password()) {
					mostrar_dialogo(getResources().getString(R.string.numero_serie), numero_serie(), "I");
				} else {
					Funciones.mostrar_mensaje(getApplicationContext(),getResources().getString(R.string.identificate));;
				}
				return true;

			case ID_MENU_COPIAR_IMAGENES:
				copiar_imagenes();
				return true;
			case ID_MENU_CONFIGURACION:
				configuracion_red();
				return true;
			case ID_MENU_COMPARATIVA_AGENTE:
				if (!pantalla_password()) {
					obtener_pantalla_comparativa_agente();
				} else {
					Funciones.mostrar_mensaje(getApplicationContext(),getResources().getString(R.string.identificate));;
				}
				return true;
			case ID_MENU_COPIARBD:
				boolean ok = exporta_bd();
				if (ok) {
					Funciones.mostrar_mensaje(getApplicationContext(),getResources().getString(R.string.exportacion_ok));;
				} else {
					
					Funciones.mostrar_mensaje(getApplicationContext(),getResources().getString(R.string.exportacion_ko));;
				}
				/* Sin 'return': continúa con el caso de borrado */
			case ID_MENU_BORRARBD:
				if (pantalla_password()) {
					borrar_bbdd();
				}
				return true;
			case ID_MENU_VER_DATOS_CLIENTE:
				if (!pantalla_password()) {
					mostrar_datos_cliente();
				} else {
					Funciones.mostrar_mensaje(getApplicationContext(),getResources().getString(R.string.identificate));;
				}
				return true;
			case ID_MENU_CATALOGO:
				if (!pantalla_password()) {
					pantalla_catalogo();
				} else {
					Funciones.mostrar_mensaje(getApplicationContext(),getResources().getString(R.string.identificate));;
				}
				return true;
			case ID_MENU_SALIR:
				cerrar_aplicacion();
				return true;	
			case ID_MENU_VERSION_APP:
				mostrar_dialogo("Versión APP", "63", "I");
				return true;	
		}

		return super.onOptionsItemSelected( item );
	}


	/**
	 * 
	 * 'onStop'
	 * 
	 * Este método se ejecuta cada vez que no es la actividad en primer plano.
	 * Si se está en la pantalla de pedido sin cabecera y con líneas pendientes, se guarda el pedido.
	 * Se guarda la posición del desplegable de rutas.
	 * 
	 */
	@Override
	public void onStop()
	{
		try {
			posicion_rutas = rutas.getPosition();
		} catch( NullPointerException e ) {
			posicion_rutas = 0;
		}

		if( get_id_pantalla() == R.layout.pantalla_pedido || get_id_pantalla() == R.layout.pantalla_pedido_escalable ) {
			if( bd.obtener_cabecera_pedido( get_subclave_cliente() ) == null	/* No hay cabecera */
			&& bd.tiene_lineas_pendientes(get_subclave_cliente()) ) {			/* Hay lineas pendientes */
				Date fecha = new Date( System.currentTimeMillis() );
				guardar_pedido( get_subclave_cliente(), 1, "", "", 0, fecha, fecha);
			}
		}

		super.onStop();
	}


	/**
	 * 
	 * 'onResume'
	 * 
	 * Este método se ejecuta al volver la actividad a primer plano.
	 * 
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		if( pausa_permitida == false ) {
			usuarios();
		}
		
		/* Fuerza que solo se refresque si se vuelve a la interface principal */
		if( id_pantalla == R.layout.pantalla_principal ) {
			cmb_rutas = (Spinner) findViewById( R.id.cmb_ruta );
			cmb_rutas.setSelection( posicion_rutas, false );
		}

		pausa_permitida = false;
	}
	

	private boolean cargar_bd()
	{
		boolean	bienhecho = true;
	
		/* No se ha podido abrir la base de datos */
		if ( bd.abrir_db() == false ) {
			bienhecho = false;
		} else {
			cargar_rutas();
		}
		return bienhecho;
	}
	
	
	/**
	 * 
	 * cambia_pantalla
	 * 
	 */
	
	private void cambia_pantalla(int id_pantalla) {
		
		set_id_pantalla(id_pantalla);
		setContentView( id_pantalla );
		
	}
}
