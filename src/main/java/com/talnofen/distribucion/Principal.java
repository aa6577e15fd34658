/*
 * Runs a sales-order app inside one activity that swaps its layout instead of starting new
 * activities: a password screen, a client list filtered by route, an order grid with an editing
 * panel, a catalogue, a configuration form and several popups. id_pantalla records the layout on
 * show, and the back key and the menu checks branch on it. Order lines are stored through bd, and
 * codigos_temp rows mirror them for the grid. Background tasks generate, download and unzip the
 * data file, post orders and notes, fetch invoice PDFs and copy images from SMB shares.
 */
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
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteCursor;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;
import java.io.File;
import android.content.ContentValues;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RadioGroup;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import android.graphics.BitmapFactory;
import java.text.DateFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.LinearLayout;
import java.util.GregorianCalendar;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.provider.Settings;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * All screen state lives in fields because the layout is replaced in place. View fields are looked
 * up again with findViewById after each layout change, so a field can still point at a view of an
 * earlier layout until the next lookup.
 */
public class Principal extends Activity
{
	
	/**
	 * Request code for the read-storage request made when a downloaded invoice cannot be opened
	 * yet. onRequestPermissionsResult does nothing with it, so the user has to open the invoice
	 * again after granting.
	 */
	private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 101;
	
	/**
	 * Screen height and width in pixels, set once in onCreate. Popups and the new-code grid size
	 * themselves from these two values.
	 */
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
	/**
	 * Display density and font-scaled density from the resources. densidad multiplies the popup
	 * sizes given in density units; for example 540 × 2.0 × 1.25 gives 1350 px.
	 */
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
	/**
	 * Cursor position of the note chosen in the notes popup, or -1 when none is chosen. Save and
	 * delete read the keys of the row at this position.
	 */
	private int      id_nota;
	/**
	 * Layout resource id last set through cambia_pantalla. The back key, the menu guard
	 * pantalla_password, configuracion_red and onResume all branch on it, so any layout change
	 * must go through cambia_pantalla to keep it correct.
	 */
	private int      id_pantalla;
	private ListView list_codigos_catalogo;
	private ListView lst_clientes;
	/**
	 * Names the cursor the photo popup is browsing: "codigos_temp" for the order grid,
	 * "codigos_catalogo" for the catalogue or "nc" for new-code search results.
	 * obtener_pantalla_foto_codigo sets it, and the popup's accept, close and arrow handlers read
	 * it.
	 */
	private String   nombre_cursor;
	/**
	 * Row positions of the selected code in the order grid and in the new-code grid. The photo
	 * popup opens at these positions, and its arrows move them by one.
	 */
	private int      posicion_cursor_codigo;
	private int      posicion_cursor_codigo_nuevo;
	/**
	 * Grid position the order screen scrolls back to after a reload. The grid's scroll listener
	 * and item clicks set it, and the photo popup and its arrows move it.
	 */
	private int      posicion_linea_pedido;
	/**
	 * Selected route spinner position. onStop saves it, and cargar_rutas and onResume restore it.
	 */
	private int      posicion_rutas;
	private RadioButton rb_canal1;
	private RadioButton rb_canal2;
	/**
	 * Id of the selected client. The value 0 means no client is selected, and several actions
	 * check for 0 before they run.
	 */
	private long     subclave_cliente;
	/**
	 * Id of the code selected in the order grid. It goes back to 0 whenever a scroll of the grid
	 * ends.
	 */
	private long     subclave_codigo;
	/**
	 * Code id passed in when a grid row is loaded into the panel. Accepting the line compares it
	 * with subclave_codigo and shows an error dialog when they differ.
	 */
	private long     subclave_codigo_temp;
	/**
	 * Set in onCreate: 0 when density equals scaled density, 1 when fonts are scaled up, 2 when
	 * they are scaled down.
	 */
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

	/**
	 * Spanish-language locale used for every upper- and lower-casing of names, codes and file
	 * names, so the results do not depend on the device language.
	 */
	private final Locale spanish         = new Locale( "ES" );
	/**
	 * Route and client cursors behind the spinner and the client list. Many screens also read
	 * clientes for the current client's name, so it has to stay open and non-null while those
	 * screens are shown.
	 */
	private Cursor       rutas;
	private Cursor       clientes;
	/**
	 * Route code of the last selection. The default four-character value "00  " makes
	 * generar_fichero_descarga leave the route parameter out of the request.
	 */
	private String       ruta            = "00  ";
	/**
	 * Set just before the email chooser opens. The next onResume then skips the password screen
	 * once and clears the flag again.
	 */
	private boolean      pausa_permitida = false;
	/**
	 * Cursor of the new-code search results. It is kept in a field so the grid handlers, the
	 * accept button and the photo popup can all read it.
	 */
	private Cursor nc;

	private final int    buffer                  = 8192;
	private final String STR_PASSWORD_SEGURIDAD  = "PASSWORD_PLACEHOLDER";
	private final int    dias_de_caducidad       = 15;
	/**
	 * Folder of both SQLite files. The same folder and data file name are also written out
	 * literally in borrar_bbdd, comprobar_fecha_datos, comprobar_fichero_bd and the download code,
	 * so all of them must change together.
	 */
	private final String path_bd                 = "/data/data/com.talnofen.distribucion/databases/";
	private final String path_ficheros           = "/data/data/com.talnofen.distribucion/files/";
	private final String nombre_bd               = "84a00pda.db";
	private final String nombre_fichero_descarga = "84a00pda.zip";
	private final String protocolo               = "http";

	/**
	 * Request path built by generar_fichero_descarga from the serial and route, and read by the
	 * confirmation dialog before GenerarFichero appends it to the server link.
	 */
	private String           web_genera                  = "";
	/**
	 * Local image folders. Both start inside the app data folder, and configura_path_imagenes
	 * points them at the public Pictures folders when external storage is mounted.
	 * path_imagenes_alergenos is computed once from the starting value, so it must be set again
	 * whenever path_imagenes changes.
	 */
	private String           path_imagenes               = "/data/data/com.talnofen.distribucion/imagenes/";
	private String           path_imagenes_alergenos     = path_imagenes + "alergenos/";
	/**
	 * Host and port of the external server and of the LAN server. cargar_configuracion and
	 * cargar_ip_servidor replace them from the stored configuration, and obtener_link_servidor
	 * picks one of them for each request.
	 */
	private String           servidor                    = "203.0.113.10:8083";
	private String           ip_web_lan                  = "192.168.0.100:8083";
	/**
	 * Request paths appended to the chosen server. The generate path gets the device serial
	 * appended, and the invoice path gets the invoice number.
	 */
	private String           link_servidor_genera        = "/executara06.asp?metode=generar_fitxer&pda=";
	private String           link_servidor_envia         = "/executara06.asp?metode=gravar_comandes";
	private String           link_servidor_envia_notas   = "/executara06.asp?metode=gravar_notes";
	private String           link_servidor_obtener_factura = "/executara06.asp?metode=obtenir_fra&numero=";

	/**
	 * Handles for the downloaded data file and for the local users database, which also holds the
	 * network configuration. Both are built with the activity and are opened and closed around
	 * each use.
	 */
	private Gestor_DB bd			= new Gestor_DB( this, nombre_bd, path_bd );
	private Gestor_DB bd_usuarios	= new Gestor_DB( this, "usuarios", path_bd );

