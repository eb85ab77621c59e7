/*
 * Tests the Actualizador plugin against a local JDK HttpServer bound to the host and port of the
 * actualizador.origen property, which serves whatever the servidos map holds for the request path.
 * Each test drives the plugin through a Pagina started with a MAIN intent, using llamar and error,
 * and checks either the data or the error message. Package state is faked with Robolectric
 * shadows. arrancar sets the installed app's certificates, and leido sets what the downloaded
 * archive reports, so leido must run before an instalar call that is meant to get past the parsing
 * step.
 */
package es.selnono.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/** El servidor de actualizaciones es uno de la JDK en ORIGEN (actualizador.origen, en pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class ActualizadorTest {

    /**
     * arrancar passes this to URI.create and binds to its host and port, so the property must hold
     * a URL with both.
     */
    private static final String ORIGEN = System.getProperty("actualizador.origen");
    private static final String DIR = "TOKEN_PLACEHOLDER/ejemplopdf/";
    /**
     * Body served as the update package; the expected sha256 is computed from these bytes in
     * arrancar.
     */
    private static final byte[] APK = "paquete de la version 2".getBytes();
    private static final String URL_APK = ORIGEN + DIR + "ejemplopdf.apk";
    /**
     * Installed app's certificate; passing the same Signature to leido means the download is
     * signed with our key.
     */
    private static final Signature NUESTRA = new Signature("certificado de la app".getBytes());

    /**
     * Keys are paths under the server without the leading slash; missing keys get a 404. The
     * handler reads the map per request, so tests may add entries after start.
     */
    private final Map<String, byte[]> servidos = new HashMap<>();
    private HttpServer servidor;
    private Pagina pagina;
    private File descarga;
    /**
     * Filled by appending in arrancar; JUnit makes a new instance per test, so it starts empty
     * each time.
     */
    private String sha = "";

    @Before
    public void arrancar() throws Exception {
        URI origen = URI.create(ORIGEN);
        servidor = HttpServer.create(new InetSocketAddress(origen.getHost(), origen.getPort()), 0);
        servidor.createContext("/", intercambio -> {
            // substring(1) drops the leading slash, so a request for "/a/b" looks up "a/b",
            // matching the DIR-based keys.
            byte[] cuerpo = servidos.get(intercambio.getRequestURI().getPath().substring(1));
            // A length of -1 sends headers with no body for the 404; otherwise the exact body
            // length is declared.
            intercambio.sendResponseHeaders(cuerpo == null ? 404 : 200, cuerpo == null ? -1 : cuerpo.length);
            if (cuerpo != null) intercambio.getResponseBody().write(cuerpo);
            intercambio.close();
        });
        servidos.put(DIR + "ejemplopdf.apk", APK);
        // Each byte becomes two lowercase hex digits, for example 0x0a gives "0a", so sha ends up
        // 64 characters long.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(APK)) sha += String.format("%02x", b);
        servidor.start();
        pagina = new Pagina(new Intent(Intent.ACTION_MAIN));
        // Where the plugin is expected to keep the download; leido registers archive info under
        // this path and descartado checks that the file is deleted.
        descarga = new File(pagina.actividad.getCacheDir(), "actualizacion/ejemplopdf.apk");
        // Los certificados de la app instalada, como los sabría un dispositivo.
        paquetes().getInternalMutablePackageInfo("es.selnono.pdf").signatures = new Signature[]{NUESTRA};
    }

    @After
    public void parar() {
        // A zero delay frees the address at once, so the next test's arrancar can bind it again.
        servidor.stop(0);
    }

    private JSONObject llamar(String metodo, String opciones) throws Exception {
        // llamar returns the callbackId; respuesta waits for the reply carrying that id.
        return pagina.respuesta(pagina.llamar("Actualizador", metodo, opciones));
    }

    private String error(String metodo, String opciones) throws Exception {
        JSONObject r = llamar(metodo, opciones);
        assertFalse(r.getBoolean("success"));
        return r.getJSONObject("error").getString("message");
    }

    private ShadowPackageManager paquetes() {
        return shadowOf(pagina.actividad.getPackageManager());
    }

    /** Opciones de instalar: {url, sha256}. */
    private static String pedir(String url, String sha) {
        // Built by concatenation with no escaping, so url and sha must not contain quotes.
        return "{\"url\":\"" + url + "\",\"sha256\":\"" + sha + "\"}";
    }

    /** Lo que el gestor de paquetes leería del APK descargado (Robolectric no lee firmas). */
    private void leido(String paquete, int versionCode, Signature... firmas) {
        PackageInfo info = new PackageInfo();
        info.packageName = paquete;
        info.versionCode = versionCode;
        info.signatures = firmas;
        // Keyed by absolute path; until this runs, the shadow has no info for the download.
        paquetes().setPackageArchiveInfo(descarga.getAbsolutePath(), info);
    }

    @Test
    public void versionEsLaDelManifiesto() throws Exception {
        JSONObject r = llamar("version", "{}").getJSONObject("data");
        assertEquals("1.0", r.getString("version"));
        assertEquals(1, r.getInt("versionCode"));
    }

    @Test
    public void consultarDevuelveElLatestJsonServido() throws Exception {
        // Both sides go through JSONObject.toString, so the check does not depend on the raw
        // text's key order.
        String latest = "{\"version\":\"1.1\",\"versionCode\":2,\"url\":\"" + URL_APK + "\"}";
        servidos.put(DIR + "latest.json", latest.getBytes());
        assertEquals(new JSONObject(latest).toString(), llamar("consultar", "{}").getJSONObject("data").toString());

        // A JSON array is not an object, so consultar must fail even though the server answers
        // 200.
        servidos.put(DIR + "latest.json", "[\"no es un objeto\"]".getBytes());
        assertEquals("No se pudo consultar si hay actualización.", error("consultar", "{}"));
    }

    @Test
    public void instalarAbreElInstaladorConElPaqueteComprobado() throws Exception {
        leido("es.selnono.pdf", 2, NUESTRA);
        // The hash is passed in uppercase, so the plugin must compare hex case-insensitively.
        assertTrue(llamar("instalar", pedir(URL_APK, sha.toUpperCase())).getJSONObject("data").getBoolean("lanzado"));
        Intent instalador = shadowOf(pagina.actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, instalador.getAction());
        // The installer gets a content Uri from the app's FileProvider with a read grant, not a
        // file path.
        assertTrue(instalador.getData().toString().startsWith("content://es.selnono.pdf.fileprovider/"));
        assertTrue((instalador.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the resolver proves the Uri really serves the downloaded bytes.
        try (InputStream in = pagina.actividad.getContentResolver().openInputStream(instalador.getData())) {
            assertArrayEquals(APK, in.readAllBytes());
        }
    }

    @Test
    public void instalarRechazaLoQueNoCuadra() throws Exception {
        String fuera = "Ese paquete no viene del servidor de Ejemplo; no se descarga.";
        // The sha256 field is missing.
        assertEquals("Faltan datos de la actualización.", error("instalar", "{\"url\":\"" + URL_APK + "\"}"));
        assertEquals(fuera, error("instalar", pedir("https://otro.example/a.apk", sha)));
        // With ORIGEN ending in "/", this yields a URL whose text starts with ORIGEN minus that
        // slash, so a plain prefix match would accept it; it must still be rejected.
        assertEquals(fuera, error("instalar", pedir(ORIGEN.replaceAll("/$", ".otro.example/a.apk"), sha)));
        // The origin is allowed but nothing is served there, so the server's status shows up in
        // the message.
        assertEquals("El servidor respondió 404.", error("instalar", pedir(ORIGEN + "no.apk", sha)));
        // The hash matches, but leido has not run yet, so the file cannot be read as a package.
        assertEquals("El fichero descargado no es un paquete de Android válido.", error("instalar", pedir(URL_APK, sha)));

        leido("es.selnono.pdf", 2, NUESTRA);
        // "00" never matches the real hash; the download is discarded before any package check.
        assertEquals("La huella del paquete descargado no cuadra: se ha descartado.", error("instalar", pedir(URL_APK, "00")));
        assertFalse(descarga.exists());

        // Each case below passes the correct hash, so the rejection comes only from the package
        // check: wrong package name, a foreign signature, versionCode 0 against the installed 1,
        // and no signatures.
        leido("es.selnono.otra", 2, NUESTRA);
        descartado("Ese paquete es de otra aplicación; no se instala.");
        leido("es.selnono.pdf", 2, new Signature("otra clave".getBytes()));
        descartado("El paquete descargado está firmado con otra clave: NO es de Ejemplo. Se ha borrado.");
        leido("es.selnono.pdf", 0, NUESTRA);
        descartado("Ese paquete es más viejo que el instalado; no se instala.");
        leido("es.selnono.pdf", 2);
        descartado("No se ha podido leer la firma del paquete; no se instala.");
    }

    /** instalar con la huella buena se rechaza por ese motivo y el paquete descargado se borra. */
    private void descartado(String motivo) throws Exception {
        // Passes the real hash so that only the package check can reject.
        assertEquals(motivo, error("instalar", pedir(URL_APK, sha)));
        assertFalse(descarga.exists());
    }
}
