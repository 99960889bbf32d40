/*
 * Copies a user-chosen file into a sent-files folder on external storage under a timestamped name,
 * shrinking large images first, behind a progress dialog. doInBackground builds the new name, uses
 * reducirFoto for images wider than 1080 pixels and a plain byte copy otherwise, and records 1, 0
 * or -1 in success; onPostExecute turns that into a Handler message. The resulting file is then
 * available from getArchivo.
 */
package es.brasalor.messenger.tareas;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import es.brasalor.messenger.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class AsyncCargarFichero extends AsyncTask<String, String, String> {

	private static final String TAG = "AsynCargarFichero";
	public static final int CARGAR_ARCHIVO_OK = 1;
	private static final int CARGAR_ARCHIVO_FAIL = 0;
	public static final int CARGAR_ARCHIVO_LIMITE = -1;
	private final Handler manejador;
	private ProgressDialog pDialog;
	/**
	 * 1 on success, 0 on any exception, -1 on OutOfMemoryError; set in doInBackground and mapped
	 * to a message in onPostExecute.
	 */
	private int success;
	private final String path;
	/**
	 * Null until doInBackground finishes a copy or reduction; callers read it through getArchivo
	 * after CARGAR_ARCHIVO_OK.
	 */
	private File archivoCopia = null;
	private final Context context;

	public AsyncCargarFichero(Handler manejador, Context context, String ruta) {
		super();
		this.manejador = manejador;
		path = ruta;
		pDialog = new ProgressDialog(context);
		this.context = context;
	}


    @Override
    protected void onPreExecute() {
		super.onPreExecute();

		pDialog.setTitle("Enviar archivo");
		pDialog.setMessage("Cargando archivo...");
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.show();
	}


	@Override
    protected String doInBackground(String... parametros) {
		try {


			// Obtenemos el fichero
			File f = new File(path);
			Log.d(TAG, "FILE: " + f.getAbsolutePath());

			String fecha = "";


			String nombreArchivo = f.getName();

			//obtenemos la hora para poner un identificador al fichero
			Calendar fechaCal =  Calendar.getInstance();
			// Each field is zero-padded to two digits, so month 3 gives "03"; milliseconds also
			// get only two-digit padding, so 7 ms becomes "07" and 345 ms stays "345".
			fecha = fecha + (fechaCal.get(Calendar.YEAR) < 10 ? "0" + fechaCal.get(Calendar.YEAR):fechaCal.get(Calendar.YEAR)) +
					((fechaCal.get(Calendar.MONTH) + 1) < 10 ? "0" + (fechaCal.get(Calendar.MONTH) + 1):(fechaCal.get(Calendar.MONTH) + 1)) +
					(fechaCal.get(Calendar.DATE)  < 10 ? "0" + fechaCal.get(Calendar.DATE):fechaCal.get(Calendar.DATE));
			fecha = fecha + "_" + (fechaCal.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + fechaCal.get(Calendar.HOUR_OF_DAY):fechaCal.get(Calendar.HOUR_OF_DAY)) +
					(fechaCal.get(Calendar.MINUTE) < 10 ? "0" + fechaCal.get(Calendar.MINUTE):fechaCal.get(Calendar.MINUTE)) +
					(fechaCal.get(Calendar.SECOND) < 10 ? "0" + fechaCal.get(Calendar.SECOND):fechaCal.get(Calendar.SECOND)) +
					(fechaCal.get(Calendar.MILLISECOND) < 10 ? "0" + fechaCal.get(Calendar.MILLISECOND):fechaCal.get(Calendar.MILLISECOND));

			// A name without a dot makes lastIndexOf return -1, substring throw, and the task end
			// with success 0; the extension keeps its dot and case, so ".JPG" takes the plain-copy
			// branch.
			String extension = nombreArchivo.substring(nombreArchivo.lastIndexOf("."));
			nombreArchivo = context.getString(R.string.RUTA_PREFIJO_ARCHIVO) + fecha + extension;
			String ruta = Environment.getExternalStorageDirectory().getPath() + context.getString(R.string.RUTA_ARCHIVOS_ENVIADOS);


			if (extension.equals(".jpg") || extension.equals(".jpeg") || extension.equals(".png") || extension.equals(".gif")
					|| extension.equals(".bmp") || extension.equals(".tiff")) {
				// Obtenemos los parametros de la imagen
				int targetW= 1080;
				int targetH = 720;

				// Get the dimensions of the bitmap
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(f.getPath(), bmOptions);
				int photoW = bmOptions.outWidth;
				int photoH = bmOptions.outHeight;

				// Determine how much to scale down the image
				if (photoW > targetW) {
					// Example: a 4000x3000 photo gives min(3, 4) = 3; a 2000x500 one gives min(1,
					// 0) = 0, which the decoder treats as no subsampling.
					int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
					archivoCopia = reducirFoto(f, extension, scaleFactor, ruta, nombreArchivo);

				} else {
					// Se copia el fichero directamente
					archivoCopia = new File(ruta, nombreArchivo);
					copiarFicheroARuta(f, archivoCopia);
				}
			} else {
				// Copiar el fichero al nuevo destino
				archivoCopia = new File(ruta, nombreArchivo);
				copiarFicheroARuta(f, archivoCopia);
			}
			// Runs on the destination folder after the file is in place, whichever branch wrote
			// it.
			FuncionesSincronizacion.crearNoMedia(ruta);
			success = 1;


		} catch (OutOfMemoryError ex) {
			Log.e(TAG, "Límite de memoria excedido: " + ex.getMessage());
			success = -1;

		} catch (Exception ex) {
			Log.e(TAG, "Error al leer fichero: " + ex.getMessage());
			success = 0;
		}
		return null;
	}


	@Override
	protected void onPostExecute(String file_url) {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
        if (success == 1) {
			Log.d(TAG, "Obtención de contador correcto");
			manejador.sendEmptyMessage(CARGAR_ARCHIVO_OK);
		} else if (success == 0) {
			Log.e(TAG, "Obtención de contador fallido");
			manejador.sendEmptyMessage(CARGAR_ARCHIVO_FAIL);
		} else if (success == -1) {
			Log.e(TAG, "Límite de memoria excedido");
			manejador.sendEmptyMessage(CARGAR_ARCHIVO_LIMITE);
		}
	}


	/**
	 * Creates the destination folder if needed, then streams the bytes across in 1024-byte chunks
	 * until read reports end of file; any IOException propagates to doInBackground.
	 */
	private void copiarFicheroARuta(File src, File dst) throws IOException
	{
		// Crear la carpeta si no existe
		File dir = new File(dst.getParent());
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}

		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		try {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}


	/**
	 * Decodes the image subsampled by scaleFactor, compresses it to PNG or JPEG at quality 90 in
	 * memory, and writes the bytes to a new file in the given folder, returning that file.
	 */
	private File reducirFoto(File fImagen, String extension, int scaleFactor, String rutaCopiaArchivo, String nombreArchivoCopia) throws IOException {

        // Decode the image with the given sample size
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;
		// A file the decoder cannot read gives a null bitmap, so the compress call below throws
		// and the task ends with success 0.
		Bitmap bitmap = BitmapFactory.decodeFile(fImagen.getPath(), bmOptions);
        // Create a file for the compressed image
		File fImagenReducida = new File(rutaCopiaArchivo, nombreArchivoCopia);
		// Crear la carpeta si no existe
		File dir = new File(fImagenReducida.getParent());
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		try {
			// An error creating this file is only logged; one writing it ends the task as failed.
			fImagenReducida.createNewFile(); // Create image file
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The whole compressed image is held in memory before being written.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Compress into memory, PNG for .png files and JPEG otherwise
		if (extension.equals(".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
		} else {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		}
		byte[] bitmapdata = bos.toByteArray();

		//write the bytes in file
		FileOutputStream fos = new FileOutputStream(fImagenReducida);
		try {
			fos.write(bitmapdata);
			fos.flush();
		} finally {
			fos.close();
		}
		return fImagenReducida;
	}

	public File getArchivo() {
		return archivoCopia;
	}


}
