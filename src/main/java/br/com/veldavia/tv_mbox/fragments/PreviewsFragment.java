/*
 * Shows a horizontal strip of thumbnails covering the recorded span of the program now playing, so
 * the user can jump to any moment in it. onViewCreated asks the stream server for the recorded
 * ranges between the current guide event's start and end. On success, it asks the API for the
 * guide event at 20 s before that start, then builds the list: an optional entry for that earlier
 * event, followed by one thumbnail every 20 s. Focusing a thumbnail moves the progress bar, and
 * clicking one seeks playback or, for the earlier-event entry, starts timeshift on that event. The
 * host must be a PlayerActivity whose conteudo and epgAtual are set before the view is created.
 */
package br.com.veldavia.tv_mbox.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.veldavia.tv_mbox.Interfaces.GenericCallback;
import br.com.veldavia.tv_mbox.Interfaces.ItemListener;
import br.com.veldavia.tv_mbox.Interfaces.VolleyCallback;
import br.com.veldavia.tv_mbox.PlayerActivity;
import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.adapters.PreviewsAdapter;
import br.com.veldavia.tv_mbox.controllers.FragmentsControl;
import br.com.veldavia.tv_mbox.controllers.PlayerControl;
import br.com.veldavia.tv_mbox.model.Preview;
import br.com.veldavia.tv_mbox.model.RecordRange;
import br.com.veldavia.tv_mbox.service.ApiService;
import br.com.veldavia.tv_mbox.utils.Utils;

import com.android.volley.VolleyError;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import se.kmdev.epg.model.EPGEvent;

