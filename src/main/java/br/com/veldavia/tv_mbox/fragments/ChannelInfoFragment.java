/*
 * Channel info overlay for the player, showing the channel number, name and logo, the current
 * program line, a clock and a button row for the guide, subtitles, timeshift, pause and
 * recordings. It reads the host PlayerActivity's current channel when the view is created, and
 * again each time the activity reports a channel change through onChangeChannel.
 * loadRecordedEvents asks the server for the channel's recorded events and fills a side list from
 * the reply. Focusing an item slides that list in and fills a detail panel, and clicking it starts
 * timeshift on that event. Opening and closing the panel also stops and restarts the activity's
 * channelInfoRunnable. The clock is created in onViewCreated and stopped in onDestroyView.
 */
package br.com.veldavia.tv_mbox.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.veldavia.tv_mbox.Interfaces.GenericCallback;
import br.com.veldavia.tv_mbox.Interfaces.KeyDownListener;
import br.com.veldavia.tv_mbox.Interfaces.OnClockTickListener;
import br.com.veldavia.tv_mbox.Interfaces.VolleyCallback;
import br.com.veldavia.tv_mbox.JupiterTV;
import br.com.veldavia.tv_mbox.PlayerActivity;
import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.controllers.FragmentsControl;
import br.com.veldavia.tv_mbox.dialog_tab.TabbedDialog;
import br.com.veldavia.tv_mbox.service.ApiService;
import br.com.veldavia.tv_mbox.service.Clock;
import br.com.veldavia.tv_mbox.utils.Utils;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import se.kmdev.epg.model.EPGChannel;
import se.kmdev.epg.model.EPGEvent;
import se.kmdev.epg.model.EPGUtil;

public class ChannelInfoFragment extends Fragment implements OnClockTickListener, KeyDownListener.ChannelChange {
	public final static String TAG = "ChannelInfoFragment";
	
	/**
	 * Set in onCreate by casting the host, so the fragment only works inside a PlayerActivity;
	 * every handler below reads the channel and playback state through it.
	 */
	private PlayerActivity activity;
	
	// UI
	private TextView time_text;
	private ImageView channelImage;
	private View epgContainer;
	private View subContainer;
	private TextView title;
	private ImageView infoClassificacao;
	private TextView number;
	private TextView programTime;
	private Clock clock;
	private View buttonsContainer;
	private View recContainer;
	private View timeshiftContainer;
	private View pauseContainer;
	private ScrollView itemsScrollView;
	private LinearLayout items_list;
	/**
	 * True while the recorded-events panel is slid in. It is set by showRecordedEvents and
	 * hideRecordedEvents and cleared for each new view.
	 */
	public boolean recordedEventsIsShown;
	private ConstraintLayout recorded_container;
	private TextView program_title;
	private ImageView epg_classificacao;
	private TextView program_sub;
	private TextView program_time;
	private TextView epg_description;
	private TextView epg_categorias;
	
