package es.selnono.pdf;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Sustituto (stub) del ServiceWorkerController del proveedor de WebView, que Robolectric no tiene:
 * Capacitor le pide uno al cargar la página. Este no hace nada: en Robolectric no corren
 * service workers.
 */
@Implements(ServiceWorkerController.class)
public class SombraServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient cliente) { }
        };
    }
}
