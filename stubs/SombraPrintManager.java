package es.selnono.pdf;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Sustituto (stub) del sistema de impresión, que Robolectric no tiene: hace con el trabajo lo que
 * el diálogo de impresión del sistema, pide al adaptador que maquete (onLayout) y luego que
 * escriba (onWrite) todas las páginas en un fichero. Guarda el nombre del trabajo, lo que dijo el
 * adaptador y el fichero impreso, para el ejemplo de arranque y las pruebas.
 */
@Implements(PrintManager.class)
public class SombraPrintManager {

    public static String trabajo;
    public static PrintDocumentInfo documento;
    public static PageRange[] paginas;
    public static File impreso;

    @Implementation
    protected PrintJob print(String nombre, PrintDocumentAdapter adaptador, PrintAttributes atributos) {
        trabajo = nombre;
        documento = null;
        paginas = null;
        PrintAttributes nuevos = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "300 ppp", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
        adaptador.onStart();
        adaptador.onLayout(null, nuevos, new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean cambio) {
                        documento = info;
                        escribir(adaptador);
                    }
                }, new Bundle());
        adaptador.onFinish();
        return null;
    }

    private static void escribir(PrintDocumentAdapter adaptador) {
        try {
            impreso = File.createTempFile("impreso", ".pdf");
            ParcelFileDescriptor destino = ParcelFileDescriptor.open(impreso,
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
            adaptador.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destino, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] escritas) {
                            paginas = escritas;
                        }
                    });
            destino.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
