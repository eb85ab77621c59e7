package es.selnono.pdf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Sustituto (stub) de la página web de la app, cuyo JavaScript no corre en Robolectric: arranca
 * MainActivity y manda las llamadas a los plugins por la interfaz androidBridge de Capacitor, con
 * el mismo mensaje que manda la página, y lee las respuestas que el puente le devuelve
 * (window.Capacitor.fromNative). También hace de WebView del sistema: Capacitor pide una versión
 * actual.
 */
public class Pagina {

    private static final String PREFIJO = "window.Capacitor.fromNative(";

    public final MainActivity actividad;
    private final WebView web;
    private final MessageHandler puente;
    private final List<JSONObject> respuestas = new ArrayList<>();
    private String ultimo;
    private int siguiente = 1;

    public Pagina(Intent intent) {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "140.0.7339.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        actividad = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        web = actividad.getBridge().getWebView();
        puente = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
    }

    /** Llama a plugin.metodo(opciones) como la página; devuelve el callbackId. */
    public String llamar(String plugin, String metodo, String opciones) {
        String id = String.valueOf(siguiente++);
        puente.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\""
                + plugin + "\",\"methodName\":\"" + metodo + "\",\"options\":" + opciones + "}");
        return id;
    }

    /** La siguiente respuesta a esa llamada: {success, data} o {success:false, error}. */
    public JSONObject respuesta(String id) throws Exception {
        for (long fin = System.currentTimeMillis() + 20000; System.currentTimeMillis() < fin; ) {
            for (JSONObject r : respuestas) {
                if (id.equals(r.optString("callbackId"))) {
                    respuestas.remove(r);
                    return r;
                }
            }
            atender();
        }
        throw new AssertionError("Sin respuesta a la llamada " + id);
    }

    /** La actividad que la app abre para pedir un resultado (el selector de documentos). */
    public ShadowActivity.IntentForResult pedida() throws Exception {
        for (long fin = System.currentTimeMillis() + 20000; System.currentTimeMillis() < fin; ) {
            ShadowActivity.IntentForResult pedida = shadowOf(actividad).getNextStartedActivityForResult();
            if (pedida != null) return pedida;
            atender();
        }
        throw new AssertionError("La app no abrió ninguna actividad");
    }

    /** Corre una tarea del hilo principal y recoge lo que el puente mande a la página. */
    private void atender() throws Exception {
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        if (principal.isIdle()) Thread.sleep(10);
        else principal.runOneTask();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        if (js != null && js != ultimo && js.startsWith(PREFIJO)) {
            respuestas.add(new JSONObject(js.substring(PREFIJO.length(), js.length() - 1)));
        }
        ultimo = js;
    }
}
