/*
 * Draws a programme guide as a custom View, keeping the selection as a channel index plus an index
 * into that channel's events. setEPGData picks the first selection and the move methods change it;
 * each change goes through recalculateAndRedraw, which slides the two-hour window onto the
 * selected event, and onEventMove reports it. A cursor time carries the column across vertical
 * moves, so up and down land on the event covering the same time.
 */
package se.kmdev.epg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.kmdev.epg.model.EPGChannel;
import se.kmdev.epg.model.EPGData;
import se.kmdev.epg.model.EPGEvent;

/**
 * Programme guide: channels down the side, their events along a two-hour time line. The selection
 * is moved by the D-pad methods and reported through EPGClickListener.onEventMove.
 */
public class EPG extends View {

    /**
     * Half an hour in milliseconds (1,800,000); JANELA, four of them, is the two-hour width of the
     * time line.
     */
    private static final long MEIA_HORA = 30 * 60 * 1000L;
    private static final long JANELA = 4 * MEIA_HORA;
    private static final int COR_CANAL = 0xFF1E1E26, COR_CANAL_SEL = 0xFF2E4A6A, COR_EVENTO = 0xFF2A2A34,
            COR_ATUAL = 0xFF3C3C4C, COR_SEL = 0xFF1E88E5, COR_HORA = 0xFFB0B0B0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat hora = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final float dp;
    private final int larguraCanais, alturaLinha, alturaBarra, margem;

    private EPGClickListener listener;
    private EPGData dados;
    /**
     * canal and primeiraLinha are channel indexes, evento an index into the selected channel's
     * eventos with -1 for none; primeiraLinha is the top visible row and only onDraw moves it.
     */
    private int canal, evento = -1, primeiraLinha;
    /**
     * inicioJanela is the window's left-edge time in epoch ms; cursor is the time used to pick an
     * event when the channel changes.
     */
    private long inicioJanela, cursor;

    public EPG(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        larguraCanais = (int) (200 * dp);
        alturaLinha = (int) (48 * dp);
        alturaBarra = (int) (28 * dp);
        margem = (int) (2 * dp);
        paint.setTextSize(16 * dp);
    }

    public void setEPGClickListener(EPGClickListener listener) {
        this.listener = listener;
    }

    /** Selects the event now on air on the channel whose id is currentChannelId. */
    public void setEPGData(EPGData data, int currentChannelId) {
        dados = data;
        cursor = System.currentTimeMillis();
        // The window starts one half-hour step before the current half-hour: now at 14:47 UTC
        // gives a window from 14:00 to 16:00.
        inicioJanela = arredondar(cursor) - MEIA_HORA;
        canal = 0;
        for (int i = 0; i < data.getCanais().size(); i++) {
            // The last channel with that id wins; with no match the first channel stays selected.
            if (data.getCanal(i).id == currentChannelId) canal = i;
        }
        evento = eventoEm(canal, cursor);
        // When the chosen channel has no events, the first channel that has any is taken; if none
        // has, evento stays -1, canal ends on the last channel and nothing is reported.
        for (int i = 0; evento < 0 && i < data.getCanais().size(); i++) {
            canal = i;
            evento = eventoEm(i, cursor);
        }
        notificar();
    }

    /** voltarAoAgora puts the time line back at the current time before showing the selection. */
    public void recalculateAndRedraw(boolean voltarAoAgora) {
        if (voltarAoAgora) inicioJanela = arredondar(System.currentTimeMillis()) - MEIA_HORA;
        EPGEvent sel = selecionado();
        if (sel != null) {
            // A selection ending before the window moves the window to show at most the event's
            // last two hours: 10:00 to 11:15 gives max(10:00, 09:15), so a window from 10:00; one
            // starting after the window starts it at the event's rounded start, and an overlapping
            // one leaves it as is.
            if (sel.fim <= inicioJanela) inicioJanela = arredondar(Math.max(sel.inicio, sel.fim - JANELA));
            else if (sel.inicio >= inicioJanela + JANELA) inicioJanela = arredondar(sel.inicio);
        }
        invalidate();
    }

    public void moveUp() {
        mudarCanal(-1);
    }

    public void moveDown() {
        mudarCanal(1);
    }

    public void moveLeft() {
        mudarEvento(-1);
    }

    public void moveRight() {
        mudarEvento(1);
    }

    public void currentEventKeyEnter() {
        EPGEvent sel = selecionado();
        if (listener != null && sel != null) listener.onEventKeyEnter(sel, canal);
    }

    private void mudarCanal(int passo) {
        // Steps row by row in the given direction, skipping channels without events; past the
        // first or last channel, or with no data, nothing changes.
        for (int c = canal + passo; dados != null && c >= 0 && c < dados.getCanais().size(); c += passo) {
            int e = eventoEm(c, cursor);
            if (e >= 0) {
                canal = c;
                evento = e;
                recalculateAndRedraw(false);
                notificar();
                return;
            }
        }
    }

