/*
 * Opens an HttpURLConnection with one timeout and optional Basic authentication, writes either a
 * form-encoded body or a multipart body, and parses the whole response as one JSON object. Both
 * public request methods go through abrir, which records the open connection in conexion, and then
 * through leer, which disconnects and clears it whatever the outcome. taskCancel, called from
 * another thread, disconnects whatever conexion holds, so the blocked write or read throws and the
 * request method returns null. One instance tracks a single request at a time.
 */
package es.brasalor.messenger.tareas;

import android.content.ContentValues;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP requests to the company server whose answer is a JSON object. Each method returns null when
 * the server does not answer in time, the connection fails or the answer is not a JSON object.
 */
public class HTTPConnectionGSON {
    /**
     * volatile so that taskCancel, running on another thread, sees the connection set by abrir and
     * the null set by leer.
     */
    private volatile HttpURLConnection conexion;

    /**
     * Sends params form-encoded in the body; every caller posts.
     */
    public JsonObject makeHttpRequest(String url, String metodo, ContentValues params, int timeout,
                                      String usuario, String clave) {
        try {
            StringBuilder cuerpo = new StringBuilder();
            for (String nombre : params.keySet()) {
                String valor = params.getAsString(nombre);
                // A separator goes in only before the second and later pairs. Example: params
                // a="1" and b="x y" give "a=1&b=x+y"; a null value is sent as an empty one, "b=".
                cuerpo.append(cuerpo.length() > 0 ? "&" : "").append(URLEncoder.encode(nombre, "UTF-8"))
                        .append('=').append(URLEncoder.encode(valor == null ? "" : valor, "UTF-8"));
            }
            // The body is fully encoded before the connection opens, so an encoding failure never
            // leaves an open connection in conexion.
            HttpURLConnection con = abrir(url, metodo, timeout, usuario, clave);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // getOutputStream sends the request headers, so Content-Type has to be set before this
            // call.
            OutputStream out = con.getOutputStream();
            out.write(cuerpo.toString().getBytes("UTF-8"));
            out.close();
            return leer(con);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the multipart body that the builder holds, files included, as a POST.
     */
    public JsonObject sendFileHttpRequest(String url, MultipartEntityBuilder entityBuilder, int timeout,
                                          String usuario, String clave) {
        try {
            HttpEntity entity = entityBuilder.build();
            HttpURLConnection con = abrir(url, "POST", timeout, usuario, clave);
            // The content type taken from the built entity carries the multipart boundary, which
            // must match the body that writeTo produces below.
            con.setRequestProperty("Content-Type", entity.getContentType().getValue());
            OutputStream out = con.getOutputStream();
            entity.writeTo(out);
            out.close();
            return leer(con);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Closes the request in progress, so that the waiting call returns null.
     */
    public void taskCancel() {
        HttpURLConnection con = conexion;
        if (con != null) {
            con.disconnect();
        }
    }

    private HttpURLConnection abrir(String url, String metodo, int timeout, String usuario, String clave) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // The same number of milliseconds limits both connecting and each read; HttpURLConnection
        // treats zero as no limit.
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        con.setRequestMethod(metodo);
        // Turned on for every request because both callers write a body.
        con.setDoOutput(true);
        if (usuario != null && !usuario.isEmpty()) {
            // Example: usuario "u" and clave "p" give "Basic " followed by the Base64 of "u:p".
            // NO_WRAP keeps the value on one line, because a line break would split the header. A
            // null or empty user sends no header.
            con.setRequestProperty("Authorization", "Basic " +
                    Base64.encodeToString((usuario + ":" + clave).getBytes("UTF-8"), Base64.NO_WRAP));
        }
        // Recorded only after the setup calls succeed, so taskCancel can reach this connection
        // from here until leer clears it.
        conexion = con;
        return con;
    }

    private JsonObject leer(HttpURLConnection con) throws Exception {
        try {
            Reader reader = new InputStreamReader(con.getInputStream(), "UTF-8");
            // An HTTP error status makes getInputStream throw, and a top-level array or primitive
            // makes getAsJsonObject throw. The callers catch both and return null.
            return JsonParser.parseReader(reader).getAsJsonObject();
        } finally {
            // This runs on failure too, so conexion never keeps a finished connection, and a later
            // taskCancel finds null and does nothing.
            con.disconnect();
            conexion = null;
        }
    }
}
