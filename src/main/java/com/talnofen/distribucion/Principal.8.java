package com.talnofen.distribucion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class Principal extends Activity 
{

	private final Locale spanish = new Locale("ES"); 

	// Campos de la pantalla de los datos del cliente...
	private TextView   txt_nombre_cliente, txt_tlf_particular, txt_tlf_trabajo, txt_tlf_movil, txt_tlf_fax,txt_email,
	txt_dirigirse, txt_domicilio_entrega,txt_nombre_legal, txt_forma_pago, txt_agente_comercial,
	txt_ruta_comercial, txt_ruta_reparto, txt_tarifa_general, txt_tarifa_individual, txt_cif, txt_domicilio_legal;	

	private Cursor clientes;

	private Button     btn_aceptar_cliente, btn_envia_email, btn_guardar_pedido;
	private int ancho_pantalla, alto_pantalla;
	private float densidad;
	private String     ruta = "00  ";
	private String web_genera;
	private boolean pausa_permitida = false;
	private String     path_imagenes, path_imagenes_alergenos;

	private Gestor_DB  bd, bd_usuarios;

	private String[] datos_linea;

	/**
	 * Construye el enlace de descarga y lanza la generación del fichero de datos
	 */
	private void generar_fichero_descarga()
	{
		try
		{
			String serie = obtener_link_descarga();

			// "00  " (two zeros, two spaces) means no route, and then no "&ruta=" parameter is
			// added.
			if (!ruta.equalsIgnoreCase("00  "))
				web_genera = serie + "&ruta=" + ruta;
			else
				web_genera = serie;

			// This check runs after web_genera is built, so an error leaves web_genera already
			// assigned.
			if (serie == "")
				throw new Exception("El numero de serie no puede estar en blanco");

			final GenerarFichero generarFichero = new GenerarFichero();

			// If the user database cannot be opened, the download starts without asking.
			if (bd_usuarios.abrir_db())
			{
				final String[] conf = bd_usuarios.obtener_datos_red();
				// When conf[3] is "1" the user chooses. Answering no adds "&datos=agente" before
				// the download starts.
				if (conf[3].compareTo("1") == 0)
				{
					new AlertDialog.Builder(this)
					.setTitle(R.string.datos_descargar)    
					.setMessage(R.string.descargar_datos_agente)
					.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							// The task runs only after the user answers, and each branch executes
							// it exactly once.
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
			// Any failure, including one building the link, shows an error dialog and starts no
			// download.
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
		// Dates use Locale.FRANCE, giving day-first short dates with a medium time that includes
		// seconds.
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
			// Only on success does the app return to the main screen. On failure the current
			// screen stays so the order can be saved again.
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
		boolean hay_datos = false;

		// Only indices 1 to 8 are checked, so datos_linea needs at least 9 entries and index 0 is
		// ignored. Null or empty entries are rewritten to "0" in place.
		for (int indice = 1; indice <= 8; indice++)
		{
			if (datos_linea[indice] == null || datos_linea[indice].length() == 0)
				datos_linea[indice] = "0";

			// The comparison is textual, so "00" or "0.0" counts as data.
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
		boolean result;

		//Comprobación de que existan los directorios y si no los creamos...
		comprobar_directorios();

		// Creación de la tabla opciones en caso de que no lo haya sido... 
		result = bd_usuarios.crear_tabla_opciones();

		//Cargar configuración de la dirección IP del servidor
		cargar_ip_servidor();

		// The options-table error is reported only after the server IP has been loaded, which
		// happens either way.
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
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the user must choose. Yes enables saving, and no
		// reloads the orders for the client under the cursor.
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
				// This uses the clientes field, which must be positioned on a row.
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
		// A subclave of 0 means no client is selected.
		if (get_subclave_cliente() == 0)
		{
			Funciones.mostrar_mensaje(getApplicationContext(), getResources().getText(R.string.debe_seleccionar_cliente).toString());
		}
		else
		{
			// The layout is switched first so findViewById finds the views of the client screen.
			cambia_pantalla(R.layout.pantalla_datos_cliente);
			// This local cursor hides the clientes field inside this method.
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
					// A missing column makes getColumnIndex return -1, and getString(-1) throws.
					// Fields set before the missing one keep their values, and the user is asked
					// to update the data file.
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
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titulo);

		// Any value other than "E" or "W" shows no icon.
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

	private void mostrar_dialogo_cerrar()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Recargar datos");

		builder.setMessage("Se va a cerrar la aplicación para cargar los nuevos datos. Por favor reinicie la aplicación.");
		builder.setPositiveButton(getResources().getText(R.string.aceptar).toString(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// Either database may be null, so each is closed only if present before the
				// process ends.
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
		final LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View vista = (View) lInflater.inflate(R.layout.pantalla_foto, null);

		final PopupWindow ventana = new PopupWindow(vista);
		// Focusable so the popup receives key events instead of the screen behind it.
		ventana.setFocusable(true);

		// If the position does not exist, the popup is never shown and the inflated view is
		// returned empty.
		if (cursor.moveToPosition(posicion))
		{
			final long id_codigo        = cursor.getLong(cursor.getColumnIndex("_id"));
			final String [] alergenos   = bd.obtener_alergenos_codigo(id_codigo);
			// Image name, key and name are lowercased with the Spanish locale, so image files on
			// disk must have lowercase names. Key and name are uppercased again for display.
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

			// path_imagenes is concatenated directly, so it must end with a separator.
			final File imageFile = new File(path_imagenes + nombre_imagen);

			if (nombre_imagen.isEmpty() || !imageFile.exists())
				img_codigo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_disponible));
			else
				img_codigo.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));

			if (alergenos != null)
			{
				// alergenos[0] holds comma-separated ids of allergens present and alergenos[1]
				// those absent. Empty tokens are skipped below.
				final String[] alergenos_si = alergenos[0].split(",");
				final String[] alergenos_no = alergenos[1].split(",");
				final String[] rutas_fotos_alergenos = new String [20];
				final String[] descis_alergenos = new String[20];

				// Every path slot starts as "" so the display loop can call isEmpty() on slots
				// that no allergen filled. Descriptions are only read for slots whose path was set
				// in the same step.
				for (int contador = 0; contador < 20; contador++)
					rutas_fotos_alergenos[contador] = "";

				for (int contador = 0; contador < alergenos_si.length; contador++)
				{                    
					final String id_alergeno = alergenos_si[contador];

					if (!id_alergeno.isEmpty())
					{
						// The second argument is true for present allergens here and false in the
						// loop for absent ones.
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

						descis_alergenos[contador] = descri_alergeno == null || descri_alergeno.isEmpty() ? "" : descri_alergeno;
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
						// slot 3. Empty tokens also count toward alergenos_si.length, so
						// "".split(",") gives one empty token and still uses up slot 0.
						rutas_fotos_alergenos[alergenos_si.length+contador] = ruta_foto_alergeno;
						descis_alergenos[alergenos_si.length+contador] = descri_alergeno == null || descri_alergeno.isEmpty() ? "" : descri_alergeno;
					}
				}

				// Only the first 12 slots are shown. Slot n maps to the view "img_foto_ale" + (n +
				// 1), so slot 0 is img_foto_ale1. Slots left as "" (empty id or no photo) are
				// skipped and keep whatever the layout shows.
				for (int contador = 0; contador < 12; contador++)
				{
					if (!rutas_fotos_alergenos[contador].isEmpty())
					{
						final int idImageview = getResources().getIdentifier("img_foto_ale" + (contador + 1), "id",  getPackageName());
						final ImageView img_ale = (ImageView) vista.findViewById(idImageview);
						File fileImagen_ale = new File(rutas_fotos_alergenos[contador]);

						// A missing file or a directory falls back to the packaged image URI.
						if (fileImagen_ale.exists() && !fileImagen_ale.isDirectory())
							img_ale.setImageURI(Uri.parse(rutas_fotos_alergenos[contador]));
						else
							img_ale.setImageURI(Uri.parse("android.resource://com.talnofen.distribucion/2130771978"));

						final String descripcion_ale = descis_alergenos[contador];
						
						img_ale.setContentDescription(descripcion_ale);
						img_ale.setOnClickListener(new View.OnClickListener() 
						{
							public void onClick(View v) 
							{
                                // The "I" icon type makes mostrar_dialogo show no icon.
                                mostrar_dialogo(getResources().getText(R.string.catalogo_txt_alergenos_si).toString(), descripcion_ale, "I");
							}
						});                         
					}
				}
			}

			img_codigo.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					ventana.dismiss();    
				}
			});

			// A PopupWindow built from the view alone has no size, so it is shown first and then
			// sized with update().
			ventana.showAtLocation(vista, Gravity.CENTER, 0, 0);

			// Large low-density screens (at least 1600x900, density below 1.5) get a centred
			// 1400x900 window. For 1920x1080 that is x = 960 - 700 = 260 and y = 540 - 450 = 90.
			// Other screens get the whole screen less 100 px in each dimension, placed at 0,0.
			if (ancho_pantalla >= 1600 && alto_pantalla >= 900 && densidad < 1.5)
				ventana.update(ancho_pantalla / 2 - 700, alto_pantalla / 2 - 450, 1400, 900);
			else
				ventana.update(0, 0, ancho_pantalla - 100, alto_pantalla- 100);
		}

		return vista;  
	}  
}
