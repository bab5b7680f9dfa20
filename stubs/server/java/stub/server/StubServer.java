// Stand-in for the operator's servers: backend API and media server on 127.0.0.1:80, socket server on 127.0.0.1:9092.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

import stub.server.Dados.Conteudo;
import stub.server.Dados.Usuario;

/**
 * Serves one HTTP port for both the API and media. Each request merges its query and body form
 * parameters, api answers the JSON routes, and any request for which api returns null goes to
 * Midia. Sessions live only in memory: fazerLogin adds a random token with a random DRM key, and
 * no route removes one. Routes under /stub/ change the data at run time.
 */
public class StubServer {
    static final String HOST = "127.0.0.1";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Set<String> COM_SESSAO = new HashSet<>(Arrays.asList("/pegarChaveDRM", "/pegarMensagens",
            "/retornarConteudosPorGenero", "/retornarConteudos", "/pegarEPGPorConteudo", "/pegarEPG",
            "/pegarEventosGravadosDoConteudo", "/retornarFilmesPorCategoria", "/retornarConteudoPorUUID",
            "/retornarEpisodiosPorConteudo"));

    static Dados dados;
    /** token -> [user id, DRM key of the session] */
    static final Map<String, String[]> sessoes = new ConcurrentHashMap<>();
    private static boolean iniciado;

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in server: http://" + HOST + ":80 (API and media), socket.io on " + HOST + ":" + Sockets.PORTA);
        Thread.currentThread().join();
    }

    public static synchronized void start() {
        // If a server already answers on port 80, for example one started by another process,
        // start does nothing.
        if (iniciado || isUp()) return;
        dados = Dados.carregar();
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(HOST, 80), 50);
            http.createContext("/", StubServer::atender);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Sockets.iniciar();
        iniciado = true;
    }

    public static boolean isUp() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(HOST, 80), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void atender(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> p = parametros(x.getRequestURI().getRawQuery());
            // Body parameters overwrite query parameters of the same name.
            p.putAll(parametros(new String(ler(x.getRequestBody()), StandardCharsets.UTF_8)));
            Object resposta = api(path, p);
            if (resposta != null) {
                responder(x, 200, "application/json; charset=utf-8", GSON.toJson(resposta).getBytes(StandardCharsets.UTF_8));
            } else {
                Midia.atender(x, path, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                responder(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            x.close();
        }
    }

    static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", "1");
        return m;
    }

    static Map<String, Object> recusa(String code, String mensagem) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", "0");
        m.put("code", code);
        m.put("message", mensagem);
        return m;
    }

    /** The user whose session is token + id, or null. */
    static Usuario usuarioDaSessao(String token, String id) {
        String[] s = token == null ? null : sessoes.get(token);
        return s != null && s[0].equals(id) ? dados.usuario(id) : null;
    }

    static Object api(String path, Map<String, String> p) {
        long agora = System.currentTimeMillis();
        switch (path) {
            case "/checarConexao":
                return ok();
            case "/checkTVVersion": {
                Map<String, Object> m = ok();
                m.put("success", dados.sucessoVersao);
                m.put("versionCode", dados.versionCode);
                m.put("url", dados.urlAtualizacao);
                return m;
            }
            case "/fazerLogin":
                for (Usuario u : dados.usuarios) {
                    if (u.usuario.equals(p.get("usuario")) && u.senha.equals(p.get("senha"))) {
                        String token = UUID.randomUUID().toString().replace("-", "");
                        sessoes.put(token, new String[]{String.valueOf(u.id), UUID.randomUUID().toString()});
                        Map<String, Object> m = ok();
                        m.put("token", token);
                        m.put("id", String.valueOf(u.id));
                        return m;
                    }
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("success", "0");
                m.put("message", "Usuário ou senha incorretos");
                return m;
            case "/stub/enviarMensagem":
                return enviarMensagem(p.get("usuario"), p.get("assunto"), p.get("corpo"));
            case "/stub/publicarVersao":
                dados.versionCode = Integer.parseInt(p.get("versionCode"));
                dados.sucessoVersao = p.getOrDefault("success", "1");
                return ok();
        }
        if (!COM_SESSAO.contains(path)) return null;
        Usuario u = usuarioDaSessao(p.get("token"), p.get("id"));
        if (u == null) return recusa("1", "Sessão expirada. Entre novamente.");
        Map<String, Object> m = ok();
        Conteudo c = p.containsKey("conteudo") ? dados.conteudo(p.get("conteudo")) : null;
        switch (path) {
            case "/pegarChaveDRM":
                m.put("drm", sessoes.get(p.get("token"))[1]);
                return m;
            case "/pegarMensagens":
                synchronized (u) {
                    m.put("mensagens", new ArrayList<>(u.mensagens));
                }
                return m;
            case "/retornarConteudosPorGenero": {
                List<Object> generos = new ArrayList<>();
                for (Dados.Genero g : dados.generos) {
                    List<Object> l = new ArrayList<>();
                    for (Integer id : g.conteudos) l.add(Dados.canal(dados.conteudo(String.valueOf(id)), u, agora));
                    Map<String, Object> gm = new LinkedHashMap<>();
                    gm.put("titulo", g.titulo);
                    gm.put("conteudos", l);
                    generos.add(gm);
                }
                m.put("generos", generos);
                return m;
            }
            case "/retornarConteudos": {
                List<Object> l = new ArrayList<>();
                for (Conteudo k : dados.conteudos) if (k.aoVivo()) l.add(Dados.canal(k, u, agora));
                m.put("titulo", "Todos os canais");
                m.put("conteudos", l);
                return m;
            }
            case "/pegarEPGPorConteudo":
                if (c == null || !c.aoVivo()) return recusa("0", "Sem guia de programação para este conteúdo");
                m.put("epg", Dados.evento(c, Dados.slot(tempo(p, agora))));
                return m;
            case "/pegarEPG":
                if (p.containsKey("conteudo")) {
                    if (c == null || !c.aoVivo()) return recusa("0", "Sem guia de programação para este conteúdo");
                    m.putAll(Dados.evento(c, Dados.slot(tempo(p, agora))));
                    return m;
                } else {
                    List<Object> epg = new ArrayList<>();
                    for (Conteudo k : dados.conteudos) {
                        if (!k.aoVivo()) continue;
                        Map<String, Object> cm = Dados.canal(k, u, agora);
                        cm.put("eventos", Dados.eventos(k, Dados.slot(agora - Dados.JANELA_GUIA), Dados.slot(agora + Dados.JANELA_GUIA)));
                        epg.add(cm);
                    }
                    // This branch sets success to the string "true" instead of "1".
                    m.put("success", "true");
                    m.put("epg", epg);
                    return m;
                }
            case "/pegarEventosGravadosDoConteudo":
                if (c == null || !c.aoVivo()) return recusa("0", "Conteúdo sem gravações");
                m.put("eventos", Dados.eventos(c, Dados.primeiroGravado(agora), Dados.slot(agora) - 1));
                return m;
            case "/retornarFilmesPorCategoria": {
                List<Map<String, Object>> filmes = new ArrayList<>();
                Map<String, List<Object>> porCategoria = new LinkedHashMap<>();
                // Films are listed newest slot first, from the current slot back to the first
                // recorded one, so each film channel appears once per slot.
                for (long s = Dados.slot(agora); s >= Dados.primeiroGravado(agora); s--) {
                    for (Conteudo k : dados.conteudos) {
                        if (!k.filmes) continue;
                        Map<String, Object> e = Dados.evento(k, s);
                        filmes.add(e);
                        porCategoria.computeIfAbsent((String) e.get("categorias"), x -> new ArrayList<>()).add(e);
                    }
                }
                List<Object> categorias = new ArrayList<>();
                for (Map.Entry<String, List<Object>> en : porCategoria.entrySet()) {
                    Map<String, Object> cm = new LinkedHashMap<>();
                    cm.put("categoria", en.getKey());
                    cm.put("eventos", en.getValue());
                    categorias.add(cm);
                }
                m.put("categorias", categorias);
                m.put("filmes", filmes);
                return m;
            }
            case "/retornarConteudoPorUUID": {
                Conteudo k = p.get("uuid") == null ? null : dados.porUuid(p.get("uuid"));
                if (k == null) return recusa("0", "Conteúdo não encontrado");
                m.put("conteudo", Dados.canal(k, u, agora));
                return m;
            }
            default: // /retornarEpisodiosPorConteudo
                if (c == null || c.episodios == null) return recusa("0", "Conteúdo sem episódios");
                m.put("episodios", c.episodios);
                return m;
        }
    }

    /** tempo (seconds) if sent, else now, in ms. */
    private static long tempo(Map<String, String> p, long agora) {
        return p.containsKey("tempo") ? Long.parseLong(p.get("tempo")) * 1000L : agora;
    }

    private static Object enviarMensagem(String usuario, String assunto, String corpo) {
        for (Usuario u : dados.usuarios) {
            if (u.usuario.equals(usuario)) {
                Map<String, String> msg = new LinkedHashMap<>();
                msg.put("assunto", assunto);
                msg.put("corpo", corpo);
                msg.put("dataMensagem", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
                synchronized (u) {
                    u.mensagens.add(0, msg);
                }
                Sockets.enviarMensagem(String.valueOf(u.id), msg);
                return ok();
            }
        }
        return recusa("0", "Usuário não encontrado");
    }

    static Map<String, String> parametros(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String par : s.split("&")) {
            int i = par.indexOf('=');
            if (i < 0) m.put(URLDecoder.decode(par, "UTF-8"), "");
            else m.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] ler(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        return o.toByteArray();
    }

    static void responder(HttpExchange x, int status, String tipo, byte[] corpo) throws IOException {
        x.getResponseHeaders().set("Content-Type", tipo);
        // An empty body is announced with length -1, which HttpServer takes to mean no response
        // body.
        x.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(corpo);
        }
    }
}
