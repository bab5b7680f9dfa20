/*
 * Builds a TV home screen of horizontal content rows loaded from the API, shows details for the
 * focused item, and plays a muted-controller preview in an embedded ExoPlayer. After the view is
 * created, init waits 500 ms and calls loadRows, which inflates one RecyclerView per genre and
 * registers this fragment as every adapter's select and click listener. Selecting a VOD item shows
 * a cover and releases the player. Selecting any other item posts a 200 ms runnable that fetches
 * the EPG entry, fills the text views and, when allowed, prepares the stream. A Clock minute tick
 * repeats that refresh without re-preparing, while pause, stop and destroy release the player, and
 * DRM key expiry rebuilds it with a new key.
 */
package br.com.veldavia.tv_mbox.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.veldavia.tv_mbox.DetalheConteudoActivity;
import br.com.veldavia.tv_mbox.Interfaces.GenericCallback;
import br.com.veldavia.tv_mbox.Interfaces.IApplication;
import br.com.veldavia.tv_mbox.Interfaces.ItemListener;
import br.com.veldavia.tv_mbox.Interfaces.OnClockTickListener;
import br.com.veldavia.tv_mbox.Interfaces.VolleyCallback;
import br.com.veldavia.tv_mbox.MainActivity;
import br.com.veldavia.tv_mbox.PlayerActivity;
import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.adapters.EventRecyclerViewAdapter;
import br.com.veldavia.tv_mbox.adapters.GridLayoutManager;
import br.com.veldavia.tv_mbox.model.ListaConteudos;
import br.com.veldavia.tv_mbox.service.ApiService;
import br.com.veldavia.tv_mbox.service.Clock;
import br.com.veldavia.tv_mbox.service.DRMErrorHandler;
import br.com.veldavia.tv_mbox.utils.Utils;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.kmdev.epg.model.EPGChannel;
import se.kmdev.epg.model.EPGEvent;
import se.kmdev.epg.model.EPGUtil;

/**
 * Each row's EventRecyclerViewAdapter reports focus and clicks here, passing the row index and
 * item position so the fragment can scroll both the vertical list and the row.
 */
