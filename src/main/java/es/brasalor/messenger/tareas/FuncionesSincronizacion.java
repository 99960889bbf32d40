/*
 * Synchronises the local messenger data with a remote server through HTTP POST requests that
 * return JSON, reading the session credentials and the panel counter from the default shared
 * preferences. obtenerMovimientosPanel sends the stored counter (a day plus a number) and parses
 * the newer change records into Movimiento objects. sincronizarUsuarioEmpresa applies one such
 * record to the local user table, and actualizarContadorUltimoMovimientoPanel stores a new counter
 * position. Result codes are 1 for success, 2 for no new data, 0 for a server refusal or
 * unreadable reply, and -1 when no JSON came back. Static helpers check the login, end the
 * session, download files and convert Calendars to and from digit strings.
 */
package es.brasalor.messenger.tareas;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import es.brasalor.messenger.R;
import es.brasalor.messenger.activities.ActLogin;
import es.brasalor.messenger.clases.Contador;
import es.brasalor.messenger.clases.Mensaje;
import es.brasalor.messenger.clases.MensajeDestino;
import es.brasalor.messenger.clases.Movimiento;
import es.brasalor.messenger.clases.MovimientosHelper;
import es.brasalor.messenger.clases.Usuario;
import es.brasalor.messenger.database.DatabaseManager;
import es.brasalor.messenger.servicio.ManejadorSincronizacion;
import es.brasalor.messenger.util.OtherTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Instance methods share one context, its default preferences, one HTTP helper and the database
 * manager singleton, while static methods build their own from the context they receive.
 */
public class FuncionesSincronizacion {
	private static final String TAG = "FuncionesSincronizacion";

	/**
	 * Counts total attempts, the first one included, so a loop gives up after its third failed
	 * request.
	 */
	private static final int MAXINTENTOS = 3;
	/**
	 * Pause used only by obtenerMovimientosPanel before a repeated request, turned into 5 * 1000 =
	 * 5000 ms by esperarSegundos.
	 */
	private static final int ESPERAR_SEGUNDOS = 5;

	private final Context context;
	private final SharedPreferences prefs;
	private final HTTPConnectionGSON conG;
	/**
	 * Not final because the constructor may have to initialise the singleton before it can read
	 * it.
	 */
	private DatabaseManager db;

	public FuncionesSincronizacion(Context context) {
		conG = new HTTPConnectionGSON();
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		db = DatabaseManager.getInstance();

		// When getInstance yields null, the singleton is initialised with this context and fetched
		// again, so db is set after construction; cerrarSesion repeats the same pattern.
		if (db == null) {
			DatabaseManager.initializeInstance(context);
			db = DatabaseManager.getInstance();
		}
	}

