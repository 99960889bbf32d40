/*
 * STAND-IN for the company server, which can't be had here: a small working replacement written from
 * what the app sends and reads. It keeps its state in memory, seeded from stubs/servidor/datos.json
 * (files named there are read from stubs/servidor/), and listens on localhost at the port that the
 * app's RUTA_SERVIDOR names. Paths and action names are the values of the app's RUTA_SERVER_* and
 * ACCION_* strings. Start it alone with: mvn -q test-compile exec:java@servidor
 */
package servidor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.lang3.StringEscapeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServidorEmpresa {
    public static final int PUERTO = 18089;
    public static final String PROGRAMA = "QMR";

    public static class Usuario {
        public int id;
        public String codigo, nombre, clave, foto, gcmId;
        public boolean disponible = true, activo = true;
    }

    public static class Grupo {
        public int id;
        public String nombre, imagen;
        public List<Integer> miembros = new ArrayList<>();
    }

    public static class Destino {
        public int usuario, estado;
        public boolean descargado;
    }

    public static class Mensaje {
        public int id, origen;
        public Integer grupo;
        public String fecha, texto, nombreArchivo, archivo;
        public boolean esInfo;
        public List<Destino> destinos = new ArrayList<>();
    }

    public static class Movimiento {
        public String fecha, hora, tabla, referencia1, referencia2, referencia3, accion;
        public int numero;
    }

    // Estado (sembrado desde el fichero de datos)
    public String empresa;
    public List<Usuario> usuarios = new ArrayList<>();
    public List<Grupo> grupos = new ArrayList<>();
    public List<Mensaje> mensajes = new ArrayList<>();
    public List<Movimiento> movimientos = new ArrayList<>();
    // Instalaciones: la que tiene la sesión de cada usuario y las dadas que aún no han iniciado sesión
    public final Map<Integer, Integer> sesiones = new HashMap<>();
    private final Set<Integer> numerosNuevos = new HashSet<>();
    private int ultimoNumInstalacion;
    private final Map<String, byte[]> archivos = new HashMap<>();
    public final List<String> borrados = new ArrayList<>();
    private transient Path carpeta;
    private transient HttpServer http;

    public static void main(String[] args) throws Exception {
        ServidorEmpresa servidor = iniciar(args.length > 0 ? args[0] : "stubs/servidor/datos.json");
        System.out.println("Servidor de la empresa (stand-in) en http://localhost:" + PUERTO + "/, empresa " + servidor.empresa);
    }

    public static ServidorEmpresa iniciar(String rutaDatos) throws IOException {
        Path datos = Paths.get(rutaDatos);
        ServidorEmpresa s = new Gson().fromJson(new String(Files.readAllBytes(datos), StandardCharsets.UTF_8), ServidorEmpresa.class);
        s.carpeta = datos.toAbsolutePath().getParent();
        s.http = HttpServer.create(new InetSocketAddress("localhost", PUERTO), 0);
        s.http.createContext("/", s::atender);
        s.http.start();
        return s;
    }

    public void detener() {
        http.stop(0);
    }

    private void atender(HttpExchange ex) throws IOException {
        byte[] respuesta;
        int codigo = 200;
        try {
            String ruta = ex.getRequestURI().getPath().substring(1);
            if ("GET".equals(ex.getRequestMethod())) {
                respuesta = leerArchivo(ruta);
                if (respuesta == null) {
                    codigo = 404;
                    respuesta = new byte[0];
                }
            } else {
                respuesta = responder(ruta, parametros(ex)).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            codigo = 500;
            respuesta = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(codigo, respuesta.length == 0 ? -1 : respuesta.length);
        OutputStream out = ex.getResponseBody();
        out.write(respuesta);
        out.close();
    }

    private synchronized byte[] leerArchivo(String ruta) throws IOException {
        if (archivos.containsKey(ruta)) {
            return archivos.get(ruta);
        }
        Path p = carpeta.resolve(ruta).normalize();
        return p.startsWith(carpeta) && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    /**
     * Form fields of a urlencoded or multipart POST; a multipart file goes in as "archivo" bytes.
     */
    private Map<String, Object> parametros(HttpExchange ex) throws Exception {
        final byte[] cuerpo = ex.getRequestBody().readAllBytes();
        final String tipo = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, Object> p = new HashMap<>();
        if (tipo != null && tipo.startsWith("multipart/")) {
            Map<String, List<FileItem>> items = new FileUpload(new DiskFileItemFactory()).parseParameterMap(new RequestContext() {
                public String getCharacterEncoding() { return "UTF-8"; }
                public String getContentType() { return tipo; }
                public int getContentLength() { return cuerpo.length; }
                public InputStream getInputStream() { return new ByteArrayInputStream(cuerpo); }
            });
            for (List<FileItem> campo : items.values()) {
                FileItem item = campo.get(0);
                // A text field is read in the charset that its part declares.
                p.put(item.getFieldName(), item.isFormField() ? item.getString() : item.get());
            }
        } else {
            for (String par : new String(cuerpo, StandardCharsets.UTF_8).split("&")) {
                int i = par.indexOf('=');
                if (i > 0) {
                    p.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
                }
            }
        }
        return p;
    }

    private synchronized JsonObject responder(String ruta, Map<String, Object> p) {
        if (ruta.equals("obtener_num_instalacion")) {
            if (!PROGRAMA.equals(p.get("cod_programa"))) {
                return resultado(0, "Programa desconocido");
            }
            numerosNuevos.add(++ultimoNumInstalacion);
            JsonObject r = resultado(1, "Instalación registrada");
            r.addProperty("num_instalacion", ultimoNumInstalacion);
            return r;
        }
        if (ruta.equals("login")) {
            return login(p);
        }
        if (ruta.equals("comunicar_borrado")) {
            borrados.add(p.get("cod_empresa") + "/" + p.get("cod_usuario"));
            return resultado(1, "Borrado anotado");
        }
        Usuario u = autenticar(p);
        if (u == null || !u.activo) {
            return resultado(0, "Acceso denegado");
        }
        switch (ruta + "/" + p.get("accion")) {
            case "obtener_datos/obtener_usuarios": return usuarios();
            case "obtener_datos/obtener_grupos": return grupos(u);
            case "obtener_datos/obtener_mensajes": return mensajes(u);
            case "obtener_datos/obtener_ultimo_movimiento": return ultimoMovimiento();
            case "obtener_datos/obtener_movimientos": return movimientos(p);
            case "obtener_datos/obtener_usuario": return usuario(p);
            case "acciones_grupo/grupo_nuevo": return grupoNuevo(u, p);
            case "acciones_grupo/grupo_insertar_usuarios": return grupoInsertar(u, p);
            case "acciones_grupo/grupo_abandonar": return grupoAbandonar(u, p);
            case "acciones_mensaje/mensaje_enviar": return mensajeEnviar(u, p);
            case "acciones_mensaje/mensaje_actualizar_estado":
            case "acciones_mensaje/mensaje_actualizar_descargado": return actualizarDestinos(p);
            case "acciones_mensaje/mensaje_actualizar_estado_varios": return actualizarVarios(p);
            case "acciones_gcmid/gcmid_guardar":
                u.gcmId = (String) p.get("gcm_id");
                return resultado(1, "ID guardado");
            case "acciones_gcmid/gcmid_borrar":
                u.gcmId = null;
                return resultado(1, "ID borrado");
            default: return resultado(0, "Acción desconocida: " + ruta + "/" + p.get("accion"));
        }
    }

    private Usuario buscar(String codigo) {
        for (Usuario u : usuarios) {
            if (u.codigo.equals(codigo)) return u;
        }
        return null;
    }

    public Usuario usuario(int id) {
        for (Usuario u : usuarios) {
            if (u.id == id) return u;
        }
        return null;
    }

    private Usuario autenticar(Map<String, Object> p) {
        Usuario u = buscar(String.valueOf(p.get("cod_usuario")));
        boolean valido = u != null && empresa.equals(p.get("cod_empresa")) && PROGRAMA.equals(p.get("cod_programa"))
                && u.clave.equals(p.get("clave_usuario"));
        return valido ? u : null;
    }

    /**
     * 1 ok; 0 unknown company or user; 10 wrong password; 40 another program; 20 user disabled;
     * 30 the session is held by another installation and this number is not a new one.
     */
    private JsonObject login(Map<String, Object> p) {
        Usuario u = buscar(String.valueOf(p.get("cod_usuario")));
        if (u == null || !empresa.equals(p.get("cod_empresa"))) return resultado(0, "Usuario desconocido");
        if (!u.clave.equals(p.get("clave_usuario"))) return resultado(10, "Contraseña incorrecta");
        if (!PROGRAMA.equals(p.get("cod_programa"))) return resultado(40, "Sin acceso al programa");
        if (!u.activo) return resultado(20, "Usuario inhabilitado");
        int numero = Integer.parseInt(String.valueOf(p.get("num_instalacion")));
        Integer actual = sesiones.get(u.id);
        if (actual != null && actual != numero && !numerosNuevos.contains(numero)) {
            return resultado(30, "Sesión abierta en otra instalación");
        }
        sesiones.put(u.id, numero);
        numerosNuevos.remove(numero);
        JsonObject r = resultado(1, "Login correcto");
        r.addProperty("ID_USUARIO", u.id);
        return r;
    }

    private JsonObject usuarios() {
        JsonArray lista = new JsonArray();
        for (Usuario u : usuarios) {
            if (!u.activo) continue;
            JsonObject o = new JsonObject();
            o.addProperty("ID", u.id);
            o.addProperty("CODIGO", u.codigo);
            o.addProperty("NOMBRE", u.nombre);
            o.addProperty("DISPONIBLE", u.disponible ? 1 : 0);
            o.addProperty("FOTO", u.foto);
            lista.add(o);
        }
        JsonObject r = resultado(1, "");
        r.add("usuarios_empresa", lista);
        return r;
    }

    public Grupo grupo(int id) {
        for (Grupo g : grupos) {
            if (g.id == id) return g;
        }
        return null;
    }

    private JsonObject grupos(Usuario u) {
        JsonArray lista = new JsonArray();
        for (Grupo g : grupos) {
            if (!g.miembros.contains(u.id)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("ID", g.id);
            o.addProperty("NOMBRE", g.nombre);
            o.addProperty("IMAGEN", g.imagen);
            JsonArray miembros = new JsonArray();
            for (int id : g.miembros) {
                JsonObject m = new JsonObject();
                m.addProperty("ID_USUARIO", id);
                miembros.add(m);
            }
            o.add("usuarios_grupo", miembros);
            lista.add(o);
        }
        JsonObject r = resultado(1, "");
        r.add("grupos", lista);
        return r;
    }

    private JsonObject mensajes(Usuario u) {
        JsonArray recibidos = new JsonArray();
        JsonArray enviados = new JsonArray();
        for (Mensaje m : mensajes) {
            JsonObject o = new JsonObject();
            o.addProperty("ID", m.id);
            o.addProperty("ID_GRUPO", m.grupo);
            o.addProperty("FECHA", m.fecha);
            o.addProperty("TEXTO", m.texto);
            o.addProperty("NOMBRE_ARCHIVO", m.nombreArchivo);
            o.addProperty("ARCHIVO", m.archivo);
            o.addProperty("ES_INFO", m.esInfo ? 1 : 0);
            if (m.origen == u.id) {
                JsonArray destinos = new JsonArray();
                for (Destino d : m.destinos) {
                    JsonObject dj = new JsonObject();
                    dj.addProperty("ID_USUARIO_DESTINO", d.usuario);
                    dj.addProperty("ESTADO", d.estado);
                    destinos.add(dj);
                }
                o.add("MENSAJES_DESTINO", destinos);
                enviados.add(o);
            }
            for (Destino d : m.destinos) {
                if (d.usuario == u.id) {
                    JsonObject rj = o.deepCopy();
                    rj.addProperty("ID_USUARIO_ORIGEN", m.origen);
                    rj.addProperty("ESTADO", d.estado);
                    recibidos.add(rj);
                }
            }
        }
        JsonObject r = resultado(1, "");
        r.add("mensajes_recibidos", recibidos);
        r.add("mensajes_enviados", enviados);
        return r;
    }

    private JsonObject ultimoMovimiento() {
        JsonObject r = new JsonObject();
        Movimiento ultimo = movimientos.isEmpty() ? null : movimientos.get(movimientos.size() - 1);
        r.addProperty("FECHA", ultimo == null ? null : ultimo.fecha + ultimo.hora);
        r.addProperty("NUMERO", ultimo == null ? null : ultimo.numero);
        return r;
    }

    /**
     * The movements after the counter (fecha_movimiento yyyyMMdd, numero_movimiento).
     */
    private JsonObject movimientos(Map<String, Object> p) {
        String fecha = String.valueOf(p.get("fecha_movimiento"));
        int numero = Integer.parseInt(String.valueOf(p.get("numero_movimiento")));
        JsonArray lista = new JsonArray();
        for (Movimiento m : movimientos) {
            int c = m.fecha.compareTo(fecha);
            if (c > 0 || (c == 0 && m.numero > numero)) {
                JsonObject o = new JsonObject();
                o.addProperty("FECHA", m.fecha);
                o.addProperty("NUMERO", m.numero);
                o.addProperty("TABLA", m.tabla);
                o.addProperty("HORA", m.hora);
                o.addProperty("REFERENCIA1", m.referencia1);
                o.addProperty("REFERENCIA2", m.referencia2);
                o.addProperty("REFERENCIA3", m.referencia3);
                o.addProperty("ACCION", m.accion);
                lista.add(o);
            }
        }
        JsonObject r = resultado(1, "");
        r.add("movimientos", lista);
        return r;
    }

    /**
     * What the company's control panel does when it changes a user: it records a movement.
     */
    public synchronized void registrarMovimiento(String tabla, String referencia1, String referencia3, String accion) {
        Movimiento m = new Movimiento();
        String ahora = ahora();
        m.fecha = ahora.substring(0, 8);
        m.hora = ahora.substring(8);
        m.numero = movimientos.isEmpty() ? 1 : movimientos.get(movimientos.size() - 1).numero + 1;
        m.tabla = tabla;
        m.referencia1 = referencia1;
        m.referencia3 = referencia3;
        m.accion = accion;
        movimientos.add(m);
    }

    private JsonObject usuario(Map<String, Object> p) {
        Usuario u = usuario(Integer.parseInt(String.valueOf(p.get("id_usuario_requested"))));
        if (u == null) return resultado(2, "No existe");
        JsonObject o = new JsonObject();
        o.addProperty("CODIGO", u.codigo);
        o.addProperty("NOMBRE", u.nombre);
        o.addProperty("ACTIVO", u.activo ? 1 : 0);
        o.addProperty("DISPONIBLE", u.disponible ? 1 : 0);
        o.addProperty("FOTO", u.foto);
        JsonObject r = resultado(1, "");
        r.add("usuario", o);
        return r;
    }

    private List<Integer> ids(Object json) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(String.valueOf(json)).getAsJsonArray()) {
            ids.add(e.getAsInt());
        }
        return ids;
    }

    private JsonObject grupoNuevo(Usuario u, Map<String, Object> p) {
        Grupo g = new Grupo();
        g.id = grupos.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        g.nombre = String.valueOf(p.get("nombre_grupo"));
        g.miembros.add(u.id);
        for (int id : ids(p.get("usuarios_grupo"))) {
            if (usuario(id) == null) return resultado(0, "Usuario desconocido: " + id);
            if (!g.miembros.contains(id)) g.miembros.add(id);
        }
        grupos.add(g);
        Mensaje m = nuevoMensaje(u, g.id, StringEscapeUtils.escapeJava("Grupo creado por " + u.nombre), true);
        for (int id : g.miembros) {
            if (id != u.id) m.destinos.add(destino(id));
        }
        JsonObject r = resultado(1, "Grupo creado");
        r.addProperty("id_grupo", g.id);
        r.addProperty("id_mensaje", m.id);
        return r;
    }

    private JsonObject grupoInsertar(Usuario u, Map<String, Object> p) {
        Grupo g = grupo(Integer.parseInt(String.valueOf(p.get("id_grupo"))));
        if (g == null || !g.miembros.contains(u.id)) return resultado(0, "No es miembro del grupo");
        for (int id : ids(p.get("nuevos_usuarios_grupo"))) {
            if (usuario(id) != null && !g.miembros.contains(id)) g.miembros.add(id);
        }
        return resultado(1, "Miembros añadidos");
    }

    private JsonObject grupoAbandonar(Usuario u, Map<String, Object> p) {
        Grupo g = grupo(Integer.parseInt(String.valueOf(p.get("id_grupo"))));
        if (g == null || !g.miembros.remove(Integer.valueOf(u.id))) return resultado(0, "No es miembro del grupo");
        return resultado(1, "Grupo abandonado");
    }

    /**
     * Stores one message for every destination; a destination that is not available refuses it.
     */
    private JsonObject mensajeEnviar(Usuario u, Map<String, Object> p) {
        List<Integer> destinos = ids(p.get("ids_usuarios_destino"));
        for (int id : destinos) {
            Usuario d = usuario(id);
            if (d == null || !d.activo || !d.disponible) return resultado(0, "Usuario no disponible: " + id);
        }
        Integer idGrupo = p.containsKey("id_grupo") ? Integer.valueOf(String.valueOf(p.get("id_grupo"))) : null;
        if (idGrupo != null && (grupo(idGrupo) == null || !grupo(idGrupo).miembros.contains(u.id))) {
            return resultado(0, "No es miembro del grupo");
        }
        Mensaje m = nuevoMensaje(u, idGrupo, String.valueOf(p.get("texto")), "1".equals(p.get("es_info")));
        for (int id : destinos) {
            m.destinos.add(destino(id));
        }
        if (p.get("archivo") instanceof byte[]) {
            m.nombreArchivo = String.valueOf(p.get("nombre_archivo"));
            // The app puts this path in a URL as it is, so it holds no part of the file's name.
            m.archivo = "archivos/" + m.id;
            archivos.put(m.archivo, (byte[]) p.get("archivo"));
        }
        JsonObject r = resultado(1, "Mensaje enviado");
        r.addProperty("id_mensaje", m.id);
        r.addProperty("fecha", m.fecha);
        return r;
    }

    private Mensaje nuevoMensaje(Usuario origen, Integer idGrupo, String texto, boolean esInfo) {
        Mensaje m = new Mensaje();
        m.id = mensajes.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        m.origen = origen.id;
        m.grupo = idGrupo;
        m.fecha = ahora();
        m.texto = texto;
        m.esInfo = esInfo;
        mensajes.add(m);
        return m;
    }

    private static Destino destino(int usuario) {
        Destino d = new Destino();
        d.usuario = usuario;
        return d;
    }

    public Mensaje mensaje(int id) {
        for (Mensaje m : mensajes) {
            if (m.id == id) return m;
        }
        return null;
    }

    private boolean actualizar(int id, int origen, int destino, Integer estado, boolean descargado) {
        Mensaje m = mensaje(id);
        if (m == null || m.origen != origen) return false;
        for (Destino d : m.destinos) {
            if (d.usuario == destino) {
                if (estado != null) d.estado = estado;
                d.descargado |= descargado;
                return true;
            }
        }
        return false;
    }

    private JsonObject actualizarDestinos(Map<String, Object> p) {
        int id = Integer.parseInt(String.valueOf(p.get("id_mensaje")));
        int origen = Integer.parseInt(String.valueOf(p.get("id_usuario_origen")));
        Integer estado = p.containsKey("estado") ? Integer.valueOf(String.valueOf(p.get("estado"))) : null;
        boolean hecho = true;
        for (int destino : ids(p.get("ids_usuarios_destino"))) {
            hecho &= actualizar(id, origen, destino, estado, "1".equals(p.get("descargado")));
        }
        return resultado(hecho ? 1 : 0, hecho ? "Actualizado" : "Mensaje desconocido");
    }

    private JsonObject actualizarVarios(Map<String, Object> p) {
        boolean hecho = true;
        for (JsonElement e : JsonParser.parseString(String.valueOf(p.get("mensajes"))).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            hecho &= actualizar(o.get("id").getAsInt(), o.get("origen").getAsInt(), o.get("destino").getAsInt(),
                    o.get("estado").getAsInt(), false);
        }
        return resultado(hecho ? 1 : 0, hecho ? "Actualizado" : "Mensaje desconocido");
    }

    private static JsonObject resultado(int success, String mensaje) {
        JsonObject r = new JsonObject();
        r.addProperty("success", success);
        r.addProperty("message", mensaje);
        return r;
    }

    private static String ahora() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
