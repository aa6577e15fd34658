package com.talnofen.distribucion;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteCursor;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;
import java.io.File;

public class Principal extends Activity
{
	// Variables de acceso a la base de datos
	private String servidor;
    private String ip_web_lan;

	private Gestor_DB bd;
	private Gestor_DB bd_usuarios;

	// Opciones de configuración
	private String clientes_contado;
	private String canales_contado;


    // Variables generales
    private String path_imagenes;
    private String path_imagenes_alergenos;

    private void cargar_configuracion()
    {
        // Establecemos el título de la ventana.
        // Cargamos la pantalla principal.
		getWindow().setTitle(getResources().getText(R.string.app_name));
		// The selected client subkey is reset to 0 each time the main screen is loaded, so the
		// pending-payments and notes buttons start with no client.
		set_subclave_cliente(0);
        // The layout must be loaded before cargar_listeners, because findViewById only finds the
        // views of the current content view and would return null otherwise.
        cambia_pantalla(R.layout.pantalla_principal);
        cargar_listeners();

		// Comprobamos la fecha de actualización de los datos.
		comprobar_fecha_datos();

		// Recuperamos el servidor que usaremos para realizar las peticiones web
		// y las opciones de configuración.
		if (bd_usuarios.abrir_db())
		{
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
			// The initial cash options from bd are written into bd_usuarios and replace whatever
			// configuracion[7] and [8] held, so the stored values are never used directly.
			bd_usuarios.actualiza_configuracion("clientes_contado", valores_opciones[0]);
			bd_usuarios.actualiza_configuracion("canales_contado", valores_opciones[1]);
			
			// Actualizamos la configuración con los datos que tocan.
			configuracion[7] = valores_opciones[0];
			configuracion[8] = valores_opciones[1];
			
			// An empty option keeps the field's previous value instead of blanking it; the same
			// rule applies to servidor and ip_web_lan above.
			if (!configuracion[7].isEmpty())
			{
				clientes_contado = configuracion[7];
			}
			if (!configuracion[8].isEmpty())
			{
				canales_contado = configuracion[8];
			}
			
			// bd_usuarios is only closed when abrir_db succeeded; on failure servidor and the
			// options keep their previous values.
			bd_usuarios.close();
		}
		
		// When cargar_bd reports failure, the user is offered the data file download instead of
		// continuing with an empty database.
		if (!cargar_bd())
		{
	        preguntar_descargar_fichero();
		}		
    }

	private ListView lst_clientes;
	private Spinner cmb_rutas;
	private EditText edt_filtro;
	private CheckBox chk_pendientes;
	private Button btn_refresca;
	private Button btn_pendientes;
	private Button btn_notas;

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
				if (((keyCode >= 29) && (keyCode <= 54)) ||
						((keyCode >= 7) && (keyCode <= 16)) ||
						(keyCode == 73))
				{
			        // This assumes the spinner's adapter hands back a SQLiteCursor positioned on
			        // the selected row; column 1 of that row is passed on as the route.
			        String ruta_seleccionada = String.valueOf(((SQLiteCursor) cmb_rutas.getItemAtPosition(cmb_rutas.getSelectedItemPosition())).getString(1));
					cargar_clientes(ruta_seleccionada, edt_filtro.getText().toString(), chk_pendientes.isChecked());
				}
				// Returning false leaves the key unconsumed, so the EditText still inserts the
				// character after the client list is reloaded.
				return false;
			}
        });

        lst_clientes = (ListView) findViewById(R.id.lst_clientes);

    	chk_pendientes.setOnClickListener(new View.OnClickListener()
 		{
 			@Override
 			public void onClick(View v)
 			{
 		        String ruta_seleccionada = String.valueOf(((SQLiteCursor) cmb_rutas.getItemAtPosition(cmb_rutas.getSelectedItemPosition())).getString(1));
 				cargar_clientes(ruta_seleccionada, edt_filtro.getText().toString(), chk_pendientes.isChecked());
 			}
 		});

        btn_refresca.setOnClickListener(new View.OnClickListener()
 		{
 			@Override
 			public void onClick(View v)
 			{
 		        String ruta_seleccionada = String.valueOf(((SQLiteCursor) cmb_rutas.getItemAtPosition(cmb_rutas.getSelectedItemPosition())).getString(1));
 				cargar_clientes(ruta_seleccionada, edt_filtro.getText().toString(), chk_pendientes.isChecked());
 			}
 		});

        btn_pendientes.setOnClickListener(new View.OnClickListener()
 		{
 			@Override
 			public void onClick(View v)
 			{
 				obtener_pantalla_cobros_pendientes(get_subclave_cliente());
 			}
 		});

		btn_notas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mostrar_notas(get_subclave_cliente());
			}
		});
    }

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
                       // Both databases are closed before System.exit ends the whole process,
                       // since no further lifecycle callbacks run after that.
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
        // Each permission is requested separately with request code 0. Normal permissions such as
        // INTERNET, ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE are granted at install, so only the
        // dangerous ones can prompt.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
        	requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
        	requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},0);
        if (checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED)
        	requestPermissions(new String[]{Manifest.permission.INTERNET},0);
        if (checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED)
        	requestPermissions(new String[]{Manifest.permission.ACCESS_NETWORK_STATE},0);
        if (checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_DENIED)
        	requestPermissions(new String[]{Manifest.permission.ACCESS_WIFI_STATE},0);
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},0);
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},0);
    }

    /**
     * Configura la ruta donde se buscan las imagenes.
     */
	private void configura_path_imagenes()
	{
       	// Comprobamos si SDCard esta montada.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{   	
            File mediaStorageDir_imagenes = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/codigos");
            File mediaStorageDir_imagenes_alergenos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/codigos/alergenos");

            // mkdir creates a single level, so codigos must be created before codigos/alergenos;
            // the Toast only appears when a folder was actually created.
            if (!mediaStorageDir_imagenes.exists() && mediaStorageDir_imagenes.mkdir())
     		{
                Toast.makeText(getApplicationContext(), "Carpeta creada : " + mediaStorageDir_imagenes.getAbsolutePath(), Toast.LENGTH_SHORT).show();               	
     		}
            // The path is set even if the folder could not be created, and always ends with a
            // slash so file names can be appended directly.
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

	        // This second storage check only logs; it does not stop the moves below.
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
			// listFiles returns null when the directory is missing or cannot be read, so the null
			// check also covers an unmounted or absent folder.
			for (int i = 0; ficheros != null && i < ficheros.length; i++)
			{
				if (!(new File(path_imagenes + ficheros[i].getName())).isDirectory())
				{
                    Toast.makeText(getApplicationContext(), "Moviendo fichero de imagen: " + ficheros[i].getName(), Toast.LENGTH_SHORT).show();
                    // This relies on path_imagenes having been set by configura_path_imagenes; it
                    // stays null when storage was not mounted at that point.
                    Funciones.mover_fichero( 
							path_imagenes + "/" + ficheros[i].getName(),
							directorio_imagenes + "/" + ficheros[i].getName(), this);
				}
			}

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

}
