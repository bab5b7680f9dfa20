/*
 * Keeps a single socket.io client connected to the server named by the servidor_socket string
 * resource. Callers chain listener registration, removal and emits on it. The instance is rebuilt
 * whenever the current application object differs from the one it was created with.
 */
package br.com.veldavia.tv_mbox.controllers;

import br.com.veldavia.tv_mbox.JupiterTV;
import br.com.veldavia.tv_mbox.R;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.transports.WebSocket;

import java.net.URISyntaxException;

/** The application's one socket to the server setting servidor_socket, connected on first use. */
public class SocketControl {

    private static SocketControl instancia;
    private final Socket socket;
    /**
     * Captured at construction; getInstance compares it with the current application object.
     */
    private final JupiterTV app = JupiterTV.getInstancia();

    private SocketControl() {
        IO.Options opcoes = new IO.Options();
        // Opens a fresh connection rather than sharing one with other clients to the same url.
        opcoes.forceNew = true;
        // Reconnects automatically after the connection drops.
        opcoes.reconnection = true;
        // WebSocket from the start: events sent while polling is being upgraded can be lost.
        opcoes.transports = new String[]{WebSocket.NAME};
        try {
            socket = IO.socket(app.getString(R.string.servidor_socket), opcoes);
        } catch (URISyntaxException e) {
            // A malformed url in the resource surfaces as an unchecked exception from getInstance.
            throw new RuntimeException(e);
        }
        // Starts connecting immediately and asynchronously, before any listener is added.
        socket.connect();
    }

    public static synchronized SocketControl getInstance() {
        // A new application object (the test host makes one per test) closes the old one's socket and listeners.
        if (instancia == null || instancia.app != JupiterTV.getInstancia()) {
            if (instancia != null) instancia.socket.close();
            instancia = new SocketControl();
        }
        return instancia;
    }

    public SocketControl addEvent(String evento, Emitter.Listener listener) {
        // Adding the same listener twice registers it twice.
        socket.on(evento, listener);
        return this;
    }

    /** Removes every registration of the listener on the event. */
    public SocketControl removeEvent(String evento, Emitter.Listener listener) {
        // off is repeated until the listener is gone, so duplicates left by repeated addEvent
        // calls are all removed.
        while (socket.listeners(evento).contains(listener)) {
            socket.off(evento, listener);
        }
        return this;
    }

    public SocketControl emit(String evento, Object... args) {
        socket.emit(evento, args);
        return this;
    }
}
