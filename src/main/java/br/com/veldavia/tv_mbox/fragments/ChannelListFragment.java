/*
 * Channel browser made of a vertical category list and a five-column channel grid. When the view
 * is created it requests the genre list from the server. The reply builds the categories as the
 * activity's recent channels, then all channels, then the server genres, and the grid first shows
 * the recent ones. Focusing a category swaps the grid contents. Clicking an in-package channel
 * other than the current one switches the activity to it and hides this fragment.
 */
package br.com.veldavia.tv_mbox.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.veldavia.tv_mbox.Interfaces.ItemListener;
import br.com.veldavia.tv_mbox.Interfaces.VolleyCallback;
import br.com.veldavia.tv_mbox.JupiterTV;
import br.com.veldavia.tv_mbox.PlayerActivity;
import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.adapters.ChannelListItensAdapter;
import br.com.veldavia.tv_mbox.adapters.ItemsRecyclerViewAdapter;
import br.com.veldavia.tv_mbox.controllers.FragmentsControl;
import br.com.veldavia.tv_mbox.controllers.PlayerViewsController;
import br.com.veldavia.tv_mbox.model.ListaConteudos;
import br.com.veldavia.tv_mbox.service.ApiService;
import br.com.veldavia.tv_mbox.utils.Utils;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import se.kmdev.epg.model.EPGChannel;

public class ChannelListFragment extends Fragment implements ItemListener.ItemClicked<EPGChannel>, ItemListener.ItemSelected<EPGChannel>, ItemListener.CategorySelected<ListaConteudos>, ItemListener.CategoryClicked<ListaConteudos> {
	public static final String TAG = "ChannelListFragment";
	/**
	 * Passed to the category adapter when it is built.
	 */
	public int posicao = 0;
	public ListaConteudos[] categorias;
	/**
	 * The row view of the last clicked category, set in onCategoryClicked.
	 */
	public View last_category_clicked = null;
	private LinearLayoutManager layoutManager;
	private GridLayoutManager gridLayoutManager;
	private RecyclerView categoryRecycler;
	private RecyclerView channelsRecycler;
	private ChannelListItensAdapter adapter;
	private ItemsRecyclerViewAdapter itemsAdapter;
	private ErrorFragment errorFragment;
	private PlayerActivity activity;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		activity = (PlayerActivity) getActivity();
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.channel_list, container, false);
		categoryRecycler = view.findViewById(R.id.category_recycler);
		categoryRecycler.setHasFixedSize(true);
		// Keeps up to 20 off-screen row views alive, so scrolling back does not rebind them.
		categoryRecycler.setItemViewCacheSize(20);
		categoryRecycler.setDrawingCacheEnabled(true);
		categoryRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
		categoryRecycler.setLayoutManager(layoutManager);

		channelsRecycler = view.findViewById(R.id.channels_recycler);
		channelsRecycler.setHasFixedSize(true);
		channelsRecycler.setItemViewCacheSize(20);
		channelsRecycler.setDrawingCacheEnabled(true);
		channelsRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		// The channel grid has five columns.
		gridLayoutManager = new GridLayoutManager(getActivity(), 5, GridLayoutManager.VERTICAL, false);
		channelsRecycler.setLayoutManager(gridLayoutManager);
		return view;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Map<String, String> params = Utils.getAuthParams(activity);
		ApiService.load(activity, "/retornarConteudosPorGenero", params, conteudosPorGeneroCallback);
	}

	VolleyCallback conteudosPorGeneroCallback = new VolleyCallback() {

		@Override
		public void onSuccess(String response) {
			try {
				JsonObject result = new JsonParser().parse(response).getAsJsonObject();
				// When success is not "1", code "1" shows the logout dialog. Any other code is
				// thrown with its message and ends in the toast below.
				if (!result.get("success").getAsString().equals("1")) {
					if (result.get("code").getAsString().equals("1")) {
						((JupiterTV)activity.getApplication()).mostrarDialogoLogout(activity);
						return;
					}else{
						throw new Exception(result.get("message").getAsString());
					}
				} else {
					categorias = new Gson().fromJson(result.get("generos"), ListaConteudos[].class);
					List<ListaConteudos> listaCategorias = new ArrayList<>();

					// The order is fixed: index 0 is recent channels, 1 is all channels, and
					// genres start at 2. With three genres the list has five entries.
					listaCategorias.add(activity.recentes);
					// Sets the title on the activity's own canais object, so the new title stays
					// on that object.
					activity.canais.setTitulo("Todos os canais");
					listaCategorias.add(activity.canais);
					listaCategorias.addAll(Arrays.asList(categorias));

					adapter = new ChannelListItensAdapter(activity, listaCategorias, posicao);
					adapter.setOnSelectedListener(ChannelListFragment.this);
					adapter.setClickedListener(ChannelListFragment.this);
					categoryRecycler.setAdapter(adapter);

					// The grid starts with the first entry, the recent channels.
					itemsAdapter = new ItemsRecyclerViewAdapter(getActivity(), listaCategorias.get(0).conteudos(), -1);
					itemsAdapter.setOnClickListener(ChannelListFragment.this);
					channelsRecycler.setAdapter(itemsAdapter);

				}
			} catch (Exception e) {
				// Parse failures show the same toast as a network error.
				PlayerViewsController.showShortToast(activity, "Não pôde obter a lista de canais");
			}
		}

		@Override
		public void onError(VolleyError e) {
			PlayerViewsController.showShortToast(activity, "Não pôde obter a lista de canais");
		}
	};

	public void showErrorFragment(Drawable icon, String titulo, String texto) {
		// Nothing happens if the error screen is already showing. Its button removes it again by
		// its tag.
		if (!FragmentsControl.getErrorFragment().isVisible()) {
			FragmentsControl.getErrorFragment().setErrorContent(icon, titulo, texto);
			FragmentsControl.getErrorFragment().setButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(ErrorFragment.TAG)).commit();
				}
			});
			getFragmentManager().beginTransaction().replace(R.id.main_home_fragment, FragmentsControl.getErrorFragment(), ErrorFragment.TAG).commit();
		}
	}

	@Override
	public void onCategorySelected(View view, ListaConteudos categoria) {
		// Focus alone swaps the grid contents; no click is needed.
		itemsAdapter.setItems(categoria.conteudos());
	}
	@Override
	public void onCategoryClicked(View view, ListaConteudos categoria) {
		last_category_clicked = view;
	}

	@Override
	public void onItemClicked(View view, EPGChannel canal, int position, int total) {
		// Only "1" counts as in the package; any other value shows a toast and leaves the overlay
		// open.
		if (!canal.liberado.equals("1")) {
			PlayerViewsController.showShortToast(activity, getString(R.string.conteudo_fora_do_pacote));
		}else {
			// Clicking the channel already playing does nothing. Otherwise the activity switches
			// channel, starts the change, and then this fragment is hidden.
			if (activity.conteudo.id != canal.id) {
				activity.mudarConteudo(canal);
				activity.iniciarMudancaDeCanal(null);
				activity.esconderFragmento(this);
			}
		}
	}

	@Override
	public void onItemSelected(View view, EPGChannel canal, int position, int total) {
	}
}