	/**
	 * Asks the login endpoint to check the stored credentials and returns the server's success
	 * value as sent, -1 when no JSON arrived, or 0 when the success field cannot be read, because
	 * the caught exception leaves the initial value. Missing preferences are sent as empty strings
	 * and the installation number as 0.
	 */
	public static int comprobarLogin(Context context) {
		int resultado = 0;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final HTTPConnectionGSON conG = new HTTPConnectionGSON();

		// Parametros de la peticion
		final ContentValues params = new ContentValues();
		params.put("cod_empresa", prefs.getString(context.getString(R.string.OPCION_COD_EMPRESA), ""));
		params.put("cod_programa", context.getString(R.string.CODIGO_PROGRAMA));
		params.put("cod_usuario", prefs.getString(context.getString(R.string.OPCION_COD_USUARIO), ""));
		params.put("clave_usuario", prefs.getString(context.getString(R.string.OPCION_CLAVE_USUARIO), ""));
		params.put("num_instalacion", Integer.toString(prefs.getInt(context.getString(R.string.PREF_NUM_INSTALACION), 0)));

		//Datos servidor
		final String url = context.getString(R.string.RUTA_SERVIDOR) + context.getString(R.string.RUTA_SERVER_LOGIN);

		// Realizar peticion
		final JsonObject json = conG.makeHttpRequest(url, "POST", params, 10000, "123", "123");
		if (json != null) {
			try {
				resultado = json.get("success").getAsInt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			resultado = -1;
		}
		return resultado;
	}

	/**
	 * Order matters here: the credentials are read before being blanked, and the local tables are
	 * emptied before the login screen opens. The boolean is only passed on to DesregistrarGCM.
	 */
	public static void cerrarSesion(Context context, boolean borrarGCMServer) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		// Parar el servicio de sincronización
		ManejadorSincronizacion.stopServicioSincronizacion();
		editor.putBoolean(context.getString(R.string.PREF_SINCRONIZANDO), false);
		editor.putBoolean(context.getString(R.string.PREF_BLOQUEAR_SINCRONIZACION), false);

		// Coger datos sesion
		String codUsuario = prefs.getString(context.getString(R.string.OPCION_COD_USUARIO), "");
		String claveUsuario = prefs.getString(context.getString(R.string.OPCION_CLAVE_USUARIO), "");
		String codEmpresa = prefs.getString(context.getString(R.string.OPCION_COD_EMPRESA), "");
		String codPrograma = context.getString(R.string.CODIGO_PROGRAMA);

		// Desregistrar en GCM
		FuncionesGCM.DesregistrarGCM desregistrar = new FuncionesGCM.DesregistrarGCM(codUsuario, claveUsuario, codEmpresa, codPrograma,
				context, borrarGCMServer);
		desregistrar.execute();

		//Borrar los datos de la sesión
		editor.putString(context.getString(R.string.OPCION_COD_USUARIO), "");
		editor.putString(context.getString(R.string.OPCION_CLAVE_USUARIO), "");
		editor.putString(context.getString(R.string.OPCION_COD_EMPRESA), "");
		editor.putBoolean(context.getString(R.string.FLAG_RESTABLECER_DATOS), false);
		// One apply writes every edit made on this editor, the two sync flags set earlier
		// included.
		editor.apply();

		DatabaseManager db = DatabaseManager.getInstance();

		if (db == null) {
			DatabaseManager.initializeInstance(context);
			db = DatabaseManager.getInstance();
		}

		// Borrar los datos de la base de datos de la aplicación
		db.openDatabase();
		db.eliminarTodosGrupos();
		db.eliminarTodosDifusiones();
		db.eliminarTodosMensajes();
		db.eliminarTodosUsuariosEmpresas();
		db.closeDatabase();

		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancelAll();

		Intent intent = new Intent(context, ActLogin.class);
		// FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity; CLEAR_TOP drops
		// the activities above an existing ActLogin.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Returns the parsed movements together with the code of the last attempt, stopping early on 1
	 * (some movements) or 2 (none newer).
	 */
	public MovimientosHelper obtenerMovimientosPanel() {
		int resultado;
		final List<Movimiento> arrayMovimientos = new ArrayList<Movimiento>();
		int contIntentos = 0;

		// Obtener la fecha y contador del último movimiento obtenido
		final Contador ultimoMovimiento = obtenerContadorPanel(context);

		// Url del servidor para obtener los datos
		final String url = context.getString(R.string.RUTA_SERVIDOR)
				+ context.getString(R.string.RUTA_SERVER_OBTENER_DATOS);

		// Bucle para los posibles reintentos de conexion
		do {
			// Reintentar
			if (contIntentos > 0) {
				esperarSegundos();
			}

			// Parametros de la peticion
			final ContentValues params = new ContentValues();
			params.put("accion", context.getString(R.string.ACCION_OBTENER_MOVIMIENTOS));
			params.put("cod_empresa", prefs.getString(context.getString(R.string.OPCION_COD_EMPRESA), ""));
			params.put("cod_programa", context.getString(R.string.CODIGO_PROGRAMA));
			params.put("cod_usuario", prefs.getString(context.getString(R.string.OPCION_COD_USUARIO), ""));
			params.put("clave_usuario", prefs.getString(context.getString(R.string.OPCION_CLAVE_USUARIO), ""));
			// Only the day goes as yyyyMMdd (month 3 and day 5 become "03" and "05"), so any time
			// of day held by the counter is not sent.
			params.put("fecha_movimiento", calendarFechaACadena(ultimoMovimiento.getFecha()));
			params.put("numero_movimiento", Integer.toString(ultimoMovimiento.getCont()));

			// Realizar peticion
			final JsonObject objJSON = conG.makeHttpRequest(url, "POST", params, 10000, "123", "123");
			if (objJSON != null) {
				try {
					resultado = objJSON.get("success").getAsInt();

					// Comprobar exito
					if (resultado == 1) {
						final JsonArray arrayJSON = objJSON.getAsJsonArray("movimientos");

						// Comprobar que se ha obtenido al menos un movimiento
						if (arrayJSON.size() != 0) {
							for (int i = 0; i < arrayJSON.size(); i++) {
								final JsonObject movimiento = arrayJSON.get(i).getAsJsonObject();

								// FECHA must hold at least 8 digits (yyyyMMdd) and HORA at least 6
								// (HHmmss); a missing key or a short or non-numeric value throws,
								// and the catch below turns the attempt into result 0.
								final String fechaMov = movimiento.get("FECHA").getAsString();
								final int numeroMov = movimiento.get("NUMERO").getAsInt();
								final String tablaMov = movimiento.get("TABLA").getAsString();
								final String horaMov = movimiento.get("HORA").getAsString();
								// A JSON null reference becomes a Java null; a non-null one is
								// read as a string.
								final String ref1Mov = movimiento.get("REFERENCIA1").isJsonNull() ? null : movimiento.get("REFERENCIA1")
										.getAsString();
								final String ref2Mov = movimiento.get("REFERENCIA2").isJsonNull() ? null : movimiento.get("REFERENCIA2")
										.getAsString();
								final String ref3Mov = movimiento.get("REFERENCIA3").isJsonNull() ? null : movimiento.get("REFERENCIA3")
										.getAsString();
								final char accionMov = movimiento.get("ACCION").getAsCharacter();

								final int anyoMov = Integer.parseInt(fechaMov.substring(0, 4));
								final int mesMov = Integer.parseInt(fechaMov.substring(4, 6));
								final int diaMov = Integer.parseInt(fechaMov.substring(6, 8));
								// getInstance starts from the current moment and only year, month
								// and day are set, so fechaMovCal keeps the current time of day;
								// the month is lowered by one because Calendar months start at 0,
								// so "07" becomes 6.
								final Calendar fechaMovCal = Calendar.getInstance();
								fechaMovCal.set(Calendar.YEAR, anyoMov);
								fechaMovCal.set(Calendar.MONTH, mesMov - 1);
								fechaMovCal.set(Calendar.DATE, diaMov);

								final int horasMov = Integer.parseInt(horaMov.substring(0, 2));
								final int minsMov = Integer.parseInt(horaMov.substring(2, 4));
								final int segsMov = Integer.parseInt(horaMov.substring(4, 6));
								// The clone keeps the movement's day and only its time fields are
								// replaced, with milliseconds zeroed.
								final Calendar horaMovCal = (Calendar) fechaMovCal.clone();
								horaMovCal.set(Calendar.HOUR_OF_DAY, horasMov);
								horaMovCal.set(Calendar.MINUTE, minsMov);
								horaMovCal.set(Calendar.SECOND, segsMov);
								horaMovCal.set(Calendar.MILLISECOND, 0);

								final Movimiento mov = new Movimiento(fechaMovCal, numeroMov, tablaMov, horaMovCal, ref1Mov, ref2Mov,
										ref3Mov, accionMov);
								arrayMovimientos.add(mov);
							}

							resultado = 1; // Se obtuvieron movimientos
						} else {
							// No hay movimientos nuevos
							resultado = 2;
						}
					} else {
						// Any success value other than 1 counts as a failed attempt and may be
						// retried.
						resultado = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
					resultado = 0;
				}
			} else {
				// No reply from the connection is -1, retried in the same way as 0.
				resultado = -1;
			}

			contIntentos++;
		} while (!(resultado == 1 || resultado == 2) && contIntentos < MAXINTENTOS);

		return new MovimientosHelper(arrayMovimientos, resultado);
	}

	/**
	 * Applies one movement to the local user table and returns 1 when done, 0 on a refusal or
	 * unreadable reply, or -1 when no reply arrived. The user id comes from REFERENCIA1 for
	 * USUARIOS_APP and USUARIOS_APP_GCM and from REFERENCIA3 for other tables; a non-numeric value
	 * throws before the database is opened.
	 */
	public int sincronizarUsuarioEmpresa(Movimiento mov) {
		int resultado;
		int contIntentos = 0;

		final char accion = mov.getAccion();
		final String tabla = mov.getTabla();
		final int idUsuario;

		if (tabla.equals("USUARIOS_APP") || tabla.equals("USUARIOS_APP_GCM")) {
			idUsuario = Integer.parseInt(mov.getReferencia1());
		} else {
			idUsuario = Integer.parseInt(mov.getReferencia3());
		}

		final String url = context.getString(R.string.RUTA_SERVIDOR)
				+ context.getString(R.string.RUTA_SERVER_OBTENER_DATOS);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Opened once for the whole method and closed just before the return.
		db.openDatabase();

		// Action 'B' never contacts the server: the user is only marked unavailable locally and
		// the result is 1.
		if (accion != 'B') {
			// Parametros de la petición
			final ContentValues params = new ContentValues();
			params.put("accion", context.getString(R.string.ACCION_OBTENER_USUARIO));
			params.put("cod_empresa", prefs.getString(context.getString(R.string.OPCION_COD_EMPRESA), ""));
			params.put("cod_programa", context.getString(R.string.CODIGO_PROGRAMA));
			params.put("cod_usuario", prefs.getString(context.getString(R.string.OPCION_COD_USUARIO), ""));
			params.put("clave_usuario", prefs.getString(context.getString(R.string.OPCION_CLAVE_USUARIO), ""));
			// The parameters are built once and reused for each attempt.
			params.put("id_usuario_requested", Integer.toString(idUsuario));

			// Bucle para los posibles reintentos de conexion
			do {
				JsonObject objJson = conG.makeHttpRequest(url, "POST", params, 10000, "123", "123");
				if (objJson != null) {
					try {
						int success = objJson.get("success").getAsInt();
						// Comprobar exito
						if (success == 1) {
							JsonObject usuarioJSON = objJson.get("usuario").getAsJsonObject();

							final String codUsuario = usuarioJSON.get("CODIGO").getAsString();
							final String nombre = usuarioJSON.get("NOMBRE").getAsString();
							final int activo = usuarioJSON.get("ACTIVO").getAsInt();
							final boolean disponible = (usuarioJSON.get("DISPONIBLE").getAsInt() == 1);
							final String foto = usuarioJSON.get("FOTO").isJsonNull() ? null : usuarioJSON.get("FOTO").getAsString();

							// An inactive user is deleted locally whatever the action was.
							if (activo == 0) {
								db.eliminarUsuarioEmpresa(idUsuario);
							} else {
								// Only 'G' and 'N' write user data; other actions still end with
								// result 1.
								switch (accion) {
									case 'G':
									case 'N':
										// Comprobamos si ya existe un usuario con ese mismo id
										if (db.existeUsuarioEmpresa(idUsuario)) {
											// Modificar usuario
											db.modificarUsuarioEmpresa(idUsuario, codUsuario, nombre, disponible, foto);
										} else {
											// Comprobamos si ya existe un usuario con ese mismo código en nuestra bbdd
											if (db.existeUsuarioEmpresaCodigo(codUsuario)) {

												// Migration: each message of the old user is
												// inserted again with its id and its destination ids
												// negated and the new user id as sender, so message
												// 12 of old user 7 becomes message -12 of idUsuario.
												// The old user row is removed only after all
												// messages are copied.
												final Usuario usuarioOld = db.obtenerUsuarioEmpresaCodigo(codUsuario);

												// Obtener todos los mensajes de este usuario
												final List<Mensaje> mensajeList = db.obtenerTodosMensajesUsuario(usuarioOld.getId());

												// Insertar un nuevo usuario con los datos del servidor
												db.insertarUsuarioEmpresa(idUsuario, codUsuario, nombre, disponible, foto);

												// Cambiar todos sus mensajes al nuevo usuario
												Mensaje mensaje;

												for (int i = 0; i < mensajeList.size(); i++) {
													mensaje = mensajeList.get(i);

													// getListaDestinos receives the database, which is
													// open at this point.
													final List<MensajeDestino> destinoListOld = mensaje.getListaDestinos(db);
													final List<MensajeDestino> destinoListNew = new ArrayList<>();

													// Insertar los destinos cambiando su id
													for (int j = 0; j < destinoListOld.size(); j++) {
														final MensajeDestino mensajeDestino = destinoListOld.get(j);
														destinoListNew.add(new MensajeDestino(
																-mensajeDestino.getId(),
																idUsuario,
																mensajeDestino.getDestino(),
																mensajeDestino.getEstado()));
													}

													db.insertarMensaje(-mensaje.getId(), mensaje.getIdGrupo(), mensaje.getIdDifusion(),
															mensaje.getFecha(), mensaje.getTexto(),	idUsuario, mensaje.getNombreArchivo(),
															mensaje.getRutaArchivo(), mensaje.isEsInfo(), destinoListNew);
												}

												// Eliminar usuario empresa antiguo
												db.eliminarUsuarioEmpresa(usuarioOld.getId());

											} else {
												// Añadir el usuario a la bbdd
												db.insertarUsuarioEmpresa(idUsuario, codUsuario, nombre, disponible, foto);
											}
										}

										break;
									default:
										break;
								}
							}

							resultado = 1;

						} else if (success == 2) {
							resultado = 1;
						} else {
							resultado = 0;
						}
					} catch (Exception e) {
						e.printStackTrace();
						resultado = 0;
					}
				} else {
					resultado = -1;
				}

				contIntentos++;
			} while (resultado != 1 && contIntentos < MAXINTENTOS);
		} else {
			db.modificarDisponibleUsuario(idUsuario, false);
			resultado = 1;
		}

		db.closeDatabase();

		return resultado;
	}

	/**
	 * With no stored values both defaults are 0, giving the epoch instant in the device's time
	 * zone and counter 0.
	 */
	private static Contador obtenerContadorPanel(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		final long fecha = prefs.getLong(
				context.getString(R.string.FECHA_MOVIMIENTO_PANEL), 0L);
		final int cont = prefs.getInt(
				context.getString(R.string.NUMERO_MOVIMIENTO_PANEL), 0);
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(fecha);

		return new Contador(calendar, cont);
	}

	/**
	 * Stores the given day at midnight, in local time, and the counter; a null date stands for the
	 * first of January 1970. The Calendar passed in is modified by the truncation.
	 */
	public void actualizarContadorUltimoMovimientoPanel(Calendar fecha,
                                                        int contador) {
		if (fecha == null) {
			fecha = Calendar.getInstance();
			fecha.set(Calendar.DATE, 1);
			fecha.set(Calendar.MONTH, Calendar.JANUARY);
			fecha.set(Calendar.YEAR, 1970);
		}

		// Nos quedamos con la fecha sin las horas, minutos, ...
		fecha.set(Calendar.HOUR_OF_DAY, 0);
		fecha.set(Calendar.MINUTE, 0);
		fecha.set(Calendar.SECOND, 0);
		fecha.set(Calendar.MILLISECOND, 0);

		final SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(
				context.getString(R.string.FECHA_MOVIMIENTO_PANEL),
				fecha.getTimeInMillis());
		editor.putInt(context.getString(R.string.NUMERO_MOVIMIENTO_PANEL),
				contador);
		editor.apply();
	}

	/**
	 * Downloads into the app's files directory under nombreArchivo, copies that file into
	 * rutaDestino, then adds a .nomedia marker there. It returns 1 on success, or 0 on a non-200
	 * status or any exception. The finally block still runs after the early return, so the
	 * connection is always disconnected.
	 */
	public static int descargarFichero(Context context, URL urlOrigen, String rutaDestino, String nombreArchivo) {
		int resultado = 0;
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		final String rutaTemp = context.getFilesDir().getPath();

		try {
			final File archivoTemp;
			connection = (HttpURLConnection) urlOrigen.openConnection();
			connection.connect();

			// expect HTTP 200 OK, so we don't mistakenly save error report
			// instead of the file
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				OtherTools.imprimeLog(TAG, "Foto usuario. Server returned HTTP " + connection.getResponseCode() + " "
						+ connection.getResponseMessage());
				return 0;
			}

			archivoTemp = new File(rutaTemp, nombreArchivo);

			// download the file
			input = connection.getInputStream();
			output = new FileOutputStream(archivoTemp);

			// Only count bytes are written per pass because the last read is usually partial:
			// 10000 bytes arrive as 4096, 4096 and 1808.
			byte data[] = new byte[4096];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}

			// The result of mkdirs is not checked; if the directory cannot be made, opening the
			// destination stream throws and the method returns 0.
			final File dir = new File(rutaDestino);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}

			final File archivo = new File(rutaDestino, nombreArchivo);

			// Copiar el archivo temporal a su destino
			inChannel = new FileInputStream(archivoTemp).getChannel();
			outChannel = new FileOutputStream(archivo).getChannel();

			// Copies the whole temporary file, starting at offset 0, into the destination file.
			inChannel.transferTo(0, inChannel.size(), outChannel);

			crearNoMedia(dir.getPath());

			resultado = 1;
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			resultado = 0;
		} finally {
			try {
				if (output != null)
					output.close();
				if (inChannel != null)
					inChannel.close();
				if (outChannel != null)
					outChannel.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}

		return resultado;
	}