	/**
	 * The last list parsed from the server; rows are built from it in reverse order.
	 */
	private EPGEvent[] eventos;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the host is any other activity type.
		activity = (PlayerActivity)getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.channel_info, container, false);
		time_text = view.findViewById(R.id.time);
		channelImage = view.findViewById(R.id.channel_image);
		infoClassificacao = view.findViewById(R.id.info_classificacao);
		title = view.findViewById(R.id.channel_title);
		number = view.findViewById(R.id.channel_number);
		programTime = view.findViewById(R.id.program_start);
		
		buttonsContainer = view.findViewById(R.id.info_buttons_container);
		recContainer = view.findViewById(R.id.rec_container);
		timeshiftContainer = view.findViewById(R.id.timeshift_container);
		pauseContainer = view.findViewById(R.id.pause_container);
		epgContainer =  view.findViewById(R.id.epg_container);
		subContainer =  view.findViewById(R.id.subtitles_container);
		
		itemsScrollView = view.findViewById(R.id.scrollView);
		items_list = view.findViewById(R.id.items_list);
		recorded_container = view.findViewById(R.id.recorded_container);
		program_title = view.findViewById(R.id.program_title);
		epg_classificacao = view.findViewById(R.id.epg_classificacao);
		program_sub = view.findViewById(R.id.program_sub);
		program_time = view.findViewById(R.id.program_time);
		epg_description = view.findViewById(R.id.epg_description);
		epg_categorias = view.findViewById(R.id.epg_categorias);

		// A freshly inflated view starts with the flag cleared, so the first recorded item to gain
		// focus opens the panel.
		recordedEventsIsShown = false;
		return view;
	}
	
	public void showRecordedEvents() {
		recordedEventsIsShown = true;
		// The channel info runnable is stopped while the user browses recordings;
		// hideRecordedEvents restarts it.
		activity.removerRunnable(activity.channelInfoRunnable);
		// Moving both views back to translationX 0 and full alpha returns them to their laid-out
		// position.
		itemsScrollView.animate().translationX(0).alpha(1.0f).setDuration(300);
		recorded_container.animate().translationX(0).alpha(1.0f).setDuration(300);
	}
	public void hideRecordedEvents() {
		recordedEventsIsShown = false;
		activity.iniciarChannelInfoRunnable();
		// The list moves 250 dp right and stays faintly visible at 0.7 alpha, while the detail
		// panel moves 1000 dp right and fades out fully. Converting dp to pixels keeps these
		// distances the same on every screen density.
		itemsScrollView.animate().translationX(Utils.convertDpToPixel(activity, 250)).alpha(0.7f).setDuration(300);
		recorded_container.animate().translationX(Utils.convertDpToPixel(activity, 1000)).alpha(0.0f).setDuration(300);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The guide button takes the initial D-pad focus.
		epgContainer.requestFocus();
		// Registering as the activity's channel-change listener routes later channel switches to
		// onChangeChannel.
		activity.setChannelChange(this);

		// Sets the clock text at once so it is not blank until the first minute tick, giving the
		// weekday name and a 24-hour time such as "14:05".
		time_text.setText(String.format("%s, %s", EPGUtil.getWeekdayName(System.currentTimeMillis()), DateFormat.format("HH:mm", System.currentTimeMillis())));
		clock = new Clock(getActivity());
		clock.addClockTickListener(this);
		
		epgContainer.setOnClickListener(epgOnClick);
		subContainer.setOnClickListener(subOnClick);
		timeshiftContainer.setOnClickListener(timeshiftOnClick);
		pauseContainer.setOnClickListener(pauseOnClick);
		recContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.mostrarFragmento(FragmentsControl.getRecordedEventsFragment(), R.id.main_fragment);
			}
		});

		// Moving focus from the recordings list back up to the pause button closes the panel.
		pauseContainer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus && recordedEventsIsShown){
					hideRecordedEvents();
				}
			}
		});
		
		mostrarInformacoes(activity.conteudo);
		
		// Outside live playback the overlay opens directly in the timeshift layout.
		if (!activity.estaAoVivo)
			prepararModoTimeshift();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stopping the ticks keeps onMinuteTick from firing after the view is gone.
		clock.stopTick();
	}
	
	VolleyCallback eventosGravadosCallback = new VolleyCallback() {

		@Override
		public void onSuccess(String response) {
			try {
				JsonObject result = new JsonParser().parse(response).getAsJsonObject();
				if (!result.get("success").getAsString().equals("1")) {
					if (result.get("success").getAsString().equals("1")) {
						Log.e(TAG, "Erro ao pegar eventos gravados");
					}else{
						// When success is not "1", code "1" shows the application's logout dialog
						// and stops here. Any other code is thrown with the server message so that
						// the catch below logs it.
						if (result.get("code").getAsString().equals("1")) {
							((JupiterTV)activity.getApplication()).mostrarDialogoLogout(activity);
							return;
						}else{
							throw new Exception(result.get("message").getAsString());
						}
					}
				}else{
					// The list is cleared before rebuilding, so loading again replaces the rows
					// instead of adding to them.
					eventos = new Gson().fromJson(result.get("eventos"), EPGEvent[].class);
					items_list.removeAllViews();
					// Walks from the end of the array, so the server's last event is shown first;
					// for [a, b, c] the rows read c, b, a.
					for (int i = eventos.length-1; i >= 0 ; i--) {
						final EPGEvent evento = eventos[i];
						
						View view = View.inflate(getActivity(),R.layout.event_list_item, null);
						// Both flags let the rows take D-pad focus as well as touch focus.
						view.setFocusable(true);
						view.setFocusableInTouchMode(true);

						view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View view, boolean hasFocus) {
								if (view != null && hasFocus) {
									if(!recordedEventsIsShown)
										showRecordedEvents();

									// Scrolls the focused row to the top of the scroll view, using
									// its y offset inside the list.
									itemsScrollView.smoothScrollTo(0, (int) view.getY());
									program_title.setText(evento.titulo);
									// A null subtitle hides the subtitle line, while an empty
									// string still shows it.
									if(evento.subtitulo !=  null) {
										program_sub.setVisibility(View.VISIBLE);
										program_sub.setText(evento.subtitulo);
									}
									else
										program_sub.setVisibility(View.GONE);
									program_time.setText(evento.stringTempo());
									epg_description.setText(evento.descricao);
									epg_categorias.setText(evento.categorias);
									Glide.with(activity).load(evento.classificacao).into(epg_classificacao);
								}
								// This runs on both focus gain and focus loss, so the highlight
								// follows the focused row.
								updateCardBackgroundColor(view, hasFocus);
							}
						});

						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// epgAtual is set to the event before iniciarTimeshift is called
								// with it. The second argument is false here, whereas the pause
								// button passes true.
								activity.removerTodosRunnables();
								activity.conteudo.epgAtual = evento;
								activity.iniciarTimeshift(evento, false, null);
								activity.esconderChannelInfoFragment();
							}
						});

						ImageView image = view.findViewById(R.id.event_image);
						items_list.addView(view);

						Utils.loadImage(getActivity(), evento.imagem, activity.conteudo.icone, image);
						// This is set inside the loop, so an empty list leaves the scroll view's
						// visibility unchanged.
						itemsScrollView.setVisibility(View.VISIBLE);
					}
				}
			}catch (Exception e) {
				// Catches malformed JSON, missing fields and the server message thrown above, and
				// only logs them.
				Log.e(TAG, "Não pôde obter a lista de eventos. Erro: "+e.getMessage());
			}
		}
		
		@Override
		public void onError(VolleyError e) {
			Log.e(TAG, "Não pôde obter a lista de eventos. Erro: "+e.getMessage());
		}
	};
	/**
	 * Hides the overlay, switches to the timeshift layout and starts timeshift on the current
	 * program, with false as the second argument.
	 */
	View.OnClickListener timeshiftOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			activity.esconderChannelInfoFragment();
			prepararModoTimeshift();
			activity.iniciarTimeshift(activity.conteudo.epgAtual, false, null);
		}
	};
	/**
	 * Works like the timeshift button, but passes true and a callback that clears all of the
	 * activity's runnables.
	 */
	View.OnClickListener pauseOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			activity.esconderChannelInfoFragment();
			prepararModoTimeshift();
			activity.iniciarTimeshift(activity.conteudo.epgAtual, true, new GenericCallback() {
				@Override
				public void call() {
					activity.removerTodosRunnables();
				}
			});
		}
	};
	View.OnClickListener epgOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			activity.esconderChannelInfoFragment();
			activity.mostrarFragmento(FragmentsControl.getEPGFragment(), R.id.main_fragment);
		}
	};
	View.OnClickListener subOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			// Adding the transaction to the back stack lets the back key dismiss the dialog; show
			// commits the transaction.
			ft.addToBackStack(null);
			TabbedDialog dialogFragment = new TabbedDialog();
			dialogFragment.show(ft, "TabbedDialog");
		}
	};
	/**
	 * Number gets a trailing dot, e.g. 12 becomes "12.". With no current program the program line
	 * and rating are cleared and the timeshift and pause buttons hidden. With a program but no
	 * title nothing else changes.
	 */
	public void mostrarInformacoes(EPGChannel conteudo){
		number.setText(String.format("%s.", conteudo.numero));
		title.setText(conteudo.titulo);
		loadImage(conteudo.icone, channelImage);
		if(conteudo.epgAtual == null){
			programTime.setText("");
			infoClassificacao.setVisibility(View.GONE);
			timeshiftContainer.setVisibility(View.GONE);
			pauseContainer.setVisibility(View.GONE);
		}
		else if (conteudo.epgAtual.titulo != null) {
			// Only "1" counts as included in the package. A program blocked by parental control
			// hides the whole button row, not just timeshift and pause; an unblocked one shows it
			// again, outside timeshift, where the recording panel takes its place.
			if(conteudo.liberado.equals("1")) {
				if(conteudo.epgAtual.parentalControlLiberado(activity)){
					programTime.setText(String.format("%s %s", conteudo.epgAtual.titulo, conteudo.epgAtual.stringTempo()));
					// The button row appears only in live playback; in timeshift it stays hidden.
					if (activity.estaAoVivo)
						buttonsContainer.setVisibility(View.VISIBLE);
					timeshiftContainer.setVisibility(View.VISIBLE);
					pauseContainer.setVisibility(View.VISIBLE);
				}
				else {
					programTime.setText(R.string.conteudo_bloqueado);
					buttonsContainer.setVisibility(View.GONE);
				}
				// The rating image is shown for any in-package program, whether blocked or not.
				infoClassificacao.setVisibility(View.VISIBLE);
				loadImage(conteudo.epgAtual.classificacao, infoClassificacao);
			}
			else {
				programTime.setText(R.string.conteudo_fora_do_pacote);
			}
		}
	}

	public void loadImage(String url, ImageView imageView){
		// Binding Glide to this fragment ties each load to the fragment's lifecycle.
		Glide.with(this).load(url).into(imageView);
	}

	@Override
	public void onMinuteTick(Time time) {
		try{
			// The null check and the catch keep a tick that arrives without a view from failing.
			if(time_text != null)
				time_text.setText(String.format("%s, %s", EPGUtil.getWeekdayName(time.toMillis(true)), DateFormat.format("HH:mm", time.toMillis(true))));
		}catch (Exception e){
			Log.e(TAG, "OnMinuteTickError");
		}
	}
	@Override
	public void onSecondTick(Time time) {
		// Não faz nada
	}

	/**
	 * Replaces the button row with the recording controls and closes the recordings panel.
	 * hideRecordedEvents restarts the channel info runnable and starts the slide-out, and then
	 * both views are set to GONE.
	 */
	public void prepararModoTimeshift() {
		recContainer.setVisibility(View.VISIBLE);
		buttonsContainer.setVisibility(View.GONE);
		hideRecordedEvents();
		itemsScrollView.setVisibility(View.GONE);
		recorded_container.setVisibility(View.GONE);
	}
	private static void updateCardBackgroundColor(View view, boolean hasFocus) {
		if (hasFocus) {
			view.setBackgroundResource(R.drawable.events_item_selected);
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public void onChangeChannel(EPGChannel conteudo) {
		// Redraws the header for the new channel without rebuilding the view.
		mostrarInformacoes(conteudo);
	}

	public void loadRecordedEvents(){
		// Requests are made only in live playback and only when there is a current program.
		if(activity.estaAoVivo && activity.conteudo.epgAtual != null){
			// The handler posts to the calling thread's looper and runs the request 800 ms later.
			// The channel id is read when the request runs, so a channel switch during the delay
			// loads the new channel.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Map<String, String> params = Utils.getAuthParams(activity);
					params.put("conteudo", String.valueOf(activity.conteudo.id));
					ApiService.load(activity, "/pegarEventosGravadosDoConteudo", params, eventosGravadosCallback);
				}
			}, 800);
		}
	}
}
