// Stand-in for the operator's servers: their data (stubs/server/data.json) and the programme schedule laid out from the clock.
package stub.server;

import com.google.gson.Gson;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Reads stubs/server/data.json under the working directory once per start and builds the guide
 * from the clock instead of a stored schedule: every programme fills exactly one 30-minute slot,
 * and slot s runs from s*SLOT to (s+1)*SLOT ms since the epoch.
 */
class Dados {
    static final String SERVIDOR = "http://127.0.0.1";
    static final long SLOT = 30 * 60 * 1000L;
    static final long JANELA_GRAVACAO = 3 * 60 * 60 * 1000L;
    static final long JANELA_GUIA = 3 * 60 * 60 * 1000L;

    int versionCode;
    /** What /checkTVVersion answers in "success" (set with /stub/publicarVersao). */
    transient String sucessoVersao = "1";
    String urlAtualizacao;
    List<String> imagens;
    List<Usuario> usuarios;
    List<Genero> generos;
    List<Conteudo> conteudos;

    static class Usuario {
        int id, limiteTelas;
        String usuario, senha;
        List<Integer> pacote;
        List<Map<String, String>> mensagens;
    }

    static class Genero {
        String titulo;
        List<Integer> conteudos;
    }

    static class Conteudo {
        int id, numero;
        boolean filmes;
        String uuid, titulo, tipoConteudo, descricao, icone, nomeStream, stream;
        List<Programa> programas;
        List<Episodio> episodios;

        boolean aoVivo() {
            return programas != null;
        }
    }

    static class Programa {
        String titulo, subtitulo, descricao, categorias, imagem, classificacao;
    }

    static class Episodio {
        String capa, titulo, descricao, dataEnvio, url;
        int duracao;
    }

    static Dados carregar() {
        try (Reader r = new InputStreamReader(Files.newInputStream(Paths.get(System.getProperty("user.dir"), "stubs", "server", "data.json")), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, Dados.class);
        } catch (Exception e) {
            throw new IllegalStateException("stubs/server/data.json: " + e, e);
        }
    }

    Usuario usuario(String id) {
        for (Usuario u : usuarios) if (String.valueOf(u.id).equals(id)) return u;
        return null;
    }

    Conteudo conteudo(String id) {
        for (Conteudo c : conteudos) if (String.valueOf(c.id).equals(id)) return c;
        return null;
    }

    Conteudo porUuid(String uuid) {
        for (Conteudo c : conteudos) if (c.uuid.equals(uuid)) return c;
        return null;
    }

    Conteudo porStream(String nome) {
        for (Conteudo c : conteudos) if (nome.equals(c.nomeStream)) return c;
        return null;
    }

    static long slot(long ms) {
        return Math.floorDiv(ms, SLOT);
    }

    static String imagemClassificacao(String classificacao) {
        return SERVIDOR + "/classificacao/" + classificacao + ".png";
    }

    /** The programme of channel c in the 30-minute slot s: the channel's templates repeat in order. */
    static Map<String, Object> evento(Conteudo c, long s) {
        Programa p = c.programas.get((int) Math.floorMod(s, (long) c.programas.size()));
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("titulo", p.titulo);
        e.put("subtitulo", p.subtitulo == null ? "" : p.subtitulo);
        e.put("descricao", p.descricao);
        e.put("categorias", p.categorias);
        e.put("imagem", p.imagem);
        e.put("imagem_canal", c.icone);
        e.put("classificacao", imagemClassificacao(p.classificacao));
        e.put("stb_preference", "pref_classificacao_" + ("L".equals(p.classificacao) ? "livre" : p.classificacao));
        e.put("canal", c.uuid);
        e.put("conteudo", c.id);
        e.put("inicio", s * SLOT);
        e.put("fim", (s + 1) * SLOT);
        // program_id and epg_uuid are derived, not stored: channel 3 in slot 12 gets program_id
        // 30000012 and an epg_uuid ending in "-12".
        e.put("program_id", c.id * 10000000L + Math.floorMod(s, 10000000L));
        e.put("epg_uuid", c.uuid + "-" + s);
        return e;
    }

    /** The first slot starting inside the recording window (now - 3 h .. now). */
    static long primeiroGravado(long agora) {
        return slot(agora - JANELA_GRAVACAO - 1) + 1;
    }

    static List<Map<String, Object>> eventos(Conteudo c, long de, long ate) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (long s = de; s <= ate; s++) l.add(evento(c, s));
        return l;
    }

    /** A content as the app reads it (EPGChannel); liberado from the user's package. */
    static Map<String, Object> canal(Conteudo c, Usuario u, long agora) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("numero", c.numero);
        m.put("titulo", c.titulo);
        m.put("icone", c.icone);
        m.put("stream", c.stream);
        m.put("nomeStream", c.nomeStream);
        m.put("liberado", u.pacote.contains(c.id) ? "1" : "0");
        m.put("tipoConteudo", c.tipoConteudo);
        m.put("descricao", c.descricao);
        if (c.aoVivo()) m.put("evento", evento(c, slot(agora)));
        return m;
    }
}
