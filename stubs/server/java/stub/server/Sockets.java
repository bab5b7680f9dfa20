// Stand-in for the operator's socket server: screen limit ("canwatch", "removeView") and pushed messages ("mensagem").
package stub.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import stub.server.Dados.Conteudo;
import stub.server.Dados.Usuario;

/**
 * Keeps two in-memory maps keyed by socket session: whose socket it is and what it is watching.
 * canwatch counts the same user's views on other sockets, and removeView or a disconnect frees the
 * view.
 */
class Sockets {
    static final int PORTA = 9092;
    private static SocketIOServer servidor;
    /** socket -> user id, set by "identificar" and "canwatch" */
    private static final Map<UUID, String> donos = new ConcurrentHashMap<>();
    /** socket -> the title of what that socket is watching */
    private static final Map<UUID, String> views = new ConcurrentHashMap<>();

    static void iniciar() {
        Configuration cfg = new Configuration();
        cfg.setHostname(StubServer.HOST);
        cfg.setPort(PORTA);
        cfg.getSocketConfig().setReuseAddress(true);
        servidor = new SocketIOServer(cfg);
        servidor.addEventListener("identificar", Map.class, (client, dados, ack) -> {
            if (usuario(dados) != null) donos.put(client.getSessionId(), String.valueOf(dados.get("id")));
        });
        servidor.addEventListener("canwatch", Map.class, (client, dados, ack) -> client.sendEvent("canwatch", podeAssistir(client, dados)));
        servidor.addEventListener("removeView", Object.class, (client, dados, ack) -> views.remove(client.getSessionId()));
        servidor.addDisconnectListener(client -> {
            views.remove(client.getSessionId());
            donos.remove(client.getSessionId());
        });
        servidor.start();
    }

    private static Usuario usuario(Map<?, ?> dados) {
        return dados == null ? null : StubServer.usuarioDaSessao(String.valueOf(dados.get("token")), String.valueOf(dados.get("id")));
    }

    /** The user's views on other sockets against the screen limit; an allowed one becomes this socket's view. */
    private static synchronized Map<String, Object> podeAssistir(SocketIOClient client, Map<?, ?> dados) {
        Map<String, Object> r = new LinkedHashMap<>();
        List<Object> outras = new ArrayList<>();
        Usuario u = usuario(dados);
        if (u == null) {
            r.put("success", false);
            r.put("code", 1);
            r.put("views", outras);
            return r;
        }
        String id = String.valueOf(u.id);
        donos.put(client.getSessionId(), id);
        for (Map.Entry<UUID, String> v : views.entrySet()) {
            if (!v.getKey().equals(client.getSessionId()) && id.equals(donos.get(v.getKey()))) {
                Map<String, Object> view = new LinkedHashMap<>();
                // Every view is reported with the fixed device type "TV".
                view.put("tipo_dispositivo", "TV");
                view.put("titulo", v.getValue());
                outras.add(view);
            }
        }
        if (outras.size() >= u.limiteTelas) {
            r.put("success", false);
            r.put("views", outras);
            return r;
        }
        Conteudo c = StubServer.dados.conteudo(String.valueOf(dados.get("conteudo")));
        views.put(client.getSessionId(), c == null ? "" : c.titulo);
        r.put("success", true);
        return r;
    }

    static void enviarMensagem(String idUsuario, Map<String, String> msg) {
        for (SocketIOClient c : servidor.getAllClients()) {
            if (idUsuario.equals(donos.get(c.getSessionId()))) c.sendEvent("mensagem", msg);
        }
    }
}
