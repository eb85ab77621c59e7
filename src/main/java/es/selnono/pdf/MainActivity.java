package es.selnono.pdf;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    // Los plugins propios se registran antes de super.onCreate().
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(Archivos.class);
        registerPlugin(Actualizador.class);
        super.onCreate(savedInstanceState);
    }
}
