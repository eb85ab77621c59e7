package es.selnono.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaYLosDosPluginsContestanALaPagina() throws Exception {
        Pagina pagina = new Pagina(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://localhost", pagina.actividad.getBridge().getWebView().getUrl());

        JSONObject archivos = pagina.respuesta(pagina.llamar("Archivos", "archivoInicial", "{}"));
        assertTrue(archivos.getBoolean("success"));
        // A MAIN intent carries no file, so archivoInicial succeeds with an empty object.
        assertEquals(0, archivos.getJSONObject("data").length());

        // Sin servidor de actualizaciones en ORIGEN, consultar contesta con su error.
        JSONObject actualizador = pagina.respuesta(pagina.llamar("Actualizador", "consultar", "{}"));
        assertEquals("No se pudo consultar si hay actualización.",
                actualizador.getJSONObject("error").getString("message"));
    }
}