	/**
	 * Creates an empty .nomedia file in ruta; createNewFile leaves an existing file unchanged, and
	 * an IOException is only printed.
	 */
	public static void crearNoMedia(String ruta) {
		// Para evitar que las imágenes se muestren en la galería
		final File mediaFile = new File(ruta, ".nomedia");
		// The parent of ruta/.nomedia is ruta itself, so this creates the target directory when it
		// is missing.
		File parent = new File(mediaFile.getParent());

		if (!parent.isDirectory()) {
			parent.mkdirs();
		}

		try {
			mediaFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Zero-pads day, month, hour, minute and second to two digits, but not the year. soloHora
	 * gives HHmmss, so 9:05:03 becomes "090503"; otherwise it gives yyyyMMddHHmmss, the layout
	 * cadenaACalendar reads back.
	 */
	public static String formatearFecha(Calendar fecha, boolean soloHora) {
		final int diaParte = fecha.get(Calendar.DAY_OF_MONTH);
		final int mesParte = fecha.get(Calendar.MONTH) + 1;
		final int anyoParte = fecha.get(Calendar.YEAR);
		final int horaParte = fecha.get(Calendar.HOUR_OF_DAY);
		final int minParte = fecha.get(Calendar.MINUTE);
		final int segParte = fecha.get(Calendar.SECOND);

		final String diaParteForm;
		final String mesParteForm;
		final String anyoParteForm;
		final String horaParteForm;
		final String minParteForm;
		final String segParteForm;

		final String fechaForm;

		// Formateo las partes de la fecha a "2 digitos"
		if (diaParte < 10) {
			diaParteForm = "0" + diaParte;
		} else {
			diaParteForm = Integer.toString(diaParte);
		}
		if (mesParte < 10) {
			mesParteForm = "0" + mesParte;
		} else {
			mesParteForm = Integer.toString(mesParte);
		}

		anyoParteForm = Integer.toString(anyoParte);

		if (horaParte < 10) {
			horaParteForm = "0" + horaParte;
		} else {
			horaParteForm = Integer.toString(horaParte);
		}

		if (minParte < 10) {
			minParteForm = "0" + minParte;
		} else {
			minParteForm = Integer.toString(minParte);
		}

		if (segParte < 10) {
			segParteForm = "0" + segParte;
		} else {
			segParteForm = Integer.toString(segParte);
		}

		if (soloHora) {
			fechaForm = horaParteForm + minParteForm
					+ segParteForm;
		} else {
			fechaForm = anyoParteForm + mesParteForm + diaParteForm
					+ horaParteForm + minParteForm + segParteForm;
		}

		return fechaForm;
	}

	/**
	 * Reads a yyyyMMddHHmmss string in local time with milliseconds zeroed; fewer than 14
	 * characters throws StringIndexOutOfBoundsException and non-digits throw
	 * NumberFormatException.
	 */
	public static Calendar cadenaACalendar(String cadena) {
		final Calendar fechaCalendar = Calendar.getInstance();

		final int anyoMov = Integer.parseInt(cadena.substring(0, 4));
		final int mesMov = Integer.parseInt(cadena.substring(4, 6));
		final int diaMov = Integer.parseInt(cadena.substring(6, 8));
		fechaCalendar.set(Calendar.YEAR, anyoMov);
		fechaCalendar.set(Calendar.MONTH, mesMov - 1);
		fechaCalendar.set(Calendar.DATE, diaMov);

		final int horasMov = Integer.parseInt(cadena.substring(8, 10));
		final int minsMov = Integer.parseInt(cadena.substring(10, 12));
		final int segsMov = Integer.parseInt(cadena.substring(12, 14));
		fechaCalendar.set(Calendar.HOUR_OF_DAY, horasMov);
		fechaCalendar.set(Calendar.MINUTE, minsMov);
		fechaCalendar.set(Calendar.SECOND, segsMov);
		fechaCalendar.set(Calendar.MILLISECOND, 0);

		return fechaCalendar;
	}

	/**
	 * Produces yyyyMMdd with month and day padded, the format sent as fecha_movimiento.
	 */
	private static String calendarFechaACadena(Calendar fecha) {
		final String cadena;
		final String mes;
		final String dia;
		final String anyo;

		// Obtener la fecha en números
		if (fecha.get(Calendar.MONTH) + 1 < 10) {
			mes = "0" + (fecha.get(Calendar.MONTH) + 1);
		} else {
			mes = Integer.toString(fecha.get(Calendar.MONTH) + 1);
		}

		if (fecha.get(Calendar.DATE) < 10) {
			dia = "0" + fecha.get(Calendar.DATE);
		} else {
			dia = Integer.toString(fecha.get(Calendar.DATE));
		}

		anyo = Integer.toString(fecha.get(Calendar.YEAR));

		cadena = anyo + mes + dia;

		return cadena;
	}

	/**
	 * SystemClock.sleep blocks the calling thread for the full 5000 ms.
	 */
	private static void esperarSegundos() {
		SystemClock.sleep(ESPERAR_SEGUNDOS * 1000);
	}
}
