/*
 * Static helpers shared across the app: string padding, centred toast messages, date text
 * conversion, and writing, copying, moving, renaming and deleting files. The file helpers catch
 * IOException and log it instead of throwing. mover_fichero also returns the message, so callers
 * learn of failure through logs, return values or the state of the files.
 */
package com.talnofen.distribucion;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;

public class Funciones {
	
	public static String pad_derecha(String s, int n) {
		
		// Left-justifies s in a field of n characters, padding with spaces on the right; a longer
		// s is returned whole.
		return String.format("%1$-" + n + "s", s);
		
	}
	
	public static String pad_izquierda(String s, int n, char rellenar) {
		
		// Right-justifies s to n characters and then turns every space, including any already in
		// s, into rellenar: ("7", 2, '0') gives "07".
		return String.format("%" + n + "s", s).replace(' ', rellenar);

	}
	
	public static void mostrar_mensaje(Context contexto, String mensaje) {
		
		int duracion_mensaje = Toast.LENGTH_SHORT;
		
		// Messages of 30 or more characters stay on screen for the long toast duration.
		if (mensaje.length() >= 30) { duracion_mensaje =  Toast.LENGTH_LONG; }
		
		Toast toast = Toast.makeText(contexto, mensaje, duracion_mensaje);					
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
		
	}
	
	public static String formatea_fecha(String fecha) {
		
		String fecha_formateada;
		
		// Splits on '-' and reverses the three fields, so "2024-03-05" becomes "05-03-2024" and
		// back again. The text needs at least five characters and three dash-separated parts.
		if (fecha.substring(4, 5).contentEquals("-")) {
			
			String[] items = fecha.split("-");
			
			fecha_formateada = items[2] + "-" + items[1] + "-" + items[0];
			
		}
		else {
			
			String[] items = fecha.split("-");
			
			fecha_formateada = items[2] + "-" + items[1] + "-" + items[0];
			
		}
		
		return fecha_formateada;
		
	}

	public static void Escribir_Fichero_Fecha(String directorio) {
		String nombre_fichero;
		Calendar instante;

		// directorio is joined without a separator, so it must end with one.
		nombre_fichero = directorio + "semaforo" + ".txt";

		File fichero;

		fichero = new File(nombre_fichero);

		if (fichero.isFile())
			fichero.delete(); // si existe lo borro y lo vuelvo a crear

		instante = Calendar.getInstance(Locale.FRANCE);

		// The file holds the Date text, a ';', and the epoch milliseconds.
		Escribir_Fichero(nombre_fichero, instante.getTime().toString() + ";"  + String.valueOf(instante.getTimeInMillis())); // escribo la fecha actual en el fichero semaforo
	}

	public static void Escribir_Fichero(String nombre_fichero, String texto) {

		try {

			File fichero = new File(nombre_fichero);

			try (FileOutputStream fos = new FileOutputStream(fichero)) {
				// Any existing content is replaced; the bytes use the platform default charset.
				fos.write(texto.getBytes());
			}

		} catch (IOException e) {

			Log.e("Exception", "File write failed: " + e.toString());

		}

	}

