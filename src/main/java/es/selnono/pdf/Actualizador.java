package es.selnono.pdf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plugin de auto-actualización.
 *
 * Consulta un JSON publicado en el servidor, descarga el paquete y abre el
 * instalador del sistema. Antes de abrir el instalador comprueba:
 *
 *   1. Huella SHA-256 del fichero descargado contra la que se pide.
 *   2. Que sea la misma aplicación, firmada con los mismos certificados que
 *      la app instalada (calculados en tiempo de ejecución) y de una versión
 *      no anterior a la instalada.
 */
@CapacitorPlugin(name = "Actualizador")
public class Actualizador extends Plugin {

    /**
     * The trailing slash matters: instalar accepts a URL only when it starts with this whole
     * string, so a host that merely begins with the same name does not pass. The system property
     * actualizador.origen points it at another server (the tests', or one on this machine).
     */
    private static final String ORIGEN = System.getProperty("actualizador.origen", "https://descargas.ejemplo.example/");
    private static final String LATEST = ORIGEN + "TOKEN_PLACEHOLDER/ejemplopdf/latest.json";

    @PluginMethod
    public void version(PluginCall call) {
        try {
            PackageInfo info = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            JSObject salida = new JSObject();
            salida.put("version", info.versionName);
            salida.put("versionCode", info.versionCode);
            call.resolve(salida);
        } catch (Exception e) {
            call.reject("No se pudo leer la versión instalada.");
        }
    }

