/*
 * Builds a movie browse screen with a category column and a grid of event cards, filled by one
 * ApiService request in init. The server's categories follow a leading category that holds every
 * movie. Selecting a category swaps the grid's items. Clicking one hides the column, widens the
 * grid to three columns and moves focus into it. onKeyDown is not a Fragment callback, so its
 * caller must hand it key presses. It throttles input, reloads the lists after an hour without an
 * accepted key, and uses Back or Menu to close the event detail or bring the category column back.
 * Clicking a card opens the shared EventDetailFragment over discover_container on the back stack.
 */
package br.com.veldavia.tv_mbox.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.veldavia.tv_mbox.Interfaces.IApplication;
import br.com.veldavia.tv_mbox.Interfaces.ItemListener;
import br.com.veldavia.tv_mbox.Interfaces.VolleyCallback;
import br.com.veldavia.tv_mbox.MainActivity;
import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.adapters.CategoryListAdapter;
import br.com.veldavia.tv_mbox.adapters.EventsListAdapter;
import br.com.veldavia.tv_mbox.adapters.GridLayoutManager;
import br.com.veldavia.tv_mbox.controllers.FragmentsControl;
import br.com.veldavia.tv_mbox.model.CategoriaComEventos;
import br.com.veldavia.tv_mbox.service.ApiService;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.kmdev.epg.model.EPGEvent;

public class DiscoverFragment extends Fragment implements ItemListener.ItemClicked<EPGEvent>, ItemListener.ItemSelected<EPGEvent>, ItemListener.CategorySelected<CategoriaComEventos>, ItemListener.CategoryClicked<CategoriaComEventos> {
    public static final String TAG = "DiscoverFragment";
    private RecyclerView categorias_recycler;
    private RecyclerView eventos_recycler;
    private CategoriaComEventos[] categorias;
    private EPGEvent[] eventos;
    private ProgressBar loading;
    /**
     * This is the last category row that was selected or clicked. Back focuses it again when the
     * category column returns.
     */
    private View selected_category;
    /**
     * This is the last grid card that was selected. Back focuses it again when the event detail
     * closes.
     */
    private View selected_item;
    private EventsListAdapter itemsAdapter;
    private TextView categoria_escolhida;
    /**
     * Holds the time of the last accepted key press, starting from construction. onKeyDown
     * measures both its 200 ms throttle and its one-hour reload from this value.
     */
    private long last_action_time = System.currentTimeMillis();
    /**
     * Its span count is 2 while the category column is shown and 3 while the column is hidden.
     */
    private GridLayoutManager gridLayoutManager;
    private BrowseFrameLayout categories_container;

    public static DiscoverFragment newInstance() {
        return new DiscoverFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_discover_content, container, false);

        categories_container = v.findViewById(R.id.categories_container);
        categorias_recycler = v.findViewById(R.id.categorias_recycler);
        categoria_escolhida = v.findViewById(R.id.categoria_escolhida);
        loading = v.findViewById(R.id.loading);

        categorias_recycler.setHasFixedSize(true);
        // Up to 20 off-screen rows stay bound, so moving back and forth through nearby categories
        // reuses them instead of binding them again.
        categorias_recycler.setItemViewCacheSize(20);
        categorias_recycler.setDrawingCacheEnabled(true);
        categorias_recycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        categorias_recycler.setLayoutManager(layoutManager);

