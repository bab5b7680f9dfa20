// Stand-in for the operator's media server: HLS playlists and segments, recording status, preview and placeholder images.
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

import stub.server.Dados.Conteudo;

/**
 * Answers whatever StubServer.api leaves unanswered by trying, in this order, playlists, episode
 * playlists, segments, recording status, previews and data images, and sends 404 otherwise. Times
 * in playlist and segment names are epoch seconds in steps of SEG, and the recording always covers
 * just the three hours up to now.
 */
class Midia {
    static final int SEG = 10;
    private static final Pattern PLAYLIST = Pattern.compile("/([^/]+)/(index|legendas)(?:-(\\d+)-(\\d+|now))?\\.m3u8");
    private static final Pattern SEGMENTO = Pattern.compile("/([^/]+)/(\\d+)\\.(ts|vtt)");
    private static final Pattern STATUS = Pattern.compile("/([^/]+)/recording_status\\.json");
    private static final Pattern PREVIEW = Pattern.compile("/([^/]+)/(\\d{4}/\\d\\d/\\d\\d/\\d\\d/\\d\\d/\\d\\d)-preview\\.jpg");

    static void atender(HttpExchange x, String path, Map<String, String> q) throws IOException {
        long agora = System.currentTimeMillis() / 1000L;
        Matcher m;
        if ((m = PLAYLIST.matcher(path)).matches() && StubServer.dados.porStream(m.group(1)) != null) {
            boolean index = m.group(2).equals("index");
            if (index && !tokenValido(q.get("token"))) {
                StubServer.responder(x, 403, "text/plain", "token inválido".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String legendas = index ? path.substring(path.lastIndexOf('/') + 1).replaceFirst("^index", "legendas") : null;
            String ext = index ? ".ts" : ".vtt", texto;
            if (m.group(3) == null) {
                // A live playlist lists the six whole segments that end one segment before now: at
                // 1005 s the last segment is 990 and the list starts at 940.
                long ultimo = agora / SEG * SEG - SEG;
                texto = playlist(ultimo - 5 * SEG, 6 * SEG, null, legendas, ext);
            } else if (m.group(4).equals("now")) {
                long ini = Long.parseLong(m.group(3));
                texto = playlist(ini, Math.max(0, (agora - ini) / SEG * SEG), "EVENT", legendas, ext);
            } else {
                texto = playlist(Long.parseLong(m.group(3)), Long.parseLong(m.group(4)), "VOD", legendas, ext);
            }
            StubServer.responder(x, 200, "application/vnd.apple.mpegurl", texto.getBytes(StandardCharsets.UTF_8));
            return;
        }
        for (Conteudo c : StubServer.dados.conteudos) {
            if (c.episodios == null) continue;
            for (Dados.Episodio e : c.episodios) {
                if (URI.create(e.url).getPath().equals(path)) {
                    StubServer.responder(x, 200, "application/vnd.apple.mpegurl", playlist(0, e.duracao, "VOD", null, ".ts").getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        if ((m = SEGMENTO.matcher(path)).matches()) {
            long t = Long.parseLong(m.group(2));
            if (m.group(3).equals("ts")) {
                // Segments carry no picture or sound: each is seven 188-byte transport-stream
                // packets filled with 0xFF.
                byte[] ts = new byte[188 * 7];
                Arrays.fill(ts, (byte) 0xFF);
                for (int i = 0; i < ts.length; i += 188) {
                    ts[i] = 0x47;
                    ts[i + 1] = 0x1F;
                    ts[i + 3] = 0x10;
                }
                StubServer.responder(x, 200, "video/mp2t", ts);
            } else {
                String vtt = String.format("WEBVTT\n\n00:00:00.000 --> 00:00:%02d.000\nLegenda %tT\n", SEG, t * 1000L);
                StubServer.responder(x, 200, "text/vtt; charset=utf-8", vtt.getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        if ((m = STATUS.matcher(path)).matches() && StubServer.dados.porStream(m.group(1)) != null) {
            // from and to are clamped into the last three hours up to now, and the answer reports
            // one range, or none when nothing is left.
            long de = Math.max(q.containsKey("from") ? Long.parseLong(q.get("from")) : 0, agora - Dados.JANELA_GRAVACAO / 1000L);
            long ate = Math.min(q.containsKey("to") ? Long.parseLong(q.get("to")) : agora, agora);
            Map<String, Object> faixa = new LinkedHashMap<>();
            faixa.put("from", de);
            faixa.put("duration", ate - de);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("ranges", de < ate ? Collections.singletonList(faixa) : Collections.emptyList());
            StubServer.responder(x, 200, "application/json", StubServer.GSON.toJson(Collections.singletonList(r)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // A preview is named by its moment in UTC and exists only inside the recording; the picture
        // shows the broadcast's local clock.
        if ((m = PREVIEW.matcher(path)).matches() && StubServer.dados.porStream(m.group(1)) != null) {
            long t = LocalDateTime.parse(m.group(2), DateTimeFormatter.ofPattern("yyyy/MM/dd/HH/mm/ss")).toEpochSecond(ZoneOffset.UTC);
            if (t <= agora && t >= agora - Dados.JANELA_GRAVACAO / 1000L) {
                String hora = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.of("America/Belem")).format(Instant.ofEpochSecond(t));
                StubServer.responder(x, 200, "image/jpeg", imagem(path, hora, "jpg"));
                return;
            }
        }
        if (imagensDosDados().contains(path)) {
            String nome = path.substring(path.lastIndexOf('/') + 1);
            boolean png = nome.endsWith(".png");
            StubServer.responder(x, 200, png ? "image/png" : "image/jpeg", imagem(path, nome.substring(0, nome.lastIndexOf('.')), png ? "png" : "jpg"));
            return;
        }
        StubServer.responder(x, 404, "text/plain", "não encontrado".getBytes(StandardCharsets.UTF_8));
    }

    /** token=T/ID: T must be a session of user ID. */
    private static boolean tokenValido(String token) {
        int i = token == null ? -1 : token.lastIndexOf('/');
        return i > 0 && StubServer.usuarioDaSessao(token.substring(0, i), token.substring(i + 1)) != null;
    }

    /** Segments of SEG s from ini (epoch s) summing to dur; tipo null = live, "EVENT" = growing, "VOD" = finished (ENDLIST). */
    static String playlist(long ini, long dur, String tipo, String legendas, String ext) {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        if (tipo != null) b.append("#EXT-X-PLAYLIST-TYPE:").append(tipo).append('\n');
        b.append("#EXT-X-TARGETDURATION:").append(SEG).append("\n#EXT-X-MEDIA-SEQUENCE:").append(ini / SEG).append('\n');
        if (legendas != null) {
            b.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",LANGUAGE=\"por\",NAME=\"Português\",DEFAULT=YES,AUTOSELECT=YES\n");
            b.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",LANGUAGE=\"eng\",NAME=\"English\",DEFAULT=NO,AUTOSELECT=YES\n");
            for (String[] l : new String[][]{{"por", "Português"}, {"es", "Español"}}) {
                b.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"legendas\",LANGUAGE=\"").append(l[0]).append("\",NAME=\"").append(l[1])
                        .append("\",DEFAULT=NO,AUTOSELECT=YES,URI=\"").append(legendas).append("\"\n");
            }
        }
        for (long t = ini; t < ini + dur; t += SEG) {
            b.append(String.format("#EXTINF:%d.0,\n%d%s\n", Math.min(SEG, ini + dur - t), t, ext));
        }
        if ("VOD".equals(tipo)) b.append("#EXT-X-ENDLIST\n");
        return b.toString();
    }

    private static Set<String> imagensDosDados() {
        Set<String> s = new HashSet<>(StubServer.dados.imagens);
        for (Conteudo c : StubServer.dados.conteudos) {
            s.add(URI.create(c.icone).getPath());
            if (c.programas != null) for (Dados.Programa p : c.programas) {
                s.add(URI.create(p.imagem).getPath());
                s.add(URI.create(Dados.imagemClassificacao(p.classificacao)).getPath());
            }
            if (c.episodios != null) for (Dados.Episodio e : c.episodios) s.add(URI.create(e.capa).getPath());
        }
        return s;
    }

    /** A small placeholder: a colour from the path and the given label. */
    static byte[] imagem(String path, String rotulo, String formato) throws IOException {
        BufferedImage im = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xFFFF) / 65536f, 0.5f, 0.6f));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(rotulo, 16, 100);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, formato, o);
        return o.toByteArray();
    }
}
