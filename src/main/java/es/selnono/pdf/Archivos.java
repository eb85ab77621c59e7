package es.selnono.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plugin para recibir los ficheros que se abren con la app (ACTION_VIEW /
 * ACTION_SEND), guardar un PDF con el selector de documentos e imprimirlo.
 */
@CapacitorPlugin(name = "Archivos")
public class Archivos extends Plugin {

    /** Intent con el que se arrancó la app; se entrega una sola vez en
     *  archivoInicial(). */
    private Intent intentPendiente;

    private static final String CARPETA_RECIBIDOS = "recibidos";
    private static final String CARPETA_IMPRIMIR = "imprimir";

    @Override
    public void load() {
        // The launch intent is kept at load time, so a file opened on cold start is not lost
        // before the web side asks for it.
        intentPendiente = getActivity().getIntent();
    }

    /** Llega mientras la app está viva y le abren un fichero: se copia y se
     *  avisa a la web. */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        new Thread(() -> {
            JSObject ruta = copiarDesde(intent);
            // Passing true keeps the event until a listener is registered, so it is not dropped if
            // the page is still loading.
            if (ruta != null) notifyListeners("archivoRecibido", ruta, true);
        }).start();
    }

    /** {ruta, nombre} del fichero con el que se abrió la app, o un objeto
     *  vacío si no hubo ninguno. Se consume una sola vez. */
    @PluginMethod
    public void archivoInicial(PluginCall call) {
        // The field is cleared before the thread starts, so a second call gets an empty object
        // even while the first copy is still running.
        Intent intent = intentPendiente;
        intentPendiente = null;
        new Thread(() -> {
            JSObject ruta = copiarDesde(intent);
            call.resolve(ruta != null ? ruta : new JSObject());
        }).start();
    }

    /** Copia el fichero que traiga la Intent (ACTION_VIEW / ACTION_SEND) a la
     *  caché y devuelve {ruta, nombre}; null si no había fichero o no se pudo
     *  leer. */
    private JSObject copiarDesde(Intent intent) {
        Uri uri = uriDe(intent);
        if (uri == null) return null;
        try {
            // Emptying the folder first leaves only the latest received file in the cache.
            File carpeta = vaciar(new File(getContext().getCacheDir(), CARPETA_RECIBIDOS));
            String nombre = nombreDe(uri);
            // The copy is always stored under this fixed name; the real name travels only in
            // "nombre".
            File destino = new File(carpeta, "documento.pdf");
            try (InputStream in = getContext().getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(destino)) {
                copiar(in, out);
            }
            JSObject salida = new JSObject();
            salida.put("ruta", destino.getAbsolutePath());
            salida.put("nombre", nombre);
            return salida;
        } catch (Exception e) {
            // Any open, read or write failure yields null, the same result as having no file.
            return null;
        }
    }

    /** El filtro VIEW manda el fichero en getData(); el SEND, en
     *  getParcelableExtra(EXTRA_STREAM). */
    private static Uri uriDe(Intent intent) {
        if (intent == null) return null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) return intent.getData();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // API 33 adds the typed getParcelableExtra; below that only the untyped form exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            }
            return intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        return null;
    }

    private String nombreDe(Uri uri) {
        String nombre = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = getContext().getContentResolver().query(
                    uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // Query failures are swallowed, and the name then falls back to "documento.pdf".
                if (c != null && c.moveToFirst()) nombre = c.getString(0);
            } catch (Exception ignorado) { }
        } else {
            nombre = uri.getLastPathSegment();
        }
        if (nombre == null || nombre.isEmpty()) nombre = "documento.pdf";
        // si la extensión no es de las conocidas, se trata como PDF
        if (!nombre.toLowerCase().matches(".*\\.(pdf|docx|xlsx|pptx|rtf|txt|py|bmp|jpe?g|png)$")) {
            nombre += ".pdf";
        }
        return nombre;
    }

    /** Guardar un PDF en cualquier carpeta a través del selector de documentos. */
    @PluginMethod
    public void guardar(PluginCall call) {
        String nombre = call.getString("nombre", "documento.pdf");
        String base64 = call.getString("datos");
        if (base64 == null) {
            call.reject("Faltan los datos del PDF.");
            return;
        }
        // The decoded bytes wait in this field until the picker returns to alElegirDestino.
        pendiente = Base64.decode(base64, Base64.DEFAULT);

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The MIME type defaults to PDF, but the caller may pass another.
        intent.setType(call.getString("tipo", "application/pdf"));
        intent.putExtra(Intent.EXTRA_TITLE, nombre);
        startActivityForResult(call, intent, "alElegirDestino");
    }

    private byte[] pendiente;

    @ActivityCallback
    private void alElegirDestino(PluginCall call, ActivityResult resultado) {
        // The bytes are taken and cleared first, so they are released whatever the picker result.
        byte[] datos = pendiente;
        pendiente = null;
        JSObject salida = new JSObject();
        if (resultado.getResultCode() != Activity.RESULT_OK
                || resultado.getData() == null
                || datos == null) {
            salida.put("guardado", false);
            call.resolve(salida);
            return;
        }
        Uri destino = resultado.getData().getData();
        new Thread(() -> {
            try (OutputStream out = getContext().getContentResolver()
                    .openOutputStream(destino, "wt")) {
                out.write(datos);
                salida.put("guardado", true);
                call.resolve(salida);
            } catch (Exception e) {
                call.reject("No se pudo guardar el archivo.");
            }
        }).start();
    }

    /**
     * Imprime el PDF con un PrintDocumentAdapter propio, que entrega el
     * fichero a la impresora entero y tal cual.
     */
    @PluginMethod
    public void imprimir(PluginCall call) {
        String nombre = call.getString("nombre", "documento.pdf");
        String base64 = call.getString("datos");
        if (base64 == null) {
            call.reject("Faltan los datos del PDF.");
            return;
        }
        try {
            File carpeta = vaciar(new File(getContext().getCacheDir(), CARPETA_IMPRIMIR));
            File pdf = new File(carpeta, "imprimir.pdf");
            try (OutputStream out = new FileOutputStream(pdf)) {
                out.write(Base64.decode(base64, Base64.DEFAULT));
            }
            // PrintManager es cosa de la interfaz de la actividad
            getActivity().runOnUiThread(() -> {
                PrintManager gestor = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
                // nombre is the job name the print system shows.
                gestor.print(nombre, new AdaptadorPdf(pdf, nombre), null);
                // This resolves once the job is handed to the print system, not when printing
                // finishes.
                call.resolve();
            });
        } catch (Exception e) {
            // Invalid Base64 or a failed write to the cache ends here, before anything reaches the
            // print system.
            call.reject("No se pudo preparar la impresión.");
        }
    }

    /**
     * Only direct entries are deleted, and the folder is then created if missing; a missing folder
     * gives null from listFiles and is skipped.
     */
    private static File vaciar(File carpeta) {
        File[] hijos = carpeta.listFiles();
        if (hijos != null) {
            for (File hijo : hijos) hijo.delete();
        }
        carpeta.mkdirs();
        return carpeta;
    }

    private static void copiar(InputStream in, OutputStream out) throws Exception {
        byte[] trozo = new byte[65536];
        int leido;
        while ((leido = in.read(trozo)) > 0) out.write(trozo, 0, leido);
    }

    /** Pasa el PDF a la impresora sin tocarlo. */
    private static class AdaptadorPdf extends PrintDocumentAdapter {
        private final File pdf;
        private final String nombre;

        AdaptadorPdf(File pdf, String nombre) {
            this.pdf = pdf;
            this.nombre = nombre;
        }

        @Override
        public void onLayout(PrintAttributes anterior, PrintAttributes nuevo,
                CancellationSignal cancelado, LayoutResultCallback resultado, Bundle meta) {
            // A cancelled layout must be reported through onLayoutCancelled rather than left
            // unanswered.
            if (cancelado.isCanceled()) {
                resultado.onLayoutCancelled();
                return;
            }
            // cambiaron los atributos (papel, calidad…): el sistema tiene
            // que volver a pedir el documento
            boolean cambio = !nuevo.equals(anterior);
            // No page count is set, so it stays unknown to the print system.
            resultado.onLayoutFinished(new PrintDocumentInfo.Builder(nombre)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .build(), cambio);
        }

        @Override
        public void onWrite(PageRange[] paginas, ParcelFileDescriptor destino,
                CancellationSignal cancelado, WriteResultCallback resultado) {
            try (InputStream in = new FileInputStream(pdf);
                 OutputStream out = new FileOutputStream(destino.getFileDescriptor())) {
                copiar(in, out);
                // The whole file is written whatever ranges were requested, so ALL_PAGES is
                // reported.
                resultado.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (Exception e) {
                resultado.onWriteFailed(e.getMessage());
            }
        }
    }
}
