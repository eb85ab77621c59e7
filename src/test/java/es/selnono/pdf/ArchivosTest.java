/*
 * Tests the Archivos plugin through Pagina. archivoInicial copies the file named by the launching
 * intent (file or content Uri) into the cache, and a later intent reaches an archivoRecibido
 * listener. guardar writes through an ACTION_CREATE_DOCUMENT picker answered by Pagina.selector,
 * and imprimir goes through SombraPrintManager. The small PDF fixture is sent Base64-encoded in
 * "datos", as the page does, and every copy is checked byte for byte against it.
 */
package es.selnono.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.provider.OpenableColumns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ArchivosTest {

    /**
     * Text bytes with a PDF header and EOF marker, enough to compare copies byte for byte.
     */
    private static final byte[] PDF = "%PDF-1.4\n%prueba\n%%EOF\n".getBytes();
    private static final String DATOS = Base64.getEncoder().encodeToString(PDF);

    private static File fichero(String nombre) throws Exception {
        // Writes the fixture into the app's files dir, overwriting any earlier file, and returns
        // it for file Uris.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), nombre);
        Files.write(f.toPath(), PDF);
        return f;
    }

    private static Intent ver(File f) {
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
    }

    private static JSONObject datos(Pagina pagina, String metodo, String opciones) throws Exception {
        JSONObject r = pagina.respuesta(pagina.llamar("Archivos", metodo, opciones));
        // Returns data on success (null if absent) or the error object, so callers read either
        // shape from one helper.
        return r.getBoolean("success") ? r.optJSONObject("data") : r.getJSONObject("error");
    }

    @Test
    public void archivoInicialCopiaElFicheroUnaSolaVez() throws Exception {
        Pagina pagina = new Pagina(ver(fichero("informe.pdf")));
        JSONObject r = datos(pagina, "archivoInicial", "{}");
        assertEquals("informe.pdf", r.getString("nombre"));
        // The copy gets a fixed cache name, while nombre keeps the original file name.
        assertTrue(r.getString("ruta").endsWith("/cache/recibidos/documento.pdf"));
        assertArrayEquals(PDF, Files.readAllBytes(new File(r.getString("ruta")).toPath()));
        // A second call gets an empty object: the initial file is handed over only once.
        assertEquals(0, datos(pagina, "archivoInicial", "{}").length());
    }

    /** Un proveedor cuyo DISPLAY_NAME no es el último trozo de la Uri. */
    public static class Proveedor extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers any query with one row named "Contrato.odt", whatever the Uri or projection.
         */
        @Override public Cursor query(Uri u, String[] c, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"Contrato.odt"});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String modo) {
            try {
                // Serves the fixture from a file named after the Uri's last segment, so the
                // provider's name and the segment differ.
                return ParcelFileDescriptor.open(fichero("7"), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // openFile cannot throw checked exceptions, so failures are wrapped.
                throw new IllegalStateException(e);
            }
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void enviadoPorContentTomaElNombreDelProveedorYSinExtensionConocidaEsPdf() throws Exception {
        // Registered under the authority used in the content Uri below.
        Robolectric.setupContentProvider(Proveedor.class, "prueba");
        Intent enviar = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://prueba/documentos/7"));
        JSONObject r = datos(new Pagina(enviar), "archivoInicial", "{}");
        // The provider's name keeps ".odt" and gets ".pdf" appended.
        assertEquals("Contrato.odt.pdf", r.getString("nombre"));
        assertArrayEquals(PDF, Files.readAllBytes(new File(r.getString("ruta")).toPath()));
    }

    @Test
    public void unFicheroAbiertoConLaAppEnMarchaLlegaAlOyente() throws Exception {
        Pagina pagina = new Pagina(new Intent(Intent.ACTION_MAIN));
        // The event reply carries this listener's callbackId, so respuesta(oyente) waits for it.
        String oyente = pagina.llamar("Archivos", "addListener", "{\"eventName\":\"archivoRecibido\"}");
        pagina.control.newIntent(ver(fichero("nuevo.pdf")));
        JSONObject r = pagina.respuesta(oyente).getJSONObject("data");
        assertEquals("nuevo.pdf", r.getString("nombre"));
        assertArrayEquals(PDF, Files.readAllBytes(new File(r.getString("ruta")).toPath()));
    }

    @Test
    public void guardarEscribeLoElegidoEnElSelector() throws Exception {
        Pagina pagina = new Pagina(new Intent(Intent.ACTION_MAIN));
        File destino = new File(RuntimeEnvironment.getApplication().getFilesDir(), "elegido.pdf");
        // A one-slot array lets the lambda store the request it received.
        ShadowActivity.IntentForResult[] pedida = new ShadowActivity.IntentForResult[1];
        // Pagina.atender calls this when the app starts an activity for result, answering OK with
        // destino's Uri as the chosen document.
        pagina.selector = p -> {
            pedida[0] = p;
            shadowOf(pagina.actividad).receiveResult(p.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(destino)));
        };
        JSONObject r = datos(pagina, "guardar", "{\"nombre\":\"informe.pdf\",\"datos\":\"" + DATOS + "\"}");
        assertTrue(r.getBoolean("guardado"));
        assertArrayEquals(PDF, Files.readAllBytes(destino.toPath()));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pedida[0].intent.getAction());
        assertEquals("application/pdf", pedida[0].intent.getType());
        assertEquals("informe.pdf", pedida[0].intent.getStringExtra(Intent.EXTRA_TITLE));

        // A cancel with no data gives guardado false as a success, not an error.
        pagina.selector = p -> shadowOf(pagina.actividad).receiveResult(p.intent, Activity.RESULT_CANCELED, null);
        r = datos(pagina, "guardar", "{\"nombre\":\"informe.pdf\",\"datos\":\"" + DATOS + "\"}");
        assertEquals(false, r.getBoolean("guardado"));
    }

    @Test
    public void imprimirEntregaElPdfEnteroConSuNombre() throws Exception {
        Pagina pagina = new Pagina(new Intent(Intent.ACTION_MAIN));
        assertTrue(pagina.respuesta(pagina.llamar("Archivos", "imprimir",
                "{\"nombre\":\"factura.pdf\",\"datos\":\"" + DATOS + "\"}")).getBoolean("success"));
        // The print stub's static fields record the job name, the adapter's document info, the
        // written pages and the output file.
        assertEquals("factura.pdf", SombraPrintManager.trabajo);
        assertEquals("factura.pdf", SombraPrintManager.documento.getName());
        // The whole document is written as a single ALL_PAGES range.
        assertArrayEquals(new PageRange[]{PageRange.ALL_PAGES}, SombraPrintManager.paginas);
        assertArrayEquals(PDF, Files.readAllBytes(SombraPrintManager.impreso.toPath()));
    }

    @Test
    public void sinDatosGuardarEImprimirSeRechazan() throws Exception {
        Pagina pagina = new Pagina(new Intent(Intent.ACTION_MAIN));
        // Both methods reject a request without datos with the same message.
        for (String metodo : new String[]{"guardar", "imprimir"}) {
            assertEquals("Faltan los datos del PDF.", datos(pagina, metodo, "{\"nombre\":\"a.pdf\"}").getString("message"));
        }
    }
}
