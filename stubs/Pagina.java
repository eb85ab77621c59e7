package es.selnono.pdf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Sustituto (stub) de la página web de la app, cuyo JavaScript no corre en Robolectric: arranca
 * MainActivity y manda las llamadas a los plugins por la interfaz androidBridge de Capacitor, con
 * el mismo mensaje que manda la página, y lee las respuestas que el puente le devuelve
 * (window.Capacitor.fromNative). También hace de WebView del sistema: Capacitor pide una versión
 * actual.
 */
public class Pagina {

    private static final String PREFIJO = "window.Capacitor.fromNative(";

    public final ActivityController<MainActivity> control;
    public final MainActivity actividad;
    private final WebView web;
    private final MessageHandler puente;
    private final List<JSONObject> respuestas = new ArrayList<>();
    private String ultimo;
    private int siguiente = 1;
    /** Quien contesta cuando la app abre una actividad para pedir un resultado (el selector de
     *  documentos), como la persona que elige. */
    public Consumer<ShadowActivity.IntentForResult> selector;

    public Pagina(Intent intent) {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "140.0.7339.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        control = Robolectric.buildActivity(MainActivity.class, intent).setup();
        actividad = control.get();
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

    /** Corre una tarea del hilo principal y recoge lo que el puente mande a la página. */
    private void atender() throws Exception {
        ShadowActivity.IntentForResult pedida = shadowOf(actividad).getNextStartedActivityForResult();
        if (pedida != null && selector != null) selector.accept(pedida);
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