public class PreviewsFragment extends Fragment {
    public static final String TAG = "PreviewsFragment";
    private RecyclerView items_list;
    private PlayerActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is cast once here and kept for the callbacks. A host that is not a
        // PlayerActivity fails at this cast.
        activity = (PlayerActivity) getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.previews, container, false);
        items_list = view.findViewById(R.id.items_list);
        items_list.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            // Pads both sides by half the screen width minus 160 dp, and turns off
                            // clipping so items can scroll into the padding. Example: 1920 px wide
                            // at density 1 gives 960 - 160 = 800 px each side. This listener runs
                            // on every layout pass; setClipToPadding asks for a new layout, so the
                            // padding is applied on the first pass only.
                            final int width = (getResources().getDisplayMetrics().widthPixels / 2) - Utils.convertDpToPixel(activity, 160);
                            if (items_list.getClipToPadding()) {
                                items_list.setPadding(width, 0, width, 0);
                                items_list.setClipToPadding(false);
                            }
                        } catch (Exception ignored) {

                        }
                    }
                });
        // Thumbnails scroll sideways, and the padding above lets the first and last ones reach the
        // middle of the screen.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        items_list.setLayoutManager(linearLayoutManager);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final EPGEvent epg = activity.conteudo.epgAtual;
        // Guide times are in milliseconds and the server query takes seconds, so 1,000,000 ms
        // becomes 1000.
        long start = epg.inicio / 1000L;
        long end = epg.fim / 1000L;
        Uri uri = Uri.parse(activity.conteudo.stream);
        String server_addr_base = uri.getScheme() + "://" + uri.getHost();

        String recording_status_url = String.format("%s/%s/recording_status.json?from=%s&to=%s&request=ranges"
                , server_addr_base, activity.conteudo.nomeStream, start, end);

        ApiService.request(activity, recording_status_url, retornoPreviews);
    }

    /**
     * The field is created with the fragment, but it touches activity only when a response
     * arrives, after onCreate has set it.
     */
    VolleyCallback retornoPreviews = new VolleyCallback() {
        @Override
        public void onSuccess(String result) {
            try {
                Uri u = Uri.parse(activity.conteudo.stream);
                String server_addr_base = u.getScheme() + "://" + u.getHost();
                final PlayerControl playerControl = activity.playerControl;
                final PlayerControlView playerControlView = activity.playerView.controller;
                // Player position in seconds, matched below against each thumbnail's offset from
                // the first range.
                long playerTime = playerControl.getCurrentPosition() / 1000L;
                JsonArray stream = new JsonParser().parse(result).getAsJsonArray();
                // Only the first stream object's ranges are read. An empty array throws here, is
                // caught below, and gets logged.
                JsonObject streamObj = stream.get(0).getAsJsonObject();
                RecordRange[] ranges = new Gson().fromJson(streamObj.get("ranges"), RecordRange[].class);
                // With no ranges, the second request is never made and the strip stays empty.
                if (ranges.length == 0) {
                    throw new Exception("Não foi encontrada previews para esse intervalo");
                }
                List<Preview> previews = new ArrayList<>();
                Map<String, String> params = Utils.getAuthParams(activity);
                params.put("conteudo", String.valueOf(activity.conteudo.id));
                // Asks for the guide event at 20 s before the current one starts, in seconds. For
                // a start of 1,000,000 ms this sends 980.
                params.put("tempo", String.valueOf((activity.conteudo.epgAtual.inicio / 1000) - 20L));
                ApiService.load(activity, "/pegarEPG", params, new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JsonObject res = new JsonParser().parse(result).getAsJsonObject();
                            // A response is used only when success is "1". Otherwise its message
                            // is logged through the catch below.
                            if (!res.get("success").getAsString().equals("1")) {
                                throw new Exception(res.get("message").getAsString());
                            }
                            // The whole response body is mapped onto the event, not a nested
                            // field.
                            EPGEvent epgEvent = new Gson().fromJson(result, EPGEvent.class);
                            // The earlier event is listed first only when it has a title. Its
                            // playerTime of -1 marks it for the click listener.
                            if (epgEvent.titulo != null) {
                                Preview p = new Preview();
                                p.url = epgEvent.imagem;
                                p.playerTime = -1L;
                                p.name = epgEvent.titulo;
                                previews.add(p);
                            }
                            Preview initialPreview = null;

                            long start = ranges[0].from;
                            // The span runs from the first range's start to the end of the last
                            // range, so any gaps between ranges still get thumbnails.
                            long end = ranges[ranges.length - 1].from + ranges[ranges.length - 1].duration;

                            // One preview every 20 s, both ends inclusive. Example: start 1000,
                            // end 1060 gives four previews, with player times 0, 20000, 40000 and
                            // 60000 ms.
                            // Preview paths are named by their moment in UTC, whatever the device's
                            // time zone.
                            SimpleDateFormat formatoUTC = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss", Locale.US);
                            formatoUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
                            for (long i = start; i <= end; i += 20L) {
                                Preview p = new Preview();
                                // Seconds since the first range starts. This offset becomes the
                                // seek target and is compared with the player position.
                                long time = i - start;

                                String momento = formatoUTC.format(new Date(i * 1000L));
                                p.time = i;
                                p.playerTime = time * 1000L;
                                p.url = String.format("%s/%s/%s-preview.jpg", server_addr_base, activity.conteudo.nomeStream, momento);
                                previews.add(p);
                                // Adjacent windows share their edges, so the later thumbnail wins.
                                // Example: playerTime 20 matches both 0–20 and 20–40, and the loop
                                // ends with the thumbnail at offset 20.
                                if (playerTime >= time && playerTime <= (time + 20L)) {
                                    initialPreview = p;
                                }
                            }

                            // initialPreview stays null when the player position is outside every
                            // window.
                            PreviewsAdapter adapter = new PreviewsAdapter(activity, previews, activity.conteudo, initialPreview);
                            adapter.setSelectedListener(new ItemListener.PreviewSelected() {
                                @Override
                                public void onPreviewSelected(Preview preview) {
                                    // Moving focus only moves the progress bar; playback does not
                                    // seek until a click.
                                    playerControlView.moveProgressViewTo(preview.playerTime);
                                }
                            });
                            adapter.setClickedListener(new ItemListener.PreviewClicked() {
                                @Override
                                public void onPreviewClicked(Preview preview) {

                                    // A real thumbnail seeks to its offset, resumes play and hides
                                    // the strip.
                                    if (preview.playerTime != -1L) {
                                        playerControl.seekTo(preview.playerTime);
                                        playerControl.changeState(true);
                                        activity.esconderFragmento(PreviewsFragment.this);
                                    } else {
                                        // The earlier event becomes the current program, and the
                                        // player controller is hidden and switched off before
                                        // timeshift starts on it.
                                        activity.conteudo.epgAtual = epgEvent;
                                        activity.playerView.hideController();
                                        activity.playerView.setUseController(false);
                                        activity.playerView.setControllerVisibilityListener(null);
                                        activity.esconderFragmento(PreviewsFragment.this);
                                        activity.iniciarTimeshift(epgEvent, true, new GenericCallback(){
                                            @Override
                                            public void call() {
                                                try {
                                                    // Once timeshift is ready, playback goes to 20 s
                                                    // before the new stream ends and the strip is shown
                                                    // again for that event.
                                                    long duration = playerControl.getPlayer().getDuration();
                                                    playerControl.seekTo(duration - 20000L);
                                                    activity.mostrarFragmento(FragmentsControl.getPreviewsFragment(), R.id.main_fragment);
                                                } catch (Exception ignored){

                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            items_list.setAdapter(adapter);
                            // The list scrolls to the thumbnail that matched the player position.
                            items_list.scrollToPosition(previews.indexOf(initialPreview));
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // Failures are only logged, so the strip stays empty without telling
                            // the user.
                            Log.e(TAG, "Erro ao pegar o evento anterior da guia. Erro: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG, "Erro ao pegar o evento anterior da guia. Erro: " + error.getMessage());
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Não foi possível retornar previews do canal. Erro: " + e.getMessage());
            }
        }

        @Override
        public void onError(VolleyError error) {
            Log.e(TAG, "Não foi possível gerar os previews do canal. Erro: " + error.getMessage());
        }
    };


}