    private void mudarEvento(int passo) {
        if (evento < 0) return;
        List<EPGEvent> eventos = dados.getCanal(canal).eventos;
        int e = evento + passo;
        // Left and right stay within the channel and stop at its first and last event.
        if (e < 0 || e >= eventos.size()) return;
        evento = e;
        EPGEvent sel = eventos.get(e);
        // The cursor follows the new event, now for a running one and its start otherwise, so
        // later vertical moves pick events at that time.
        cursor = sel.isCurrent() ? System.currentTimeMillis() : sel.inicio;
        recalculateAndRedraw(false);
        notificar();
    }

    /** The channel's event running at time t, else the next one, else its last one; -1 when it has none. */
    private int eventoEm(int c, long t) {
        List<EPGEvent> eventos = dados.getCanal(c).eventos;
        if (eventos == null || eventos.isEmpty()) return -1;
        for (int i = 0; i < eventos.size(); i++) {
            // First event in list order ending after t: with 14:00 to 15:00 and 15:00 to 16:00, t
            // = 15:00 gives index 1; a t after all events gives the last.
            if (t < eventos.get(i).fim) return i;
        }
        return eventos.size() - 1;
    }

    private EPGEvent selecionado() {
        return dados == null || evento < 0 ? null : dados.getCanal(canal).eventos.get(evento);
    }

    private void notificar() {
        EPGEvent sel = selecionado();
        if (listener != null && sel != null) listener.onEventMove(sel, canal);
    }

    private static long arredondar(long t) {
        // Rounds down to a multiple of 30 minutes since the epoch, e.g. 14:47:10 UTC to 14:30:00.
        return t - t % MEIA_HORA;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dados == null) return;
        int w = getWidth(), h = getHeight(), n = dados.getCanais().size();
        // Whole rows below the time bar, at least one: 540 px high at density 1.0 gives (540 - 28)
        // / 48 = 10.
        int linhas = Math.max(1, (h - alturaBarra) / alturaLinha);
        // Scrolls just enough to keep the selected channel visible: with 10 rows, selecting
        // channel 12 from top row 0 makes row 3 the top.
        if (canal < primeiraLinha) primeiraLinha = canal;
        else if (canal >= primeiraLinha + linhas) primeiraLinha = canal - linhas + 1;
        // Pixels per millisecond across the event area: 760 px for two hours on a 960 px view at
        // density 1.0, so 190 px per half hour.
        float pxMs = (w - larguraCanais) / (float) JANELA;

        paint.setColor(COR_HORA);
        for (long t = inicioJanela; t < inicioJanela + JANELA; t += MEIA_HORA) {
            canvas.drawText(hora.format(new Date(t)), larguraCanais + (t - inicioJanela) * pxMs + 4 * dp, alturaBarra - 8 * dp, paint);
        }

        for (int c = primeiraLinha; c < n && c < primeiraLinha + linhas; c++) {
            int topo = alturaBarra + (c - primeiraLinha) * alturaLinha, base = topo + alturaLinha - margem;
            EPGChannel ch = dados.getCanal(c);
            paint.setColor(c == canal ? COR_CANAL_SEL : COR_CANAL);
            canvas.drawRect(0, topo, larguraCanais - margem, base, paint);
            texto(canvas, ch.numero + "  " + ch.titulo, 0, topo, larguraCanais - margem, base);
            if (ch.eventos == null) continue;
            for (int i = 0; i < ch.eventos.size(); i++) {
                EPGEvent e = ch.eventos.get(i);
                // Events outside the window are skipped; the rest are clipped to its left edge and
                // the view's right edge.
                if (e.fim <= inicioJanela || e.inicio >= inicioJanela + JANELA) continue;
                float esq = Math.max(larguraCanais, larguraCanais + (e.inicio - inicioJanela) * pxMs);
                float dir = Math.min(w, larguraCanais + (e.fim - inicioJanela) * pxMs) - margem;
                // The selected colour beats the on-air colour, which beats the plain one.
                paint.setColor(c == canal && i == evento ? COR_SEL : e.isCurrent() ? COR_ATUAL : COR_EVENTO);
                canvas.drawRect(esq, topo, dir, base, paint);
                texto(canvas, e.titulo, esq, topo, dir, base);
            }
        }

        long agora = System.currentTimeMillis();
        if (agora >= inicioJanela && agora < inicioJanela + JANELA) {
            float x = larguraCanais + (agora - inicioJanela) * pxMs;
            paint.setColor(Color.RED);
            canvas.drawRect(x - dp, alturaBarra, x + dp, h, paint);
        }
    }

    private void texto(Canvas canvas, String s, float esq, float topo, float dir, float base) {
        if (s == null) return;
        canvas.save();
        canvas.clipRect(esq, topo, dir, base);
        // Leaves the paint white, so each drawRect above sets its colour first.
        paint.setColor(Color.WHITE);
        // The baseline centres the text vertically: ascent is negative, so subtracting ascent and
        // descent shifts by half the text height.
        canvas.drawText(s, esq + 8 * dp, (topo + base - paint.ascent() - paint.descent()) / 2, paint);
        canvas.restore();
    }
}
