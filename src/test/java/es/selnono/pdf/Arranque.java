package es.selnono.pdf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Ejemplo de arranque; no entra en las pruebas, se corre al nombrarlo (véase README.md):
 * abre MainActivity en Robolectric, con un VIEW del fichero -Darchivo si se da, y hace la parte de
 * la página: manda cada llamada de -Dllamadas ("Plugin.metodo {opciones}", separadas por ";") por
 * el puente de Capacitor e imprime cada respuesta, las actividades que abre la app y lo que
 * imprime. En el selector de documentos se elige el fichero -Ddestino; sin él, se cancela.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        String archivo = System.getProperty("archivo");
        String destino = System.getProperty("destino");
        Pagina pagina = new Pagina(archivo == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(archivo).getAbsoluteFile())));
        pagina.selector = pedida -> shadowOf(pagina.actividad).receiveResult(pedida.intent,
                destino == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                destino == null ? null : new Intent().setData(Uri.fromFile(new File(destino).getAbsoluteFile())));
        for (String llamada : System.getProperty("llamadas", "").split(";")) {
            llamada = llamada.trim() + " ";
            if (llamada.isBlank()) continue;
            int punto = llamada.indexOf('.');
            int espacio = llamada.indexOf(' ');
            String opciones = llamada.substring(espacio).trim();
            String id = pagina.llamar(llamada.substring(0, punto), llamada.substring(punto + 1, espacio),
                    opciones.isEmpty() ? "{}" : opciones);
            System.out.println(llamada.substring(0, espacio) + " -> " + pagina.respuesta(id));
            for (Intent abierta; (abierta = shadowOf(pagina.actividad).getNextStartedActivity()) != null; ) {
                System.out.println("Actividad abierta: " + abierta + " " + abierta.getExtras());
            }
            if (llamada.startsWith("Archivos.imprimir") && SombraPrintManager.impreso != null) {
                System.out.println("Impreso: trabajo " + SombraPrintManager.trabajo + ", "
                        + SombraPrintManager.impreso + " (" + SombraPrintManager.impreso.length() + " bytes)");
                SombraPrintManager.impreso = null;
            }
        }
        if (destino != null) System.out.println("Destino: " + destino + " (" + new File(destino).length() + " bytes)");
    }
}
