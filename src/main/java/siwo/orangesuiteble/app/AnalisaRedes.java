package siwo.orangesuiteble.app;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tells whether the backend can be reached: a TCP connect to its host on the HTTPS port. Android
 * forbids network on the main thread, so the connect runs on a worker thread that the constructor
 * waits for.
 */
public class AnalisaRedes {

    private static final String HOST = "backend.example";
    private static final int PUERTO = 443;
    private static final int ESPERA_MS = 2000;

    /**
     * Volatile because the worker thread writes it and the caller reads it.
     */
    private volatile boolean hayred;

    public AnalisaRedes() {
        Thread prueba = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket()) {
                    // The connect waits at most ESPERA_MS, 2 seconds. The host name is resolved
                    // when InetSocketAddress is built, which this limit does not cover.
                    socket.connect(new InetSocketAddress(HOST, PUERTO), ESPERA_MS);
                    hayred = true;
                } catch (IOException e) {
                    hayred = false;
                }
            }
        });
        prueba.start();
        try {
            prueba.join();
        } catch (InterruptedException e) {
            // On interrupt the flag holds whatever the worker has written so far: false until it
            // finishes.
            Thread.currentThread().interrupt();
        }
    }

    public boolean isHayred() {
        return hayred;
    }
}
