package es.brasalor.messenger.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import es.brasalor.messenger.clases.Conversacion;
import es.brasalor.messenger.clases.Difusion;
import es.brasalor.messenger.clases.Grupo;
import es.brasalor.messenger.clases.Mensaje;
import es.brasalor.messenger.clases.MensajeDestino;
import es.brasalor.messenger.clases.Usuario;
import es.brasalor.messenger.util.CalendarTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DatabaseManager {
    /**
     * Log tag for the upgrade message written in onUpgrade.
     */
    private static final String TAG = "DatabaseManager";
    //Fichero
    private static final String DATABASE_NAME = "QMESSENGERBD";
    /**
     * Schema version handed to SQLiteOpenHelper; raising it makes onUpgrade run on existing
     * databases, so each new value needs a matching case there, while new databases only run
     * crearBD.
     */
    private static final int DATABASE_VERSION = 2;

    //Tablas
    private static final String DATABASE_TABLE_MOVIMIENTOS = "MOVIMIENTOS";
    private static final String DATABASE_TABLE_USUARIOS_EMPRESA = "USUARIOS_EMPRESA";
    private static final String DATABASE_TABLE_GRUPOS = "GRUPOS";
    private static final String DATABASE_TABLE_GRUPOS_USUARIOS = "GRUPOS_USUARIOS";
    private static final String DATABASE_TABLE_DIFUSIONES = "DIFUSIONES";
    private static final String DATABASE_TABLE_DIFUSIONES_USUARIOS = "DIFUSIONES_USUARIOS";
    private static final String DATABASE_TABLE_MENSAJES = "MENSAJES";
    private static final String DATABASE_TABLE_MENSAJES_DESTINO = "MENSAJES_DESTINO";

    //Codigos de sentencias SQL
    //Tabla Movimientos
    private static final String DATABASE_CREATE_MOVIMIENTOS =
            "CREATE TABLE IF NOT EXISTS MOVIMIENTOS (FECHA INTEGER NOT NULL, NUMERO INTEGER NOT NULL, " +
            "TABLA VARCHAR(50) NOT NULL, HORA INTEGER NOT NULL, REFERENCIA1 VARCHAR(25) NOT NULL, REFERENCIA2 VARCHAR(25), REFERENCIA3 VARCHAR(25), " +
            "ACCION VARCHAR(1), PRIMARY KEY (FECHA,NUMERO))";

    //Tabla usuariosEmpresa
    private static final String DATABASE_CREATE_USUARIOS_EMPRESA =
            "CREATE TABLE IF NOT EXISTS USUARIOS_EMPRESA (ID INTEGER NOT NULL, CODIGO VARCHAR(60), NOMBRE VARCHAR(50), DISPONIBLE SMALLINT(1), FOTO TEXT, " +
            "PRIMARY KEY (ID) )";

    //Tabla Grupos
    private static final String DATABASE_CREATE_GRUPOS =
            "CREATE TABLE IF NOT EXISTS GRUPOS (ID INTEGER NOT NULL, " +
            "NOMBRE VARCHAR(100) NOT NULL, IMAGEN TEXT, PRIMARY KEY (ID))";

    //Tabla Grupos-Usuarios
    private static final String DATABASE_CREATE_GRUPOS_USUARIOS =
            "CREATE TABLE IF NOT EXISTS GRUPOS_USUARIOS (ID_GRUPO INTEGER NOT NULL, " +
            "ID_USUARIO INTEGER NOT NULL, PRIMARY KEY (ID_GRUPO,ID_USUARIO), " +
            "FOREIGN KEY (ID_GRUPO) REFERENCES GRUPOS(ID) ON UPDATE CASCADE ON DELETE CASCADE, " +
            "FOREIGN KEY (ID_USUARIO) REFERENCES USUARIOS_EMPRESA(ID) ON UPDATE CASCADE ON DELETE CASCADE )";

    //Tabla de difusiones
    private static final String DATABASE_CREATE_DIFUSIONES =
            "CREATE TABLE IF NOT EXISTS DIFUSIONES (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "NOMBRE VARCHAR(100) NOT NULL )";

    //Tabla Difusiones-Usuarios
    private static final String DATABASE_CREATE_DIFUSIONES_USUARIOS =
            "CREATE TABLE IF NOT EXISTS DIFUSIONES_USUARIOS (ID_DIFUSION INTEGER NOT NULL, " +
            "ID_USUARIO INTEGER NOT NULL, PRIMARY KEY (ID_DIFUSION,ID_USUARIO), " +
            "FOREIGN KEY (ID_DIFUSION) REFERENCES DIFUSIONES(ID) ON UPDATE CASCADE ON DELETE CASCADE, " +
            "FOREIGN KEY (ID_USUARIO) REFERENCES USUARIOS_EMPRESA(ID) ON UPDATE CASCADE ON DELETE CASCADE )";

    //Tabla mensajes
    private static final String DATABASE_CREATE_MENSAJES =
            "CREATE TABLE IF NOT EXISTS MENSAJES (ID INTEGER NOT NULL, ORIGEN INTEGER NOT NULL, ID_GRUPO INTEGER DEFAULT NULL, " +
            "ID_DIFUSION INTEGER DEFAULT NULL, FECHA INTEGER NOT NULL, TEXTO TEXT, NOMBRE_ARCHIVO VARCHAR(100), " +
            "ARCHIVO TEXT, ES_INFO SMALLINT, PRIMARY KEY (ID, ORIGEN), " +
            "FOREIGN KEY (ORIGEN) REFERENCES USUARIOS_EMPRESA(ID) ON UPDATE CASCADE ON DELETE CASCADE, " +
            "FOREIGN KEY (ID_GRUPO) REFERENCES GRUPOS(ID) ON UPDATE CASCADE ON DELETE CASCADE )";

    //Tabla de mensajes-destinos
    private static final String DATABASE_CREATE_MENSAJES_DESTINO =
            "CREATE TABLE IF NOT EXISTS MENSAJES_DESTINO (ID INTEGER NOT NULL, ORIGEN SMALLINT NOT NULL, " +
            "DESTINO SMALLINT NOT NULL, ESTADO SMALLINT NOT NULL DEFAULT 0, PRIMARY KEY (ID, ORIGEN, DESTINO), " +
            "FOREIGN KEY (ID, ORIGEN) REFERENCES MENSAJES ON DELETE CASCADE)";


    /**
     * Helper shared by the class, built once in initializeInstance with the context passed there;
     * openDatabase asks it for the writable connection.
     */
    private static DatabaseHelper mDatabaseHelper;
    /**
     * Connection used by every data method; it is usable only between the first openDatabase and
     * the matching last closeDatabase.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Count of openDatabase calls not yet balanced by closeDatabase; reaching 1 on open means the
     * connection must be opened, reaching 0 on close means it must be closed.
     */
    private int mOpenCounter;

    private static DatabaseManager instance;

    /**
     * Only the first call creates the instance and the helper; later calls keep the first context
     * and version, so a different context passed later has no effect. The method is synchronized
     * so two threads cannot both create an instance.
     */
    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
    }

    /**
     * Returns null until initializeInstance has run, so callers must initialize first.
     */
    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            return null;
        }
        return instance;
    }

    /**
     * Example: two components call this in turn, the counter goes to 1 and then 2, only the first
     * call opens, and both get the same connection.
     */
    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if (mOpenCounter == 1) {
            //Abrir base de datos si está cerrada
            mDatabase = mDatabaseHelper.getWritableDatabase();
            // SQLite leaves foreign-key enforcement off for each new connection, so it is switched
            // on right after opening; the cascades used by eliminarUsuarioEmpresa, eliminarGrupo,
            // eliminarConversacion and the bulk deletes depend on it.
            mDatabase.execSQL("PRAGMA foreign_keys=ON");//Activar fk
        }
        return mDatabase;
    }

    /**
     * Each call must pair with an earlier openDatabase; with the counter at 2 the first close only
     * drops it to 1 and the connection stays open for the other holder.
     */
    public synchronized void closeDatabase() {
        mOpenCounter--;
        if (mOpenCounter == 0) {
            //Cerrar base de datos
            mDatabase.close();

        }
    }

    /**
     * insertOrThrow makes a second insert with an existing ID raise a SQLException instead of
     * being skipped. The boolean is stored as 1 or 0, and the readers turn it back by comparing
     * with 1.
     */
    public void insertarUsuarioEmpresa(int idUsuario, String codigo, String nombre, boolean disponible, String foto){
        ContentValues nuevoR = new ContentValues();
        nuevoR.put("ID", idUsuario);
        nuevoR.put("CODIGO", codigo);
        nuevoR.put("NOMBRE", nombre);
        nuevoR.put("DISPONIBLE", (disponible ? 1 : 0));
        nuevoR.put("FOTO", foto);
        //Insertamos en base de datos local
        mDatabase.insertOrThrow(DATABASE_TABLE_USUARIOS_EMPRESA, null, nuevoR);
    }

    /**
     * Returns every user except the given ID, sorted by NOMBRE ascending, or an empty list when no
     * other user exists.
     */
    public List<Usuario> obtenerUsuariosEmpresaExceptoId(int id) {
        List<Usuario> listaUsuarios = new ArrayList<>();
        String sql = "SELECT ID, CODIGO, NOMBRE, DISPONIBLE, FOTO FROM " + DATABASE_TABLE_USUARIOS_EMPRESA + " WHERE ID" + "<>" + id +
                " ORDER BY " + "NOMBRE" + " ASC";
        Cursor cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            // moveToFirst on an empty cursor leaves nothing to read, so the count check keeps the
            // do-while, which reads before it moves, from running on no rows.
            if (cursor.getCount() != 0) {
                do {
                    int idUsuario = cursor.getInt(0);
                    String codigo = cursor.getString(1);
                    String nombre = cursor.getString(2);
                    boolean disponible = false;
                    // Only a stored 1 counts as available; 0 or any other value reads as false.
                    if(cursor.getInt(3)==1)
                        disponible = true;
                    String rutaFoto = cursor.getString(4);
                    Usuario usuario = new Usuario(idUsuario, codigo, nombre, disponible, rutaFoto);
                    listaUsuarios.add(usuario);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return listaUsuarios;
    }

    /**
     * Same reader as obtenerUsuariosEmpresaExceptoId, with one exclusion per given ID joined by
     * AND.
     */
    public List<Usuario> obtenerUsuariosEmpresaExceptoIds(List<Integer> ids) {
        List<Usuario> listaUsuarios = new ArrayList<>();
        String sql = "SELECT ID, CODIGO, NOMBRE, DISPONIBLE, FOTO FROM " + DATABASE_TABLE_USUARIOS_EMPRESA + " WHERE";
        for(int i=0; i<ids.size(); i++){
            // The last ID gets no trailing AND. Example: [3, 8] gives WHERE ID<>3 AND ID<>8 ORDER
            // BY NOMBRE ASC. At least one ID is expected, because WHERE is always written.
            if(i < ids.size()-1)
                sql += " ID" + "<>" + String.valueOf(ids.get(i)) + " AND";
            else
                sql += " ID" + "<>" + String.valueOf(ids.get(i));
        }
        sql += " ORDER BY " + "NOMBRE" + " ASC";

        Cursor cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    int id = cursor.getInt(0);
                    String codigo = cursor.getString(1);
                    String nombre = cursor.getString(2);
                    boolean disponible = false;
                    if(cursor.getInt(3)==1)
                        disponible = true;
                    String rutaFoto = cursor.getString(4);
                    Usuario usuario = new Usuario(id, codigo, nombre, disponible, rutaFoto);
                    listaUsuarios.add(usuario);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return listaUsuarios;
    }

    /**
     * Returns null when no row has this ID; the Usuario is built with the passed id, not one read
     * back.
     */
    public Usuario obtenerUsuarioEmpresa(int id){
        String sql = "SELECT CODIGO, NOMBRE, DISPONIBLE, FOTO FROM " + DATABASE_TABLE_USUARIOS_EMPRESA + " WHERE " +
                "ID" + "=" + id;
        Cursor cursor = mDatabase.rawQuery(sql, null);
        Usuario usuario = null;
        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                String codigo = cursor.getString(0);
                String nombre = cursor.getString(1);
                boolean disponible = false;
                if(cursor.getInt(2)==1)
                    disponible = true;
                String rutaFoto = cursor.getString(3);
                usuario = new Usuario(id, codigo, nombre, disponible, rutaFoto);
            }
            cursor.close();
        }
        return usuario;
    }

    /**
     * The code is bound as a parameter; String.valueOf turns a null code into the text null, so it
     * never matches a NULL CODIGO. CODIGO has no unique constraint, and only the first matching
     * row is read.
     */
    public Usuario obtenerUsuarioEmpresaCodigo(String codUsuario){
        String sql = "SELECT ID, NOMBRE, DISPONIBLE, FOTO FROM " + DATABASE_TABLE_USUARIOS_EMPRESA + " WHERE " +
                "CODIGO" + "=?";
        Cursor cursor = mDatabase.rawQuery(sql, new String[]{String.valueOf(codUsuario)});
        Usuario usuario = null;
        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                int id = cursor.getInt(0);
                String nombre = cursor.getString(1);
                boolean disponible = false;
                if(cursor.getInt(2)==1)
                    disponible = true;
                String rutaFoto = cursor.getString(3);
                usuario = new Usuario(id, codUsuario, nombre, disponible, rutaFoto);
            }
            cursor.close();
        }
        return usuario;
    }

    /**
     * True when a row has this ID; ID is the primary key, so at most one row can match.
     */
    public boolean existeUsuarioEmpresa(int id){
        boolean existe = false;
        String sql = "SELECT * FROM " + DATABASE_TABLE_USUARIOS_EMPRESA + " WHERE " +
                "ID" + "=" + id;
        Cursor cursor = mDatabase.rawQuery(sql, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            existe = true;
        }
        cursor.close();
        return existe;
    }

    /**
     * True for one or more rows with this code, bound as a parameter as in
     * obtenerUsuarioEmpresaCodigo.
     */
    public boolean existeUsuarioEmpresaCodigo(String codUsuario){
        boolean existe = false;
        String sql = "SELECT * FROM " + DATABASE_TABLE_USUARIOS_EMPRESA + " WHERE " +
                "CODIGO" + "=?";
        Cursor cursor = mDatabase.rawQuery(sql, new String[]{String.valueOf(codUsuario)});
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            existe = true;
        }
        cursor.close();
        return existe;
    }

    /**
     * Overwrites all four columns of the row with this ID; if no row matches, update changes
     * nothing and inserts nothing.
     */
    public void modificarUsuarioEmpresa(int id, String codigo, String nombre, boolean disponible, String rutaFoto){
        ContentValues updateR = new ContentValues();
        updateR.put("CODIGO", codigo);
        updateR.put("NOMBRE", nombre);
        updateR.put("DISPONIBLE", (disponible ? 1 : 0));
        updateR.put("FOTO", rutaFoto);
        mDatabase.update(DATABASE_TABLE_USUARIOS_EMPRESA, updateR, "ID"  + "=" + id, null);
    }

    /**
     * Changes only DISPONIBLE, stored as 1 or 0, which obtenerUsuariosGruposDifusiones filters on
     * when soloDisponible is set.
     */
    public void modificarDisponibleUsuario(int id, boolean disponible){
        ContentValues updateR = new ContentValues();
        updateR.put("DISPONIBLE", (disponible ? 1 : 0));
        mDatabase.update(DATABASE_TABLE_USUARIOS_EMPRESA, updateR, "ID"  + "=" + id, null);
    }

    /**
     * With foreign keys on, this cascades to the user's GRUPOS_USUARIOS and DIFUSIONES_USUARIOS
     * rows and to the MENSAJES it sent, whose MENSAJES_DESTINO rows follow;
     * MENSAJES_DESTINO.DESTINO has no foreign key, so rows naming the user only as a recipient
     * stay.
     */
    public void eliminarUsuarioEmpresa(int id){
        mDatabase.delete(DATABASE_TABLE_USUARIOS_EMPRESA, "ID" + "=" + id, null);
    }

    /**
     * A null where clause removes every user, and the same cascades then empty every membership
     * and every message tied to a user through ORIGEN.
     */
    public void eliminarTodosUsuariosEmpresas(){
        mDatabase.delete(DATABASE_TABLE_USUARIOS_EMPRESA, null, null);
    }


    /*--------------------------------------------------- MENSAJES ----------------------------------------------------*/
    public void insertarMensaje(int id, int idGrupo, int idDifusion, Calendar fecha  , String texto, int idUsuarioOrigen, String nombreArchivo, String archivo, boolean esInfo, List<MensajeDestino> destinos){
        // Stores the message row first and then one MENSAJES_DESTINO row per destination, because
        // the destination rows reference MENSAJES by (ID, ORIGEN) and would be rejected without
        // the parent.
        ContentValues nuevoR = new ContentValues();
        nuevoR.put("ID", id);
        // 0 means no group and is stored as NULL, so the GRUPOS foreign key is not checked and the
        // ID_GRUPO IS NULL filters of the one-to-one queries find the message.
        if(idGrupo == 0)
            nuevoR.putNull("ID_GRUPO");
        else
            nuevoR.put("ID_GRUPO", idGrupo);
        // Same 0-to-NULL rule for the broadcast list; ID_DIFUSION has no foreign key, and the
        // readers test it with IS NULL too.
        if(idDifusion == 0)
            nuevoR.putNull("ID_DIFUSION");
        else
            nuevoR.put("ID_DIFUSION", idDifusion);
        // Dates are kept as epoch milliseconds, which is what ORDER BY FECHA sorts on and what the
        // readers hand back to Calendar.setTimeInMillis.
        nuevoR.put("FECHA", fecha.getTimeInMillis());
        nuevoR.put("TEXTO", texto);
        nuevoR.put("ORIGEN", idUsuarioOrigen);
        nuevoR.put("NOMBRE_ARCHIVO", nombreArchivo);
        nuevoR.put("ARCHIVO", archivo);
        nuevoR.put("ES_INFO", (esInfo ? 1 : 0));
        //Insertamos en base de datos local
        mDatabase.insertOrThrow(DATABASE_TABLE_MENSAJES, null, nuevoR);

        // Each destination row takes its ORIGEN from the MensajeDestino, not from idUsuarioOrigen,
        // so the two must agree or the composite foreign key rejects the row after the message is
        // already stored. With null or empty destinos the message has no destination rows, and
        // join-based readers such as obtenerMensajes do not return it.
        if(destinos != null){
            for(int i=0; i<destinos.size(); i++){
                insertarMensajeDestino(id, destinos.get(i));
            }
        }
    }

    /**
     * Returns one conversation oldest first, with a date row inserted wherever the day changes.
     * tipoConversacion must not be null, since switching on a null String throws
     * NullPointerException; any value other than grupo or difusion picks the one-to-one query.
     */
    public List<Mensaje> obtenerMensajes(String tipoConversacion, int miIDUsuario, int idUsuarioDestinoOGrupoID){
        List<Mensaje> listaMensajes = new ArrayList<>();
        String sql = "";

        switch (tipoConversacion) {
            // Written first, but Java still tries grupo and difusion before falling back here. It
            // matches both directions between the two users and leaves out group messages; the
            // outer FECHA ASC sort decides the final order, so the result runs oldest to newest.
            default:
                //Obtenemos todos los mensajes entre nuestro usuario y el usuario destino, sin grupo
                sql = "SELECT * FROM (SELECT DISTINCT MENSAJES.ID, MENSAJES.ID_GRUPO, MENSAJES.ID_DIFUSION, MENSAJES.TEXTO, MENSAJES.FECHA, MENSAJES.ORIGEN, " +
                        "MENSAJES.NOMBRE_ARCHIVO, MENSAJES.ARCHIVO, MENSAJES.ES_INFO, MENSAJES_DESTINO.DESTINO FROM MENSAJES JOIN MENSAJES_DESTINO ON " +
                        "MENSAJES.ID = MENSAJES_DESTINO.ID AND MENSAJES.ORIGEN = MENSAJES_DESTINO.ORIGEN WHERE " +
                        "(MENSAJES.ORIGEN = " + miIDUsuario + " AND MENSAJES_DESTINO.DESTINO = " + idUsuarioDestinoOGrupoID + " AND MENSAJES.ID_GRUPO IS NULL ) OR " +
                        "(MENSAJES.ORIGEN = " + idUsuarioDestinoOGrupoID + " AND MENSAJES_DESTINO.DESTINO = " + miIDUsuario + "  AND MENSAJES.ID_GRUPO IS NULL ) " +
                        "ORDER BY MENSAJES.FECHA DESC ) " +
                        "TMP ORDER BY TMP.FECHA ASC";
                break;
            // Filters only on ID_GRUPO, so messages from any member to any recipient appear; GROUP
            // BY ID, ORIGEN folds a message with several destination rows into one row.
            case "grupo":
                //Obtenemos todos los mensajes de un grupo, como todos pertenecen a ese grupo, da igual su destino
                sql = "SELECT * FROM (SELECT MENSAJES.ID, MENSAJES.ID_GRUPO, MENSAJES.ID_DIFUSION, MENSAJES.TEXTO, MENSAJES.FECHA, MENSAJES.ORIGEN, " +
                        "MENSAJES.NOMBRE_ARCHIVO, MENSAJES.ARCHIVO, MENSAJES.ES_INFO, MENSAJES_DESTINO.DESTINO FROM MENSAJES JOIN MENSAJES_DESTINO ON " +
                        "MENSAJES.ID = MENSAJES_DESTINO.ID AND MENSAJES.ORIGEN = MENSAJES_DESTINO.ORIGEN WHERE " +
                        "MENSAJES.ID_GRUPO=" + idUsuarioDestinoOGrupoID + " AND MENSAJES.ID_DIFUSION IS NULL GROUP BY MENSAJES.ID, MENSAJES.ORIGEN " +
                        "ORDER BY MENSAJES.FECHA DESC ) " +
                        "TMP ORDER BY TMP.FECHA ASC";
                break;
            // Same shape as the group query, keyed on ID_DIFUSION and leaving out rows that also
            // carry a group.
            case "difusion":
                //Obtenemos todos los mensajes de una difusion, como todos pertenecen a esa difusion, da igual su destino
                sql = "SELECT * FROM (SELECT MENSAJES.ID, MENSAJES.ID_GRUPO, MENSAJES.ID_DIFUSION, MENSAJES.TEXTO, MENSAJES.FECHA, MENSAJES.ORIGEN, " +
                        "MENSAJES.NOMBRE_ARCHIVO, MENSAJES.ARCHIVO, MENSAJES.ES_INFO, MENSAJES_DESTINO.DESTINO FROM MENSAJES JOIN MENSAJES_DESTINO ON " +
                        "MENSAJES.ID = MENSAJES_DESTINO.ID AND MENSAJES.ORIGEN = MENSAJES_DESTINO.ORIGEN WHERE " +
                        "MENSAJES.ID_DIFUSION=" + idUsuarioDestinoOGrupoID + " AND MENSAJES.ID_GRUPO IS NULL GROUP BY MENSAJES.ID, MENSAJES.ORIGEN " +
                        "ORDER BY MENSAJES.FECHA DESC ) " +
                        "TMP ORDER BY TMP.FECHA ASC";
                break;
        }


        Cursor cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                //Para coger fecha anterior al iniciar en todos valdran las fechas del primer mensaje
                long fechaMillis = cursor.getLong(4);
                Calendar fechaMensajeAnterior = Calendar.getInstance();
                fechaMensajeAnterior.setTimeInMillis(fechaMillis);
                do {
                    // Columns are read by position in SELECT order; the trailing DESTINO column is
                    // not read.
                    int id = cursor.getInt(0);
                    int idGrupo = 0;
                    if(cursor.isNull(1)) idGrupo=0;
                    else idGrupo = cursor.getInt(1);

                    int idDifusion = 0;
                    if(cursor.isNull(2)) idDifusion=0;
                    else idDifusion = cursor.getInt(2);

                    String texto = cursor.getString(3);
                    fechaMillis = cursor.getLong(4);
                    int idOrigen = cursor.getInt(5);
                    String nombreArchivo = cursor.getString(6);
                    String urlArchivo = cursor.getString(7);
                    boolean esInfo;
                    if(cursor.getInt(8)==1) esInfo=true;
                    else esInfo=false;

                    Calendar fecha = Calendar.getInstance();
                    fecha.setTimeInMillis(fechaMillis);

                    // Info rows never get a date row before them, but they still move
                    // fechaMensajeAnterior forward. Example: rows at day 3 10:00, day 3 18:00 and
                    // day 4 09:00 give m1, m2, a date row for day 4, then m3.
                    if(!esInfo){
                        //Si cambia el día respecto al mensaje anterior insertamos un mensaje con la fecha correspondiente
                        if(fechaMensajeAnterior.get(Calendar.YEAR) != fecha.get(Calendar.YEAR) ||
                                fechaMensajeAnterior.get(Calendar.MONTH) != fecha.get(Calendar.MONTH) ||
                                fechaMensajeAnterior.get(Calendar.DAY_OF_MONTH) != fecha.get(Calendar.DAY_OF_MONTH)) {
                            // The date row is itself an info Mensaje that carries the next
                            // message's ID, origin and date, with the date text from CalendarTools
                            // and empty file fields.
                            Mensaje mensaje = new Mensaje(id, idGrupo, idDifusion, fecha,
                                    CalendarTools.calendarFechaACadena(fecha, false, true, true), idOrigen, "", "", true, null);
                            listaMensajes.add(mensaje);
                        }
                    }

                    // A clone is kept so that the next comparison uses this row's date, not a
                    // Calendar shared with the message just built.
                    fechaMensajeAnterior = (Calendar) fecha.clone();

                    Mensaje mensaje = new Mensaje(id, idGrupo, idDifusion, fecha, texto, idOrigen, nombreArchivo, urlArchivo, esInfo, null);
                    listaMensajes.add(mensaje);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return listaMensajes;
    }

    /**
     * Looks a message up by its primary key (ID, ORIGEN) and returns null when there is none;
     * destination states are not loaded. The last-message helpers use it to turn a key into a full
     * Mensaje.
     */
    public Mensaje obtenerMensaje(int id, int idOrigen){
        Mensaje mensaje = null;
        String sql = "SELECT ID_GRUPO, ID_DIFUSION, TEXTO, FECHA, NOMBRE_ARCHIVO, ARCHIVO, ES_INFO FROM " + DATABASE_TABLE_MENSAJES + " WHERE " +
                "ID" + "=" + id + " AND ORIGEN" + "=" + idOrigen;

        Cursor cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                int idGrupo = 0;
                // NULL maps back to 0, the reverse of the rule in insertarMensaje.
                if(cursor.isNull(0)) idGrupo=0;
                else idGrupo = cursor.getInt(0);
                int idDifusion = 0;
                if(cursor.isNull(1)) idDifusion=0;
                else idDifusion = cursor.getInt(1);

                String texto = cursor.getString(2);
                long fechaMillis = cursor.getLong(3);
                String nombreArchivo = cursor.getString(4);
                String archivo = cursor.getString(5);
                boolean esInfo = false;
                if( cursor.getInt(6) == 1) esInfo=true;

                Calendar fecha = Calendar.getInstance();
                fecha.setTimeInMillis(fechaMillis);

                mensaje = new Mensaje(id, idGrupo, idDifusion, fecha, texto, idOrigen, nombreArchivo, archivo, esInfo, null);
            }
            cursor.close();
        }
        return mensaje;
    }

    /**
     * A message is listed when it is not an info row and the given user has a destination row for
     * it whose ESTADO is anything but 2, newest first. DESTINO is part of that table's key, so
     * each message shows up at most once.
     */
    public List<Mensaje> obtenerMensajesNoLeidos(int miIdUsuario){
        List<Mensaje> listaMensajes = new ArrayList<>();
        String sql = "SELECT MENSAJES.ID, MENSAJES.ID_GRUPO, MENSAJES.ID_DIFUSION, MENSAJES.TEXTO, MENSAJES.FECHA, MENSAJES.ORIGEN, " +
                "MENSAJES.NOMBRE_ARCHIVO, MENSAJES.ARCHIVO, MENSAJES.ES_INFO FROM MENSAJES JOIN MENSAJES_DESTINO ON " +
                "MENSAJES.ID = MENSAJES_DESTINO.ID AND MENSAJES.ORIGEN = MENSAJES_DESTINO.ORIGEN WHERE " +
                "MENSAJES.ES_INFO=0 AND MENSAJES_DESTINO.DESTINO="+miIdUsuario + " AND MENSAJES_DESTINO.ESTADO<>2 " +
                "ORDER BY MENSAJES.FECHA DESC";
        Cursor cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    int id = cursor.getInt(0);
                    int idGrupo = 0;
                    if(cursor.isNull(1)) idGrupo=0;
                    else idGrupo = cursor.getInt(1);
                    int idDifusion = 0;
                    if(cursor.isNull(2)) idDifusion=0;
                    else idDifusion = cursor.getInt(2);

                    String texto = cursor.getString(3);
                    long fechaMillis = cursor.getLong(4);
                    int idOrigen = cursor.getInt(5);
                    String nombreArchivo = cursor.getString(6);
                    String urlArchivo = cursor.getString(7);
                    boolean esInfo = false;
                    if( cursor.getInt(8) == 1) esInfo=true;

                    Calendar fecha = Calendar.getInstance();
                    fecha.setTimeInMillis(fechaMillis);

                    Mensaje mensaje = new Mensaje(id, idGrupo, idDifusion, fecha, texto, idOrigen, nombreArchivo, urlArchivo, esInfo, null);
                    listaMensajes.add(mensaje);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return listaMensajes;
    }

    /**
     * Every message the user sent, in any conversation, group or list, in no set order, since
     * there is no ORDER BY.
     */
    public List<Mensaje> obtenerTodosMensajesUsuario(int idUsuario){
        List<Mensaje> listaMensajes = new ArrayList<>();
        String sql = "SELECT ID, ID_GRUPO, ID_DIFUSION, TEXTO, FECHA, ORIGEN, NOMBRE_ARCHIVO, ARCHIVO, ES_INFO FROM " + DATABASE_TABLE_MENSAJES + " WHERE " +
                "ORIGEN" + "=" + idUsuario;
        Cursor cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    int id = cursor.getInt(0);
                    int idGrupo = 0;
                    if(cursor.isNull(1)) idGrupo=0;
                    else idGrupo = cursor.getInt(1);
                    int idDifusion = 0;
                    if(cursor.isNull(2)) idDifusion=0;
                    else idDifusion = cursor.getInt(2);

                    String texto = cursor.getString(3);
                    long fechaMillis = cursor.getLong(4);
                    int idOrigen = cursor.getInt(5);
                    String nombreArchivo = cursor.getString(6);
                    String urlArchivo = cursor.getString(7);
                    boolean esInfo = false;
                    if( cursor.getInt(8) == 1) esInfo=true;

                    Calendar fecha = Calendar.getInstance();
                    fecha.setTimeInMillis(fechaMillis);

                    Mensaje mensaje = new Mensaje(id, idGrupo, idDifusion, fecha, texto, idOrigen, nombreArchivo, urlArchivo, esInfo, null);
                    listaMensajes.add(mensaje);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return listaMensajes;
    }

    /**
     * idGrupo 0 is matched against NULL, the same rule insertarMensaje uses when storing;
     * ID_DIFUSION is not checked.
     */
    public boolean existeMensaje(int id, int idOrigen, int idGrupo){
        boolean existe = false;
        String sql = "SELECT * FROM " + DATABASE_TABLE_MENSAJES + " WHERE " +
                "ID" + "=" + id + " AND ORIGEN"+"="+idOrigen+(idGrupo == 0 ? " AND ID_GRUPO IS NULL" : " AND ID_GRUPO="+idGrupo);
        Cursor cursor = mDatabase.rawQuery(sql, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            existe = true;
        }
        cursor.close();
        return existe;
    }

    /**
     * Replaces the content columns and the recipient set: all destination rows of (id,
     * idUsuarioOrigen) are deleted, the message row is updated, and destinos are inserted again.
     * ID_GRUPO and ID_DIFUSION are left as they are, and idGrupo only narrows which row the update
     * matches, with 0 meaning NULL.
     */
    public void modificarMensaje(int id, int idGrupo, Calendar fecha  , String texto, int idUsuarioOrigen, String nombreArchivo, String archivo, boolean esInfo, List<MensajeDestino> destinos){
        ContentValues updateR = new ContentValues();
        updateR.put("FECHA", fecha.getTimeInMillis());
        updateR.put("TEXTO", texto);
        updateR.put("NOMBRE_ARCHIVO", nombreArchivo);
        updateR.put("ARCHIVO", archivo);
        updateR.put("ES_INFO", (esInfo ? 1 : 0));
        //Borramos los destinos
        borrarMensajeDestino(id, idUsuarioOrigen);
        //Actualizamos el mensaje e insertamos de nuevo los destinos
        mDatabase.update(DATABASE_TABLE_MENSAJES, updateR, "ID"+ "=" + id + " AND ORIGEN" + "=" + idUsuarioOrigen + (idGrupo == 0 ? " AND ID_GRUPO IS NULL" : " AND ID_GRUPO=" + idGrupo), null);
        // With null destinos the message keeps no destination rows after the delete above.
        if(destinos != null){
            for(int i=0; i<destinos.size(); i++){
                insertarMensajeDestino(id, destinos.get(i));
            }
        }
    }

    public void eliminarConversacion(int miIDUsuario, int idUsuarioDestino){
        String whereClause = "ROWID IN (" +
            " SELECT DISTINCT MENSAJES.ROWID FROM MENSAJES JOIN MENSAJES_DESTINO ON " +
            "MENSAJES.ID = MENSAJES_DESTINO.ID AND MENSAJES.ORIGEN = MENSAJES_DESTINO.ORIGEN WHERE " +
            "(MENSAJES.ORIGEN = " + miIDUsuario + " AND MENSAJES_DESTINO.DESTINO = " + idUsuarioDestino + " AND MENSAJES.ID_GRUPO IS NULL ) OR " +
            "(MENSAJES.ORIGEN = " + idUsuarioDestino + " AND MENSAJES_DESTINO.DESTINO = " + miIDUsuario + "  AND MENSAJES.ID_GRUPO IS NULL ) " +
        ")";
        mDatabase.delete(DATABASE_TABLE_MENSAJES, whereClause, null);
    }

    /**
     * Destination rows go first and the messages after them, so children are never left pointing
     * at deleted parents whether or not foreign keys are on.
     */
    public void eliminarTodosMensajes(){
        mDatabase.delete(DATABASE_TABLE_MENSAJES_DESTINO, null, null);
        mDatabase.delete(DATABASE_TABLE_MENSAJES, null, null);
    }

    /*
    * Devuelve la lista de conversaciones: individuales, de grupos y de difusiones.
    * Cada conversacion tiene un mensaje, que sera el ultimo.
    */
    public List<Conversacion> obtenerConversaciones(int miIdUsuario){
        // Collects entries in three passes (one-to-one partners, groups, broadcast lists) and then
        // sorts them all together; each pass fetches the latest message in its own way.
        List<Conversacion> listaConversaciones = new ArrayList<>();
        //Obtenemos las conversaciones individuales
        String sql = "SELECT USUARIOS_EMPRESA.ID FROM USUARIOS_EMPRESA JOIN MENSAJES_DESTINO ON " +
                "USUARIOS_EMPRESA.ID = MENSAJES_DESTINO.ORIGEN OR USUARIOS_EMPRESA.ID = MENSAJES_DESTINO.DESTINO " +
                "JOIN MENSAJES ON MENSAJES.ID = MENSAJES_DESTINO.ID AND MENSAJES.ORIGEN = MENSAJES_DESTINO.ORIGEN " +
                "WHERE ( (MENSAJES_DESTINO.ORIGEN=" + miIdUsuario + "  AND MENSAJES_DESTINO.DESTINO<>" + miIdUsuario + ") " +
                "OR (MENSAJES_DESTINO.ORIGEN<>"+ miIdUsuario +" AND MENSAJES_DESTINO.DESTINO=" + miIdUsuario + ") ) " +
                "AND USUARIOS_EMPRESA.ID <> " + miIdUsuario + " AND MENSAJES.ID_GRUPO IS NULL GROUP BY USUARIOS_EMPRESA.ID";

        // The join pairs a user with each destination row where that user is the sender or the
        // recipient. The filters keep rows with me on exactly one side and drop me as the user,
        // and GROUP BY leaves one row per partner. Example with me as 5: a row with ORIGEN 5 and
        // DESTINO 7 joins users 5 and 7, user 5 is dropped, and 7 comes back once however many
        // messages were exchanged.
        Cursor cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    int idUsuario = cursor.getInt(0);
                    //Obtenemos el ultimo mensaje de la conversacion
                    Mensaje mensaje = obtenerUltimoMensaje(miIdUsuario, idUsuario, 0);
                    Conversacion conversacion = new Conversacion(idUsuario, mensaje, 0, 0);
                    listaConversaciones.add(conversacion);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        //Obtenemos los grupos
        sql = "SELECT USUARIOS_EMPRESA.ID, GRUPOS.ID, MENSAJES.ID, MENSAJES.ORIGEN FROM GRUPOS LEFT JOIN MENSAJES ON GRUPOS.ID=MENSAJES.ID_GRUPO " +
                "LEFT JOIN USUARIOS_EMPRESA ON MENSAJES.ORIGEN = USUARIOS_EMPRESA.ID GROUP BY GRUPOS.ID";
        // LEFT JOIN keeps groups without messages, which then get a null message from
        // obtenerUltimoMensajeGrupo; only the group ID in column 1 picks the message, while the
        // user column comes from whichever joined row SQLite keeps for the group.
        cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    int idUsuario = cursor.getInt(0);
                    //Cogemos el id del grupo
                    int idGrupo = cursor.getInt(1);
                    Mensaje mensaje = obtenerUltimoMensajeGrupo(idGrupo);
                    Conversacion conversacion = new Conversacion(idUsuario, mensaje, idGrupo, 0);
                    listaConversaciones.add(conversacion);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        //Obtenemos las difusiones
        // With MAX the other columns come from each list's latest message.
        sql = "SELECT USUARIOS_EMPRESA.ID, MENSAJES.ID, DIFUSIONES.ID, MENSAJES.ORIGEN, MAX(MENSAJES.FECHA) FROM DIFUSIONES LEFT JOIN MENSAJES ON DIFUSIONES.ID=MENSAJES.ID_DIFUSION " +
                "LEFT JOIN USUARIOS_EMPRESA ON MENSAJES.ORIGEN = USUARIOS_EMPRESA.ID GROUP BY DIFUSIONES.ID";
        // For a list without messages every MENSAJES column is NULL, so idMensaje and idOrigen
        // stay 0 and obtenerMensaje(0, 0) returns null unless a message with that key exists.
        cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    int idUsuario=0;
                    if(!cursor.isNull(0)) idUsuario = cursor.getInt(0);
                    int idMensaje=0;
                    if(!cursor.isNull(1)) idMensaje = cursor.getInt(1);
                    int idDifusion=0;
                    if(!cursor.isNull(2)) idDifusion = cursor.getInt(2);
                    int idOrigen=0;
                    if(!cursor.isNull(3)) idOrigen = cursor.getInt(3);

                    // Unlike groups, the key of the latest message comes from this same row, so
                    // obtenerMensaje is the only extra query.
                    Mensaje mensaje = obtenerMensaje(idMensaje, idOrigen);
                    Conversacion conversacion = new Conversacion(idUsuario, mensaje, 0, idDifusion);
                    listaConversaciones.add(conversacion);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        //Ordenamos la lista por fechas
        Collections.sort(listaConversaciones, new Comparator<Conversacion>() {
            @Override
            public int compare(Conversacion c1, Conversacion c2) {
                // Newest conversation first, and entries without a message go last. Example: c1
                // without a message and c2 with one give 1 - 0 = 1, which puts c1 after c2; two
                // entries without messages compare equal.
                if(c2.getMensaje()!=null && c1.getMensaje()!=null) {
                    return c2.getMensaje().getFecha().compareTo(c1.getMensaje().getFecha());
                }else return (c1.getMensaje()==null ? 1 : 0) - (c2.getMensaje()==null ? 1 : 0);
            }
        });
        return listaConversaciones;
    }

    /* Devuelve el ultimo mensaje de la conversacion de los dos usuarios */
    private Mensaje obtenerUltimoMensaje(int idUsuarioOrigen, int idUsuarioDestino, int idGrupo){
        // Finds only the key of the newest message in either direction between the two users and
        // then loads it through obtenerMensaje; it returns null when they have exchanged nothing.
        // Within this class it is only called with idGrupo 0, which takes the branch that requires
        // ID_GRUPO IS NULL.
        Mensaje mensaje = null;
        String sql = "";

        if(idGrupo == 0){
            sql = "SELECT MENSAJES.ID, MENSAJES.ORIGEN FROM MENSAJES JOIN MENSAJES_DESTINO ON " +
                    "MENSAJES.ID = MENSAJES_DESTINO.ID AND MENSAJES.ORIGEN = MENSAJES_DESTINO.ORIGEN " +
                    "WHERE (MENSAJES.ORIGEN="+idUsuarioOrigen+" AND MENSAJES_DESTINO.DESTINO="+idUsuarioDestino+" AND MENSAJES.ID_GRUPO IS NULL) " +
                    "OR (MENSAJES.ORIGEN="+idUsuarioDestino+" AND MENSAJES_DESTINO.DESTINO="+idUsuarioOrigen+" AND MENSAJES.ID_GRUPO IS NULL) " +
                    "ORDER BY FECHA DESC LIMIT 1";
        }else {
            sql = "SELECT MENSAJES.ID, MENSAJES.ORIGEN FROM MENSAJES JOIN MENSAJES_DESTINO ON " +
                    "MENSAJES.ID = MENSAJES_DESTINO.ID AND MENSAJES.ORIGEN = MENSAJES_DESTINO.ORIGEN " +
                    "WHERE (MENSAJES.ORIGEN="+idUsuarioOrigen+" AND MENSAJES_DESTINO.DESTINO="+idUsuarioDestino+" AND MENSAJES.ID_GRUPO="+idGrupo+") " +
                    "OR (MENSAJES.ORIGEN="+idUsuarioDestino+" AND MENSAJES_DESTINO.DESTINO="+idUsuarioOrigen+" AND MENSAJES.ID_GRUPO="+idGrupo+") " +
                    "ORDER BY FECHA DESC LIMIT 1";
        }

        Cursor cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                int idMensaje = cursor.getInt(0);
                int origen = cursor.getInt(1);

                mensaje = obtenerMensaje(idMensaje, origen);
            }
            cursor.close();
        }
        return mensaje;
    }

    /*--------------------------------------------------- MENSAJES DESTINOS ----------------------------------------------------*/
    /* Devuelve la lista de destinos de un mensaje */
    public List<MensajeDestino> obtenerMensajeDestinos(int id, int origen){
        // One MensajeDestino per recipient row of (id, origen), in no set order; empty when the
        // message has no recipients or does not exist.
        List<MensajeDestino> listaDestinos = new ArrayList<>();
        String sql = "SELECT DESTINO, ESTADO FROM MENSAJES_DESTINO WHERE ID=" + id + " AND ORIGEN=" + origen;
        Cursor cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    int destino = cursor.getInt(0);
                    int estado = cursor.getInt(1);

                    MensajeDestino mensajeDestino = new MensajeDestino(id, origen, destino, estado);
                    listaDestinos.add(mensajeDestino);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return listaDestinos;
    }

    /* Inserta un destino a un mensaje */
    private void insertarMensajeDestino(int id, MensajeDestino destino){
        // insertOrThrow makes a repeated (ID, ORIGEN, DESTINO), or, with foreign keys on, a
        // missing parent message, raise a SQLException instead of failing without notice.
        ContentValues nuevoR = new ContentValues();
        nuevoR.put("ID", id);
        nuevoR.put("ORIGEN", destino.getOrigen());
        nuevoR.put("DESTINO", destino.getDestino());
        nuevoR.put("ESTADO", destino.getEstado());
        //Insertamos en base de datos local
        mDatabase.insertOrThrow(DATABASE_TABLE_MENSAJES_DESTINO, null, nuevoR);
    }

    /* Se borran todos los destinos de un mensaje */
    private void borrarMensajeDestino(int idMensaje, int origen){
        // Removes every recipient row of the message, which modificarMensaje relies on before it
        // inserts the new set.
        mDatabase.delete(DATABASE_TABLE_MENSAJES_DESTINO, "ID"+"="+idMensaje + " AND ORIGEN=?", new String[]{Integer.toString(origen)});
    }

    /* Funcion para modificar estado de un destino de un mensaje */
    public void actualizarEstadoMensajeDestino(int idMensaje, int origen, int destino, int estado){
        // Changes the state of one recipient row only and creates nothing when the triple is
        // absent; obtenerMensajesNoLeidos lists every row whose value here is not 2.
        ContentValues updateR = new ContentValues();
        updateR.put("ESTADO", estado);
        mDatabase.update(DATABASE_TABLE_MENSAJES_DESTINO, updateR, "ID"+ "=" + idMensaje + " AND ORIGEN" + "=" + origen + " AND DESTINO" + "=" + destino, null);
    }

    /*--------------------------------------------------- GRUPOS ----------------------------------------------------*/
    public void insertarGrupo(int id, String nombre, List<Usuario> listUsuarios, String rutaImagen){
        // The group row goes through insert, which returns -1 instead of throwing when the ID
        // already exists, while memberships use insertOrThrow, so repeating a call with the same
        // members throws on the first membership already stored. listUsuarios must not be null;
        // null entries in it are skipped.
        ContentValues nuevoR = new ContentValues();
        nuevoR.put("ID", id);
        nuevoR.put("NOMBRE", nombre);
        if(rutaImagen != null) nuevoR.put("IMAGEN", rutaImagen);
        else  nuevoR.putNull("IMAGEN");
        //Insertamos en base de datos local
        mDatabase.insert(DATABASE_TABLE_GRUPOS, null, nuevoR);

        for(int i=0; i<listUsuarios.size(); i++){
            Usuario user = listUsuarios.get(i);
            if(user != null)
                insertarUsuarioGrupo(id, user.getId());
        }
    }

    /**
     * Reads only the name; the image column is not loaded, and the third argument is null.
     */
    public Grupo obtenerGrupo(int idGrupo){
        Grupo grupo = null;
        String sql = "SELECT NOMBRE FROM " + DATABASE_TABLE_GRUPOS + " WHERE " +
                "ID" + "=" + idGrupo;
        Cursor cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                String nombre = cursor.getString(0);
                grupo = new Grupo(idGrupo, nombre, null);
            }
            cursor.close();
        }
        return grupo;
    }

    /**
     * The join to USUARIOS_EMPRESA is there to sort members by name, and it also drops memberships
     * without a user row; each member is then loaded by its own obtenerUsuarioEmpresa query.
     */
    public List<Usuario> obtenerUsuariosGrupo(int idGrupo){
        List<Usuario> listUsuarios = new ArrayList<>();
        String sql = "SELECT ID_USUARIO FROM " + DATABASE_TABLE_GRUPOS_USUARIOS +
                " JOIN "+ DATABASE_TABLE_USUARIOS_EMPRESA +" ON GRUPOS_USUARIOS.ID_USUARIO=USUARIOS_EMPRESA.ID " +
                "WHERE GRUPOS_USUARIOS.ID_GRUPO=" + idGrupo +" ORDER BY USUARIOS_EMPRESA.NOMBRE ASC";
        Cursor cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    int idUsuario = cursor.getInt(0);
                    Usuario usuario = obtenerUsuarioEmpresa(idUsuario);
                    listUsuarios.add(usuario);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        return listUsuarios;
    }

    /**
     * Newest message with this group ID, whatever its list column or recipients, loaded through
     * obtenerMensaje; null for a group without messages.
     */
    private Mensaje obtenerUltimoMensajeGrupo(int idGrupo){
        String sql = "SELECT ID, ORIGEN FROM " + DATABASE_TABLE_MENSAJES + " WHERE ID_GRUPO="
                +idGrupo + " ORDER BY FECHA DESC LIMIT 1";
        Mensaje mensaje = null;
        Cursor cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                int id = cursor.getInt(0);
                int origen = cursor.getInt(1);

                mensaje = obtenerMensaje(id, origen);
            }
            cursor.close();
        }
        return mensaje;
    }

    public void modificarNombreGrupo(int idGrupo, String nombre){
        ContentValues updateR = new ContentValues();
        updateR.put("NOMBRE", nombre);
        mDatabase.update(DATABASE_TABLE_GRUPOS, updateR, "ID" + "=" + idGrupo, null);
    }

    /**
     * A null ruta stores NULL and clears the image.
     */
    public void actualizarImagenGrupo(int idGrupo, String ruta){
        ContentValues updateR = new ContentValues();
        updateR.put("IMAGEN", ruta);
        mDatabase.update(DATABASE_TABLE_GRUPOS, updateR, "ID" + "=" + idGrupo, null);
    }

    /**
     * True when a group with this ID exists; ID is the primary key, so at most one row can match.
     */
    public boolean existeGrupo(int idGrupo){
        boolean existe = false;
        String sql = "SELECT * FROM " + DATABASE_TABLE_GRUPOS + " WHERE " +
                "ID" + "=" + idGrupo;
        Cursor cursor = mDatabase.rawQuery(sql, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            existe = true;
        }
        cursor.close();
        return existe;
    }

    /**
     * Removes one membership only; messages the user sent to the group stay.
     */
    public void eliminarUsuarioGrupo(int idGrupo, int idUsuario){
        mDatabase.delete(DATABASE_TABLE_GRUPOS_USUARIOS, "ID_GRUPO" + "=" + idGrupo + " AND ID_USUARIO"+"="+idUsuario, null);
    }

    /**
     * With foreign keys on, this cascades to the group's memberships and to every message whose
     * ID_GRUPO is this group, and from those to their recipient rows.
     */
    public void eliminarGrupo(int idGrupo){
        mDatabase.delete(DATABASE_TABLE_GRUPOS, "ID" + "=" + idGrupo, null);
    }

    /**
     * Empties GRUPOS, and the same cascades remove every membership and every group message.
     */
    public void eliminarTodosGrupos(){
        mDatabase.delete(DATABASE_TABLE_GRUPOS, null, null);
    }

    /**
     * Throws on a repeated membership and, with foreign keys on, when the group or the user does
     * not exist.
     */
    public void insertarUsuarioGrupo(int idGrupo, int idUsuario){
        ContentValues nuevoR = new ContentValues();
        nuevoR.put("ID_GRUPO", idGrupo);
        nuevoR.put("ID_USUARIO", idUsuario);
        mDatabase.insertOrThrow(DATABASE_TABLE_GRUPOS_USUARIOS, null, nuevoR);
    }

    /*--------------------------------------------------- DIFUSIONES ----------------------------------------------------*/
    public void insertarDifusion(String nombre, List<Usuario> listUsuarios){
        // The caller does not choose the list ID: DIFUSIONES.ID is AUTOINCREMENT, and insert
        // returns the new row ID, narrowed to int for the membership rows. If insert fails it
        // returns -1, and with foreign keys on the membership inserts then throw. Unlike
        // insertarGrupo, every element of listUsuarios must be non-null.
        ContentValues nuevoR = new ContentValues();
        nuevoR.put("NOMBRE", nombre);
        //Insertamos en base de datos local
        long id = mDatabase.insert(DATABASE_TABLE_DIFUSIONES, null, nuevoR);
        //Insertamos los usuarios de la difusion
        for(int i=0; i<listUsuarios.size(); i++){
            insertarUsuarioDifusion((int)id, listUsuarios.get(i).getId());
        }
    }

    /**
     * Reads only the name and returns null when the list does not exist.
     */
    public Difusion obtenerDifusion(int idDifusion){
        Difusion difusion = null;
        String sql = "SELECT NOMBRE FROM " + DATABASE_TABLE_DIFUSIONES + " WHERE " +
                "ID" + "=" + idDifusion;
        Cursor cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                String nombre = cursor.getString(0);
                difusion = new Difusion(idDifusion, nombre, null);
            }
            cursor.close();
        }
        return difusion;
    }

    /**
     * Members come back in table order with no sort by name, each loaded by its own query.
     */
    public List<Usuario> obtenerUsuariosDifusion(int idDifusion){
        List<Usuario> listUsuarios = new ArrayList<>();
        String sql = "SELECT ID_USUARIO FROM " + DATABASE_TABLE_DIFUSIONES_USUARIOS +
                " WHERE ID_DIFUSION=" + idDifusion;
        Cursor cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    int idUsuario = cursor.getInt(0);
                    Usuario usuario = obtenerUsuarioEmpresa(idUsuario);
                    listUsuarios.add(usuario);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        return listUsuarios;
    }

    /**
     * The name is updated first, then the member set is replaced whole: all memberships are
     * removed and the given ones inserted, so an empty list leaves the broadcast list without
     * members. If idDifusion has no row, the update changes nothing and, with foreign keys on, the
     * inserts throw.
     */
    public void modificarDifusion(int idDifusion, String nombre, List<Usuario> listUsuarios){
        //Modificamos el nombre de la difusion
        ContentValues updateR = new ContentValues();
        updateR.put("NOMBRE", nombre);
        mDatabase.update(DATABASE_TABLE_DIFUSIONES, updateR, "ID" + "=" + idDifusion, null);

        //Modificamos los usuarios de la difusion
        //Los borramos
        eliminarUsuariosDifusion(idDifusion);
        //Los añadimos
        for(int i=0; i<listUsuarios.size(); i++){
            insertarUsuarioDifusion(idDifusion, listUsuarios.get(i).getId());
        }
    }

    /**
     * Removes every membership of the list; modificarDifusion calls it before inserting the new
     * set.
     */
    private void eliminarUsuariosDifusion(int idDifusion){
        mDatabase.delete(DATABASE_TABLE_DIFUSIONES_USUARIOS, "ID_DIFUSION" + "=" + idDifusion, null);
    }

    /**
     * Memberships cascade away, but MENSAJES has no foreign key to DIFUSIONES, so messages with
     * this ID_DIFUSION stay.
     */
    public void eliminarDifusion(int idDifusion){
        mDatabase.delete(DATABASE_TABLE_DIFUSIONES, "ID" + "=" + idDifusion, null);
    }

    /**
     * Empties DIFUSIONES and, through the cascade, DIFUSIONES_USUARIOS; messages are not affected.
     */
    public void eliminarTodosDifusiones(){
        mDatabase.delete(DATABASE_TABLE_DIFUSIONES, null, null);
    }

    /**
     * Throws on a repeated membership and, with foreign keys on, when the list or the user does
     * not exist.
     */
    private void insertarUsuarioDifusion(int idDifusion, int idUsuario){
        ContentValues nuevoR = new ContentValues();
        nuevoR.put("ID_DIFUSION", idDifusion);
        nuevoR.put("ID_USUARIO", idUsuario);
        mDatabase.insertOrThrow(DATABASE_TABLE_DIFUSIONES_USUARIOS, null, nuevoR);
    }

    /*
* Devuelve la lista de usuarios, grupos y difusiones, cada uno como una conversacion sin mensaje
*/
    public List<Conversacion> obtenerUsuariosGruposDifusiones(int miIdUsuario, boolean soloDisponible){
        // Each entry carries a single ID: a user entry has group and list 0, a group entry has
        // user and list 0, and a list entry has user and group 0.
        List<Conversacion> listaConversaciones = new ArrayList<>();
        //Obtenemos los usuarios
        String sql = "SELECT ID FROM " + DATABASE_TABLE_USUARIOS_EMPRESA + " WHERE ID <> " + miIdUsuario;
        // Matches the 1-or-0 storage, so only rows holding exactly 1 pass.
        if(soloDisponible) sql += " AND DISPONIBLE=1";

        Cursor cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    int idUsuario = cursor.getInt(0);
                    Conversacion conversacion = new Conversacion(idUsuario, null, 0, 0);
                    listaConversaciones.add(conversacion);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        //Obtenemos los grupos
        sql = "SELECT ID FROM " + DATABASE_TABLE_GRUPOS;
        cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    //Cogemos el id del grupo
                    int idGrupo = cursor.getInt(0);
                    Conversacion conversacion = new Conversacion(0, null, idGrupo, 0);
                    listaConversaciones.add(conversacion);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        //Obtenemos las difusiones
        sql = "SELECT ID FROM " + DATABASE_TABLE_DIFUSIONES;
        cursor = mDatabase.rawQuery(sql, null);

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                do {
                    int idDifusion=0;
                    if(!cursor.isNull(0)) idDifusion = cursor.getInt(0);
                    Conversacion conversacion = new Conversacion(0, null, 0, idDifusion);
                    listaConversaciones.add(conversacion);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        //Ordenamos la lista por fechas
        Collections.sort(listaConversaciones, new Comparator<Conversacion>() {
            @Override
            public int compare(Conversacion c1, Conversacion c2) {
                // Every entry here has a null message, so compare always returns 0;
                // Collections.sort is stable, so the order stays as built: users, then groups,
                // then lists.
                if(c2.getMensaje()!=null && c1.getMensaje()!=null) {
                    return c2.getMensaje().getFecha().compareTo(c1.getMensaje().getFecha());
                }else return 0;
            }
        });
        return listaConversaciones;
    }

    /**
     * Foreign keys are switched off so the tables can be emptied in this order without cascades or
     * parent checks, then switched back on so the connection keeps the state openDatabase set.
     * Unlike the other bulk deletes, this one also empties MOVIMIENTOS.
     */
    public void limpiarTablas(){
        mDatabase.execSQL("PRAGMA foreign_keys=OFF");
        mDatabase.delete(DATABASE_TABLE_GRUPOS, null, null);
        mDatabase.delete(DATABASE_TABLE_GRUPOS_USUARIOS, null, null);
        mDatabase.delete(DATABASE_TABLE_DIFUSIONES, null, null);
        mDatabase.delete(DATABASE_TABLE_DIFUSIONES_USUARIOS, null, null);
        mDatabase.delete(DATABASE_TABLE_MENSAJES, null, null);
        mDatabase.delete(DATABASE_TABLE_MENSAJES_DESTINO, null, null);
        mDatabase.delete(DATABASE_TABLE_MOVIMIENTOS, null, null);
        mDatabase.delete(DATABASE_TABLE_USUARIOS_EMPRESA, null, null);
        mDatabase.execSQL("PRAGMA foreign_keys=ON");
    }

    /**
     * Opens or creates the file named by DATABASE_NAME at DATABASE_VERSION; SQLiteOpenHelper calls
     * onCreate for a new file and onUpgrade when the stored version is lower.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, nombre, factory, version);
        }

        /**
         * Runs only when the file does not exist yet; the CREATE statements already hold the
         * current schema, including GRUPOS.IMAGEN, so new databases run no upgrade step.
         */
        @Override
        public void onCreate(SQLiteDatabase database) {
            //Creamos las tablas
            crearBD(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            Log.d(TAG, "Actualizar version de Base de datos");
            // Applies each step from the stored version up to the new one, in order. Example:
            // going from 1 to 2 runs the loop once with i = 2; a version with no case in the
            // switch does nothing.
            for(int i=oldVersion+1; i<=newVersion;i++) {
                switch (i) {
                    case 2:
                        database.execSQL(DatabaseUpdate.SQL_ADD_IMAGEN_GRUPOS);
                        break;
                }
            }
        }

        /**
         * Parent tables are created before the tables that reference them: users and groups before
         * their memberships, DIFUSIONES before its memberships, MENSAJES before MENSAJES_DESTINO.
         * IF NOT EXISTS makes a repeated call leave existing tables alone.
         */
        private void crearBD(SQLiteDatabase database){
            database.execSQL(DATABASE_CREATE_MOVIMIENTOS);
            database.execSQL(DATABASE_CREATE_USUARIOS_EMPRESA);
            database.execSQL(DATABASE_CREATE_GRUPOS);
            database.execSQL(DATABASE_CREATE_GRUPOS_USUARIOS);
            // DIFUSIONES gets its IDs from AUTOINCREMENT, while users and groups keep the IDs
            // their callers pass in.
            database.execSQL(DATABASE_CREATE_DIFUSIONES);
            database.execSQL(DATABASE_CREATE_DIFUSIONES_USUARIOS);
            // MENSAJES is keyed by (ID, ORIGEN), so the same message ID can appear for different
            // senders, which is why every lookup and join in this class uses both columns.
            database.execSQL(DATABASE_CREATE_MENSAJES);
            // MENSAJES_DESTINO references that composite key with ON DELETE CASCADE, and its
            // ESTADO starts at 0 when no value is given.
            database.execSQL(DATABASE_CREATE_MENSAJES_DESTINO);
        }

    }
}