	/**
	 * Lists of cash clients and cash channels, separated by commas or semicolons, loaded from the
	 * configuration. es_cliente_contado and comentarios_obligados split and search them.
	 */
	private String       clientes_contado         = "";
	private String       canales_contado          = "";
	/**
	 * Catalogue row chosen by a click or a long press. The catalogue photo popup opens at this
	 * position.
	 */
	private int          posicion_cursor_catalogo = 0;
	/**
	 * Snapshot of the editing panel taken by activar_editar_codigo: index 0 is the price, 1 to 8
	 * the box and unit quantities, 9 the comment, 10 and 11 the discounts and 12 the sample flag
	 * "1" or "0". The code writes only indices 0 to 12.
	 */
	private String[]     datos_linea              = new String[14];
	/**
	 * Order grid filter: 0 shows all codes, 1 codes with a quantity and 2 codes still to order.
	 * Reloads that keep the format keep it.
	 */
	private int          tipo_datos_pedido        = 0;
	private int          num_lineas               = 0;
	/**
	 * Out-of-range price warning. validar_precio_codigo fills it, and the save code reads it right
	 * after that call to build the warning dialog.
	 */
	private ErrorPrecio  error_precio             = new ErrorPrecio();
	/**
	 * Becomes true only when the price popup is accepted. It decides whether a box line stores the
	 * typed price or the client's box tariff price, and activar_editar_codigo clears it on every
	 * call.
	 */
	private boolean      precio_modificado        = false;
	boolean              ha_ido_bien              = true;
	
	
	/**
	 * Keeps the screen on, requests permissions and measures the screen. It then prepares the
	 * image folders, directories, options table and server addresses before it shows the password
	 * screen. The data file is not opened until a password is accepted in comprobar_usuario.
	 */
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
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
			// getRealMetrics includes the system bars. The height is then replaced by getSize's
			// height when that is non-zero, so the width is the full panel width and the height is
			// the usable height. For example, a 1920 × 1200 panel with a 72 px bar gives 1920 ×
			// 1128.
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
		} else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			try {
				// On these versions getRawWidth and getRawHeight are reached by reflection. Any
				// failure, such as a missing method, falls back to the plain display size and logs
				// an error.
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				ancho_pantalla = (Integer) Display.class.getMethod("getRawWidth").invoke( display );
				alto_pantalla = (Integer) mGetRawH.invoke( display );
			} catch( Exception e ) {
				ancho_pantalla = display.getWidth();
				alto_pantalla = display.getHeight();
				Log.e( "Display Info", "Couldn't use reflection to get the real display metrics." );
			}
		} else {
			ancho_pantalla = display.getWidth();
			alto_pantalla = display.getHeight();
		}
		
		// scaledDensity includes the user's font scale, so the two values differ only when the
		// font size setting is not the default. For example, density 2.0 with scaled density 2.3
		// gives tipo_pantalla 1.
		densidad_escalada = getResources().getDisplayMetrics().scaledDensity;
		densidad = getResources().getDisplayMetrics().density;
		
		if (densidad == densidad_escalada)
			tipo_pantalla = 0;
		else if (densidad < densidad_escalada) 
			tipo_pantalla = 1;
		else
			tipo_pantalla = 2;
		
		// crear_directorio_imagenes runs before configura_path_imagenes, so it still sees the
		// internal default folders and moves their images into the Pictures folders. The paths are
		// switched only after that.
		crear_directorio_imagenes();
		configura_path_imagenes();
		inicializacion();
		
		// Starts on the first route and shows the password screen. usuarios ends the process if
		// the users database check fails.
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
		// Back is consumed on every screen listed here. The main screen asks whether to close the
		// app. The order screens refuse it with a toast, so lines are saved or dropped only
		// through their own buttons. Secondary screens return to the main screen, and the
		// save-order screen returns to the order grid, keeping its filter and position. Other
		// screens get the default behaviour.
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
				// Reads the client name from the clientes cursor's current row, so that cursor
				// must be open when back is pressed here.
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
	
	
	/**
	 * Item ids for the options menu. The display order follows the add calls in
	 * onCreateOptionsMenu, not these numbers.
	 */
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

		// Items appear in the order added; for example, the per-client delete (id 4) comes before
		// the delete-all item (id 3).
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
		// Most items run only after login. pantalla_password is true while the password screen is
		// shown, and then the item only shows a toast. Copy images, network configuration, export,
		// quit and app version run without that check.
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
				// The export copies the database and the orders XML to external storage and opens
				// the email chooser. The toast reports whether both files were written.
				boolean ok = exporta_bd();
				if (ok) {
					Funciones.mostrar_mensaje(getApplicationContext(),getResources().getString(R.string.exportacion_ok));;
				} else {
					
					Funciones.mostrar_mensaje(getApplicationContext(),getResources().getString(R.string.exportacion_ko));;
				}
				/* Sin 'return': continúa con el caso de borrado */
			case ID_MENU_BORRARBD:
				// Reached directly or after the export case. borrar_bbdd is only offered while the
				// password screen is shown; on any other screen this case just returns.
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
				// The app version is a literal shown in an info dialog.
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
		// rutas stays null until a data file has been loaded. The NullPointerException is then
		// caught and the position falls back to the first route.
		try {
			posicion_rutas = rutas.getPosition();
		} catch( NullPointerException e ) {
			posicion_rutas = 0;
		}

		// Leaving an order screen with lines but no saved header saves a default header: channel
		// 1, empty comments, not urgent and both dates set to now.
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
		// Every resume shows the password screen again, unless pausa_permitida was set before the
		// email app opened.
		super.onResume();

		if( pausa_permitida == false ) {
			usuarios();
		}
		
		/* Fuerza que solo se refresque si se vuelve a la interface principal */
		if( id_pantalla == R.layout.pantalla_principal ) {
			// usuarios sets id_pantalla to the password screen, so this restore only runs on a
			// resume that skipped it. The spinner is looked up again against the layout on show.
			// Passing false selects without animation.
			cmb_rutas = (Spinner) findViewById( R.id.cmb_ruta );
			cmb_rutas.setSelection( posicion_rutas, false );
		}

		// Cleared on every resume, so only a single resume is exempt from the password screen.
		pausa_permitida = false;
	}
	

	/**
	 * Opens the data file and, on success, fills the route spinner. false tells
	 * cargar_configuracion to offer a download instead.
	 */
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
		
		// The id is stored before setContentView, so handlers that call get_id_pantalla see the
		// new screen. After this call every findViewById searches the new layout.
		set_id_pantalla(id_pantalla);
		setContentView( id_pantalla );
		
	}

    /**
     * Rebuilds the main screen. It clears the client, binds the main controls, deletes a stale
     * data file, reads the server addresses and cash options, and then opens the data file. Every
     * secondary screen calls it to close itself.
     */
    private void cargar_configuracion()
    {
        // Establecemos el título de la ventana.
        // Cargamos la pantalla principal.
		getWindow().setTitle(getResources().getText(R.string.app_name));
		// No client is selected on the main screen, so actions that need one show a message until
		// a row is clicked.
		set_subclave_cliente(0);
        cambia_pantalla(R.layout.pantalla_principal);
        cargar_listeners();

		// Comprobamos la fecha de actualización de los datos.
		comprobar_fecha_datos();

		// Recuperamos el servidor que usaremos para realizar las peticiones web
		// y las opciones de configuración.
		if (bd_usuarios.abrir_db())
		{
			// Configuration indices read here: 4 is the external server, 5 the LAN server, 7 the
			// cash clients and 8 the cash channels. An empty server value keeps the current
			// address.
			String[] configuracion = bd_usuarios.obtener_datos_red();

			if (!configuracion[4].isEmpty())
			{
				servidor = configuracion[4];
			}
			if (!configuracion[5].isEmpty())
			{
				ip_web_lan = configuracion[5];
			}

			// Recuperamos las opciones de configuración iniciales.
			String[] valores_opciones = bd.obtener_opciones_contado_iniciales();
			bd_usuarios.actualiza_configuracion("clientes_contado", valores_opciones[0]);
			bd_usuarios.actualiza_configuracion("canales_contado", valores_opciones[1]);
			
			// Actualizamos la configuración con los datos que tocan.
			configuracion[7] = valores_opciones[0];
			configuracion[8] = valores_opciones[1];
			
			if (!configuracion[7].isEmpty())
			{
				clientes_contado = configuracion[7];
			}
			if (!configuracion[8].isEmpty())
			{
				canales_contado = configuracion[8];
			}
			
			bd_usuarios.close();
		}
		
		// Opened after the age check above, which may have just deleted the file. A failed open
		// asks whether to generate and download a new one.
		if (!cargar_bd())
		{
	        preguntar_descargar_fichero();
		}		
    }

    /**
     * Binds the main-screen controls. Every reload reads the route code from column 1 of the
     * selected spinner row, plus the filter text and the pending checkbox.
     */
    private void cargar_listeners()
    {
    	btn_refresca = (Button) findViewById(R.id.btn_refresca);
    	btn_pendientes = (Button) findViewById(R.id.btn_pendientes);
		btn_notas = (Button) findViewById(R.id.btn_notas);
    	cmb_rutas = (Spinner) findViewById(R.id.cmb_ruta);
    	chk_pendientes = (CheckBox) findViewById(R.id.chk_pendientes);

		edt_filtro = (EditText) findViewById(R.id.edit_filtro);
        edt_filtro.setOnKeyListener(new View.OnKeyListener()
        {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// De la A a la Z, del 0 al 9 o la barra invertida
				if (((keyCode >= KeyEvent.KEYCODE_A) && (keyCode <= KeyEvent.KEYCODE_Z)) ||
						((keyCode >= KeyEvent.KEYCODE_0) && (keyCode <= KeyEvent.KEYCODE_9)) ||
						(keyCode == KeyEvent.KEYCODE_BACKSLASH))
				{
			        // Needs a selected route. The spinner row is a SQLiteCursor whose column 1
			        // holds the route code, and the key event is for a letter, a digit or a
			        // backslash. Returning false below lets the key still reach the field.
			        String ruta_seleccionada = String.valueOf(((SQLiteCursor) cmb_rutas.getItemAtPosition(cmb_rutas.getSelectedItemPosition())).getString(1));
					cargar_clientes(ruta_seleccionada, edt_filtro.getText().toString(), chk_pendientes.isChecked());
				}
				return false;
			}
        });

        lst_clientes = (ListView) findViewById(R.id.lst_clientes);

    	// Toggling the pending filter reloads the list with the same three inputs as the filter
    	// field.
    	chk_pendientes.setOnClickListener(new View.OnClickListener()
 		{
 			@Override
 			public void onClick(View v)
 			{
 		        String ruta_seleccionada = String.valueOf(((SQLiteCursor) cmb_rutas.getItemAtPosition(cmb_rutas.getSelectedItemPosition())).getString(1));
 				cargar_clientes(ruta_seleccionada, edt_filtro.getText().toString(), chk_pendientes.isChecked());
 			}
 		});

        // Refresh reloads the client list with the current route, filter text and pending
        // checkbox.
        btn_refresca.setOnClickListener(new View.OnClickListener()
 		{
 			@Override
 			public void onClick(View v)
 			{
 		        String ruta_seleccionada = String.valueOf(((SQLiteCursor) cmb_rutas.getItemAtPosition(cmb_rutas.getSelectedItemPosition())).getString(1));
 				cargar_clientes(ruta_seleccionada, edt_filtro.getText().toString(), chk_pendientes.isChecked());
 			}
 		});

        // Pending payments of the selected client. With client 0 a message is shown before the
        // query runs.
        btn_pendientes.setOnClickListener(new View.OnClickListener()
 		{
 			@Override
 			public void onClick(View v)
 			{
 				obtener_pantalla_cobros_pendientes(get_subclave_cliente());
 			}
 		});

		// Notes popup for the selected client. mostrar_notas shows a message instead when none is
		// selected.
		btn_notas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mostrar_notas(get_subclave_cliente());
			}
		});
    }

    /**
     * Asks before quitting. Yes closes both databases and ends the whole process with System.exit,
     * so no further lifecycle code runs; no just cancels the dialog.
     */
    private void cerrar_aplicacion()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getText(R.string.pregunta_salir)).setCancelable(false)
               .setPositiveButton(getResources().getText(R.string.si), new DialogInterface.OnClickListener()
               {
                   public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id)
                   {
                       if (bd_usuarios != null)
                    	   bd_usuarios.close();
                       if (bd != null)
                    	   bd.close();
                       setResult(RESULT_OK);
       				   System.exit(0);
                   }
               })
               .setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener()
               {
                   public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id)
                   {
                        dialog.cancel();
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    
	/**
     * Comprueba los permisos requeridos por la aplicación.
     */
    private void comprobar_permisos()
    {
        // The missing permissions go out in one request with request code 0, because a request
        // made while another is pending is dropped. Normal permissions such as INTERNET,
        // ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE are granted at install, so only the
        // dangerous ones can prompt.
        List<String> permisos = new ArrayList<String>();
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
        	permisos.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
        	permisos.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED)
        	permisos.add(Manifest.permission.INTERNET);
        if (checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED)
        	permisos.add(Manifest.permission.ACCESS_NETWORK_STATE);
        if (checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_DENIED)
        	permisos.add(Manifest.permission.ACCESS_WIFI_STATE);
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
            permisos.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
            permisos.add(Manifest.permission.READ_PHONE_STATE);
        // toArray with an empty array returns a String[] sized to the list. Three missing
        // permissions, for example, give one request with three entries.
        if (!permisos.isEmpty())
            requestPermissions(permisos.toArray(new String[0]), 0);
    }

    /**
     * Configura la ruta donde se buscan las imagenes.
     */
	private void configura_path_imagenes()
	{
       	// Comprobamos si SDCard esta montada.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{   	
            // The folders are Pictures/codigos and Pictures/codigos/alergenos. mkdir creates only
            // the last level, so the allergen folder is made only when codigos already exists. The
            // paths are switched even if creation fails, and each ends with a slash so file names
            // can be appended.
            File mediaStorageDir_imagenes = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/codigos");
            File mediaStorageDir_imagenes_alergenos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/codigos/alergenos");

            if (!mediaStorageDir_imagenes.exists() && mediaStorageDir_imagenes.mkdir())
     		{
                Toast.makeText(getApplicationContext(), "Carpeta creada : " + mediaStorageDir_imagenes.getAbsolutePath(), Toast.LENGTH_SHORT).show();               	
     		}
            path_imagenes = mediaStorageDir_imagenes.getAbsolutePath() + "/";

            if (!mediaStorageDir_imagenes_alergenos.exists() && mediaStorageDir_imagenes_alergenos.mkdir())
     		{
                Toast.makeText(getApplicationContext(), "Carpeta creada : " + mediaStorageDir_imagenes_alergenos.getAbsolutePath(), Toast.LENGTH_SHORT).show();               	
     		}
            path_imagenes_alergenos = mediaStorageDir_imagenes_alergenos.getAbsolutePath() + "/";
		}
	}

	/**
     * Crea el directorio donde se buscarán las imagenes y selecciona todas las
     * imagenes y las mueve al directorio donde se buscarán.
     */
    private void crear_directorio_imagenes()
   	{
        // Comprobamos si la SDCard esta montada.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
        	// Obtenemos el path del directorio padre de las imágenes y 
        	// los path de los directorios de las imágenes.
        	String path_directorio = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
			// mkdirs below also creates missing parents, so each folder is made in one step. The
			// allergen subfolder is only attempted once the parent exists.
			final String directorio_padre = path_directorio + "/codigos";
	        File directorio_imagenes = new File(directorio_padre);
	        File directorio_imagenes_alergenos = new File(directorio_padre + "/alergenos");

			// Creamos el directorio de las imágenes si no existe.
	        if (!directorio_imagenes.exists() &&
	        		!directorio_imagenes.mkdirs())
	        {
                Log.e("Crear directorio", "Error: no se ha podido crear el directorio de imágenes.");
	        }
			// Creamos el directorio de las imágenes de alérgenos si no existe.
	        if (directorio_imagenes.exists() &&
	        		(!directorio_imagenes_alergenos.exists()) &&
	        			!directorio_imagenes_alergenos.mkdirs())
	        {
                Log.e("Crear subdirectorio", "Error: no se ha podido crear el directorio de imágenes de aleérgenos.");
	        }

	        if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
                Log.d("logcat","El almacenamiento externo esta disponible :)");
            }
            else
            {
                Log.e("logcat","El almacenamiento externo no esta disponible :(");
            }

			// Ahora buscamos todos los ficheros de imagen del directorio
			// y si son ficheros de imagen los movemos al directorio de imágenes.
			File[] ficheros = new File(path_imagenes).listFiles(new ImageFileFilter());
			// Called from onCreate, path_imagenes still holds the internal default here. listFiles
			// returns null when the folder is missing or unreadable, and the loop condition covers
			// that case.
			for (int i = 0; ficheros != null && i < ficheros.length; i++)
			{
				// Folders are skipped, and each image is moved into the matching Pictures folder
				// with a toast per file.
				if (!(new File(path_imagenes + ficheros[i].getName())).isDirectory())
				{
                    Toast.makeText(getApplicationContext(), "Moviendo fichero de imagen: " + ficheros[i].getName(), Toast.LENGTH_SHORT).show();
                    Funciones.mover_fichero( 
							path_imagenes + "/" + ficheros[i].getName(),
							directorio_imagenes + "/" + ficheros[i].getName(), this);
				}
			}

            // The same move for the allergen images of the internal default allergen folder.
            ficheros = new File(path_imagenes_alergenos).listFiles(new ImageFileFilter());
            for (int i = 0; ficheros != null && i < ficheros.length; i++)
            {
                if (!(new File(path_imagenes_alergenos + ficheros[i].getName())).isDirectory())
                {
                    Toast.makeText(getApplicationContext(), "Moviendo fichero de imagen: " + ficheros[i].getName(), Toast.LENGTH_SHORT).show();
                    Funciones.mover_fichero(
                            path_imagenes_alergenos + "/" + ficheros[i].getName(),
                            directorio_imagenes_alergenos + "/" + ficheros[i].getName(), this);
                }
            }
        }
   	}

	/**
	 * Loads the editing panel views, snapshots their values, enables or disables them and attaches
	 * every panel handler again. It is called with true when a grid row with a price is chosen,
	 * and with false after saving, cancelling, filtering or reloading the grid.
	 */
	private void activar_editar_codigo(boolean activar)
	{
		// Reset on every call, so a price typed through the popup only counts until the panel is
		// switched on or off again.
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
		// The snapshot goes into datos_linea. It also stays in the local linea that the cancel
		// handler captures, so cancel restores the values from the most recent activation.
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
		
		// The price is enabled with the other fields, but its input type stops the keyboard. Only
		// the popup and the tariff list change it.
		edita_precio.setEnabled(activar);
		// With no input type the soft keyboard stays closed, so the price changes only through
		// the popup.
		edita_precio.setInputType(InputType.TYPE_NULL);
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
		// The sample checkbox needs active editing and a free-unit field that is not exactly "0".
		// An empty field counts as non-zero and enables it.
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

		// Only ACTION_DOWN opens the popup, and returning false lets the field handle the touch
		// too. A disabled field never opens it.
		edita_precio.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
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
	                	// Reads codigos at its current row, which the grid click moved to the
	                	// chosen code.
	                	precio_clave_codigo.setText(codigos.getString(codigos.getColumnIndex("cod_numcod")));
	                	TextView precio_nombre_codigo=(TextView)layout.findViewById(R.id.precio_nombre_codigo);
	                	precio_nombre_codigo.setText(codigos.getString(codigos.getColumnIndex("cod_nomcod")));
	                	final EditText edt_precio_codigo=(EditText)layout.findViewById(R.id.precio_codigo);
	                	edt_precio_codigo.setText(edita_precio.getText());
	                	btn_aceptar_precio.setOnClickListener(new OnClickListener() {						
							@Override
							public void onClick(View v) {
								// Only accepting marks the price as modified. Cancelling leaves
								// both the field and the flag as they were.
								edita_precio.setText(edt_precio_codigo.getText());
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
	                	// Resized after it is shown to 540 × 300 units scaled by density and 1.25.
	                	// Density 2.0, for example, gives 1350 × 750 px.
	                	pw.update(0,0,(int)(densidad*540*1.25),(int)(densidad*300*1.25));
	                }
				return false;
			}
		});
		
		// Selecting all on touch makes the next key replace the number instead of appending to it.
		// The same handler is set on each quantity and discount field below.
		edita_CA.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event) {			
				EditText entrada=(EditText) v;
				entrada.selectAll();
				return false;
			}
		});
		
		// This watcher has empty bodies and changes nothing.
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
				// Checked both before and after the change. afterTextChanged sees the final text,
				// so the checkbox ends up enabled unless the field reads exactly "0".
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
				// Opens the tariffs of the selected code. Accepting one writes its price into the
				// price field.
				obtener_pantalla_tarifas_codigo(arg0);				
			}
			
		});
        btn_foto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Photo popup over the order grid's codigos_temp cursor, at the selected code's
				// position.
				obtener_pantalla_foto_codigo("codigos_temp");				
			}
		});

		btn_aceptar_codigo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Values are read again when accepting. Empty fields become "0", except the
				// comment at index 9.
				String linea[]={edita_precio.getText().toString(),
						edita_CA.getText().toString(),edita_UA.getText().toString(),
						edita_CB.getText().toString(),edita_UB.getText().toString(),
						edita_CAB.getText().toString(),edita_UAB.getText().toString(),
						edita_CSC.getText().toString(),edita_USC.getText().toString(),
						edita_comentario.getText().toString(),
						edita_dtoa.getText().toString(),edita_dtob.getText().toString(),
						check_muestra.isChecked()?"1":"0"};
				for (int i=0;i<=12;i++)
				{
					if (i!=9)
						linea[i]=(linea[i].compareTo("")==0)?"0":linea[i];
				}

                // True when any of the eight quantity fields is not "0". When false nothing is
                // saved and only the keyboard is hidden.
                boolean hayDatos = comprobar_hay_datos_linea();

				Cursor cursor_codigo=bd.obtener_datos_codigo(get_subclave_codigo());
				// Units per box of the selected code. The cursor is closed right away.
				int UNIxCAJA=cursor_codigo.getInt(cursor_codigo.getColumnIndex("cod_unicaj"));
				cursor_codigo.close();

				// Quantities must be whole numbers: text such as "1.5" or a negative sign read as
				// a dash makes parseInt throw here.
				int CAfinal=Integer.parseInt(linea[1]);
				int CBfinal=Integer.parseInt(linea[3]);
				int CABfinal=Integer.parseInt(linea[5]);
				int CSCfinal=Integer.parseInt(linea[7]);
				int UAfinal=Integer.parseInt(linea[2]);
				int UBfinal=Integer.parseInt(linea[4]);
				int UABfinal=Integer.parseInt(linea[6]);
				int USCfinal=Integer.parseInt(linea[8]);
				// True when any box count is positive. The next lines also set it when a unit
				// count reaches a full box. With 0 units per box, the first test always holds and
				// the division uses 1, so any positive unit count counts; 0 per box and 3 units
				// gives true.
				boolean existe_caja=(CAfinal>0)||(CBfinal>0)||(CABfinal>0)||(CSCfinal>0)?true:false;
				// las unidades que completan una caja pasan a contarse como cajas
				existe_caja=(UAfinal>=UNIxCAJA)&&(UAfinal/(UNIxCAJA==0?1:UNIxCAJA)>=1)?true:existe_caja;
				existe_caja=(UBfinal>=UNIxCAJA)&&(UBfinal/(UNIxCAJA==0?1:UNIxCAJA)>=1)?true:existe_caja;
				existe_caja=(UABfinal>=UNIxCAJA)&&(UABfinal/(UNIxCAJA==0?1:UNIxCAJA)>=1)?true:existe_caja;
				existe_caja=(USCfinal>=UNIxCAJA)&&(USCfinal/(UNIxCAJA==0?1:UNIxCAJA)>=1)?true:existe_caja;
				// Full boxes move from units to boxes: 12 per box and 30 units give 2 more boxes
				// and 6 units. A 0 per box becomes 1 in the first block that runs and stays 1 for
				// the later fields, so every unit then becomes a box.
				if (UAfinal>=UNIxCAJA)
				{
					UNIxCAJA=(UNIxCAJA==0)?1:UNIxCAJA;
					int cajas=UAfinal/UNIxCAJA;
					if (cajas>=1)
					{
						CAfinal+=cajas;
						UAfinal-=(UNIxCAJA*cajas);
					}
				}
				if (UBfinal>=UNIxCAJA)
				{
					UNIxCAJA=(UNIxCAJA==0)?1:UNIxCAJA;
					int cajas=UBfinal/UNIxCAJA;
					if (cajas>=1)
					{
						CBfinal+=cajas;
						UBfinal-=(UNIxCAJA*cajas);
					}
				}
				if (UABfinal>=UNIxCAJA)
				{
					UNIxCAJA=(UNIxCAJA==0)?1:UNIxCAJA;
					int cajas=UABfinal/UNIxCAJA;
					if (cajas>=1)
					{
						CABfinal+=cajas;
						UABfinal-=(UNIxCAJA*cajas);
					}
				}
				if (USCfinal>=UNIxCAJA)
				{
					UNIxCAJA=(UNIxCAJA==0)?1:UNIxCAJA;
					int cajas=USCfinal/UNIxCAJA;
					if (cajas>=1)
					{
						CSCfinal+=cajas;
						USCfinal-=(UNIxCAJA*cajas);
					}
				}
				// Taken after the folding, so units that all became boxes write no unit line.
				boolean existe_unidad=(UAfinal>0)||(UBfinal>0)||(UABfinal>0)||(USCfinal>0);

                Gestor_DB.CodigoPrecio precios;
                // Box and unit price ranges for this code and client. The invalid-price messages
                // use them below.
                precios=bd.buscar_precio_codigo(get_subclave_codigo(),get_subclave_cliente());

                if (hayDatos) {
                    if (existe_caja) {

                        // The box line is validated against the box range. An invalid price saves
                        // no box line and shows the allowed range instead.
                        boolean validar=validar_precio_codigo(Double.valueOf(linea[0]), get_subclave_codigo(),get_subclave_cliente(),true);
                        if (validar){
                            ContentValues contentvalues=new ContentValues();
                            // Without a popup edit the box line stores the client's box price, not
                            // the field text, which shows the unit price.
                            if (precio_modificado==false)
                                contentvalues.put("ped_precio",precios.caja.rango.precio);
                            else
                                contentvalues.put("ped_precio",Double.parseDouble(linea[0]));
                            // The box line carries only box counts. Any leftover units are written
                            // by the unit line further down.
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
                            contentvalues.put("ped_dtoa",Integer.parseInt(linea[10]));
                            contentvalues.put("ped_dtob",Integer.parseInt(linea[11]));
                            contentvalues.put("ped_muestr",Integer.parseInt(linea[12]));
                            // codigos_temp is updated only when the order line was stored.
                            boolean inserta_codigo=bd.insertar_codigo_en_pedido(get_subclave_cliente(), get_subclave_codigo(), contentvalues);
                            if (inserta_codigo){
                                ContentValues valorestemporal=new ContentValues();
                                if (precio_modificado==false)
                                    valorestemporal.put("precio",precios.caja.rango.precio);
                                else
                                    valorestemporal.put("precio",Double.parseDouble(linea[0]));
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
                                // The update below matches only a row of this code that has boxes.
                                // duplicar_linea_codigos_temp runs first when
                                // existe_codigo_en_codigos_temp(…, true) is false, so one code can
                                // hold both a box row and a unit row.
                                boolean existe_codigo=bd.existe_codigo_en_codigos_temp(get_subclave_codigo(),true);
                                if (!existe_codigo)
                                    //duplica todos los datos del código en la tabla codigos_temp
                                    bd.duplicar_linea_codigos_temp(get_subclave_codigo());
                                //actualiza con los nuevos valores la cajas y unidades del código
                                String where="cod_subclave="+get_subclave_codigo();
                                where+=" AND (cajasA>0 OR cajasB>0 OR cajasAB>0 OR cajasSC>0)";
                                long registros=bd.update("codigos_temp",
                                        valorestemporal,where);
                                // Exactly one row is expected. Any other count is shown in a
                                // toast, but nothing is undone.
                                if (registros!=1){
                                    Funciones.mostrar_mensaje(getBaseContext(), "Filas actualizadas: "+registros);
                                }
                            }
                            // validar_precio_codigo sets error_precio only when the agent may
                            // change prices and the price is outside the range. The line is saved
                            // anyway, and a warning names the code, the range, the typed price and
                            // the difference to two decimals.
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
                            // Shown when validation fails: the template's {a} and {b} become the
                            // box minimum and maximum, and nothing is saved for boxes.
                            texto=getResources().getText(R.string.precio_entre_a_b).toString();
                            texto=texto.replace("{a}", String.valueOf(precios.caja.rango.precio_minimo));
                            texto=texto.replace("{b}", String.valueOf(precios.caja.rango.precio_maximo));
                            mostrar_dialogo("Info", texto, "I");
                        }
                    }
                    if (existe_unidad) {
                        // The unit line always stores the typed price and also writes it to
                        // cod_precio of the unit row.
                        boolean validar=validar_precio_codigo(Double.valueOf(linea[0]), get_subclave_codigo(),get_subclave_cliente(),false);
                        if (validar){
                            ContentValues contentvalues=new ContentValues();
                            contentvalues.put("ped_precio",Double.parseDouble(linea[0]));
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
                                valorestemporal.put("precio",Double.parseDouble(linea[0]));
                                valorestemporal.put("cod_precio",Double.parseDouble(linea[0]));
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
                                // The unit row is the code's row with every box count at 0.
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

                    // Shown after saving, as a check that the row loaded into the panel is the one
                    // being saved.
                    if (get_subclave_codigo()!=subclave_codigo_temp){
                        String texto="Error, el código que estamos editando es diferente al código seleccionado.\nSubclave código seleccionado: {a},\nSubclave código editado: {b}\nAvisar a Empresa Ejemplo: 555010203";
                        texto=texto.replace("{a}",String.valueOf(get_subclave_codigo()));
                        texto=texto.replace("{b}",String.valueOf(subclave_codigo_temp));
                        mostrar_dialogo("Error", texto, "E");
                    }
                    String clientePedido=clientes.getString(clientes.getColumnIndex("cli_nom"));
                    // Reloads the grid keeping the filter and position, clears the panel and
                    // disables it. The last call also takes a new snapshot of the cleared fields.
                    cargar_pedidos(clientePedido,true);

                    poner_a_cero_linea();
                    activar_editar_codigo(false);
                }

				// Hides the keyboard for the pressed button's window, whether or not anything was
				// saved.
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
				// integer at that point. The update matches the row that was edited: the box row
				// when the snapshot has boxes, else the unit row.
				contentvalues.put("precio",Double.parseDouble(linea[0]));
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
				// The same box-or-unit row choice as on accept, made from the snapshot's box
				// counts at indices 1, 3, 5 and 7.
				String where="cod_subclave="+get_subclave_codigo();
				where+=(Integer.parseInt(linea[1])>0||Integer.parseInt(linea[3])>0||Integer.parseInt(linea[5])>0||Integer.parseInt(linea[7])>0)?
						" AND (cajasA>0 OR cajasB>0 OR cajasAB>0 OR cajasSC>0)":" AND cajasA=0 AND cajasB=0 AND cajasAB=0 AND cajasSC=0";
				long registros=bd.update("codigos_temp",
						contentvalues,where);
				if (registros!=1){
					Funciones.mostrar_mensaje(getBaseContext(), "Filas actualizadas: "+registros);
				}
				String clientePedido=clientes.getString(clientes.getColumnIndex("cli_nom"));
                // Reload, clear and disable, as after an accept.
                cargar_pedidos(clientePedido, true);
				poner_a_cero_linea();
				activar_editar_codigo(false);
			}
		});
		// Adds 1 to whichever field has focus. "0" is put in front so an empty field parses: ""
		// becomes "0", giving 1, and "12" becomes "012", giving 13.
		btn_incrementar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only the focused field changes, by 1. An empty field counts as 0.
				if (edita_CA.isFocused()) 
					edita_CA.setText(String.valueOf(Integer.parseInt("0"+edita_CA.getText().toString())+1));
				if (edita_UA.isFocused())
					edita_UA.setText(String.valueOf(Integer.parseInt("0"+edita_UA.getText().toString())+1));
				if (edita_CB.isFocused())
					edita_CB.setText(String.valueOf(Integer.parseInt("0"+edita_CB.getText().toString())+1));
				if (edita_UB.isFocused())
					edita_UB.setText(String.valueOf(Integer.parseInt("0"+edita_UB.getText().toString())+1));
				if (edita_CAB.isFocused())
					edita_CAB.setText(String.valueOf(Integer.parseInt("0"+edita_CAB.getText().toString())+1));
				if (edita_UAB.isFocused())
					edita_UAB.setText(String.valueOf(Integer.parseInt("0"+edita_UAB.getText().toString())+1));
				if (edita_CSC.isFocused())
					edita_CSC.setText(String.valueOf(Integer.parseInt("0"+edita_CSC.getText().toString())+1));
				if (edita_USC.isFocused())
					edita_USC.setText(String.valueOf(Integer.parseInt("0"+edita_USC.getText().toString())+1));
				if (edita_dtoa.isFocused())
					edita_dtoa.setText(String.valueOf(Integer.parseInt("0"+edita_dtoa.getText().toString())+1));
				if (edita_dtob.isFocused())
					edita_dtob.setText(String.valueOf(Integer.parseInt("0"+edita_dtob.getText().toString())+1));
			}
		});
		// Subtracts 1 from the focused field but never goes below 0. Neither button changes the
		// price field.
		btn_decrementar.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				if (edita_CA.isFocused() && Integer.parseInt("0"+edita_CA.getText().toString())>0)
					edita_CA.setText(String.valueOf(Integer.parseInt("0"+edita_CA.getText().toString())-1));
				if (edita_UA.isFocused() && Integer.parseInt("0"+edita_UA.getText().toString())>0)
					edita_UA.setText(String.valueOf(Integer.parseInt("0"+edita_UA.getText().toString())-1));
				if (edita_CB.isFocused() && Integer.parseInt("0"+edita_CB.getText().toString())>0)
					edita_CB.setText(String.valueOf(Integer.parseInt("0"+edita_CB.getText().toString())-1));
				if (edita_UB.isFocused() && Integer.parseInt("0"+edita_UB.getText().toString())>0)
					edita_UB.setText(String.valueOf(Integer.parseInt("0"+edita_UB.getText().toString())-1));
				if (edita_CAB.isFocused() && Integer.parseInt("0"+edita_CAB.getText().toString())>0)
					edita_CAB.setText(String.valueOf(Integer.parseInt("0"+edita_CAB.getText().toString())-1));
				if (edita_UAB.isFocused() && Integer.parseInt("0"+edita_UAB.getText().toString())>0)
					edita_UAB.setText(String.valueOf(Integer.parseInt("0"+edita_UAB.getText().toString())-1));
				if (edita_CSC.isFocused() && Integer.parseInt("0"+edita_CSC.getText().toString())>0)
					edita_CSC.setText(String.valueOf(Integer.parseInt("0"+edita_CSC.getText().toString())-1));
				if (edita_USC.isFocused() && Integer.parseInt("0"+edita_USC.getText().toString())>0)
					edita_USC.setText(String.valueOf(Integer.parseInt("0"+edita_USC.getText().toString())-1));
				if (edita_dtoa.isFocused() && Integer.parseInt("0"+edita_dtoa.getText().toString())>0)
					edita_dtoa.setText(String.valueOf(Integer.parseInt("0"+edita_dtoa.getText().toString())-1));	
				if (edita_dtob.isFocused() && Integer.parseInt("0"+edita_dtob.getText().toString())>0)
					edita_dtob.setText(String.valueOf(Integer.parseInt("0"+edita_dtob.getText().toString())-1));							
			}
		});
	}

    /**
     * Searches codes by text and shows the results in a grid, from which one can be added to the
     * current client's order or viewed with its photo. A null result shows a message and keeps the
     * screen on show.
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
            if (codigos != null) { stopManagingCursor(codigos); codigos.close(); } // Forzar liberación del cursor de "codigos"
            // The activity manages the new results in place of the closed grid cursor.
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
            // Six result columns mapped to six grid cells in the same order.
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
            // The adapter gets the database, the client and the price visibility before it is
            // attached, since it prices rows as they are bound.
            nc_cursor_adapter.gestor = bd;
            nc_cursor_adapter.subclave_cliente = get_subclave_cliente();
            nc_cursor_adapter.mostrar_precios = mostrar_precio_productos();

            grid_nuevo_codigo = (GridView) findViewById(R.id.grid_nuevo_codigo);
            txt_cod = (TextView) findViewById(R.id.txt_nuevo_codigo);

            // On wide, dense screens the grid height comes from the screen height: 1280 px wide at
            // density 2.0 and 1200 px high gives 1200 − 470 = 730 px.
            if(ancho_pantalla >= 1280 && densidad >= 1.5)
            {
                ViewGroup.LayoutParams params;

                params = grid_nuevo_codigo.getLayoutParams();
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

                    // Stores the clicked position for the photo popup and shows the name. nc stays
                    // on that row for the accept button.
                    nc.moveToPosition(position);
                    nom_codigo = nc.getString(nc.getColumnIndex("cod_nomcod"));
                    set_posicion_codigo_nuevo(position);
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
                        // When scrolling stops or flings, the name label is cleared; nc keeps its
                        // row.
                        absListView.setBackgroundResource(0);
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

                    // The code is read from nc's current row, the one last clicked.
                    long cod_subclave = nc.getLong(nc.getColumnIndex("cod_subclave"));
                    // A unit price of 0 marks the code as unavailable for this client, and it is
                    // then not added.
                    double cod_precio = bd.buscar_precio_pedidos(cod_subclave, get_subclave_cliente(), false);
                    double cod_precio_caja = bd.buscar_precio_caja(cod_subclave, get_subclave_cliente());
                    String cliente_actual = clientes.getString(clientes.getColumnIndex("cli_nom"));

                    // Codes already in the temporary table are not added twice; the order grid is
                    // shown again instead.
                    if(bd.existe_codigo_en_codigos_temp(cod_subclave))
                    {
                        // El código ya está en el pedido: buscar su línea y volver a pedidos
                        bd.buscar_linea_pedido(cod_subclave);
                        cargar_pedidos(cliente_actual, true);
                    }
                    else
                    {
                        if(cod_precio != 0)
                        {
                            tarifas_cliente = bd.obtener_tarifas_cliente(get_subclave_cliente());

                            // _id and cod_subclave both hold the code id, so the order grid's
                            // click id is the code id.
                            values.put("_id", cod_subclave);
                            values.put("cod_subclave", cod_subclave);
                            values.put("cod_numcod", nc.getString(nc.getColumnIndex("cod_numcod")));
                            values.put("cod_nomcod", nc.getString(nc.getColumnIndex("cod_nomcod")));
                            values.put("cod_precio", cod_precio);
                            values.put("precio", cod_precio);
                            values.put("precio_caja", cod_precio_caja);
                            values.put("cod_tipuni", nc.getString(nc.getColumnIndex("cod_tipuni")));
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
                            // The promotion is looked up with the client's first tariff, trimmed.
                            values.put("promocio", bd.buscar_promociones(cod_subclave, tarifas_cliente[0].trim()));
                            bd.inserta("codigos_temp", values);

                            // Back to the order grid, keeping its format, where the new
                            // zero-quantity row appears.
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
     * Asks for confirmation, then closes the data handle and deletes the data file by its fixed
     * path. The handle stays closed afterwards.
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
                        if(bd != null)
                            bd.close();

                        File fichero;
                        boolean borrado_ok;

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
     * Deletes the selected client's pending order after confirmation. With no client selected only
     * a message is shown. The prompt uses the name at the clientes cursor's current row.
     */
    private void borrar_pedido_cliente()
    {
        long subclave_cliente;
        final AlertDialog.Builder builder;
        String nom_cliente;

        subclave_cliente = get_subclave_cliente();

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
                            bd.borrar_pedido_cliente(get_subclave_cliente());
                            // The main screen is rebuilt so the client colours reflect the
                            // deletion.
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
     * Deletes every pending order after confirmation and rebuilds the main screen.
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
     * Opens the password change screen only when the users database opens. The old password must
     * pass comprobar_usuario, and the two new entries must match exactly, case included.
     */
    private void cambiar_password()
    {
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
     * Reloads the client list for a route and filter and replaces the clientes cursor. A null
     * result shows a message and leaves the old list on screen. It also binds the list colours,
     * the selection and the long-press behaviour.
     */
    private void cargar_clientes(final String ruta, final String patron, boolean ver_pendientes)
    {
        Cursor cursor;

        set_ruta(ruta);

        cursor = bd.obtener_clientes(ruta, patron, ver_pendientes);
        // The field is replaced before the null check, so clientes is null afterwards when the
        // query returns nothing.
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

            startManagingCursor(clientes);

            // The name goes to lista1 and the pending column to lista0 of each row.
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
                    // Up to three database checks can run for each bound cell; the first one that
                    // applies decides.
                    subclave_cliente = cursor.getLong(cursor.getColumnIndex("_id"));
                    vista_texto = (TextView) view;

                    // Name cell: green when the client has pending orders, otherwise amber when it
                    // has pending lines.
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
                        // The pending column shows "(P)" when the client has pending codes.
                        vista_texto.setText("(P)");
                    }
                    else
                    {
                        // Otherwise the background is cleared, since list rows are reused, and
                        // false lets the adapter bind the text as usual.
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

                    // A long press selects the client and opens its order, unless the client is in
                    // the cash list.
                    set_subclave_cliente(id);

                    if(es_cliente_contado(id))
                    {
                        Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.cliente_bloqueado).toString());
                    }
                    else
                    {
                        cliente_actual = clientes.getString(clientes.getColumnIndex("cli_nom"));
                        getWindow().setTitle(getResources().getText(R.string.app_name) + " - " + cliente_actual);
                        // Opened without keeping the format, so the payment and risk checks in
                        // cargar_pedidos run first.
                        cargar_pedidos(cliente_actual, false);
                    }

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
                    // A plain click only selects the client: the title shows the name, and the
                    // menu actions then act on this client.
                    cliente_actual = clientes.getString(clientes.getColumnIndex("cli_nom"));
                    getWindow().setTitle(getResources().getText(R.string.app_name) + " - " + cliente_actual);
                }
            });

            lst_clientes.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    // When a scroll ends or flings, the chosen client is dropped and the title
                    // reset.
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

            // Looked up again in the same layout before the adapter is set; the listeners above
            // belong to the same view.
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

    // Carga los códigos del catálogo o una alguna clave concreta
    private void cargar_codigos_catalogo(String codigo_catalogo) {
        // Loads the catalogue codes that match the filter, with "" loading all of them. A null
        // result shows a message and keeps the old grid. The view binder below draws the photos
        // and allergen images.
        codigos_catalogo = bd.obtener_codigos_catalogo(codigo_catalogo);

        // Fourteen columns for the photo, code, name, unit type and ten allergen image slots,
        // matched by position to the view ids below.
        String[] from = {"cod_foto", "cod_numcod", "cod_nomcod", "cod_tipuni", "foto1", "foto2", "foto3", "foto4", "foto5", "foto6", "foto7", "foto8", "foto9", "foto10"};

        if(codigos_catalogo == null){
            Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.no_hay_datos).toString());
            return;
        }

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
                // A click stores the position and shows the code name in the title.
                set_posicion_catalogo(pos);
                String nomcod = codigos_catalogo.getString(codigos_catalogo.getColumnIndex("cod_nomcod")).toUpperCase(spanish);
                getWindow().setTitle(getResources().getText(R.string.app_name) + " - " + nomcod);
            }
        });

        /// Listener para obtener la información del código (p.e. su foto)
        list_codigos_catalogo.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long l) {
                set_posicion_catalogo(position);
                // A long press opens the photo popup over this cursor, and returning true consumes
                // the press.
                obtener_pantalla_foto_codigo("codigos_catalogo");
                return true;
            }
        });


        // Se asigna el adaptador al grid del catálogo
        list_codigos_catalogo.setAdapter(adapter_grid);

        // Returns true when it set the view itself. false leaves the view to the adapter's default
        // binding, as for the text cells.
        adapter_grid.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            boolean cargado = false;

            public boolean setViewValue(View vista, Cursor cursor, int columnIndex) {

                String codigo_foto, nombre_foto;
                int id_objeto;

                cargado = false;
                if (vista.getId() == R.id.catalogo_foto) {
                    // Photo names are lower-cased and looked up in path_imagenes. A missing file,
                    // a folder or an empty name shows the placeholder image.
                    codigo_foto = Funciones.nvl(cursor.getString(cursor.getColumnIndex("cod_foto")), "").toLowerCase(spanish);

                    nombre_foto = path_imagenes + codigo_foto;
                    if (!codigo_foto.isEmpty() && codigo_foto != null && !codigo_foto.equals("null")) {
                        ImageView imagen = (ImageView) vista;
                        File imageFile = new File(nombre_foto);
                        if ((!imageFile.exists()) || ((imageFile.exists()) && (imageFile.isDirectory()))) {
                            imagen.setImageURI(Uri.parse("android.resource://com.talnofen.distribucion/" + R.drawable.no_disponible));
                        } else {
                            imagen.setImageURI(Uri.parse(nombre_foto));
                        }
                    } else {
                        ((ImageView) vista).setImageURI(Uri.parse("android.resource://com.talnofen.distribucion/" + R.drawable.no_disponible));
                    }

                    cargado = true;
                } else {
                    // Obtiene los alérgenos afirmados y negados
                    String si = codigos_catalogo.getString(codigos_catalogo.getColumnIndex("alergenos_si"));
                    String no = codigos_catalogo.getString(codigos_catalogo.getColumnIndex("alergenos_no"));

                    // Si hay algún alérgeno se extrae su imagen
                    if (!(si.isEmpty() && no.isEmpty())) {

                        // An empty si gives no element, so the negated allergens then start at
                        // slot 0.
                        String[] si_array = si.isEmpty() ? new String[0] : si.split(",");
                        // An empty negated list splits into one empty id, which the loop skips.
                        String[] no_array = no.split(",");

                        // Twenty slots, affirmed ids first and negated ones after. More than 20
                        // ids in total would run past the array.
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
                                // When a path with either separator is stored, only the file name
                                // is kept, lower-cased: "dir\Gluten.PNG" becomes "gluten.png". A
                                // bare name keeps its case.
                                if (foto_alergeno.contains("/")) {
                                    foto_alergeno = foto_alergeno.substring(foto_alergeno.lastIndexOf("/") + 1).toLowerCase(spanish);
                                }
                                if (foto_alergeno.contains("\\")) {
                                    foto_alergeno = foto_alergeno.substring(foto_alergeno.lastIndexOf("\\") + 1).toLowerCase(spanish);
                                }
                                // An empty photo name leaves the slot as "", so no image is shown
                                // for it.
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
                                // Negated entries start after the affirmed ones, and an empty
                                // affirmed id still takes its slot.
                                ruta_fotos_alergenos[si_array.length + i] = (foto_alergeno.isEmpty()) ? "" : path_imagenes_alergenos + foto_alergeno;
                                descripcion_fotos_alergenos[si_array.length + i] = (desc_alergeno != null && !desc_alergeno.isEmpty()) ? desc_alergeno : "";
                            }
                        }

                        // Only the first 10 slots have views. Each bound view is matched against
                        // catalogo_alergeno_1 to _10 by resource name, so all slots are rebuilt
                        // for every allergen view of a row.
                        for (int i = 0; i < 10; i++) {
                            id_objeto = getResources().getIdentifier("catalogo_alergeno_" + (i + 1), "id", getPackageName());
                            if (vista.getId() == id_objeto && !ruta_fotos_alergenos[i].isEmpty()) {
                                ImageView imagen = (ImageView) vista;
                                File imageFile = new File(ruta_fotos_alergenos[i]);
                                if ((!imageFile.exists()) || ((imageFile.exists()) && (imageFile.isDirectory()))) {
                                    imagen.setImageURI(Uri.parse("android.resource://com.talnofen.distribucion/" + R.drawable.no_disponible));
                                } else {
                                    imagen.setImageURI(Uri.parse(ruta_fotos_alergenos[i]));
                                }

                                final String descripcion = descripcion_fotos_alergenos[i];
                                // Slots below the affirmed count get the "contains" title; later
                                // slots get the other one.
                                final int titulo = i < si_array.length ? R.string.catalogo_txt_alergenos_si : R.string.catalogo_txt_alergenos_no;
                                imagen.setContentDescription(descripcion_fotos_alergenos[i]);
                                imagen.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mostrar_dialogo(getResources().getText(titulo).toString(), descripcion, "I");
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
    private void cargar_pedidos(String cliente_actual, boolean mantiene_formato) {

        // Shows a client's order grid. On a fresh entry (mantiene_formato false) it first checks
        // overdue payments and credit risk, which can block the client, and resets the filter and
        // position. With true it reloads and keeps both.
        if (!mantiene_formato) {

            // Se obtienen los datos del cliente para saber el riesgo máximo que puede tener y la fecha del primer vencimiento
            // En caso de que la fecha del primer vencimiento supere la fecha actual entonces el cliente se encuentra bloqueado
            Cursor cursor_datos_cliente = bd.obtener_datos_cliente(get_subclave_cliente());
            // Payment terms, allowed days past the first due date, and maximum risk, all read from
            // the client record.
            String forma_pago = cursor_datos_cliente.getString(cursor_datos_cliente.getColumnIndex("cond_cobro"));
            int margen_dias_cobros = cursor_datos_cliente.getInt(cursor_datos_cliente.getColumnIndex("lim_diafra"));
            double riesgo_maximo_cliente = cursor_datos_cliente.getDouble(cursor_datos_cliente.getColumnIndex("risc"));
            cursor_datos_cliente.close();
            Date fecha = new Date();
            // Due date as a yyyy-MM-dd string. If it does not parse, the date checks are only
            // logged and skipped.
            String primer_vencimiento_cliente = bd.obtener_dia_primer_vencimiento_cliente(get_subclave_cliente());
            SimpleDateFormat formato_bd = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat formato_usuario = new SimpleDateFormat("dd-MM-yyyy");

            if (margen_dias_cobros > 0) { // Hay margen de días permitidos para cliente y se compara el primer vencimiento incrementado
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(formato_bd.parse(primer_vencimiento_cliente));
                    Date fecha_primer_vencimiento = new Date(cal.getTimeInMillis());
                  // Se incrementan los días de margen
                    cal.add(Calendar.DATE, margen_dias_cobros + 1); // Se suma un día ya que se habla de días enteros
                     // Fecha de bloqueo del cliente según el primer vencimiento y el margen de días
                    Date fecha_bloqueo = new Date(cal.getTimeInMillis());

                    // Block date = first due date at midnight + margin + 1 day. With a 10-day
                    // margin the client is blocked from the start of day 11 after the due date. A
                    // block returns before the order screen is shown.
                    if(fecha_bloqueo.compareTo(fecha) < 0) { // Ya se ha superado la fecha de bloqueo y por tanto nos encontramos con el cliente bloqueado
                        String detalle;
                        detalle = "Se ha superado el límite máximo de días de cobros pendientes:\n";
                        detalle += "  - Día del primer vencimiento no pagado: " + formato_usuario.format(fecha_primer_vencimiento);
                        detalle += "\n  - Máximo de días permitidos desde el primer vencimiento: " + String.valueOf(margen_dias_cobros);

                        mostrar_dialogo("Cliente bloqueado", detalle, "E");

                        return; //la creación del pedido se aborta
                    }
                    // Past the due date but not past the block date: only a warning, and the order
                    // still opens.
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
                    // Without a margin, an overdue first due date only gives a warning.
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

            // A non-zero risk limit blocks the order when pending payments exceed it; a limit of
            // 500 with 620.40 pending blocks. A zero limit opens the pending-payments popup
            // instead.
            if(riesgo_maximo_cliente != 0) { // Se tiene un riesgo máximo, hay que comprobar que no se ha superado.
                double suma_cobros_pendientes = bd.obtener_total_cobros_pendientes(get_subclave_cliente());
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

        // Reset here; cargar_grid_pedidos then sets it from the database.
        num_lineas = 0;

        if (!mantiene_formato) {
            tipo_datos_pedido = 0; // Inicialmente el adaptador_pedidos muestra todo
        }

        // The order layout replaces the layout on show. The panel is then disabled, which also
        // snapshots its starting values.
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

        // The grid is loaded before the filter radios are checked and before the filter listener
        // exists.
        cargar_grid_pedidos(mantiene_formato, tipo_datos_pedido, posicion_linea_pedido);

        // Listener para el botón aceptar
        btn_aceptar_pedido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an order with pending lines can move on to the save screen.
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
                // Searches codes by the typed text and opens the new-code screen.
                añadir_nuevo_codigo(edt_nuevo_codigo.getText().toString());
            }
        });

        // The kept filter is checked before the listener is attached: the grid above already
        // shows it, and the listener would reload it and drop the kept line position.
        switch (tipo_datos_pedido) {
            // performClick checks the radio for the kept filter without a reload, since no
            // listener is attached yet.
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

        RadioGroup rg_tipo_codigos = (RadioGroup) findViewById(R.id.rg_tipo_codigos);
        rg_tipo_codigos.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // rd_pendientes sets the filter and falls through to the default reload. Any other
                // id reloads with the filter on show.
                switch (checkedId) {
                    case R.id.rd_pedidos:
                        tipo_datos_pedido = 1; 				// Muestra las líneas con cantidad (pedidos)
                        cargar_grid_pedidos(true, tipo_datos_pedido, -1);
                        break;

                    case R.id.rd_pendientes:
                        tipo_datos_pedido = 2; 				// Muestra las líneas pendientes de pedir = es un 0
                    default:
                        cargar_grid_pedidos(true, tipo_datos_pedido, -1);
                        break;

                    case R.id.rd_todos:
                        tipo_datos_pedido = 0; 				// Muestra todos los datos
                        cargar_grid_pedidos(true, tipo_datos_pedido, -1);
                        break;
                }

                // Any filter change resets the position and selection and disables the panel.
                posicion_linea_pedido = 0;
                txt_codigo = (TextView) findViewById(R.id.codigo_seleccionado);
                txt_codigo.setText("");
                poner_a_cero_linea();
                activar_editar_codigo(false);
            }
        });


        // Listener para el botón de la comparativa de pedidos
        btn_comparativa_pedidos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obtener_pantalla_comparativa();
            }
        });
    }

	//-----------------------------------------------------------------
	
		private void cargar_grid_pedidos (boolean mantiene_formato, int tipo_datos,
				int posicion_inicial) {
			
			// Creamos el cursor con todo el pedido
			if (!mantiene_formato) {
				// Loads the order grid for the current client. With mantiene_formato false it is
				// built from the client's codes; with true the temporary codes are reloaded with
				// the tipo_datos filter. A posicion_inicial above 0 checks that row and enables
				// editing.
				Cursor solo_codigos_cliente = bd.obtener_codigos_cliente(get_subclave_cliente());
				startManagingCursor(solo_codigos_cliente);
				// Two cursors over the same data: codigos backs the grid and codigos_temp the
				// photo popup, so moving one does not move the other.
				codigos = bd.temp_codigos(solo_codigos_cliente, get_subclave_cliente());
				codigos_temp = bd.temp_codigos(solo_codigos_cliente, get_subclave_cliente());
				// The activity stops managing it before it is closed, or coming back to the app
				// would requery a closed cursor.
				if (solo_codigos_cliente != null) { stopManagingCursor(solo_codigos_cliente); solo_codigos_cliente.close(); }
			} else {
				// Reload path: temporary codes filtered by tipo_datos (0 all, 1 ordered, 2
				// pending).
				codigos = bd.obtener_codigos_temporales(get_subclave_cliente(), tipo_datos);
				codigos_temp = bd.obtener_codigos_temporales(get_subclave_cliente(), tipo_datos);
			}
				
			// The line count is shown even when the grid cursor turns out to be null.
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
				// Seventeen columns mapped by position to campo1 to campo17 of the row layout.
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
				// The adapter hides or shows prices according to the client and agent settings.
				codigos_adaptador.mostrar_precios = mostrar_precio;
				
				grid_codigos.setAdapter(codigos_adaptador);
				// Scrolling is done only on a reload that keeps the format; position 0 is already
				// the top.
				if (mantiene_formato && posicion_inicial > 0) {
					grid_codigos.smoothScrollToPositionFromTop(posicion_inicial, 0);
				}
				grid_codigos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// id1 is the row's _id, the code id. The row position is stored for the photo
					// popup.
					public void onItemClick(AdapterView<?> parent, View v, int position, long id1) { // id es la clave única de codigo (viene de la vista)
						// Obtenemos el codigo seleccionado.
						txt_codigo = (TextView) findViewById(R.id.codigo_seleccionado);
						set_subclave_codigo(id1);
						set_posicion_codigo(position);
						codigos.moveToPosition(position);
						String temp_cod_nomcod = codigos.getString(codigos
								.getColumnIndex("cod_nomcod"));
						String temp_cod_tipuni = codigos.getString(codigos
								.getColumnIndex("cod_tipuni"));
						txt_codigo.setText("Cód.Sel: "
								+ temp_cod_nomcod.toUpperCase(spanish).trim()+" ("+
								temp_cod_tipuni.toUpperCase(spanish).trim()+")");
							
						// Loads the row into the panel. false means no price could be found for
						// this client.
						boolean hay_precio = cargar_valores_en_editar_codigos(codigos, position, mostrar_precio, id1);

						// Activa editar código
						if (hay_precio) {
							// One past the first visible row is kept for the next reload, and then
							// the panel is enabled.
							posicion_linea_pedido = grid_codigos.getFirstVisiblePosition()+1;
							activar_editar_codigo(true);
						} else {
							Funciones.mostrar_mensaje(
									getApplicationContext(), getResources().getText(
											R.string.no_hay_precio).toString());
							activar_editar_codigo(false);
						}
						btn_tarifa = (Button) findViewById(R.id.btn_tarifa);
						// The tariff button follows price visibility, overriding the state the
						// panel just set.
						btn_tarifa.setEnabled(mostrar_precio);
					}
						
					
				});
				
				// Para mostrar datos de existencias
				
				grid_codigos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
							long id1) {
						codigos.moveToPosition(position);
						// A long press selects the code and shows its stock popup without touching
						// the panel.
						long codigo_temp = codigos.getLong(codigos
								.getColumnIndex("_id"));
						set_subclave_codigo(codigo_temp);
						// Obtenemos el codigo seleccionado
						
						String nombre_producto = codigos.getString(codigos
								.getColumnIndex("cod_nomcod"));
						String codigo_producto = codigos.getString(codigos
								.getColumnIndex("cod_numcod"));
						
						// Stock is looked up by the upper-cased code number.
						Gestor_DB.Stocks consulta_stock = bd.obtener_stocks(codigo_producto.toUpperCase(spanish));

						LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
						  
						final View dialogView = inflater.inflate(R.layout.pantalla_existencias, null);

					    final PopupWindow pw = new PopupWindow(dialogView);
					    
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
					     existencias_fecha_pedido.setText(consulta_stock.recepcion.fecha_pedido);
					     
					     TextView existencias_plazo_entrega = (TextView) dialogView.findViewById(R.id.existencias_plazo_entrega);
					     existencias_plazo_entrega.setText(consulta_stock.recepcion.plazo_entrega);
					     
					     TextView existencias_cantidad_pendiente_recibir = (TextView) dialogView.findViewById(R.id.existencias_cantidad_pendiente_recibir);
					     existencias_cantidad_pendiente_recibir.setText(Double.toString(consulta_stock.recepcion.cantidad.doubleValue()));
					     
					     //Listener para el botón Aceptar
					     btn_aceptar_existencias.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								pw.dismiss();
							}
						});
					     
					     pw.showAtLocation(dialogView, Gravity.CENTER, 0, 0);
					     // Size is 540 × density × 1.25 by 360 × density; density 2.0, for
					     // example, gives 1350 × 720 px.
					     pw.update(0, 0, (int)(540*densidad*1.25), (int)(360*densidad));
					     
					     // Returning true consumes the long press, so no item click follows.
					     return true;
					}
				});
				
				// ---------------------------------------------------------------------------------------------
				
				// Listener del scroll para guardar la posición de la linea del pedido.
				grid_codigos.setOnScrollListener(new AbsListView.OnScrollListener () {

					public void onScroll(AbsListView grid_codigos, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						
						// Runs on every scroll step, so the kept position is always the first
						// visible row.
						posicion_linea_pedido = grid_codigos.getFirstVisiblePosition();
						
					}
					
					public void onScrollStateChanged(AbsListView grid_codigos,
							int scroll_Estado) {
						// A touch drag clears nothing until it ends idle or in a fling. Clearing sets
						// the selected code to 0 and disables editing.
						if(scroll_Estado == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scroll_Estado == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
		                {
							// A finished scroll deselects the code and disables the panel. Any
							// error is shown in a dialog.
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
					// Only positive positions are restored, so a reload at 0 leaves no row checked
					// and the panel disabled.
					grid_codigos.setItemChecked(posicion_inicial, true);
					activar_editar_codigo(true);
				}
			}				
		}
		
		// ------------------------------------------------------------------------------------------------------
		
			

		private void cargar_rutas() {
			// Fills the route spinner. A null cursor shows a message and leaves the spinner empty.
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
				// The spinner reports its first selection once it is laid out, so this handler
				// also loads the first client list.
				cmb_rutas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {

					public void onItemSelected(AdapterView<?> adaptador, View vista,
							int posicion, long id) {
						// Column 1 of the selected row is the route code used to filter clients.
						SQLiteCursor evaluador = (SQLiteCursor) cmb_rutas.getItemAtPosition(posicion);
						String ruta = String.valueOf(evaluador.getString(1));
						set_ruta(ruta);
						cargar_clientes(ruta, edt_filtro.getText().toString(), chk_pendientes.isChecked());
						posicion_rutas = posicion;
					}

					public void onNothingSelected(AdapterView<?> adaptador) {
						
					}
				});				
				
				// Restores the saved route. At position 0 the spinner's default selection already
				// applies.
				if (posicion_rutas != 0) {
					cmb_rutas.setSelection(posicion_rutas);
				}
			}
			
		}	
	
		
		/**
		 * Moves the cursor to the clicked row, remembers the code id and fills the panel from that
		 * row. Returns whether a price exists.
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
			
			// A stored price of "0", or a row whose code id differs from the clicked id, makes the
			// price come from a fresh lookup, where 0 means no price. A lookup of 3.5, for
			// example, shows "3.5" and returns true.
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

			if (!mostrar_precio) {
				// Hidden prices are drawn transparent, but the value stays in the field for
				// validation.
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
			// Any value other than "0" checks the sample box.
			if (codigos.getString(codigos.getColumnIndex("muestra")).contentEquals("0")) {
				check_muestra.setChecked(false);
			} else {
				check_muestra.setChecked(true);
			}
			return hay_precio;
		}	
		
		// --------------------------------------------------------------------------------------------
		

		private boolean comprobar_hay_datos_linea() {
			// Reads the eight quantity fields and returns true when any of them is not "0", an
			// empty field counting as "0". The local datos_linea hides the field of the same name,
			// so the panel snapshot is left alone.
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
			// The same test for the photo popup's four quantity fields, looked up inside the popup
			// view.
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
			
			// Deletes the data file when it was last modified more than 7.5 days ago. A missing
			// file has lastModified 0, so the test holds and the delete simply fails.
			File datos = new File("/data/data/com.talnofen.distribucion/databases/84a00pda.db");
			final long MAX_DIAS = 648000000L; // siete días y medio en milisegundos
			Calendar calendario = Calendar.getInstance(Locale.FRANCE);
			long tiempo_actual = calendario.getTimeInMillis();
			
			long tiempo_fin = datos.lastModified()+MAX_DIAS;
			
			// Borra la base de datos si lleva demasiado tiempo sin modificarse
			if (tiempo_fin < tiempo_actual) {
				datos.delete();
			}
		}
   
	// Constantes
	
	private static final String NOMBRE_FICHERO_BD = "84a00pda.db";
	private static final String NOMBRE_FICHERO_ZIP = "84a00pda.zip";
	private static final String NOMBRE_FICHERO_SEMAFORO = "semaforo.txt";
	private static final int LIMITE_TIEMPO_CARGAR_BD = 300000;
    
    /**
     * Runs after login. When a marker file exists in the files folder, the data file waiting there
     * is installed over the current one: at once if the marker's time is within five minutes,
     * otherwise after asking. Every path ends in cargar_configuracion.
     */
    private void comprobar_fichero_bd(){
		final File fichero_temporal;
		
		fichero_temporal = new File("/data/data/com.talnofen.distribucion/files/" + NOMBRE_FICHERO_SEMAFORO);
		
		// Existe el semaforo de control de BD //
	    if (fichero_temporal.exists()) {
	    	// The marker's time is compared with now against the limit: 120,000 ms (2 minutes)
	    	// installs without asking, and 600,000 ms (10 minutes) asks first.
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
		    
		    // The marker holds text, a ';' and a time in milliseconds. With no ';' the time is 0,
		    // so the download looks older than five minutes and the user is asked.
		    momento_descarga.setTimeInMillis(Long.valueOf(tiempo_leido));
		    
		    // Comprobar si fue hace mas de 5 minutos //
		    if (LIMITE_TIEMPO_CARGAR_BD < ahora.getTimeInMillis() - momento_descarga.getTimeInMillis()) {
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
	    				
	    				// Yes: the current file and the marker are deleted before the new file is
	    				// moved in from the files folder.
	    				db_file = new File("/data/data/com.talnofen.distribucion/databases/" + NOMBRE_FICHERO_BD);
	    				
	    				// Borrar la BD ya existente //
	    				if (db_file.exists()) {db_file.delete();}
	    				
						// Borrar el semaforo de control de BD //
	    				fichero_temporal.delete();
						
	    				mensaje_error = Funciones.mover_fichero("/data/data/com.talnofen.distribucion/files/" + NOMBRE_FICHERO_BD,
	    						"/data/data/com.talnofen.distribucion/databases/" + NOMBRE_FICHERO_BD, getApplicationContext());
	    				
						// Si el movimiento fue correcto se acualizan los datos de pantalla //
						if (mensaje_error == "") {
							// On success the main screen is rebuilt and the file date is shown. On
							// failure the error is shown and the main screen is rebuilt over
							// whatever file remains.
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
						// No: the marker is deleted, so the question is not asked again, and the
						// current data stays.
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
		    	
		    	// A recent download gets the same install without asking.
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
    
    /**
     * Copies both server addresses from the configuration, empty values included, whereas
     * cargar_configuracion keeps the current address when a stored value is empty.
     */
    private void cargar_ip_servidor() {
    	if (this.bd_usuarios.abrir_db()) {
    		String[] configuracion_red;
    		
    		// leer configuracion de red // 
    		configuracion_red = this.bd_usuarios.obtener_datos_red();
        	    	
	    	// servidor externo de la configuración de red
	    	servidor = configuracion_red[4];
	    	
	    	// servidor interno de la configuración de red
			ip_web_lan = configuracion_red[5];
			this.bd_usuarios.close();
    	}
    }
    
    /**
     * True when the client's upper-cased subaccount is contained in any entry of the cash list,
     * after spaces are removed and ';' becomes ','. "4300 0001; 43000002" gives the entries
     * "43000001" and "43000002". The match is by substring, so a shorter subaccount found inside
     * an entry also counts.
     */
    private final boolean es_cliente_contado(long id_cliente) {
    	String subcuenta_cliente = this.bd.obtener_subcuenta_cliente(id_cliente).toUpperCase();
    	    	
    	String[] aux_clientes_contado = this.clientes_contado.toUpperCase().replaceAll(" ", "").replace(";",",").split(",");
    	    	
    	boolean es_cliente = false;
    	for (String cliente : aux_clientes_contado) {
    		if (cliente.indexOf(subcuenta_cliente) >= 0) {
    			es_cliente = true;
    			break;
    		}
    	}
    	
    	return es_cliente;
    }
    
    /**
     * Invoice comments are required only for a cash client whose channel appears in the cash
     * channel list, again by substring; channel "1" matches an entry "12".
     */
    private final boolean comentarios_obligados(long id_cliente, String id_canal) {
    	boolean es_cliente_valido = this.es_cliente_contado(id_cliente);
    	boolean canal_valido = false;
    	
    	if (es_cliente_valido) {
    		String[] aux_canales_contado = this.canales_contado.toUpperCase().replaceAll(" ", "").replace(";",",").split(",");
    		
    		for(String canal : aux_canales_contado) {
    			if (canal.indexOf(id_canal.toUpperCase().trim()) >= 0) {
    				canal_valido = true;
    				break;
    			}
    		}
    	}
    	
    	return (es_cliente_valido && canal_valido);
    }
    
    /**
     * Creates the database, files and image folders when they are missing, parents included.
     */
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
    
    /**
     * Checks the password against the users database. If it passes, it goes on to the data file
     * check and the main screen; otherwise a toast is shown. The users database is closed in every
     * case.
     */
    private void comprobar_usuario(String password) {
    	boolean conexion_correcta;
    	
    	conexion_correcta = this.bd_usuarios.abrir_db();
    	
    	if (conexion_correcta) {
    		boolean existe_usuario;
    		
    		// usuario registrado o clave maestra
    		existe_usuario = this.bd_usuarios.comprobar_usuario(password) || password.compareTo("<clave_maestra>") == 0;
    		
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
    
    /**
     * Sends a GET to the given host with 5-second connect and read timeouts and returns true only
     * on HTTP 200. Any error, a timeout included, counts as unreachable. The call blocks, and it
     * is only reached from background tasks.
     */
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
            
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) { conexion_ok = true; }
		} catch (Exception e) {
			System.out.println("Error: " + e.getMessage());
		} finally {
			if (connection != null) connection.disconnect();
		}
    	
		return conexion_ok;
    	
    }
    
    /**
     * Network configuration form, available only from the main screen. The fields come from the
     * configuration row: 0 user, 1 password, 2 image share, 3 universal flag, 4 external server, 5
     * LAN server, 6 allergen share, 7 cash clients, 8 cash channels and 9 serial. Accept stores
     * them and reloads the server addresses.
     */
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
        		
        		// The users database is closed while the form is open; accept calls
        		// actualiza_configuracion on it.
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
    						// Only a successful save reloads the addresses. Both outcomes return
    						// to the main screen.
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
    
    /**
     * Starts the allergen image copy, which starts the general image copy when it ends.
     */
    private void copiar_imagenes() {
    	try {
    		new CopiarImagenesAlergenos().execute();
    	} catch (Exception ex) {
    		mostrar_dialogo("Error", ex.getMessage(), "E");
    	}
    }
    
    private void descargar_fichero(String ruta_fichero) {
    	try {
    		// The server returns a folder code, and the archive is fetched from that folder; code
    		// A123, for example, gives "/A123/" followed by the archive name.
    		ruta_fichero = "/" + ruta_fichero + "/" + NOMBRE_FICHERO_ZIP;
    		new DescargarFichero().execute(new String[]{ruta_fichero, NOMBRE_FICHERO_ZIP});
    	} catch (Exception ex) {
    		mostrar_dialogo("Error", ex.getMessage(), "E");
    	}
    }
    
    private void obtener_factura(String id_factura) {
    	try {
    		// The invoice number is trimmed before it goes into the request.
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
    
    /**
     * Opens a chooser to mail the client, then rebuilds the main screen straight away. Without a
     * mail app only a toast is shown.
     */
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
    
    /**
     * Mails the exported database and the orders XML. The file is attached, as a file Uri, only
     * when a path was given.
     */
    private void enviar_email_bd(String email, String ruta_bd, String xml) {
	    Intent email_intent = new Intent(Intent.ACTION_SEND);
	    
	    email_intent.setType("text/plain");
	    email_intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
	    
	    // Para poder enviar el fichero binario //
	    if (ruta_bd.compareTo("") != 0) {
	    	email_intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(ruta_bd)));
	    }	    
	    	    	    
	    email_intent.putExtra(Intent.EXTRA_SUBJECT, "Base de datos");
	    // The body starts with the device serial, followed by the XML.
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
    
    /**
     * Builds the notes XML and posts it in the background.
     */
    private void enviar_notas() {
     // Generación del XML de salida de notas //
		ObtenerXmlNotas obtener_xml_notas = new ObtenerXmlNotas(this.getApplicationContext(),
				this.bd, this.numero_serie());
		String xml_notas = obtener_xml_notas.getXMLDestino();

		new EnviarNotas().execute(new String[] { link_servidor_envia_notas, xml_notas });
    }
    
    /**
     * Sends orders only when there are pending ones and none of them is still awaiting acceptance;
     * otherwise a dialog and a toast explain why. The orders XML is posted, and the notes follow
     * after a successful send.
     */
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
    				
    				String xml_pedidos = obtener_xml_pedidos.getXMLDestino();
    				String xml_notas = obtener_xml_notas.getXMLDestino();
    				
    			    new EnviarPedidos().execute(new String[]{link_servidor_envia, xml_pedidos , xml_notas});
    			}
    			
		    } else {
				Funciones.mostrar_mensaje(getApplicationContext() , getResources().getString(R.string.no_hay_pedidos_pendientes));
			}
    		
    	} catch(Exception ex) {
    		mostrar_dialogo("Error", ex.getMessage(), "E");
    	}
    	
    }
    
    /**
     * Writes the orders XML and a copy of the data file to external storage and returns true only
     * when both files exist afterwards. It then opens the mail chooser. If storage is not writable
     * nothing is written and the mail has no attachment.
     */
    private boolean exporta_bd() {
    	boolean exportado = false;
    	String xml_pedidos = "";
    	String nombre_bd = "";
    	String nombre_datos = "";
    	
    	try {    		    		
    		// Generación del XML de salida //
    		ObtenerXmlPedidos obtener_xml = new ObtenerXmlPedidos(this.getApplicationContext(), this.bd, this.numero_serie());
    		xml_pedidos = obtener_xml.getXMLDestino();
    		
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
		    		// Old copies are removed first, so the existence test below only sees files
		    		// written by this run.
		    		db_exportada.delete();
		    	}
		    	
		    	// Borrar el fichero de datos si ya existe
		    	if (db_temporal.exists()) {
		    		db_temporal.delete();
		    	}
		    	
		    	// Escribir el fichero de datos con el XML de pedidos
		    	Funciones.Escribir_Fichero(nombre_datos, xml_pedidos);

		        Funciones.copiar_fichero("/data/data/com.talnofen.distribucion/databases/" + NOMBRE_FICHERO_BD, nombre_bd);
		        
		        // Exportado si existen los dos ficheros
		        if (db_exportada.exists() && db_temporal.exists()) {exportado = true;}
		    }   
		    
		    // The mail chooser opens whether or not the files were written; nombre_bd stays ""
		    // when storage was not writable.
		    enviar_email_bd("destinatario@distribuidor.example",nombre_bd, xml_pedidos);
		    
    	} catch (Exception ex) {
    		mostrar_dialogo("Error", ex.getMessage(), "E");
    	}
    	   	    
		return exportado;
    }

	/**
	 * Construye el enlace de descarga y lanza la generación del fichero de datos
	 */
	private void generar_fichero_descarga()
	{
		// Builds the generation request from the serial and route and starts GenerarFichero. An
		// empty serial throws and shows an error. For a universal agent, yes requests the full
		// file and no adds "&datos=agente".
		try
		{
			String serie = obtener_link_descarga();

			// Route "0123" gives the serial link + "&ruta=0123"; the default "00  " adds nothing.
			if (!ruta.equalsIgnoreCase("00  "))
				web_genera = serie + "&ruta=" + ruta;
			else
				web_genera = serie;

			if (serie.isEmpty())
				throw new Exception("El numero de serie no puede estar en blanco");

			final GenerarFichero generarFichero = new GenerarFichero();

			if (bd_usuarios.abrir_db())
			{
				final String[] conf = bd_usuarios.obtener_datos_red();
				// Configuration index 3 is the universal flag, "1" when set. If the users database
				// does not open, the request goes out without asking.
				if (conf[3].compareTo("1") == 0)
				{
					new AlertDialog.Builder(this)
					.setTitle(R.string.datos_descargar)    
					.setMessage(R.string.descargar_datos_agente)
					.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							generarFichero.execute (web_genera);
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							web_genera += "&datos=agente";
							generarFichero.execute (web_genera);
						}
					}).show();

				}
				else
					generarFichero.execute (web_genera);
			}
			else
				generarFichero.execute (web_genera);
		}
		catch (Exception ex)
		{
			mostrar_dialogo("Error", ex.getMessage(), "E");
		}
	}

	/**
	 * Almacena los datos de la cabecera de un pedido
	 * 
	 * @param subclave_cliente Subclave del cliente asociado al pedido
	 */
	private void guardar_pedido(long subclave_cliente, int tipo_conductor, String pedidoAgente, String descri_pedido, int recomendado, Date fecha_prepara, Date fecha_entrada)
	{
		// Header fields: channel, order comments, invoice comments and urgent flag, then two dates
		// formatted with the French short date and medium time formats. The onStop auto-save
		// passes the same date twice.
		String [] datos_pedido = new String[] 
				{
				String.valueOf(tipo_conductor),
				pedidoAgente,
				descri_pedido,
				String.valueOf(recomendado),
				DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.FRANCE).format(fecha_prepara),
				DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.FRANCE).format(fecha_entrada)

				};

		if (!bd.crear_cabecera_pedido(subclave_cliente, datos_pedido))
		{
			Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.pedido_guardado_ko).toString());
		}
		else
		{
			// On success the main screen is built again; cargar_configuracion sets the layout once
			// more through cambia_pantalla, which keeps id_pantalla right.
			setContentView(R.layout.pantalla_principal);
			cargar_configuracion();

			Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.pedido_guardado_ok).toString());
		}
	}

	/**
	 * Comprobación de los datos de los pedidos indicados en la cabecera para comprobar si están todos ellos a cero
	 * 
	 * @return Si hay algún dato relleno devuelve true o false en caso contrario
	 */
	private boolean hay_datos_en_linea_pedidos()
	{
		// The same zero test as comprobar_hay_datos_linea, but on the datos_linea snapshot,
		// writing "0" into empty or null entries there.
		boolean hay_datos = false;

		for (int indice = 1; indice <= 8; indice++)
		{
			if (datos_linea[indice] == null || datos_linea[indice].length() == 0)
				datos_linea[indice] = "0";

			if (!datos_linea[indice].contentEquals("0"))
				hay_datos = true;
		}

		return hay_datos;
	}

	/**
	 * Método de inicialización de configuraciones
	 */
	private void inicializacion()
	{
		// Runs in onCreate before login. It creates folders and the options table and loads the
		// server addresses; a failed table creation only shows a toast.
		boolean result;

		//Comprobación de que existan los directorios y si no los creamos...
		comprobar_directorios();

		// Creación de la tabla opciones en caso de que no lo haya sido... 
		result = bd_usuarios.crear_tabla_opciones();

		//Cargar configuración de la dirección IP del servidor
		cargar_ip_servidor();

		if (!result)
			Funciones.mostrar_mensaje(getApplicationContext(), getResources().getString(R.string.error_crear_opciones));
	}

	/**
	 * Mensaje de advertencia sobre la condición de contado del cliente seleccionado
	 * 
	 * @param mensaje Mensaje a mostrar
	 */
	private void mensaje_condicion_contado(final CharSequence mensaje)
	{
		// Cash-condition warning from the save screen. Yes enables the save button that was
		// disabled; no goes back to the order grid.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(mensaje)
		.setCancelable(false)
		.setTitle(R.string.advertencia)
		.setIcon(R.drawable.warning)
		.setPositiveButton(getResources().getText(R.string.si), new DialogInterface.OnClickListener() 
		{
			public void onClick(final DialogInterface dialog, final int id) 
			{
				btn_guardar_pedido.setEnabled(true);
			}
		})
		.setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() 
		{
			public void onClick(final DialogInterface dialog, final int id) 
			{
				dialog.cancel();
				cargar_pedidos(clientes.getString(clientes.getColumnIndex("cli_nom")), true);
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Muestra los datos de contacto del cliente
	 */
	private void mostrar_datos_cliente()
	{
		// Shows the selected client's contact and account data. The basic fields are always read.
		// The account fields sit in a try, because getColumnIndex gives -1 for a missing column
		// and getString(-1) throws, which shows a dialog asking to update the data file.
		if (get_subclave_cliente() == 0)
		{
			Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.debe_seleccionar_cliente).toString());
		}
		else
		{
			cambia_pantalla(R.layout.pantalla_datos_cliente);
			// A local cursor that hides the clientes field inside this method. It is closed after
			// the views are filled.
			final Cursor clientes = bd.obtener_datos_cliente(get_subclave_cliente());

			txt_nombre_cliente   = (TextView) findViewById(R.id.txt_nombre_cliente);
			txt_tlf_particular   = (TextView) findViewById(R.id.txt_tlf_particular);
			txt_tlf_trabajo      = (TextView) findViewById(R.id.txt_tlf_trabajo);
			txt_tlf_movil        = (TextView) findViewById(R.id.txt_tlf_movil);
			txt_tlf_fax          = (TextView) findViewById(R.id.txt_tlf_fax);
			txt_email            = (TextView) findViewById(R.id.txt_email);
			txt_dirigirse        = (TextView) findViewById(R.id.txt_personas_dirigirse); 
			txt_domicilio_entrega = (TextView) findViewById(R.id.txt_domicilio_entrega);

			btn_aceptar_cliente  = (Button) findViewById(R.id.btn_acepta_cliente);
			btn_aceptar_cliente.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					cargar_configuracion();
				}
			});

			btn_envia_email = (Button) findViewById(R.id.btn_envia_email);

			txt_nombre_legal = (TextView) findViewById(R.id.txt_nombre_legal);
			txt_forma_pago   = (TextView) findViewById(R.id.txt_forma_pago);
			txt_agente_comercial  = (TextView) findViewById(R.id.txt_agente_comercial);
			txt_ruta_comercial = (TextView) findViewById(R.id.txt_ruta_comercial);
			txt_ruta_reparto  = (TextView) findViewById(R.id.txt_ruta_reparto);
			txt_tarifa_general  = (TextView) findViewById(R.id.txt_tarifa_general);
			txt_tarifa_individual  = (TextView) findViewById(R.id.txt_tarifa_individual);
			txt_cif  = (TextView) findViewById(R.id.txt_cif);
			txt_domicilio_legal   = (TextView) findViewById(R.id.txt_domicilio_legal);

			btn_envia_email.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// The email app pauses this activity, and the flag keeps onResume from showing
					// the password screen.
					pausa_permitida = true;
					final String email_destino = txt_email.getText().toString();
					enviar_email(email_destino);
				}
			});

			if (clientes != null)
			{
				txt_nombre_cliente.setText (clientes.getString(clientes.getColumnIndex("cli_nom")));
				txt_tlf_particular.setText (clientes.getString(clientes.getColumnIndex("cli_telfpart")));
				txt_tlf_trabajo.setText    (clientes.getString(clientes.getColumnIndex("cli_telffeina")));
				txt_tlf_movil.setText      (clientes.getString(clientes.getColumnIndex("cli_telfmobil")));
				txt_tlf_fax.setText        (clientes.getString(clientes.getColumnIndex("cli_fax")));
				txt_email.setText   	   (clientes.getString(clientes.getColumnIndex("cli_email")));
				txt_dirigirse.setText	   (clientes.getString(clientes.getColumnIndex("cli_persdir")));
				txt_domicilio_entrega.setText(clientes.getString(clientes.getColumnIndex("enc_doment")));

				try 
				{
					clientes.getColumnIndex("agent");
					txt_agente_comercial.setText    (clientes.getString(clientes.getColumnIndex("agent")));
					txt_forma_pago.setText        	(clientes.getString(clientes.getColumnIndex("cond_cobro")));
					txt_ruta_comercial.setText      (clientes.getString(clientes.getColumnIndex("rut_comer")));
					txt_ruta_reparto.setText   	   	(clientes.getString(clientes.getColumnIndex("rut_repar")));
					txt_tarifa_general.setText      (clientes.getString(clientes.getColumnIndex("tar_gen")));
					txt_tarifa_individual.setText   (clientes.getString(clientes.getColumnIndex("te_tarind")));
					txt_nombre_legal.setText   	   	(clientes.getString(clientes.getColumnIndex("nom_legal")));
					txt_cif.setText                 (clientes.getString(clientes.getColumnIndex("cif")));
					txt_domicilio_legal.setText     (clientes.getString(clientes.getColumnIndex("dom_legal")));
				}	
				catch (Exception e)
				{
					mostrar_dialogo("Actualiza el fichero de datos", "No se ha encontrado toda la información.\nPor favor actualiza el fichero de datos", "E");
				}
				clientes.close();
			}
		}
	}

	/**
	 * Muestra un diálogo con un mensaje
	 * 
	 * @param titulo Titulo de la ventana
	 * @param mensaje Mensaje de la ventana
	 * @param icono Tipo de icono a mostrar E: Error, W: Advertencia, cualquier otro valor: sin icono
	 */
	private void mostrar_dialogo(final String titulo, final String mensaje, final String icono)
	{
		// Any icon code other than E or W shows no icon. The single button only dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titulo);

		if (icono.equals("E"))
			builder.setIcon(R.drawable.error);
		else if (icono.equals("W"))
			builder.setIcon(R.drawable.warning); 

		builder.setMessage(mensaje);
		builder.setPositiveButton(getResources().getText(R.string.aceptar).toString(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
			}
		});

		builder.create().show();
	}	

	/**
	 * Used after unzipping. Accepting closes both databases and ends the process, so the next
	 * start opens the new data.
	 */
	private void mostrar_dialogo_cerrar()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Recargar datos");

		builder.setMessage("Se va a cerrar la aplicación para cargar los nuevos datos. Por favor reinicie la aplicación.");
		builder.setPositiveButton(getResources().getText(R.string.aceptar).toString(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				if (bd_usuarios != null)
					bd_usuarios.close();

				if (bd != null)
					bd.close();

				setResult(RESULT_OK);

				System.exit(0);

				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * Muestra en una nueva ventana la foto del artículo seleccionado en catálogo
	 * 
	 * @param cursor Cursor con los datos del código
	 * @param posicion Posición del artículo seleccionado
	 */
	private View mostrar_foto(Cursor cursor, int posicion)
	{
		// Builds the catalogue photo popup for a cursor row: code, name, description, photo and up
		// to 12 allergen images whose descriptions show on tap. If the row cannot be reached, the
		// view is returned without being shown.
		final LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View vista = lInflater.inflate(R.layout.pantalla_foto, null);

		final PopupWindow ventana = new PopupWindow(vista);
		ventana.setFocusable(true);

		if (cursor.moveToPosition(posicion))
		{
			final long id_codigo        = cursor.getLong(cursor.getColumnIndex("_id"));
			final String [] alergenos   = bd.obtener_alergenos_codigo(id_codigo);
			final String nombre_imagen  = bd.obtener_foto_codigo(id_codigo).toLowerCase(spanish);
			final String clave_codigo   = bd.obtener_clave_codigo(id_codigo).toLowerCase(spanish);
			final String nombre_codigo  = bd.obtener_nombre_codigo(id_codigo).toLowerCase(spanish);
			final String descripcion    = bd.obtener_descripcion_codigo(id_codigo);

			final ImageView img_codigo = (ImageView) vista.findViewById(R.id.img_codigo);
			final TextView txt_foto_clave = (TextView) vista.findViewById(R.id.txt_foto_clave);
			final TextView txt_foto_nombre = (TextView) vista.findViewById(R.id.txt_foto_nombre);
			final TextView txt_foto_descri = (TextView) vista.findViewById(R.id.txt_foto_descri);

			txt_foto_clave.setText(clave_codigo.toUpperCase(spanish));
			txt_foto_nombre.setText(nombre_codigo.toUpperCase(spanish));
			txt_foto_descri.setText(descripcion);

			final File imageFile = new File(path_imagenes + nombre_imagen);

			// An empty photo name or a missing file shows the placeholder resource.
			if (nombre_imagen.isEmpty() || !imageFile.exists())
				img_codigo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_disponible));
			else
				img_codigo.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));

			if (alergenos != null)
			{
				// Up to 20 slots, affirmed allergens first. An empty affirmed list gives no
				// entries, so the negated list starts at slot 0.
				final String[] alergenos_si = alergenos[0].isEmpty() ? new String[0] : alergenos[0].split(",");
				final String[] alergenos_no = alergenos[1].split(",");
				final String[] rutas_fotos_alergenos = new String [20];
				final String[] descripciones_alergenos = new String[20];

				for (int contador = 0; contador < 20; contador++)
					rutas_fotos_alergenos[contador] = "";

				for (int contador = 0; contador < alergenos_si.length; contador++)
				{                    
					final String id_alergeno = alergenos_si[contador];

					if (!id_alergeno.isEmpty())
					{
						String foto_alergeno = bd.obtener_foto_alergeno(id_alergeno, true);
						final String descri_alergeno  = bd.obtener_descripcion_alergeno(id_alergeno);

						// Si contienen una barra, nos hemos encontrado con una foto con la ruta completa...
						if (foto_alergeno.contains("/"))
							foto_alergeno = foto_alergeno.substring(foto_alergeno.lastIndexOf("/") + 1).toLowerCase(spanish);

						// Si contienen una barra, nos hemos encontrado con una foto con la ruta completa...
						if (foto_alergeno.contains("\\"))
							foto_alergeno = foto_alergeno.substring(foto_alergeno.lastIndexOf("\\") + 1).toLowerCase(spanish);

						// Si el alergeno no tiene foto, la ruta queda vacía y no se muestra
						final String ruta_foto_alergeno = foto_alergeno.isEmpty() ? "" : path_imagenes_alergenos + foto_alergeno;

						descripciones_alergenos[contador] = descri_alergeno == null || descri_alergeno.isEmpty() ? "" : descri_alergeno;
						rutas_fotos_alergenos[contador] = ruta_foto_alergeno;
					}
				}

				for (int contador = 0; contador < alergenos_no.length; contador++)
				{
					final String id_alergeno = alergenos_no[contador];

					if (!id_alergeno.isEmpty())
					{
						String foto_alergeno = bd.obtener_foto_alergeno(id_alergeno, false);
						final String descri_alergeno  = bd.obtener_descripcion_alergeno(id_alergeno);

						// Si contienen una barra, nos hemos encontrado con una foto con la ruta completa...
						if (foto_alergeno.contains("/"))
							foto_alergeno = foto_alergeno.substring(foto_alergeno.lastIndexOf("/") + 1).toLowerCase(spanish);

						// Si contienen una barra, nos hemos encontrado con una foto con la ruta completa...
						if (foto_alergeno.contains("\\"))
							foto_alergeno = foto_alergeno.substring(foto_alergeno.lastIndexOf("\\") + 1).toLowerCase(spanish);

						// Si el alergeno no tiene foto, la ruta queda vacía y no se muestra
						final String ruta_foto_alergeno = foto_alergeno.isEmpty() ? "" : path_imagenes_alergenos + foto_alergeno;

						// Entries for absent allergens go after every slot of alergenos_si, in
						// split order. With 3 ids in alergenos_si, the first absent id lands in
						// slot 3; with none, in slot 0.
						rutas_fotos_alergenos[alergenos_si.length+contador] = ruta_foto_alergeno;
						descripciones_alergenos[alergenos_si.length+contador] = descri_alergeno == null || descri_alergeno.isEmpty() ? "" : descri_alergeno;
					}
				}

				// Twelve image views, img_foto_ale1 to img_foto_ale12, found by name. Slots
				// without a path keep the image the layout gives them.
				for (int contador = 0; contador < 12; contador++)
				{
					if (!rutas_fotos_alergenos[contador].isEmpty())
					{
						final int idImageview = getResources().getIdentifier("img_foto_ale" + (contador + 1), "id",  getPackageName());
						final ImageView img_ale = (ImageView) vista.findViewById(idImageview);
						File fileImagen_ale = new File(rutas_fotos_alergenos[contador]);

						if (fileImagen_ale.exists() && !fileImagen_ale.isDirectory())
							img_ale.setImageURI(Uri.parse(rutas_fotos_alergenos[contador]));
						else
							img_ale.setImageURI(Uri.parse("android.resource://com.talnofen.distribucion/" + R.drawable.no_disponible));

						final String descripcion_ale = descripciones_alergenos[contador];
						// The dialog title says whether the allergen is present or absent, judged
						// by the slot's position.
						final int titulo_ale = contador < alergenos_si.length ? R.string.catalogo_txt_alergenos_si : R.string.catalogo_txt_alergenos_no;
						
						img_ale.setContentDescription(descripcion_ale);
						img_ale.setOnClickListener(new View.OnClickListener() 
						{
							public void onClick(View v) 
							{
                                mostrar_dialogo(getResources().getText(titulo_ale).toString(), descripcion_ale, "I");
							}
						});                         
					}
				}
			}

			img_codigo.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// Tapping the photo closes the popup; the arrow buttons use this to close it
					// before reopening.
					ventana.dismiss();    
				}
			});

			ventana.showAtLocation(vista, Gravity.CENTER, 0, 0);

			// Large low-density screens get a centred 1400 × 900 window; 1920 × 1080 gives x 260
			// and y 90. Other screens fill the display less 100 px each way.
			if (ancho_pantalla >= 1600 && alto_pantalla >= 900 && densidad < 1.5)
				ventana.update(ancho_pantalla / 2 - 700, alto_pantalla / 2 - 450, 1400, 900);
			else
				ventana.update(0, 0, ancho_pantalla - 100, alto_pantalla- 100);
		}

		return vista;  
	}