	public static void copiar_fichero(String origen, String destino){

		try {

			InputStream in = new FileInputStream(origen);
			// destino must contain a '/'; the folder before the last one is created when missing.
			int position = destino.lastIndexOf('/');
			String carpeta = destino.substring(0, position);

			File fichero = new File(carpeta);

			if (!fichero.exists()) {
				fichero.mkdirs();
			}

			OutputStream out = new FileOutputStream(destino);

			// Copiamos el contenido del archivo
			// en el directorio destino
			byte[] buffer = new byte[1024];
			int read;

			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);

			out.flush();
			out.close();
			in.close();


		} catch (FileNotFoundException fnfe1) {
			Log.e("FUNC-COP-FIC: No existe", fnfe1.getMessage());
		} catch (IOException ioe) {
			Log.e("FUNC-COP-FIC: I/O", ioe.getMessage());
		}

	}

	public static String mover_fichero(String origen, String destino, Context context){

		String resultado = "";

		try {

			InputStream in = new FileInputStream(origen);
			int position = destino.lastIndexOf('/');
			String carpeta = destino.substring(0, position);

			File fichero = new File(carpeta);
			File ficherodestino = new File(destino);

			boolean existe = ficherodestino.exists();
			boolean borrado = false;

			// An existing destination is deleted first. If that fails, a toast says so, but the
			// copy still goes ahead.
			if (existe) {
				borrado = ficherodestino.delete();
			}

			if (existe && !borrado) {
				mostrar_mensaje(context, "No se ha podido borrar el fichero");
			}

			if (!fichero.exists()) {
				fichero.mkdirs();
			}

			OutputStream out = new FileOutputStream(destino);

			// Copiamos el contenido del archivo
			// en el directorio destino
			byte[] buffer = new byte[1024];
			int read;

			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);

			out.flush();
			out.close();
			in.close();
			// The source is deleted only after the copy and the closes finish without an
			// exception.
			File file = new File(origen);
			file.delete();

		} catch (FileNotFoundException fnfe1) {
			resultado = " - " + fnfe1.getMessage();
			Log.e("FUNC-MOV-FIC: No existe", resultado);
		} catch (IOException ioe) {
			resultado = " - " + ioe.getMessage();
			Log.e("FUNC-MOV-FIC: I/O", resultado);
		}

		// Empty on success; otherwise " - " followed by the exception message.
		return resultado;

	}

	/**
	 * Writes the moment as xs:dateTime: 5 March 2024 at midnight is "2024-03-05T00:00:00".
	 */
	public static String fecha_xml(Calendar instante) {
		// Calendar.MONTH counts from 0, hence the + 1; Locale.ROOT keeps the digits ASCII whatever
		// the device locale.
		return String.format(Locale.ROOT, "%04d-%02d-%02dT%02d:%02d:%02d",
				instante.get(Calendar.YEAR), instante.get(Calendar.MONTH) + 1,
				instante.get(Calendar.DAY_OF_MONTH), instante.get(Calendar.HOUR_OF_DAY),
				instante.get(Calendar.MINUTE), instante.get(Calendar.SECOND));
	}

	public static String obtener_fecha_actual () {

		Calendar today = Calendar.getInstance();
		// Day and month are zero-padded to two digits: 5 March 2024 gives "05-03-2024".
		String fecha = pad_izquierda(Integer.toString(today.get(Calendar.DATE)),
				2, '0').trim() + "-";
		fecha += pad_izquierda(Integer.toString(today.get(Calendar.MONTH) + 1),
				2, '0').trim() + "-";
		fecha += Integer.toString(today.get(Calendar.YEAR)).trim();

		return fecha;

	}

	public static boolean Borrar_Fichero (Context context, File file) {

		if (file.exists()) {
			// Android 11 o superior
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

				if (Environment.isExternalStorageManager() == true) {
					ContentResolver resolver = context.getContentResolver();
					resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{file.getPath()});
				}

			} else {
				file.delete();
			}
		}

		// Returns true when the file still exists, so false means it was deleted or was never
		// there.
		return file.exists();
	}

	public static boolean Renombrar_Fichero_Para_Borrar(File origen) {

		String nombre_fichero = origen.getName();
		// Only the last segment, the file name, gets the prefix.
		String ruta_nuevo_fichero = origen.getAbsoluteFile().getParent() + "/00_borrar_" + nombre_fichero;

		File nuevo_file = new File(ruta_nuevo_fichero);

		// For /a/b/foto.jpg the target is /a/b/00_borrar_foto.jpg; the result of renameTo is
		// returned as is.
		return origen.renameTo(nuevo_file);
	}

	public static <T> T nvl(T valor, T valorNulo) {

		if (valor == null) {
			return valorNulo;
		}
		else {
			return valor;
		}

	}

}