    @PluginMethod
    public void consultar(PluginCall call) {
        new Thread(() -> {
            HttpURLConnection http = null;
            try {
                // This runs on its own thread so the network wait never blocks the caller, and the
                // promise is settled from here.
                http = (HttpURLConnection) new URL(LATEST).openConnection();
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                http.setUseCaches(false); // no quedarse con un latest.json viejo
                try (InputStream in = http.getInputStream()) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] a = new byte[4096];
                    int n;
                    while ((n = in.read(a)) > 0) buf.write(a, 0, n);
                    // The body must parse as a JSON object; anything else throws, and the call is
                    // rejected with the generic message.
                    call.resolve(new JSObject(buf.toString("UTF-8")));
                }
            } catch (Exception e) {
                call.reject("No se pudo consultar si hay actualización.");
            } finally {
                if (http != null) http.disconnect();
            }
        }).start();
    }

    @PluginMethod
    public void instalar(PluginCall call) {
        String url = call.getString("url");
        String sha = call.getString("sha256");
        if (url == null || sha == null) {
            call.reject("Faltan datos de la actualización.");
            return;
        }
        if (!url.startsWith(ORIGEN)) {
            call.reject("Ese paquete no viene del servidor de Ejemplo; no se descarga.");
            return;
        }
        // huella returns lowercase hex, so an uppercase hash sent by the caller would otherwise
        // never match.
        String esperado = sha.toLowerCase();

        new Thread(() -> {
            try {
                // The path is fixed, so each download overwrites the previous one.
                File destino = new File(getContext().getCacheDir(), "actualizacion/ejemplopdf.apk");
                destino.getParentFile().mkdirs();
                descargar(url, destino);

                // 1) Integridad: la huella tiene que ser la recibida en la llamada.
                if (!huella(destino).equals(esperado)) {
                    destino.delete();
                    call.reject("La huella del paquete descargado no cuadra: se ha descartado.");
                    return;
                }
                // 2) Procedencia: que esté firmado con la MISMA clave que la app
                //    instalada; se comprueba antes de abrir el instalador.
                String mal = porQueNoEsNuestro(destino);
                if (mal != null) {
                    destino.delete();
                    call.reject(mal);
                    return;
                }

                // The authority must match the one the FileProvider is declared with; otherwise
                // getUriForFile throws and the call is rejected with that message.
                Uri uri = FileProvider.getUriForFile(getContext(),
                        getContext().getPackageName() + ".fileprovider", destino);
                Intent inst = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                inst.setData(uri);
                // The read grant is what lets the installer open this content URI.
                inst.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                inst.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                getContext().startActivity(inst);

                JSObject salida = new JSObject();
                salida.put("lanzado", true);
                // This resolves as soon as the installer is opened, not when installation ends.
                call.resolve(salida);
            } catch (Exception e) {
                // Messages thrown by descargar, such as "El servidor respondió 404.", reach the
                // caller unchanged.
                call.reject(e.getMessage() != null ? e.getMessage()
                        : "No se pudo descargar la actualización.");
            }
        }).start();
    }

    private void descargar(String url, File destino) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(20000);
        // The 60 s read timeout limits each wait between reads, not the whole download.
        http.setReadTimeout(60000);
        try {
            // Any status other than 200 throws before the destination file is opened.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("El servidor respondió " + http.getResponseCode() + ".");
            }
            try (InputStream in = http.getInputStream();
                 OutputStream out = new FileOutputStream(destino)) {
                byte[] a = new byte[8192];
                int n;
                while ((n = in.read(a)) > 0) out.write(a, 0, n);
            }
        } finally {
            http.disconnect();
        }
    }

    /**
     * Compara el paquete descargado con la app instalada: que sea la misma
     * aplicación, que compartan la misma clave de firma y que sea al menos
     * tan nueva como la instalada. Si algo falla, devuelve el motivo y no se
     * abre el instalador.
     */
    private String porQueNoEsNuestro(File apk) throws Exception {
        PackageManager pm = getContext().getPackageManager();
        // From API 28 the certificates come in signingInfo; older releases only fill signatures.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;

        PackageInfo descargado = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (descargado == null)
            return "El fichero descargado no es un paquete de Android válido.";

        // The same flags are used here so both lists are built the same way.
        PackageInfo instalado = pm.getPackageInfo(getContext().getPackageName(), flags);

        if (!getContext().getPackageName().equals(descargado.packageName))
            return "Ese paquete es de otra aplicación; no se instala.";

        List<String> firmasNuevo = certificados(descargado);
        List<String> firmasViejo = certificados(instalado);
        // Two empty lists would compare equal, so a package with no readable signature is refused
        // here.
        if (firmasNuevo.isEmpty() || firmasViejo.isEmpty())
            return "No se ha podido leer la firma del paquete; no se instala.";

        // Both lists are sorted, so they are equal only when they hold exactly the same
        // certificate hashes, in the same number.
        if (!firmasNuevo.equals(firmasViejo))
            return "El paquete descargado está firmado con otra clave: NO es de Ejemplo. Se ha borrado.";

        // An equal versionCode passes, so the installed build can be reinstalled.
        if (descargado.versionCode < instalado.versionCode)
            return "Ese paquete es más viejo que el instalado; no se instala.";

        return null; // conforme: mismo paquete, versión no anterior y misma clave
    }

    /** Huellas SHA-256 de los certificados de firma del paquete, en minúsculas. */
    private List<String> certificados(PackageInfo info) throws Exception {
        Signature[] firmas = null;
        // The current signers are used first, and the legacy signatures field is the fallback when
        // that list is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null)
            firmas = info.signingInfo.getApkContentsSigners();
        if (firmas == null || firmas.length == 0)
            firmas = info.signatures;

        List<String> salida = new ArrayList<>();
        if (firmas == null) return salida;

        // digest() resets the instance, so one MessageDigest serves every certificate.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        for (Signature firma : firmas)
            salida.add(hex(sha256.digest(firma.toByteArray())));
        Collections.sort(salida); // el orden no debe contar para la comparación
        return salida;
    }

    private String huella(File f) throws Exception {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] a = new byte[8192];
            int n;
            while ((n = in.read(a)) > 0) sha256.update(a, 0, n);
        }
        return hex(sha256.digest());
    }

    /**
     * %02x prints a byte as its unsigned value: -1 gives "ff" and 10 gives "0a". A 32-byte SHA-256
     * yields 64 lowercase characters.
     */
    private static String hex(byte[] datos) {
        StringBuilder s = new StringBuilder();
        for (byte b : datos) s.append(String.format("%02x", b));
        return s.toString();
    }
}