// este método muestra un pequeño ppopup con la imagen,nombre y clave 
// del código y permite definir la cantidad a pedir
	private View mostrar_foto_cantidad (final Cursor cursor,final int posicion) {
		
	  // Builds the photo popup for the order grid or the new-code results. It has the price, box
	  // and unit quantities for channel A and for free units (SC), and a sample flag. Accepting
	  // saves box and unit lines much as the editing panel does.
	  LayoutInflater inflater = (LayoutInflater) getSystemService(
			    Context.LAYOUT_INFLATER_SERVICE);
	  
	  final View pview = inflater.inflate(R.layout.pantalla_foto_cantidad, null);	  	  
	  final PopupWindow pw=new PopupWindow(pview);
	  pw.setFocusable(true);		
	
	  // The order grid scrolls back to this row when the popup closes.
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
	    	  // A transparent text hides the price, which stays present for validation on
	    	  // accept.
	    	  edita_foto_precio.setTextColor(Color.TRANSPARENT);
	      }
	      String precio_texto=cursor.getString(cursor.getColumnIndex("precio")); 
	      // A stored price of "0" is replaced by a fresh lookup for this client.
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
	      // The sample box starts enabled only when the row already is a sample. The watcher below
	      // then keeps it in step with the free-unit field.
	      check_foto_muestra.setEnabled(cursor.getString(cursor.getColumnIndex("muestra")).contentEquals("1"));
	      check_foto_muestra.setChecked(cursor.getString(cursor.getColumnIndex("muestra")).contentEquals("1"));
	      // para controlar que no se hagan muestras si no hay unidades de regalo
	      edita_foto_usc.addTextChangedListener(new TextWatcher() {
	    	  
	    	  public void afterTextChanged(Editable s){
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
	  		  // The cursor is moved back to this row, since other code may have moved it while the
	  		  // popup was open.
	  		  cursor.moveToPosition(posicion);
	  		  long codigo_id=cursor.getLong(cursor.getColumnIndex("_id"));
	  		  double precio_cod=cursor.getDouble(cursor.getColumnIndex("cod_precio"));
	  		  // For the "nc" cursor the typed price decides (an empty field counts as 0), otherwise
	  		  // the stored cod_precio does; the block message only applies to "nc".
	  		  boolean precio_cero=(nombre_cursor=="nc"?Double.parseDouble("0"+edita_foto_precio.getText().toString()):precio_cod)==0;
	  		  if (precio_cero && nombre_cursor=="nc"){ // no permitimos marcar el código si no está disponible
	  			  Funciones.mostrar_mensaje(getApplicationContext(),getResources().getText(R.string.codigo_no_disponible).toString());
	  		  }
	  		  else {
	  			  
	  			  // Price, CA, UA, CSC, USC and the sample flag, with empty fields taken as "0".
	  			  String[] cajas_unidades={edita_foto_precio.getText().toString(),edita_foto_ca.getText().toString(),edita_foto_ua.getText().toString(),edita_foto_csc.getText().toString(),edita_foto_usc.getText().toString(),(check_foto_muestra.isChecked()?"1":"0")};
	  			  for (int i=0;i<=5;i++) {
	  				  cajas_unidades[i]=(cajas_unidades[i].compareTo("")==0?"0":cajas_unidades[i]);
	  			  }
	  			  boolean datos=comprobar_hay_datos_linea_foto(pview);
	  			  Cursor cursor_temp=bd.obtener_datos_codigo(codigo_id);
	  			  int uni_caja=cursor_temp.getInt(cursor_temp.getColumnIndex("cod_unicaj"));
	  			  cursor_temp.close();
	  			  int caja_a=Integer.parseInt(cajas_unidades[1]); // para comprobar si hay algo en cajas o unidades
	  			  int caja_sc=Integer.parseInt(cajas_unidades[3]);
	  			  int uni_a=Integer.parseInt(cajas_unidades[2]);
	  			  int uni_sc=Integer.parseInt(cajas_unidades[4]);
	  			  boolean hay_cajas=(caja_a>0||caja_sc>0);
	  			  boolean hay_unidades=(uni_a>0||uni_sc>0);
	  			  // Units that complete a box become boxes: with cod_unicaj 12, 30 units give 2
	  			  // more boxes and 6 units, and exactly 12 units give one box.
	  			  if (uni_a>0 && (uni_caja==0 || uni_a/uni_caja>=1)) {
	  					if (uni_caja==0) uni_caja=1;
	  					int calculo=uni_a/uni_caja;
	  					uni_a=uni_a-(calculo*uni_caja);
	  					caja_a=caja_a+calculo;
	  					hay_cajas=true;
	  			  }
	  			  // The same folding for free units; uni_caja may already have become 1 above.
	  			  if (uni_sc>0 && (uni_caja==0 || uni_sc/uni_caja>=1)) {
	  				  if (uni_caja==0) uni_caja=1;
	  				  int calculo=uni_sc/uni_caja;
	  				  caja_sc=caja_sc+calculo;
	  				  uni_sc=uni_sc-(calculo*uni_caja);
	  				  hay_cajas=true;
	  			  }  
	  			  // Recomputed after folding, so units that all became boxes write no unit line.
	  			  hay_unidades=(uni_a>0||uni_sc>0);
	  			  Gestor_DB.CodigoPrecio codigo_temp=bd.buscar_precio_codigo(codigo_id,get_subclave_cliente());
	  			  // Uses the raw fields. If all four read "0" or are empty nothing is saved, but
	  			  // the keyboard is still hidden.
	  			  if (datos) { // si se han introducido datos 			  
	  				  if (hay_cajas) { // si hay algo en cajas
	  					  if (validar_precio_codigo(Double.valueOf(cajas_unidades[0]),codigo_id,get_subclave_cliente(),true)) { // se comprueba que el precio se encuentra dentro del rango de la caja
		  					  ContentValues valores=new ContentValues();
		  					// Unlike the panel, the box line here always stores the typed price,
		  					// and only CA and CSC are written.
		  					valores.put("ped_precio",Double.parseDouble(cajas_unidades[0]));
		  					  	valores.put("ped_cajaA",caja_a);
		  					  	valores.put("ped_uniA",0);
		  					  	valores.put("ped_cajaB",0);
		  					  	valores.put("ped_uniB",0);
		  					  	valores.put("ped_cajaAB",0);
		  					  	valores.put("ped_uniAB",0);
		  					  	valores.put("ped_cajaSC",caja_sc);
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
		  					  		valores_temp.put("cajasSC",caja_sc);
		  					  		valores_temp.put("unidadesSC",0);
		  					  		valores_temp.put("caract","");
		  					  		valores_temp.put("coment","");
		  					  		valores_temp.put("descuentoA",0);
		  					  		valores_temp.put("descuentoB",0);
		  					  		valores_temp.put("muestra",cajas_unidades[5]);
		  					  		// The box row is made from the code's row when it is missing,
		  					  		// and is then updated.
		  					  		if (!bd.existe_codigo_en_codigos_temp(codigo_id,true)) bd.duplicar_linea_codigos_temp(codigo_id); // se duplica en codigos_temp por si no existe
		  					  		String texto_consulta="cod_subclave="+codigo_id;
		  					  		texto_consulta+=" AND (cajasA>0 OR cajasB>0 OR cajasAB>0 OR cajasSC>0)";
		  					  		long filas=bd.update("codigos_temp",valores_temp,texto_consulta);
		  					  		if (filas!=1) Funciones.mostrar_mensaje(getBaseContext(),"Filas actualizadas: "+filas);

		  					  	}
		  	  						if (error_precio.activo) { // si se ha hecho un ajuste en el precio escribimos el mensaje de advertencia                 			
		  	  							String clave=bd.obtener_clave_codigo(codigo_id);
		  	  							String texto=getResources().getText(R.string.precio_entre_a_b_c_d_e).toString().replace("{a}",clave).replace("{b}",String.valueOf(error_precio.precio_minimo)).replace("{c}",String.valueOf(error_precio.precio_maximo)).replace("{d}", String.valueOf((Double.valueOf(cajas_unidades[0])))).replace("{e}",String.format("%.2f",error_precio.diferencia));
		  	  							mostrar_dialogo("Cuidado", texto, "W");                                               	
		  					  		}		  					  									  		
	  					  } // si no es válido el precio
	  					  else {
	  							String texto=getResources().getText(R.string.precio_entre_a_b).toString().replace("{a}",String.valueOf(codigo_temp.caja.rango.precio_minimo)).replace("{b}",String.valueOf(codigo_temp.caja.rango.precio_maximo));
	  							mostrar_dialogo("Info", texto, "I");		  					  		} 
	  					  	} 
                  			
  	                  		if (hay_unidades) { // si hay algo en unidades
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
	  		  					  			valores.put("ped_uniSC",uni_sc);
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
	  					  						valores_temp.put("unidadesSC",uni_sc);
	  					  						valores_temp.put("caract","");
	  					  						valores_temp.put("coment","");
	  					  						valores_temp.put("descuentoA",0);
	  					  						valores_temp.put("descuentoB",0);
	  					  						valores_temp.put("muestra",cajas_unidades[5]);
	  					  						String texto_consulta="cod_subclave="+codigo_id;
	  					  						texto_consulta+=" AND cajasA=0 AND cajasB=0 AND cajasAB=0 AND cajasSC=0";
	  					  						// Updates the code's row that has no boxes.
	  					  						long filas=bd.update("codigos_temp",valores_temp,texto_consulta);
	  					  						if (filas!=1) Funciones.mostrar_mensaje(getBaseContext(),"Filas actualizadas: "+filas);
	  					  					}
	  					  					if (error_precio.activo) { // si se ha hecho un ajuste en el precio escribimos el mensaje de advertencia                 			
  	  											String clave=bd.obtener_clave_codigo(codigo_id);
  	  											String texto=getResources().getText(R.string.precio_entre_a_b_c_d_e).toString().replace("{a}",clave).replace("{b}",String.valueOf(error_precio.precio_minimo)).replace("{c}",String.valueOf(error_precio.precio_maximo)).replace("{d}", String.valueOf((Double.valueOf(cajas_unidades[0])))).replace("{e}",String.format("%.2f",error_precio.diferencia));
  	  											mostrar_dialogo("Cuidado", texto, "W");                                               	
  					  								}			  					  									  					  					
	  	  		  				  				  } // si no es válido el precio
	  						  				  else {
	  						  								String texto=getResources().getText(R.string.precio_entre_a_b).toString().replace("{a}",String.valueOf(codigo_temp.unitario.rango.precio_minimo)).replace("{b}",String.valueOf(codigo_temp.unitario.rango.precio_maximo));
	  						  								mostrar_dialogo("Info", texto, "I");		  					  		}
                     			}

  				  				// Reads the client name before reloading. Only the order-grid
  				  				// popup goes back to the grid, and the popup's cursor is requeried
  				  				// so it shows the saved values.
  				  				String nom=clientes.getString(clientes.getColumnIndex("cli_nom")); // para sacar el nombre del cliente
	  	                  		if (nombre_cursor.equals("codigos_temp")) {
	  	                  			cargar_pedidos(nom,true); // volver a mostrar el grid de pedidos
	  	                  			poner_a_cero_linea(); // poner las cajas y unidades a 0
                     				}
  	  					  			cursor.requery();
	  			  			} // cierre si se ha introducido datos
	  			  			InputMethodManager imm=(InputMethodManager)Principal.this.getSystemService(Context.INPUT_METHOD_SERVICE); // se cierra el teclado virtual						
	  			  			imm.hideSoftInputFromWindow(vista.getWindowToken(),0);  	  			  			
	  			  			} // else de la comprobación de precios a cero
	  			    	}
	  			  	    });	    		
	  			  	    
		  		
		  		// The photo name was lower-cased above. A missing or empty one shows the
		  		// placeholder.
		  		File imagen=new File(path_imagenes+foto);
		  		if (foto.isEmpty() || !imagen.exists()) { // no tiene imagen
		  			img_codigo.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.no_disponible));
		  		}
		  		else { // si existe
		  			img_codigo.setImageBitmap(BitmapFactory.decodeFile(imagen.getAbsolutePath()));		  						  			
		  		}
		  		
		  		if (alergenos!=null) {
			  		String[] alergenos_si=alergenos[0].isEmpty() ? new String[0] : alergenos[0].split(",");
			  		String[] alergenos_no=alergenos[1].split(",");
			  		String[] fotos=new String[20];
			  		String[] descripciones=new String[20];
			  		for (int i=0;i<20;i++) fotos[i]="";
			  		for (int i=0;i<alergenos_si.length;i++) {
			  			String alergeno=alergenos_si[i];
			  			if (alergeno.isEmpty()) continue;
			  			String fot=bd.obtener_foto_alergeno(alergeno, true);
			  			String desc=bd.obtener_descripcion_alergeno(alergeno);
			  			if (fot.contains("/")) fot=fot.substring(fot.lastIndexOf("/")+1).toLowerCase(spanish);
			  			if (fot.contains("\\")) fot=fot.substring(fot.lastIndexOf("\\")+1).toLowerCase(spanish);			  				
			  			fot=(fot.isEmpty()?"":path_imagenes_alergenos+fot);
			  			desc=(desc==null || desc.isEmpty()?"":desc);
			  			descripciones[i]=desc;
			  			fotos[i]=fot;			  			
			  		}
			  		for (int i=0;i<alergenos_no.length;i++) {
			  			String alergeno=alergenos_no[i];
			  			if (alergeno.isEmpty()) continue;
			  			String fot=bd.obtener_foto_alergeno(alergeno, false);
			  			String desc=bd.obtener_descripcion_alergeno(alergeno);
			  			if (fot.contains("/")) fot=fot.substring(fot.lastIndexOf("/")+1).toLowerCase(spanish);
			  			if (fot.contains("\\")) fot=fot.substring(fot.lastIndexOf("\\")+1).toLowerCase(spanish);
			  			fot=(fot.isEmpty()?"":path_imagenes_alergenos+fot);			  			
			  			fotos[alergenos_si.length+i]=fot;
			  			desc=(desc!=null && !desc.isEmpty()?desc:"");
			  			descripciones[alergenos_si.length+i]=desc;
			  			
			  		}
			  		for (int i=0;i<12;i++) { // se muestran como máximo 12 alérgenos
			  			if (!fotos[i].isEmpty()) {
			  				ImageView imagen_alergeno = (ImageView) pview.findViewById(getResources().getIdentifier("img_foto_ale"+(i+1),"id",getPackageName()));
			  				File imag=new File(fotos[i]);
			  				if (!imag.exists() || imag.isDirectory()) {
			  					imagen_alergeno.setImageURI(Uri.parse("android.resource://com.talnofen.distribucion/" + R.drawable.no_disponible));
			  				}
			  				else imagen_alergeno.setImageURI(Uri.parse(fotos[i]));
			  				final String nom=descripciones[i];
			  				final int titulo=i<alergenos_si.length ? R.string.catalogo_txt_alergenos_si : R.string.catalogo_txt_alergenos_no;
			  				imagen_alergeno.setContentDescription(nom);
			  				imagen_alergeno.setOnClickListener(new View.OnClickListener() {
					  	    	  
			  					  public void onClick(View view) {
			  						  String texto=getResources().getText(titulo).toString();
			  						  mostrar_dialogo(texto, nom, "I");
			  					  }
			  					});
			  				}

			  		}
		  		} 
		  		
    			img_codigo.setOnClickListener(new View.OnClickListener() {
      	    	  
    			  public void onClick(View view) {			    				
    				  pw.dismiss();
    				  // Closing refreshes the order grid at the kept position, except for new-code
    				  // results, which have their own screen.
    				  if (!nombre_cursor.equals("nc")) cargar_grid_pedidos(true,tipo_datos_pedido,posicion_linea_pedido); // mostrar cursor pedidos
    			  }
    			});
    			
	  	    	pw.showAtLocation(pview,Gravity.CENTER,0,0);  
	  	    	if (ancho_pantalla>=1600 && alto_pantalla>=900 && densidad<1.5) pw.update(ancho_pantalla/2-700,alto_pantalla/2-450,1400,900); // si es una tablet con al menos 1600 pixeles de ancho y 900 de alto y densidad menor a 1,5
	  	    	else pw.update(0,0,ancho_pantalla-100,alto_pantalla-100);	  			
		  		
	  }
	  return pview;
	}
	

	/**
	 * Notes popup for a client, with a list, an editor and buttons to add, save and delete. With
	 * entity 0 it shows a message and returns null. The notes cursor is requeried after each
	 * change.
	 */
	private View mostrar_notas(final long subclave_entidad) {

		id_nota = -1;
		
		if (subclave_entidad!=0) {

			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View pview = layoutInflater.inflate(
					R.layout.pantalla_notas, null);

			final PopupWindow pw = new PopupWindow(pview);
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

			final Cursor notas_cliente = bd
					.obtener_notas_cliente(subclave_entidad);
			startManagingCursor(notas_cliente);
			String[] from = new String[] { "nen_fecha", "nen_texto" };

			// display on the screen these two fields of the listview
			int[] to = { R.id.campo1_fecha, R.id.campo2_nota };

			// create a simplecursoradapter, load the layout and the fields from
			// the database
			final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
					R.layout.plantilla_grid_notas, notas_cliente, from, to);

			list_notas
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> adapterView, View view,
								int pos, long l) {

							// Selecting a note stores its position and enables the editor with its
							// text.
							notas_cliente.moveToPosition(pos);
							String texto = notas_cliente
									.getString(notas_cliente
											.getColumnIndex("nen_texto"));
							id_nota = notas_cliente.getPosition();
							edt_notas_nota.setText(texto);
							edt_notas_nota.setEnabled(true);

						}
					});

			list_notas.setAdapter(adapter);

			btn_mas.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Date fecha = new Date(System.currentTimeMillis());
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(fecha.getTime());
					SimpleDateFormat format1 = new SimpleDateFormat(
							"dd/MM/yyyy", Locale.FRANCE);
					format1.setCalendar(cal);
					// The new note gets today's date as dd/MM/yyyy.
					String cadenaFecha = format1.format(fecha);

					bd.crear_nota(subclave_entidad, cadenaFecha);
					notas_cliente.requery();
					// The new note is the last row of the list.
					id_nota = notas_cliente.getCount() - 1;

				}

			});

			btn_guardar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					String texto = edt_notas_nota.getText().toString();
					ContentValues valores = new ContentValues();
					valores.put("nen_texto", texto);
					valores.put("traspasado", 0);

					// The note's key (clave, subclave, numtab) is read from the row of id_nota;
					// with no note selected nothing is saved.
					if (!notas_cliente.moveToPosition(id_nota)) return;
					long clave = notas_cliente.getLong(notas_cliente
							.getColumnIndex("nen_clave"));

					long subclave = notas_cliente.getLong(notas_cliente
							.getColumnIndex("nen_subclave"));

					int numtab = notas_cliente.getInt(notas_cliente
							.getColumnIndex("nen_numtab"));

					bd.actualizar_nota(clave, subclave, numtab, valores);
					notas_cliente.requery();
					edt_notas_nota.setText("");
					edt_notas_nota.setEnabled(false);
					id_nota = -1;

				}
			});

			btn_menos.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Deleting needs a chosen note. After confirmation the row at id_nota is read
					// again for its keys.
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
												notas_cliente.moveToPosition(id_nota);
												long subclave_nota = notas_cliente.getLong(notas_cliente
														.getColumnIndex("nen_subclave"));

												int numtab_nota = notas_cliente
														.getInt(notas_cliente
																.getColumnIndex("nen_numtab"));

												// Deleted by client, note subclave and table number.
												// The list is then requeried and the selection
												// cleared.
												bd.eliminar_nota(
														subclave_entidad,
														subclave_nota,
														numtab_nota);
												
												notas_cliente.requery();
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
			if (cliente != null) {
				// The popup title is the client's name when the client is found.
				txt_notas_cliente.setText(cliente.getString(cliente
						.getColumnIndex("cli_nom")));
				cliente.close();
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
	 * Shows the creation date stored in the data file.
	 */
	private void mostrar_version_archivo() {
		
		String version = bd.obtener_fecha_bd();
		
		mostrar_dialogo("Fecha de creación del fichero descargado", version, "I");
		
	}
	
	/**
	 * Prices show when the client's flag allows it or when the agent is universal.
	 */
	private boolean mostrar_precio_productos() {
		
		//Obtenemos el tipo "mostrar precios" del agente
		if (bd.mostrar_precio_cliente(get_subclave_cliente()) || bd.agente_universal())
			return true;
		else
			return false;
		
	}
	
	/**
	 * Device id sent to the server. It is the configured serial when the config table has that
	 * column, even if empty. Otherwise it is the hardware serial, then the Wi-Fi MAC when the
	 * serial is "unknown", then a fixed fallback for emulators or an empty result.
	 */
	private String numero_serie(){

		String numero = "";
		
		if (bd_usuarios.comprobar_existe_campo_en_tabla("config", "numero_serie")) {
			
			String config[] = bd_usuarios.obtener_datos_red();
			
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
	 * Full-screen list of a client's pending payments, where a long press downloads the invoice.
	 * It needs a selected client.
	 */
	private void obtener_cobros_pendientes() {
		
		if (get_subclave_cliente() != 0) {
			
			final Cursor cobros = bd.obtener_cobros_pendientes(get_subclave_cliente());
			startManagingCursor(cobros);
			
			// With no pending documents only a message is shown and the screen stays as it is.
			if (cobros.getCount() == 0)
				Funciones.mostrar_mensaje(getApplicationContext(), getResources()
						.getText(R.string.documentos_pendientes).toString());
			
			else {
				cambia_pantalla(R.layout.pantalla_cobros_cliente);
						
				Button btn_aceptar = (Button) findViewById(R.id.btn_acepta_cobros);
				TextView txt_cliente = (TextView) findViewById(R.id.txt_cliente_cobros);
				
				txt_cliente.setText(clientes.getString(clientes
						.getColumnIndex("cli_nom")));
		
				String[] campos_cobros = {"cob_numfra", "cob_fecha", "cob_importe", "total"};
	
				int[] a_campos_cobros = {R.id.campo1_cobros,R.id.campo2_cobros, R.id.campo3_cobros, R.id.campo4_cobros};
					
				SimpleCursorAdapter cobros_adapter = new SimpleCursorAdapter(this,
						R.layout.plantilla_grid_cobros, cobros, campos_cobros,
						a_campos_cobros);
			
				// aplicamos el adaptador
				GridView grid_cobros = (GridView) findViewById(R.id.grid_cobros);
						
				grid_cobros.setAdapter(cobros_adapter);
				
				//preparamos el evento click
				
				grid_cobros.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					
					public boolean onItemLongClick(AdapterView<?> parent, View v,
							int posicion, long id) {
						
						cobros.moveToPosition(posicion);
						String numfra = cobros.getString(cobros.getColumnIndex("cob_numfra"));
						obtener_factura(numfra);
						
						Funciones.mostrar_mensaje(getApplicationContext(), numfra);
										
						return true;
					}
				});
				
				btn_aceptar.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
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
	 * Generate path with the serial appended, or "" when there is no serial, which
	 * generar_fichero_descarga turns into an error.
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
	
private String obtener_link_servidor() {

		String servidor = this.servidor;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			
			WifiManager wifiManager = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);

			if (wifiManager.isWifiEnabled()) {

				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				// A network id of -1 means Wi-Fi is on but not joined; the external server is then
				// probed too and kept whatever the result.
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
	
			// && binds tighter than ||, so UNKNOWN counts only with the fallback test serial.
			// Connected or connecting always tries the LAN server first.
			if (wifi == NetworkInfo.State.CONNECTED
					|| wifi == NetworkInfo.State.CONNECTING
					|| wifi == State.UNKNOWN && numero_serie().equals("empresa_proves")) {
	
				servidor = ip_web_lan;
	
				//si no pudo conectar al servidor intentamos a traves de internet
				
				if (!conectar_a_servidor(servidor+ "/")) 

					servidor = this.servidor;
					
			} 
		}
		
	return "http://" + servidor;	

	}

/**
 * Reads wlan0's hardware address as upper-case hex pairs joined by colons, so six bytes give 17
 * characters. If none is found, the Wi-Fi manager's address is used.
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
					// Each byte adds two hex digits and a colon, and the trailing colon is removed
					// below.
					buf.append(String.format("%02X:", b));
				}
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
 * Builds a Codigo from the code record by id. An id of 0 or a missing record gives null. The VAT
 * type is loaded by its key.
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
			codigo.caracteristicas = registro_codigo.getString(registro_codigo.getColumnIndex("cod_caract"));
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
 * The same as above but looked up by code number; "" gives null.
 */
private Codigo obtener_datos_codigo(String numero_codigo) {
	
	Cursor registro_codigo = null;		
	Codigo codigo = new Codigo();
	
	codigo.clave = numero_codigo;
	if (!"".equals(codigo.clave)) {
		
		if (!"".equals(codigo.clave))
			registro_codigo = bd.obtener_datos_codigo(codigo.clave);
		else
			codigo = null;

		//si se ha encotrado el código
		if (registro_codigo != null) { 
	
			//cargamos datos del código en variable codigo
			codigo.clave = registro_codigo.getString(registro_codigo.getColumnIndex("cod_numcod"));
			codigo.nombre = registro_codigo.getString(registro_codigo.getColumnIndex("cod_nomcod"));
			codigo.caracteristicas = registro_codigo.getString(registro_codigo.getColumnIndex("cod_caract"));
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
 * Loads a VAT type by key. "" gives null, while a key that is not found gives an object with only
 * the key set.
 */
private TipoIva obtener_datos_tipo_iva(String clave_iva) {
	
	Cursor registro_iva = null;
	TipoIva iva = new TipoIva();
	
	iva.clave = clave_iva;
	if (!"".equals(iva.clave)) {
		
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
 * Sales comparison popup for the selected client, with one row per year and twelve monthly
 * columns. With no rows a message is shown but the popup still opens. Accept closes the cursor.
 */
private void obtener_pantalla_comparativa() {
	
	//inflamos la vista
    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    final View pview_comparativa = layoutInflater.inflate(R.layout.pantalla_comparativa,null);
    
    final PopupWindow pw = new PopupWindow(pview_comparativa);
    pw.setFocusable(true);
    
    Button btn_aceptar = (Button) pview_comparativa.findViewById(R.id.btn_aceptar_comparativa);
    
    TextView comp_titulo = (TextView) pview_comparativa.findViewById(R.id.comp_titulo); 
    // The title is the name at the clientes cursor's current row.
    comp_titulo.setText(clientes.getString(clientes.getColumnIndex("cli_nom")));
    
	final Cursor comparativa = bd.obtener_datos_comparativa(get_subclave_cliente());
	startManagingCursor(comparativa);
    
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
			comparativa.close();
			pw.dismiss();
			
		}
	});
    
    //este metodo coloca el popup en pantalla, en este caso al centro.
	pw.showAtLocation(pview_comparativa, Gravity.CENTER, 0, 0);
	
	//para poder dimensionar el poppup
	pw.update(0, 0, ancho_pantalla - 40,(int) (230 * densidad));
    
}

	/**
	 * The same popup for the agent's total sales.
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
		pw.update(0, 0, ancho_pantalla-40, (int)(230 * densidad));
	}
	
	/**
	 * Pending-payments popup, used from the main screen and on entering an order. With no pending
	 * payments only a message is shown. The risk and day-limit rows shrink to 1 px when their
	 * value is 0. It always returns true.
	 */
	private boolean obtener_pantalla_cobros_pendientes(long clave) {
		Cursor cobros = bd.obtener_cobros_pendientes(clave);
		startManagingCursor(cobros);
		
		// With client 0 a message is shown, but the query and checks still run.
		if (clave==0) Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.selecciona_cliente).toString());
		if (cobros.getCount()==0) {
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
		SimpleCursorAdapter mi_simple_adapter = new SimpleCursorAdapter(this, R.layout.plantilla_grid_cobros, cobros, de, a);
		GridView grid = (GridView)v.findViewById(R.id.grid_cobros);
		
		double riesgo = bd.obtener_total_riesgo_cliente(clave);
		int dias_vencidos_riesgo = bd.obtener_total_dias_riesgo_cliente(clave);
		String riesgo_txt = "Límite de riesgo disponible: " + String.valueOf(riesgo) + " €";
		TextView txt_riesgo = (TextView)v.findViewById(R.id.txt_limite_riesgo);
		txt_riesgo.setText(riesgo_txt);
		
		txt_riesgo = (TextView)v.findViewById(R.id.txt_limite_dias_factura);
		txt_riesgo.setText("Límite de días desde primera fecha de factura: " + String.valueOf(dias_vencidos_riesgo));
		if (riesgo==0) {
			LinearLayout layout = (LinearLayout)v.findViewById(R.id.linear_riesgo);
	        ViewGroup.LayoutParams parametros = layout.getLayoutParams();
	        parametros.height = 1;
	        layout.setLayoutParams(parametros);
		}
		if (dias_vencidos_riesgo==0) {
			LinearLayout layout = (LinearLayout)v.findViewById(R.id.linear_limite_dias);
	        ViewGroup.LayoutParams parametros = layout.getLayoutParams();
	        parametros.height = 1;
	        layout.setLayoutParams(parametros);
		}
		grid.setAdapter(mi_simple_adapter);
		// A long press on a payment fetches its invoice PDF.
		grid.setOnItemLongClickListener(new OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> grid, View v,
					int pos, long id) {

				cobros.moveToPosition(pos);
				String numfra = cobros.getString(cobros.getColumnIndex("cob_numfra"));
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
	 * Opens the photo popup for one of three cursors: the order grid's codigos_temp, the
	 * catalogue, or the new-code results for any other name. The arrows close the popup by tapping
	 * its photo and reopen it one row before or after. Past either end only a message is shown.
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
		
		// Positions are checked against the cursor size; with 5 rows, 0 to 4 open.
		int total_filas = c.getCount();
		if (pos>=0 && pos<total_filas) {
			View vista;
			if (nombre_cursor=="codigos_catalogo") vista = mostrar_foto(c, pos);
			else vista = mostrar_foto_cantidad(c, pos);
			final View foto = vista;
			final int posicion = pos;
			Button b_menos = (Button)vista.findViewById(R.id.btn_foto_menos);
			b_menos.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					ImageView i = (ImageView)foto.findViewById(R.id.img_codigo);
					i.performClick();
					if (nombre_cursor.equals("codigos_temp")) {
						set_posicion_codigo(posicion-1);
						// The order line index follows the preventa position only, and only when a
						// photo moves; the other two lists leave it alone.
						if (posicion>0) posicion_linea_pedido--;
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
						// The kept grid line moves forward only when the next row exists.
						if (posicion+1<total_filas) posicion_linea_pedido++;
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
	 * Tariff popup for the selected code, anchored on the pressed button. Accept copies cot_precio
	 * from the tariff cursor's current row into the price field.
	 */
	private void obtener_pantalla_tarifas_codigo(View b) {
		LayoutInflater inflador = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflador.inflate(R.layout.pantalla_tarifas,null);
		final PopupWindow pw = new PopupWindow(v);
		
		Cursor tarifas = bd.obtener_tarifas_codigo(get_subclave_codigo());
		if (tarifas==null) {
			Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.no_hay_datos).toString());
			return;
		}
	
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
				// Reads the tariff cursor at whatever row it is on when accept is pressed.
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
			// Color.alpha(0) is 0, a fully transparent colour, so the price cell of each row is
			// drawn invisible when prices are not to be shown.
			mi_simple_adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				public boolean setViewValue(View vista, Cursor cursor, int columna) {
					// Only the price cell is recoloured; returning false still lets the adapter
					// write its text.
					if (vista.getId() == R.id.campo2_tarifas) ((TextView)vista).setTextColor(Color.alpha(0));
					return false;
				}
			});
		}
		
		pw.showAtLocation(b, Gravity.CENTER, 0, 0);
		// Size is 600 × 400 px, scaled by density only at exactly 1.5 or at 2.0 and above. Density
		// 1.5 gives 900 × 600, while density 1.75 stays at 600 × 400.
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
	 * Save-order screen. It shows the total, warns cash clients about large totals, collects the
	 * line comments and loads any saved header into the fields.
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
		
		// Index 0 is the order total. Indices 1 to 3 are the totals checked against the 1000 limit
		// for the A, B and AB messages.
		double totales[] = bd.obtener_total_pedido(get_subclave_cliente());
		
		txt_total_pedido.setText(String.format("%.2f",totales[0]) + " €");
		
		if (bd.cliente_condicion_contado(get_subclave_cliente())) {
			// Any of the three at 1000 or more, 1000.00 exactly included, disables save until the
			// warning is answered with yes.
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
		// Blank lines are collapsed once and a leading newline dropped; three newlines in a row
		// still leave one blank line.
		comentarios = comentarios.replace("\n\n", "\n");
		if (comentarios.startsWith("\n")) comentarios = comentarios.substring(1);
		comentarios_carga.setText(comentarios);
		
		Cursor cab_pedido = bd.obtener_cabecera_pedido(get_subclave_cliente());
		startManagingCursor(cab_pedido);
		if (cab_pedido!=null) {
			// Carga en pantalla los datos de la cabecera del pedido si lo ha introducido ya el usuario
			comentarios_fra.setText(cab_pedido.getString(cab_pedido.getColumnIndex("cab_comfra")));
			comentarios_pedido.setText(cab_pedido.getString(cab_pedido.getColumnIndex("cab_comcar")));
			// A stored channel of 1 checks channel 1; anything else checks channel 2.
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
				// The header date is parsed with the French short date format. A parse failure
				// leaves the picker on its default date.
				Date fecha = DateFormat.getDateInstance(DateFormat.SHORT, Locale.FRANCE).parse(cab_pedido.getString(cab_pedido.getColumnIndex("cab_fecha")));
				Calendar fecha_pedido = Calendar.getInstance(Locale.FRANCE);
				fecha_pedido.setTimeInMillis(fecha.getTime());
				dp_fecha.init(fecha_pedido.get(Calendar.YEAR), fecha_pedido.get(Calendar.MONTH), fecha_pedido.get(Calendar.DAY_OF_MONTH), null);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		
		// Captured when the screen opens. Its time of day is added to the picked date, and it is
		// also saved as the second date.
		final Date now = new Date(System.currentTimeMillis());
		btn_guardar_pedido.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				int urgente = (chk_urgente.isChecked()) ? 1 : 0;
				// Channel 1 when neither radio is checked.
				int canal_venta = (rb_canal1.isChecked()) ? 1 : ((rb_canal2.isChecked()) ? 2 : 1); 
				Date fecha = new GregorianCalendar(dp_fecha.getYear(),dp_fecha.getMonth(),dp_fecha.getDayOfMonth(),now.getHours(),now.getMinutes(),now.getSeconds()).getTime();
				// A cash client on a listed channel must enter invoice comments before the order
				// saves.
				if (comentarios_obligados(get_subclave_cliente(),String.valueOf(canal_venta))) {
					// obligado a poner comentarios para la factura
					if (comentarios_fra.getText().toString().isEmpty()) {
						Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.comentarios_factura_obligados).toString());
					} else guardar_pedido(get_subclave_cliente(),canal_venta,comentarios_pedido.getText().toString(),comentarios_fra.getText().toString(),urgente,fecha,now);
				} else guardar_pedido(get_subclave_cliente(),canal_venta,comentarios_pedido.getText().toString(),comentarios_fra.getText().toString(),urgente,fecha,now);
			}
		});
		
	}

	//copia de las imágenes de alergenos al dispositivo
	public class CopiarImagenesAlergenos extends AsyncTask<Void, Integer, Boolean>{
		/**
		 * Progress dialog owned by this task, shown in onPreExecute and closed in onPostExecute.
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
		
		/**
		 * Copies allergen images from the configured share (index 6) into path_imagenes_alergenos.
		 * A local file older than the share's copy is deleted, and missing files or files of a
		 * different size are copied. Any error ends the loop and returns false.
		 */
		@Override
		protected Boolean doInBackground(Void... params){
			boolean resultado = false;
			
			bd_usuarios.abrir_db();

			String datos_red[] = bd_usuarios.obtener_datos_red();
			
			String ruta_red = datos_red[6].replace("\\", "/");
			if(!ruta_red.contains("smb:"))
				ruta_red = "smb:"+ ruta_red;
			if(!ruta_red.endsWith("/"))
				ruta_red += "/";
			
		    // Empty domain, with the user and password from indices 0 and 1.
		    NtlmPasswordAuthentication autenticacion = new NtlmPasswordAuthentication("", datos_red[0], datos_red[1]);
			try {
				jcifs.Config.registerSmbURLHandler();
				SmbFile dir_red = new SmbFile(ruta_red, autenticacion);

				File local = new File(path_imagenes_alergenos);
				
				if(!local.exists())
					local.mkdirs();
	
	        	SmbFileFilter filtro = new SmbFileFilter() {
	        	    public boolean accept(SmbFile fichero) throws SmbException {
	        	        return !fichero.isDirectory();
	        	    }
	        	};
				
				SmbFile[] ficheros_red = dir_red.listFiles(filtro);
			    
		        // Files are handled one by one in the share's listing order.
		        for(int i=0; i<ficheros_red.length; i++){
		        	File file_local = new File(path_imagenes_alergenos + ficheros_red[i].getName());
		        	Date date_local = new Date(file_local.lastModified());
		        	Date date_red = new Date(ficheros_red[i].lastModified());
		        	// Date.compareTo gives -1 when the local file is older.
		        	if(file_local.isFile() && date_local.compareTo(date_red) == -1)
		        		file_local.delete();
		
        			// A file deleted above is no longer a file, so it is copied again.
        			if(!file_local.isFile() || ficheros_red[i].length() != file_local.length()) {
		        		InputStream in = ficheros_red[i].getInputStream();
		        		OutputStream out = new FileOutputStream(path_imagenes_alergenos + ficheros_red[i].getName());
		
		        		byte[] buf = new byte[1024];
		        		int len;
		        		while ((len = in.read(buf)) > 0) {
		        			out.write(buf, 0, len);
		        		}     	
		        		out.flush();
		        		out.close();
		        		in.close();
		        		
		        	}
		        	// Progress in percent: file 3 of 8 gives 37.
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
			Log.d("ANDRO_ASY_Obt_ima_aler", valores[0]+"");
			progreso.setProgress(valores[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			progreso.dismiss();
			// The general image copy always follows, whether or not this copy succeeded.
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
		
		/**
		 * The same copy for product images from share index 2, filtered by SmbImageFileFilter. On
		 * Android 11 and later without all-files access, the settings screen opens before each
		 * delete, and the copy then carries on.
		 */
		@Override
		protected Boolean doInBackground(Void... params){
			boolean resultado = false;
			
			bd_usuarios.abrir_db();

			String datos_red[] = bd_usuarios.obtener_datos_red();
			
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
		        	// Only an older local copy is removed here; a size mismatch is handled just
		        	// below.
		        	if(file_local.isFile() && date_local.compareTo(date_red) == -1) {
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

        			// A file is copied when it is missing or differs in size from the share's
        			// copy, and a different-sized file is removed first.
        			if(!file_local.isFile() || ficheros_red[i].length() != file_local.length()) {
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
		// Catalogue screen. Accept returns to the main screen, the filter reloads after more than
		// two characters and refresh reloads with the text on show. It opens listing every code.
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
				// Fires on every key event once the field holds at least three characters.
				if(catalogo_edit_filtro.getText().toString().length() > 2) {
					if ((keyCode>=KeyEvent.KEYCODE_A && keyCode <=KeyEvent.KEYCODE_Z) || //letras
						(keyCode>=KeyEvent.KEYCODE_0 && keyCode <=KeyEvent.KEYCODE_9) || //numeros
						keyCode==KeyEvent.KEYCODE_BACKSLASH) { //barra invertida
						cargar_codigos_catalogo(catalogo_edit_filtro.getText().toString());
					}
				}
				return false;
			}
       });        
        
        btn_refresca_catalogo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cargar_codigos_catalogo(catalogo_edit_filtro.getText().toString());
			}
        });
        
        cargar_codigos_catalogo("");
	}
	/**
	 * Sets every panel field to "0" and clears the comment and promotion text. The views are
	 * looked up again, so this works on the layout on show.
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
	
	
	/**
	 * Shown when the data file cannot be opened. Yes starts the generation and the download.
	 */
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
		// A new download is refused while any order is still pending.
		if (bd.hay_pedidos_pendientes())
			Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.no_descarga_pedidos_pendientes).toString());
		else
			generar_fichero_descarga();
	}
	
	//devuelve true si el precio es aceptable; si el agente puede modificar precios
	//y el precio queda fuera del rango, se registra el aviso en error_precio
	private boolean validar_precio_codigo(double precio, long subclave_producto, long subclave_sel, boolean es_caja) {
		// Zero is never valid. If the agent may change prices, any other price passes, and one
		// outside the range is recorded in error_precio. Otherwise the price must lie within
		// [minimum, maximum]. With a range of 2.00 to 3.00, a price of 3.50 passes with a warning
		// for such an agent and fails for others.
		Gestor_DB.CodigoPrecio precioCodigo = bd.buscar_precio_codigo(subclave_producto, subclave_sel);
		// Cleared first so a warning from an earlier call is never reported again.
		error_precio.BorrarDatos();
		
		if (!es_caja) {
			//precio unitario
			if ((precio != 0 && bd.agente_puede_modificar_precios()) ||
				(precio != 0 && precio >= precioCodigo.unitario.rango.precio_minimo && precio <= precioCodigo.unitario.rango.precio_maximo)) { 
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
					this.error_precio.precio_maximo = precioCodigo.caja.rango.precio_maximo;
					this.error_precio.precio_minimo = precioCodigo.caja.rango.precio_minimo;
					// The last purchase is kept only per unit (UltimasCompras.ult_preu).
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
	//pantalla de acceso de usuarios
	private void usuarios() {
		// Password screen. If the users database check fails, the process ends at once.
		getWindow().setTitle(getResources().getText(R.string.app_name));
		cambia_pantalla(R.layout.pantalla_password);
		btn_acepta_usuario = (Button) findViewById(R.id.btn_acepta_usuario);
		btn_cancela_usuario = (Button) findViewById(R.id.btn_cancela_usuario);
		edt_password = (EditText) findViewById(R.id.editPassword);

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
				// Login runs comprobar_usuario with the typed password.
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
	
	//establece la pantalla activa
	private void set_id_pantalla(int pantalla) {
		// cambia_pantalla is the only caller shown, which keeps the id in step with the layout.
		this.id_pantalla = pantalla;
	}
	//establece la ruta de donde se descargaron los datos
	private void set_ruta(String ruta_fichero) {
		this.ruta  = ruta_fichero;
	}
	//datos del cliente
	private void set_subclave_cliente(long cliente) {
		// 0 clears the selection.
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
		// True while the password screen is shown; menu actions use it to require login.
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

	/**
	 * Results are ignored. The invoice viewer checks read permission again each time it runs.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	/**
	 * A send counts as done only when the server's reply holds the word "CORRECTO" in any case;
	 * "INCORRECTO" is a failure.
	 */
	private boolean envio_correcto(String resultado_envio) {
		// "Envio correcto." upper-cases to "ENVIO CORRECTO." and matches. (?s) lets the reply span
		// several lines, and a null reply fails.
		return resultado_envio != null && resultado_envio.toUpperCase(spanish).matches("(?s).*\\bCORRECTO\\b.*");
	}



    /**
     * Posts the notes XML as form field "notes" and shows the result. Success marks the notes as
     * sent and rebuilds the main screen.
     */
    class EnviarNotas extends AsyncTask<String, Integer, Void> {
        ProgressDialog dialogo = new ProgressDialog(Principal.this);
        String resultado_envio;

        public void onPreExecute() {
            dialogo.setMessage(getResources().getText(R.string.enviando_notas).toString());
            dialogo.setIndeterminate(true);
            dialogo.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialogo.show();
        }

        protected Void doInBackground(String... parametros_entrada) {
            try {
                String url = obtener_link_servidor() + parametros_entrada[0];

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost postRequest = new HttpPost(url);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("notes", parametros_entrada[1]));
                postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // A reply counts only when its status line is exactly "HTTP/1.1 200 OK". Otherwise
                // resultado_envio stays null and the send fails.
                HttpResponse response = httpClient.execute(postRequest);
                resultado_envio = null;
                // Respuesta OK del servidor
                if (response.getStatusLine().toString().contains("HTTP/1.1 200 OK") == true) {
                    // Obtenemos la respuesta del servidor
                    HttpEntity entity = response.getEntity();
                    InputStream instream = new BufferedInputStream(entity.getContent());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Reply lines are joined without newlines before the CORRECTO test.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    resultado_envio = sb.toString().replace("\n", "");
                }
            } catch (ClientProtocolException e) {
                resultado_envio = e.getMessage();
            } catch (IOException e) {
                resultado_envio = e.getMessage();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            dialogo.dismiss();
            // On an I/O error resultado_envio holds the exception message, which is appended to
            // the failure text.
            if (envio_correcto(resultado_envio)) {
                mostrar_dialogo(getResources().getText(R.string.enviar_notas).toString(), getResources().getText(R.string.notas_enviadas_ok).toString(), "I");
                bd.marcar_notas_traspasadas();
                cargar_configuracion();
            } else
                mostrar_dialogo(getResources().getText(R.string.enviar_notas).toString(), getResources().getText(R.string.notas_enviadas_ko).toString() + "\n" + resultado_envio, "E");
        }
    }


    /**
     * Posts the orders XML as form field "comanda". Success deletes the local pending orders,
     * rebuilds the main screen and then sends the notes.
     */
    class EnviarPedidos extends AsyncTask<String, Integer, Void> {
        ProgressDialog dialogo = new ProgressDialog(Principal.this);
        String resultado_envio;

        public void onPreExecute() {
            dialogo.setMessage(getResources().getText(R.string.enviando_pedidos).toString());
            dialogo.setIndeterminate(true);
            dialogo.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialogo.show();
        }

        protected Void doInBackground(String... parametros_entrada) {
            try {
                String url = obtener_link_servidor() + parametros_entrada[0];

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost postRequest = new HttpPost(url);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("comanda", parametros_entrada[1]));
                postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpClient.execute(postRequest);
                resultado_envio = null;
                // Respuesta OK del servidor
                if (response.getStatusLine().toString().contains("HTTP/1.1 200 OK") == true) {
                    // Obtenemos la respuesta del servidor
                    HttpEntity entity = response.getEntity();
                    InputStream instream = new BufferedInputStream(entity.getContent());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    resultado_envio = sb.toString().replace("\n", "");
                }

            } catch (ClientProtocolException e) {
                resultado_envio = e.getMessage();
            } catch (IOException e) {
                resultado_envio = e.getMessage();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            dialogo.dismiss();
            if (envio_correcto(resultado_envio)) {
                mostrar_dialogo(getResources().getText(R.string.enviar_pedidos).toString(), getResources().getText(R.string.pedidos_enviados_ok).toString(), "I");
                bd.borrar_pedidos();
                cargar_configuracion();

                //Enviamos también las notas
                enviar_notas();
            } else
                mostrar_dialogo(getResources().getText(R.string.enviar_pedidos).toString(), getResources().getText(R.string.pedidos_enviados_ko).toString() + "\n" + resultado_envio, "E");

        }
    }


    /**
     * Clase para mostrar el progreso de descompresion de un fichero en Segundo Plano
     */
    class Descomprimir extends AsyncTask<String, Integer, Void> {
        /**
         * Unzips the downloaded archive into the app's files folder, then asks the user to
         * restart.
         */
        ProgressDialog dialogo = new ProgressDialog(Principal.this);

        public void onPreExecute() {
            dialogo.setMessage(getResources().getText(R.string.descomprimiendo).toString());
            dialogo.setIndeterminate(true);
            dialogo.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialogo.show();
        }

        protected Void doInBackground(String... parametros_entrada) {
            try {
                // The path comes from DescargarFichero, and every archive entry is written under
                // its own name.
                FileInputStream fin = new FileInputStream(parametros_entrada[0]);
                CheckedInputStream checksum = new CheckedInputStream(fin, new Adler32());
                ZipInputStream zip = new ZipInputStream(new BufferedInputStream(checksum));
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    int size;
                    int progreso = 0;
                    byte[] buffer = new byte[8192];
                    // Each entry goes into the app's private files folder under the entry's own
                    // name and replaces any existing file.
                    FileOutputStream fos = openFileOutput(entry.getName(), Context.MODE_PRIVATE);
                    BufferedOutputStream dest = new BufferedOutputStream(fos, buffer.length);
                    while ((size = zip.read(buffer, 0, buffer.length)) != -1) {
                        progreso += size;
                        dest.write(buffer, 0, size);
                        publishProgress((int) (progreso / entry.getSize() * 100L));
                    }
                    dest.flush();
                    dest.close();
                }
                zip.close();

            } catch (Exception e) {
                Log.e("Descomprimir fichero", e.getMessage());
                mostrar_dialogo("Error al descomprimir el fichero", e.getMessage(), "E");
            }

            return null;
        }

        public void onProgressUpdate(Integer... progress) {
            Log.d("ANDRO_ASYNC", progress[0] + "");
            dialogo.setProgress(progress[0].intValue());
        }

        /**
         * After unzipping the user is told to restart, and the process ends when the dialog is
         * accepted.
         */
        protected void onPostExecute(Void result) {
            dialogo.dismiss();
            Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.fichero_descomprimido).toString());
            mostrar_dialogo_cerrar();
        }
    }


    /**
     * Clase para descargar la factura en formato PDF
     */
    public class ObtenerFacturaPDF extends AsyncTask<String, Integer, Void> {
        /**
         * Downloads an invoice as Base64 text, decodes it into a PDF file and opens it in a PDF
         * viewer.
         */
        ProgressDialog dialogo = new ProgressDialog(Principal.this);
        String fichero_descargado;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            dialogo.setMessage(getResources().getText(R.string.descargando).toString());
            dialogo.setIndeterminate(false);
            dialogo.setMax(100);
            dialogo.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialogo.show();
        }

        @Override
        protected Void doInBackground(String... parametros_entrada) {

            try {
                // Waits four seconds before the request.
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            String url = obtener_link_servidor() + link_servidor_obtener_factura;
            String ruta_fichero = "";
            try {
                URL file_url = new URL(url + parametros_entrada[0]);
                URLConnection ucon = file_url.openConnection();
                ucon.connect();
                int metaLength = ucon.getContentLength();
                Log.d("ANDRO_ASYNC", "Tamaño del fichero: " + metaLength);

                // Declaramos el objeto para recibir los datos
                BufferedReader reader = new BufferedReader(new InputStreamReader(file_url.openStream()));
                // Obtenemos el contenido
                String resultado_obtenido = "";
                String linea;
                while ((linea = reader.readLine()) != null)
                    resultado_obtenido = resultado_obtenido + linea;

                // Ruta del fichero donde guardar el resultado decodificado
                String sdcard = "";
                // The body is read as lines joined without separators. The PDF goes to the public
                // Downloads folder when external storage is mounted, else to the app's files
                // folder.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                } else {
                    sdcard = getFilesDir().getAbsolutePath();
                }
                // Slashes in the invoice number become underscores: "A/123" gives "A_123.pdf".
                ruta_fichero = sdcard + File.separator + parametros_entrada[0].replace("/", "_") + ".pdf";

                // A body of exactly "ERROR" means there is no invoice, and no file is written.
                if ("ERROR".equals(resultado_obtenido)) {
                    fichero_descargado = "";
                    return null;
                } else {
                    // Decodificamos el fichero
                    byte[] bytes = Base64.decode(resultado_obtenido, Base64.NO_PADDING | Base64.NO_WRAP | Base64.CRLF);
                    try (FileOutputStream fichero_pdf = new FileOutputStream(ruta_fichero, false)) {
                        fichero_pdf.write(bytes);
                        fichero_pdf.flush();
                        fichero_pdf.close();
                    }
                    Thread.sleep(2000);
                    fichero_descargado = ruta_fichero;
                    return null;
                }


            } catch (Exception e) {
                fichero_descargado = "";
                return null;
            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.d("ANDRO_ASYNC_Descarga", progress[0] + "");
            dialogo.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d("Descargar factura PDF", fichero_descargado);
            File facturaPDF = new File(fichero_descargado);
            // Size in whole KB, so a file under 1024 bytes, or a missing one, counts as a failed
            // download.
            int file_size = (int) (facturaPDF.length() / 1024);
            if (file_size == 0) {
                mostrar_dialogo("Error al descagar el fichero", "Vuelva a intentarlo", "E");
            } else {
                try {
                    // Permisos para la visualización
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Without read permission it asks for it and stops; the invoice has to be
                        // opened again after granting.
                        shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        dialogo.dismiss();
                        return;
                    } else {
                        // The file is shared through the app's FileProvider, with read access
                        // granted to the viewer.
                        Uri fichero_uri = FileProvider.getUriForFile(getApplicationContext(), "com.talnofen.distribucion.fileprovider", facturaPDF);
                        Intent intent = new Intent(Intent.ACTION_VIEW, fichero_uri);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.setDataAndType(fichero_uri, "application/pdf");
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            dialogo.dismiss();
        }
    }


    /**
     * Clase para descargar un fichero del servidor
     */
    public class DescargarFichero extends AsyncTask<String, Integer, Void> {
        /**
         * Downloads the archive into the files folder with percentage progress, then unzips it.
         */
        ProgressDialog dialogo = new ProgressDialog(Principal.this);
        String fichero_descargado;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            dialogo.setMessage(getResources().getText(R.string.descargando).toString());
            dialogo.setIndeterminate(false);
            dialogo.setMax(100);
            dialogo.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialogo.show();
        }

        @Override
        protected Void doInBackground(String... parametros_entrada) {
            try {
                // Waits two seconds before connecting.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            String url = obtener_link_servidor();

            try {
                URL file_url = new URL(url + parametros_entrada[0]);
                URLConnection ucon = file_url.openConnection();
                ucon.connect();
                int metaLength = ucon.getContentLength();
                Log.d("ANDRO_ASYNC", "Tamaño del fichero: " + metaLength);

                InputStream input = new BufferedInputStream(file_url.openStream());
                OutputStream output = new FileOutputStream("/data/data/com.talnofen.distribucion/files/" + parametros_entrada[1]);

                byte[] data = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percent of the announced length: 300 KB of 1200 KB gives 25.
                    publishProgress((int) (total * 100 / metaLength));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();

                // The pause before unzipping runs here, off the main thread, while the progress
                // dialog stays on screen.
                Thread.sleep(4000);
                fichero_descargado = getFilesDir().getPath() + "/" + parametros_entrada[1];
                return null;
            } catch (Exception e) {
                fichero_descargado = "";
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.d("ANDRO_ASYNC_Descarga", progress[0] + "");
            dialogo.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d("Descargar fichero", fichero_descargado);
            // Modificamos el fichero de fecha del servidor
            Funciones.Escribir_Fichero_Fecha("/data/data/com.talnofen.distribucion/files/");
            // Intentamos descomprimir el fichero generado
            // The archive is unzipped right after the download. An empty path makes the
            // FileInputStream in Descomprimir throw, and its catch handles it.
            descomprimir_fichero(fichero_descargado);
            dialogo.dismiss();
        }
    }

    /**
     * Clase para llamar al servicio web que ordena la generación de los fichero en el servidor
     */
    public class GenerarFichero extends AsyncTask<String, Integer, Void> {
        /**
         * Asks the server to generate the data file and reads its reply, which has to be a folder
         * code to download from.
         */
        ProgressDialog dialogo = new ProgressDialog(Principal.this);
        String resultado_generacion;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            dialogo.setMessage(getResources().getText(R.string.generando_fichero).toString());
            dialogo.setIndeterminate(true);
            dialogo.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialogo.show();
        }

        @Override
        protected Void doInBackground(String... parametros_entrada) {

            try {
                resultado_generacion = "";
                String url = obtener_link_servidor();

                URL url_servidor = new URL(url + parametros_entrada[0]);

                // Declaramos el objeto para recibir los datos
                BufferedInputStream reader_content = new BufferedInputStream(url_servidor.openStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(reader_content, "UTF-8"));
                StringBuilder salida = new StringBuilder();
                String linea;
                while ((linea = reader.readLine()) != null)
                    salida.append(linea + "\n");
                try {
                    // Esperamos un tiempo
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Newlines are removed, then only the text between <body> and </body> is kept when
                // a body tag exists.
                resultado_generacion = salida.toString().replace("\n", "");
                if (resultado_generacion.indexOf("<body>") != -1) {
                    resultado_generacion = resultado_generacion.substring(resultado_generacion.indexOf("<body>") + "<body>".length(), resultado_generacion.indexOf("</body>"));
                }
            } catch (Exception e) {
                Log.e("Generando fichero", resultado_generacion);
                // Any failure makes the reply "ERROR", which fails the code test below.
                resultado_generacion = "ERROR";
                Log.e("Generando fichero", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Cerramos el dialogo
            dialogo.dismiss();
            // Mostramos el link del fichero generado
            Log.d("Generar fichero", resultado_generacion);
            // The whole reply must be one letter followed by three digits, in any case, such as
            // "a123"; surrounding spaces or text make it fail.
            Pattern patron_retorno = Pattern.compile("[a-z][0-9]{3}", Pattern.CASE_INSENSITIVE);
            Matcher retorno = patron_retorno.matcher(resultado_generacion);
            if (retorno.matches()) {
                Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.fichero_generado).toString());
                descargar_fichero(resultado_generacion);
            } else {
                mostrar_dialogo(getResources().getText(R.string.generando_fichero).toString(), getResources().getText(R.string.error_fichero_generado).toString(), "I");
            }
        }
    }
}