        // While the grid is computing its layout, or while the category list holds focus, the
        // listener answers with the view that asked. BrowseFrameLayout then uses that view as the
        // search result. In every other case, null leaves the default focus search in charge.
        categories_container.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View v, int direction) {
                if(eventos_recycler.isComputingLayout())
                    return v;

                if(categorias_recycler.hasFocus()) {
                    return v;
                }

                return null;
            }
        });

        BrowseFrameLayout events_container = v.findViewById(R.id.events_container);
        eventos_recycler = v.findViewById(R.id.eventos_recycler);
        eventos_recycler.setHasFixedSize(true);
        eventos_recycler.setItemViewCacheSize(20);
        eventos_recycler.setDrawingCacheEnabled(true);
        eventos_recycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The grid starts with two columns, which leaves room for the visible category column.
        gridLayoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        eventos_recycler.setLayoutManager(gridLayoutManager);

        // The grid's container follows the same rule as the category column, keyed on the grid
        // itself holding focus.
        events_container.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View v, int direction) {
                if(eventos_recycler.isComputingLayout())
                    return v;

                if(eventos_recycler.hasFocus()) {
                    return v;
                }

                return null;
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    public void init() {
        // On success, this builds both adapters from the reply. On any failure, it shows the error
        // overlay, whose button calls init again.
        ApiService.retornarFilmesPorCategoria(getActivity(), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // A reply that comes after the user left the screen is dropped.
                if (!isAdded()) {
                    return;
                }
                JsonObject objResponse = null;

                try {
                    objResponse = new JsonParser().parse(result).getAsJsonObject();

                    // A success value of "1" means the data arrived. Otherwise, code "1" finishes
                    // the activity and shows the logout dialog. Any other code is raised as an
                    // exception, so the catch below shows the error overlay.
                    if(objResponse.get("success").getAsString().equals("1")) {
                        loading.setVisibility(View.GONE);
                        categorias = new Gson().fromJson(objResponse.get("categorias"), CategoriaComEventos[].class);
                        eventos = new Gson().fromJson(objResponse.get("filmes"), EPGEvent[].class);
                    }else {
                        if (objResponse.get("code").getAsString().equals("1")) {
                            requireActivity().finish();
                            ((IApplication)getActivity().getApplication()).mostrarDialogoLogout(getActivity());
                        } else {
                            throw new Exception(objResponse.get("message").getAsString());
                        }
                        return;
                    }

                    List<CategoriaComEventos> lista_categorias = new ArrayList<>();
                    CategoriaComEventos item = new CategoriaComEventos();
                    item.setCategoria("Todos os filmes");
                    item.setEventos(Arrays.asList(eventos));
                    lista_categorias.add(item);
                    lista_categorias.addAll(Arrays.asList(categorias));

                    CategoryListAdapter categoriasAdapter = new CategoryListAdapter(getActivity(), lista_categorias, 0);
                    categoriasAdapter.setOnSelectedListener(DiscoverFragment.this);
                    categoriasAdapter.setClickedListener(DiscoverFragment.this);
                    categorias_recycler.setAdapter(categoriasAdapter);

                    // The grid opens with the leading category's items, which match the first row
                    // of the category list.
                    itemsAdapter = new EventsListAdapter(getActivity(), item.getEventos(), -1);
                    itemsAdapter.setOnSelectedListener(DiscoverFragment.this);
                    itemsAdapter.setClickedListener(DiscoverFragment.this);
                    eventos_recycler.setAdapter(itemsAdapter);
                } catch (Exception e) {
                    Log.e(TAG, "Não pôde obter os canais. Erro: "+e.getMessage());
                    showErrorFragment(requireActivity().getResources().getDrawable(R.drawable.lb_ic_sad_cloud), getActivity().getResources().getString(R.string.unreachable_server), getActivity().getResources().getString(R.string.try_again));
                }
            }

            @Override
            public void onError(VolleyError error) {
                // The error is logged even when the fragment is no longer added. Only the overlay
                // is skipped in that case.
                Log.e(TAG, "Não pôde obter os canais. VolleyError: "+error.getMessage());
                if (!isAdded()) {
                    return;
                }
                showErrorFragment(requireActivity().getResources().getDrawable(R.drawable.lb_ic_sad_cloud), getActivity().getResources().getString(R.string.unreachable_server), getActivity().getResources().getString(R.string.try_again));
            }
        });
    }

    public void showErrorFragment(Drawable icon, String message, String buttonText) {
        if(!FragmentsControl.getErrorFragment().isVisible()) {
            FragmentsControl.getErrorFragment().setErrorContent(icon, message, TextUtils.isEmpty(buttonText) ? "" : buttonText);
            FragmentsControl.getErrorFragment().setButtonClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    init();
                    getFragmentManager().beginTransaction().remove(FragmentsControl.getErrorFragment()).commit();
                }
            });
            getFragmentManager().beginTransaction().add(R.id.discover_container, FragmentsControl.getErrorFragment(), ErrorFragment.TAG).commit();
        }
    }

    /**
     * Returns true when the key counts as consumed. A press less than 200 ms after the last
     * accepted one is swallowed without action. For example, a press 150 ms later returns true and
     * does nothing, while one 250 ms later is handled and resets the timer.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        long elapsedTime = System.currentTimeMillis() - last_action_time;
        Log.d(TAG, "onKeyDown: " + elapsedTime);

        // If more than an hour has passed since the last accepted press, the key does nothing but
        // reload: both lists are emptied and init runs again.
        if(elapsedTime > 3600000){ // uma hora
            //reiniciar
            last_action_time = System.currentTimeMillis();
            Toast.makeText(getActivity(), "Atualizando lista", Toast.LENGTH_LONG).show();
            categorias_recycler.removeAllViews();
            eventos_recycler.removeAllViews();
            init();
            return true;
        }

        if(elapsedTime > 200) {
            last_action_time = System.currentTimeMillis();

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    // Arrow keys are reported as consumed while the event detail is visible.
                    // Otherwise they are left to the caller.
                    if (EventDetailFragment.getInstance().isVisible()) {
                        return true;
                    }
                    return false;
                }
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_MENU: {
                    if (EventDetailFragment.getInstance().isVisible()) {
                        // With the detail open, focus returns to the last selected card, and the
                        // transaction added in onItemClicked is popped.
                        selected_item.requestFocus();
                        requireActivity().getSupportFragmentManager().popBackStack();
                        return true;
                    } else {
                        // Otherwise this undoes onCategoryClicked. The grid goes back to two
                        // columns, the category column is shown and focusable again, and the
                        // chosen-category title is cleared.
                        gridLayoutManager.setSpanCount(2);
                        categories_container.setVisibility(View.VISIBLE);
                        categorias_recycler.setVisibility(View.VISIBLE);
                        allowRecyclerChildFocus(categorias_recycler);
                        // No category was selected yet while the lists are still loading.
                        if (selected_category != null) {
                            selected_category.requestFocus();
                        }
                        categoria_escolhida.setText("");
                        return true;
                    }
                }
            }
            // Any other key that passes the throttle is not consumed.
            return false;
        }
        return true;
    }

    private void blockRecyclerChildFocus(RecyclerView recyclerView) {
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    private void allowRecyclerChildFocus(RecyclerView recyclerView) {
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    @Override
    public void onCategorySelected(View v, CategoriaComEventos item) {
        try {
            selected_category = v;

            // While the grid is in the middle of a layout, the swap is skipped and the previous
            // items stay until the next selection.
            if(!eventos_recycler.isComputingLayout()) {
                itemsAdapter.setItems(item.getEventos());
            }
        }
        catch (Exception e) {
            Log.e(TAG, "onCategorySelectedError: "+e.getMessage());
        }
    }

    @Override
    public void onCategoryClicked(View v, CategoriaComEventos item) {
        selected_category = v;
        // An empty category has no item to take the focus, so the category column stays.
        if (eventos_recycler.getChildAt(0) == null) {
            return;
        }
        // Focus moves to the first grid child before the category list is blocked and hidden.
        eventos_recycler.getChildAt(0).requestFocus();
        blockRecyclerChildFocus(categorias_recycler);
        categoria_escolhida.setText(item.getCategoria());
        categories_container.setVisibility(View.GONE);
        categorias_recycler.setVisibility(View.GONE);
        // Three columns take over the width the hidden category column leaves free.
        gridLayoutManager.setSpanCount(3);
    }

    @Override
    public void onItemClicked(View v, EPGEvent item, int position, int index) {
        try {
            // The shared detail fragment receives the event and is added over the grid on the back
            // stack. MainActivity is then told about it, and Back in onKeyDown pops it. Any
            // exception here is only logged.
            EventDetailFragment.getInstance().setEvento(item);
            requireActivity().getSupportFragmentManager().beginTransaction().add(R.id.discover_container, EventDetailFragment.getInstance()).addToBackStack(null).commit();
            ((MainActivity)requireActivity()).setFragment(EventDetailFragment.getInstance());
        } catch (Exception e) {
            Log.e(TAG, "onItemClicked: "+e.getMessage());
        }
    }

    @Override
    public void onItemSelected(View v, EPGEvent item, int position, int index) {
        selected_item = v;
    }
}