public class HomeFragment extends Fragment implements
        ItemListener.ItemSelected<EPGChannel>,
        ItemListener.ItemClicked<EPGChannel>{

    public static final String TAG = "HomeFragment";
    /**
     * One meter is shared by the adaptive track selection and by any data source factory built
     * with useBandwidthMeter true, so bandwidth estimates carry across players.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * initializePlayer installs this as the process-wide CookieHandler; ACCEPT_ORIGINAL_SERVER
     * accepts only cookies set by the host that was contacted.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;
    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    LinearLayout rowsContainer = null;
    ScrollView rowsScrollView;
    /**
     * Genres parsed from the last successful /retornarConteudosPorGenero reply; it is replaced on
     * every reload.
     */
    ListaConteudos[] rows;
    /**
     * Holds one layout manager per row, in row order, so layoutManagers.get(rowPosition) finds the
     * row that reported a selection.
     */
    List<GridLayoutManager> layoutManagers;
    /**
     * The last focused view and content drive focus restore, the minute refresh, and re-preparing
     * after errors or DRM key renewal.
     */
    public View last_view_selected;
    public View last_view_clicked;
    EPGChannel last_content_selected;
    EPGChannel last_content_clicked;
    TextView time;
    TextView tempo_programa;
    TextView nome_programa;
    TextView descricao;
    TextView subtitle_programa;
    TextView categorias;
    ImageView capa_vod;
    ImageView hd;
    ImageView classificacao;

    Clock clock;
    MainActivity activity;
    ErrorFragment errorFragment;

    /**
     * Only the most recently posted runnable is kept, so removeChangeEpgCount can cancel that one
     * alone.
     */
    Runnable changeEpgRunnable = null;
    Handler changeEpgHandler = null;

    /**
     * Created lazily and then reused, so the isVisible check in showErrorFragment always looks at
     * the same instance.
     */
    public ErrorFragment getErrorFragment(){
        if (errorFragment == null){
            errorFragment = new ErrorFragment();
        }
        return errorFragment;
    }

    @Override
    public void onResume() {
        // On return, focus goes back to the last item and its details are rebuilt; any exception
        // here is swallowed, for example a null tipoConteudo.
        super.onResume();
        try {
            removeChangeEpgCount();
            if (last_view_selected!=null && last_content_selected != null){
                last_view_selected.requestFocus();
                if (last_content_selected.tipoConteudo.equals("VOD")) {
                    prepareVODInfo(last_content_selected);
                } else {
                    removeChangeEpgCount();
                    startChangeEpgRunnable(last_content_selected, false, last_view_selected);
                }
            }
        } catch (Exception e) {}
    }

    @Override
    public void onPause() {
        // The player is released and the pending EPG runnable cancelled before the fragment
        // pauses, so no stream keeps playing behind another activity.
        releasePlayer();
        removeChangeEpgCount();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        releasePlayer();
        removeChangeEpgCount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
        removeChangeEpgCount();
        clock.stopTick();
    }

    // Player
    public PlayerView playerView;
    private DataSource.Factory mediaDataSourceFactory;
    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private TrackGroupArray lastSeenTrackGroupArray;
    private SharedPreferences sharedPref;
    boolean isPlaying = false;
    protected String userAgent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity, or the cast throws; the application must implement
        // IApplication for the preference lookup.
        activity = (MainActivity) getActivity();
        sharedPref = ((IApplication)requireActivity().getApplication()).getPref();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds all info views once; later EPG and VOD updates only change their text and
        // visibility.
        View view = inflater.inflate(R.layout.app_main, container, false);
        playerView = view.findViewById(R.id.player_view);
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
        capa_vod = view.findViewById(R.id.capa_vod);
        nome_programa = view.findViewById(R.id.nome_programa);
        subtitle_programa = view.findViewById(R.id.subtitle_programa);
        tempo_programa = view.findViewById(R.id.tempo_programa);
        descricao = view.findViewById(R.id.descricao);
        time = view.findViewById(R.id.time);
        categorias = view.findViewById(R.id.categorias);
        hd = view.findViewById(R.id.hd);
        classificacao = view.findViewById(R.id.classificacao);

        rowsContainer = view.findViewById(R.id.rowsContainer);
        rowsScrollView = view.findViewById(R.id.rowsScrollView);

        layoutManagers = new ArrayList<>();

        // Seeds the clock label before the first minute tick, as a weekday name plus 24-hour time,
        // e.g. the weekday and "14:05".
        time.setText(String.format("%s, %s", EPGUtil.getWeekdayName(System.currentTimeMillis()), DateFormat.format("HH:mm",System.currentTimeMillis())));
        // The Handler is created on the thread running onCreateView, so EPG runnables posted to it
        // run on that thread and may touch views.
        changeEpgHandler = new Handler();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init only schedules the load 500 ms later, so the clock is set up before any rows exist.
        init();

        clock = new Clock(getActivity());

        clock.addClockTickListener(new OnClockTickListener() {
            @Override
            public void onSecondTick(Time time) {
                // Second ticks only log, in 12-hour format with AM/PM.
                Log.d("Tick Test per Second", DateFormat.format("h:mm:ss aa ", time.toMillis(true)).toString());
            }

            @Override
            public void onMinuteTick(Time time) {
                // On each minute the label is updated and the focused item's details are
                // refreshed; update=true keeps the running stream instead of re-preparing it.
                try{
                    if (HomeFragment.this.time != null) {
                        HomeFragment.this.time.setText(String.format("%s, %s", EPGUtil.getWeekdayName(time.toMillis(true)), DateFormat.format("HH:mm",time.toMillis(true))));
                    }
                    if (last_content_selected!=null){
                        if (! last_content_selected.tipoConteudo.equals("VOD")) {
                            removeChangeEpgCount();
                            startChangeEpgRunnable(last_content_selected, true, last_view_selected);
                        } else{
                            // For VOD items the refresh re-applies the fixed cover and title,
                            // which also releases the player again.
                            prepareVODInfo(last_content_selected);
                        }
                    }
                } catch (Exception e){
                    Log.e(TAG,"OnMinuteTickError");
                }
            }
        });
    }

    public void init(){
        // The 500 ms delay runs on a Handler created here, on the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Nothing is loaded once the fragment has left within the 500 ms.
                if (!isAdded()) {
                    return;
                }
                try {
                    // Being offline is routed into the catch through a thrown exception, so it
                    // shows the same sad-cloud error as a failed load.
                    if (Utils.isOnline(requireActivity())){
                        loadRows();
                    } else {
                        throw new Exception("");
                    }
                } catch (Exception e) {
                    showErrorFragment(getActivity().getResources().getDrawable(R.drawable.lb_ic_sad_cloud),
                            getActivity().getResources().getString(R.string.unreachable_server),
                            getActivity().getResources().getString(R.string.try_again));
                }
            }
        },500);

    }

    public void showErrorFragment(Drawable image, String message, String buttonMessage){
        // A second call while the error screen is visible does nothing, so repeated failures don't
        // stack fragments.
        if (!getErrorFragment().isVisible()){
            // An empty or null button text is passed as "".
            getErrorFragment().setErrorContent(image,message,(TextUtils.isEmpty(buttonMessage))? "" : buttonMessage);
            getErrorFragment().setButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The retry schedules a new load 500 ms later, while the removal below runs
                    // right away, so the error screen is gone before the rows arrive.
                    init();

                    getFragmentManager().beginTransaction().remove(getErrorFragment()).commit();
                }
            });
            getFragmentManager().beginTransaction().add(R.id.main_home_fragment,getErrorFragment(), ErrorFragment.TAG).commit();
        }
    }

    /**
     * The reply must be JSON with "success"; "1" carries "generos", otherwise "code" "1" forces
     * logout, and anything else throws its "message". Any parse error or missing field ends in the
     * error fragment.
     */
    public void loadRows() {
        try {
            // Exceptions thrown while building the request, for example from getAuthParams, land
            // in the outer catch and are only logged.
            ApiService.load(getActivity(), "/retornarConteudosPorGenero", Utils.getAuthParams(requireActivity()), new VolleyCallback() {
                @Override
                public void onSuccess(String response) {
                    // A reply that comes after the user left the screen is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    try{
                        JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
                        if (jsonObject.get("success").getAsString().equals("1")){
                            // Each ListaConteudos gives a row title and its list of EPGChannel
                            // items.
                            rows = new Gson().fromJson(jsonObject.get("generos"), ListaConteudos[].class);
                            rowsContainer.removeAllViews();
                            layoutManagers.clear();
                            // Rows are rebuilt from scratch, and the list is cleared first so
                            // each list index matches the rowPosition i given to that row's
                            // adapter.
                            for (int i = 0; i < rows.length; i++){
                                final ListaConteudos content = rows[i];
                                // The row is inflated without a parent and attached later with
                                // addView, in index order.
                                View rowView = View.inflate(getActivity(),R.layout.row_list_item,null);
                                rowView.setFocusableInTouchMode(true);
                                rowView.setFocusable(true);
                                final TextView textView = rowView.findViewById(R.id.row_header);
                                textView.setText(content.titulo());

                                RecyclerView recyclerView = rowView.findViewById(R.id.itensRecyclerView);
                                // A span count of 1 with horizontal orientation lays each row out
                                // as a single line of items.
                                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),1,LinearLayoutManager.HORIZONTAL,false);
                                recyclerView.setLayoutManager(layoutManager);
                                // The adapter gets the row index i, which comes back as
                                // rowPosition in onItemSelected and onItemClicked.
                                EventRecyclerViewAdapter adapter = new EventRecyclerViewAdapter(getActivity(),content.conteudos(),i);
                                adapter.setOnSelectedListener(HomeFragment.this);
                                adapter.setOnClickListener(HomeFragment.this);

                                recyclerView.setAdapter(adapter);
                                layoutManagers.add(layoutManager);
                                rowsContainer.addView(rowView);
                            }

                            // The activity's update receiver is registered again on every
                            // successful load.
                            activity.registerUpdateReceiver();

                            // The player is created only on the first successful load, and it has
                            // no media until an item is selected.
                            if (player==null) {
                                initializePlayer();
                            }
                            if (last_view_selected!=null)
                                last_view_selected.requestFocus();

                        }
                        else if (jsonObject.get("code").getAsString().equals("1")){
                            // code "1" ends the activity and asks the application to show its
                            // logout dialog.
                            getActivity().finish();
                            ((IApplication)getActivity().getApplication()).mostrarDialogoLogout(getActivity());
                        }
                        else {
                            throw new Exception(jsonObject.get("message").getAsString());
                        }
                    }catch (Exception e){
                        Log.e(TAG, "Não pôde obter os canais. Erro: " + e.getMessage());
                        showErrorFragment(getActivity().getResources().getDrawable(R.drawable.lb_ic_sad_cloud),
                                getActivity().getResources().getString(R.string.unreachable_server),
                                getActivity().getResources().getString(R.string.try_again));
                    }

                }

                @Override
                public void onError(VolleyError error) {
                    if (!isAdded()) {
                        return;
                    }
                    showErrorFragment(getActivity().getResources().getDrawable(R.drawable.lb_ic_sad_cloud),
                            getActivity().getResources().getString(R.string.unreachable_server),
                            getActivity().getResources().getString(R.string.try_again));
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "error on get channels rows");
        }

    }

    /**
     * value is a ViewGroup descendant-focusability constant applied to the scroll view's parent;
     * FOCUS_BLOCK_DESCENDANTS, for instance, keeps every row from taking focus.
     */
    public void changeFocus(int value){
        ((ViewGroup)rowsScrollView.getParent()).setDescendantFocusability(value);
    }

    public void restoreSelectedView(){
        // Only requests focus; the details are not refreshed here.
        if (last_view_selected!=null)
            last_view_selected.requestFocus();
    }

    @Override
    public void onItemSelected(View view, EPGChannel content, int rowPosition, int position) {
        last_view_selected = view;
        last_content_selected = content;
        removeChangeEpgCount();
        if (content.tipoConteudo.equals("VOD")){
            prepareVODInfo(content);
        } else {
            capa_vod.setVisibility(View.GONE);
            startChangeEpgRunnable(content, false, view);
        }

        // The item's parent is the row's RecyclerView, and that view's parent is the inflated row
        // view.
        View itensRecyclerView = (View) view.getParent();
        if (itensRecyclerView!=null){
            View rowView = (View) itensRecyclerView.getParent();
            // The list scrolls vertically to the row's top within rowsContainer.
            rowsScrollView.smoothScrollTo(0,(int) rowView.getY());
            // rowPosition indexes this list because rows are added in order in loadRows.
            GridLayoutManager layoutManager = layoutManagers.get(rowPosition);
            // The chosen item is placed 310 dp from the row's start, converted to pixels by Utils.
            layoutManager.scrollToPositionWithOffset(position, Utils.convertDpToPixel(activity,310));
        }

    }

    @Override
    public void onItemClicked(View v, EPGChannel content, int rowPosition, int position) {
        // Only items with liberado "1" open; any other value, including "0", just shows a toast.
        if (!content.liberado.equals("1")){
            showToast("Este item não faz parte do seu pacote");
            return;
        }
        // No screen opens while a SplashFragment is attached.
        if (getFragmentManager().findFragmentByTag(SplashFragment.TAG) == null){
            Intent i;
            // Channels, radio and info items go straight to playback; every other type opens the
            // detail screen.
            if (content.tipoConteudo.equals("CHANNEL") ||
                    content.tipoConteudo.equals("RADIO") ||
                    content.tipoConteudo.equals("INFO")){
                i = new Intent(getActivity(), PlayerActivity.class);
            } else {
                i = new Intent(getActivity(), DetalheConteudoActivity.class);
            }

            // The whole EPGChannel is passed under "conteudo".
            i.putExtra("conteudo", content);
            startActivity(i);
            last_content_clicked = content;
            last_view_clicked = v;
        }
    }

    public void prepareVODInfo(EPGChannel vod){
        // VOD items never preview, so any channel stream is stopped first.
        releasePlayer();
        capa_vod.setVisibility(View.VISIBLE);
        categorias.setVisibility(View.GONE);
        tempo_programa.setVisibility(View.GONE);
        classificacao.setVisibility(View.GONE);
        subtitle_programa.setVisibility(View.GONE);

        // The cover comes from the server address in R.string.servidor plus a fixed path, so every
        // VOD item shows the same image with no placeholder.
        Utils.loadImage(requireActivity(), getString(R.string.servidor) + "/capas_tv_vod/capa_portal_ativo.png", null, capa_vod);
        nome_programa.setText(vod.titulo);
        descricao.setText(vod.descricao);
    }

    public void removeChangeEpgCount(){
        // Only the latest runnable is removed; a request it has already sent still reaches its
        // callbacks.
        if (changeEpgRunnable!=null && changeEpgHandler!=null){
            changeEpgHandler.removeCallbacks(changeEpgRunnable);
        }
    }

    /**
     * Callers call removeChangeEpgCount first. This method does not cancel the earlier runnable,
     * and overwriting the field would leave it uncancellable. Scrolling quickly therefore fetches
     * EPG only for an item that keeps focus for 200 ms.
     */
    public void startChangeEpgRunnable(final EPGChannel item, final boolean update, final View selected_view){
        changeEpgRunnable = new Runnable() {

            @Override
            public void run() {
                changeChannelEPGInfo(item, update, selected_view);
            }

        };

        changeEpgHandler.postDelayed(changeEpgRunnable,200);
    }



    /**
     * Requests /pegarEPGPorConteudo with the auth params plus the content id, then picks one of
     * four outcomes. A permitted item whose preference is on plays with full EPG, a permitted item
     * whose preference is off is stopped with a blocked message, a non-permitted item gets a
     * not-released message, and any failure shows a generic fallback.
     */
    public void changeChannelEPGInfo(final EPGChannel conteudo, final boolean update, final View selected_view){

        Map<String, String> params = Utils.getAuthParams(requireActivity());
        params.put("conteudo",String.valueOf(conteudo.id));

        ApiService.load(getActivity(), "/pegarEPGPorConteudo", params,new VolleyCallback() {
            @Override
            public void onSuccess(String response) {
                EPGEvent event;
                try{
                    JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
                    if (jsonObject.get("success").getAsString().equals("1")){
                        event = new Gson().fromJson(jsonObject.get("epg").getAsJsonObject(), EPGEvent.class);
                        // This reads the default preferences, not the sharedPref field. The event
                        // names its own preference key, and a missing key counts as false, so the
                        // content is shown as blocked.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
                        if (conteudo.liberado.equals("1")){
                            if (prefs.getBoolean(event.stb_preference,false)){
                                // Minute-tick refreshes pass update=true and keep the current
                                // playback.
                                if (!update) {
                                    repreparePlayer(conteudo);
                                }

                                nome_programa.setText(event.titulo);
                                // A null subtitulo throws here and falls into the catch fallback.
                                if (event.subtitulo.equals("")){
                                    subtitle_programa.setVisibility(View.GONE);
                                } else {
                                    subtitle_programa.setVisibility(View.VISIBLE);
                                    subtitle_programa.setText(event.subtitulo);
                                }

                                descricao.setText(event.descricao);
                                categorias.setVisibility(View.VISIBLE);
                                categorias.setText(String.format("Categorias: %s", event.categorias));
                                // When the event changed, the item's stored event is replaced and
                                // its thumbnail reloaded on the focused view, with the channel
                                // icon as fallback. A null conteudo.evento throws into the catch.
                                if (!event.epg_uuid.equals(conteudo.evento.epg_uuid)){
                                    conteudo.evento = event;
                                    if (selected_view!=null){
                                        ImageView imageView = selected_view.findViewById(R.id.event_image);
                                        if (imageView!=null){
                                            Utils.loadImage(getActivity(),event.imagem,conteudo.icone,imageView);
                                        }
                                    }
                                }


                            } else {
                                releasePlayer();
                                nome_programa.setText(conteudo.titulo);
                                subtitle_programa.setVisibility(View.GONE);
                                categorias.setVisibility(View.GONE);
                                descricao.setText(R.string.conteudo_bloqueado);
                            }
                            // The rating image and time line are shown for permitted items,
                            // whether or not their preference allows playback.
                            classificacao.setVisibility(View.VISIBLE);
                            Glide.with(requireActivity()).load(event.classificacao).into(classificacao);


                            tempo_programa.setVisibility(View.VISIBLE);
                            // A null title leaves the time line empty instead of formatting
                            // missing times.
                            tempo_programa.setText(event.titulo == null ? "" : event.stringTempo());
                        } else {
                            nome_programa.setText(conteudo.titulo);
                            tempo_programa.setVisibility(View.GONE);
                            descricao.setText(R.string.erro_nao_liberado);
                            subtitle_programa.setVisibility(View.GONE);
                            categorias.setVisibility(View.GONE);
                            hd.setVisibility(View.GONE);
                            classificacao.setVisibility(View.GONE);
                        }
                    } else {
                        throw new Exception(jsonObject.get("message").getAsString());
                    }
                }catch (Exception e){
                    // Any bad JSON, missing field or error message resets the details to the
                    // channel title and stops playback.
                    e.printStackTrace();
                    Log.d(HomeFragment.TAG, "Erro ao pegar EPG: " + e.getMessage());
                    nome_programa.setText(conteudo.titulo);
                    descricao.setText("Sem informações do guia de programação");
                    tempo_programa.setText("");
                    categorias.setVisibility(View.GONE);
                    subtitle_programa.setVisibility(View.GONE);
                    classificacao.setVisibility(View.GONE);
                    hd.setVisibility(View.GONE);
                    releasePlayer();
                }

            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                Log.d(HomeFragment.TAG, "Erro ao pegar EPG: " + error.getMessage());
                nome_programa.setText(conteudo.titulo);
                tempo_programa.setText("");
                descricao.setText("Sem informações do guia de programação");
                subtitle_programa.setVisibility(View.GONE);
                classificacao.setVisibility(View.GONE);
                hd.setVisibility(View.GONE);
                categorias.setVisibility(View.GONE);
                releasePlayer();
            }
        });

    }

    public void repreparePlayer(EPGChannel conteudo){
        // Items without liberado "1" keep an empty Uri.
        Uri uri = Uri.parse("");
        if (conteudo.liberado.equals("1")){
            Map<String,String> authParams = Utils.getAuthParams(requireActivity());
            // For stream "s.m3u8", token "abc" and id "7" the Uri is "s.m3u8?token=abc/7", so the
            // credentials sit in the query and the path still decides the content type.
            uri = Uri.parse(String.format("%s?token=%s/%s",conteudo.stream, authParams.get("token"), authParams.get("id")));
        }
        // The player is created on demand when a selection arrives before loadRows has built one.
        if (player == null){
            initializePlayer();
        }
        mediaSource = buildMediaSource(uri);
        player.prepare(mediaSource);
    }

    private void initializePlayer() {
        // BEGIN: Initializing DRM
        if (((IApplication)requireActivity().getApplication()).getDrm() == null){
            showErrorFragment(getResources().getDrawable(R.drawable.lb_ic_sad_cloud), getResources().getString(R.string.error_drm), getResources().getString(R.string.try_again));
            return;
        }
        // userAgent must be set first, because both the DRM callback and the data source factories
        // are built with it.
        userAgent = Util.getUserAgent(getActivity(), "ExampleTV - STB");
        // This scheme UUID is passed to both FrameworkMediaDrm and the session manager.
        UUID drmSchemeUuid = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
        // The array holds key and value pairs; here it sends one "customdata" request property
        // carrying the application's DRM value.
        String[] drmRequestProperties = new String[]{"customdata",  ((IApplication)getActivity().getApplication()).getDrm()};

        DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
        try {
            // When the device lacks the scheme, drmSessionManager stays null and the player is
            // built without DRM.
            drmSessionManager = buildDrmSessionManager(drmSchemeUuid, Utils.BUYDRM, drmRequestProperties);
        } catch (UnsupportedDrmException e) {
            e.printStackTrace();
        }
        // BEGIN: Initializing Player
        mediaDataSourceFactory = buildDataSourceFactory(true);
        // The cookie manager is installed only when another handler is the default.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        // "por" is the ISO 639-2 code for Portuguese, so Portuguese audio is preferred when a
        // stream offers it.
        trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().
                setPreferredAudioLanguage("por").
                build();

        AdaptiveTrackSelection.Factory trackSelectionFactory =
                new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);

        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(
                        getActivity(), DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        trackSelector.setParameters(trackSelectorParameters);
        // Reset for each new player so its first track set is checked for unsupported video or
        // audio.
        lastSeenTrackGroupArray = null;

        player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, drmSessionManager);
        player.addListener(new PlayerEventListener());
        player.setPlayWhenReady(true);
        isPlaying = true;
        // releasePlayer hides the view, so it is shown again whenever a player is built.
        if (playerView.getVisibility() == View.GONE) {
            playerView.setVisibility(View.VISIBLE);
        }
        playerView.setUseController(false);
        playerView.setPlayer(player);
    }

    private DrmSessionManager<FrameworkMediaCrypto> buildDrmSessionManager(UUID uuid,
                                                                           String licenseUrl, String[] keyRequestPropertiesArray) throws UnsupportedDrmException {
        HttpMediaDrmCallback drmCallback =
                new HttpMediaDrmCallback(licenseUrl, new DefaultHttpDataSourceFactory(userAgent));

        DRMErrorHandler drmErrorHandler = new DRMErrorHandler();
        drmErrorHandler.setKeysExpiredCallback(keysExpiredCallBack);

        if (keyRequestPropertiesArray != null) {
            // Walks the array two at a time and ignores a trailing odd entry: length 2 gives one
            // pair at i=0, and length 3 still gives only that pair.
            for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1]);
            }
        }
        DefaultDrmSessionManager<FrameworkMediaCrypto> drmSessionManager = new DefaultDrmSessionManager<>(uuid,
                FrameworkMediaDrm.newInstance(uuid), drmCallback, null, new Handler(),
                drmErrorHandler);

        // Playback mode with no offline key set, so licenses are always fetched from the server.
        drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, null);
        return drmSessionManager;
    }

    private MediaSource buildMediaSource(Uri uri) {
        return buildMediaSource(uri, null);
    }

    private MediaSource buildMediaSource(Uri uri, @Nullable String overrideExtension) {
        // The type comes from the Uri path's extension, for example .mpd for DASH and .m3u8 for
        // HLS. A Smooth Streaming Uri falls to default and throws IllegalStateException.
        int type = Util.inferContentType(uri, overrideExtension);
        switch (type) {
            case C.TYPE_DASH:
                // DASH chunks are loaded through the metered factory, while the manifest uses a
                // factory without the bandwidth meter.
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)).
                        setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), null)).
                        createMediaSource(uri);
            // Every Uri that is neither DASH nor HLS is read as raw UDP and demuxed as MPEG-TS
            // with a single TsExtractor whose timestamp adjuster starts at 0.
            case C.TYPE_OTHER:
                DataSource.Factory dataSourceFactory = new DataSource.Factory() {
                    @Override
                    public DataSource createDataSource() {
                        return new UdpDataSource(null, 3000, 100000);
                    }
                };

                ExtractorsFactory extractorsFactory = new ExtractorsFactory() {
                    @Override
                    public Extractor[] createExtractors() {
                        return new Extractor[]{new TsExtractor(1, new TimestampAdjuster(0), new DefaultTsPayloadReaderFactory())};
                    }
                };

                return new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
            case C.TYPE_HLS:
                // Chunkless preparation lets HLS start from the playlist without first loading
                // media segments.
                return new HlsMediaSource.Factory(mediaDataSourceFactory).
                        setAllowChunklessPreparation(true).
                        createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * On key expiry the player is released, and 2 s later the activity fetches a new key. Only
     * once that key arrives is the player rebuilt and the last selected content prepared again.
     */
    GenericCallback keysExpiredCallBack = new GenericCallback() {
        @Override
        public void call() {
            releasePlayer();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.pegarChaveDRM(new GenericCallback() {
                        @Override
                        public void call() {
                            initializePlayer();
                            repreparePlayer(last_content_selected);
                        }
                    });
                }
            },2000);
        }
    };

    public void releasePlayer() {
        // Safe to call repeatedly: with no player it does nothing. Otherwise it hides the view and
        // drops the player, its media source and its track selector.
        if (player != null) {
            updateTrackSelectorParameters();
            playerView.setVisibility(View.GONE);
            player.release();
            player = null;
            mediaSource = null;
            trackSelector = null;
        }
    }

    private void updateTrackSelectorParameters() {
        if (trackSelector != null) {
            // Saves the selector's current parameters before the selector is discarded.
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    /**
     * Returns a new DataSource factory.
     *
     * @param useBandwidthMeter Whether to set {@link #BANDWIDTH_METER} as a listener to the new
     *                          DataSource factory.
     * @return A new DataSource factory.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // true puts BANDWIDTH_METER on both the default and the HTTP factory; false leaves both
        // unmetered.
        DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter ? BANDWIDTH_METER : null;
        return new DefaultDataSourceFactory(getActivity(), bandwidthMeter,
                new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));
    }

    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Listens on each player built by initializePlayer. An ended stream or any playback error
     * immediately prepares the last selected content again.
     */
    private class PlayerEventListener extends Player.DefaultEventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Only STATE_READY is handled for isPlaying; buffering and idle leave the flag as it
            // is.
            if (playbackState == Player.STATE_READY) {
                isPlaying = true;
            } else if (playbackState == Player.STATE_ENDED){
                repreparePlayer(last_content_selected);
            }
        }

        @Override
        public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {
            player.getPlaybackError();
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            repreparePlayer(last_content_selected);
        }

        @Override
        @SuppressWarnings("ReferenceEquality")
        public void onTracksChanged(
                TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Reference comparison: the checks run only when the player reports a new
            // TrackGroupArray instance, so each warning toast appears once per track set.
            if (trackGroups != lastSeenTrackGroupArray) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                        trackSelector.getCurrentMappedTrackInfo();
                // The renderers are checked separately for video and audio, so a stream can
                // trigger one toast or both.
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToast(R.string.error_unsupported_video);
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToast(R.string.error_unsupported_audio);
                    }
                }
                lastSeenTrackGroupArray = trackGroups;
            }
        }
    }

    /**
     * Set on the PlayerView to turn playback errors into text. Renderer failures while
     * initializing a decoder get specific messages, and all others get the generic one.
     */
    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.error_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // With no decoder name no decoder was chosen: the query failed, a secure
                    // decoder was needed, or none exists for the MIME type. With a name, that
                    // decoder was found but could not be created.
                    if (decoderInitializationException.decoderName == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString =
                                    getString(
                                            R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString =
                                    getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString =
                                getString(
                                        R.string.error_instantiating_decoder,
                                        decoderInitializationException.decoderName);
                    }
                }
            }
            // The error code is always 0; only the text varies.
            return Pair.create(0, errorString);
        }
    }
}
