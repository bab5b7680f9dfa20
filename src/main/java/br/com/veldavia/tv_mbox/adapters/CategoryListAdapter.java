/*
 * Binds each CategoriaComEventos to an item_category row and passes focus and click events to the
 * optional listeners. posicaoInicial is used up on its first bind: it is reset to -1 and focus is
 * posted to that row, so later rebinds of the same position do not take focus again. focarDepois
 * is also used by ChannelListItensAdapter.
 */
package br.com.veldavia.tv_mbox.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import br.com.veldavia.tv_mbox.Interfaces.ItemListener;
import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.model.CategoriaComEventos;

/**
 * Movie category column. The category at the starting position takes focus once it is bound.
 */
public class CategoryListAdapter extends RecyclerView.Adapter<CategoryListAdapter.Holder> {
    private final Context context;
    private final List<CategoriaComEventos> categorias;
    /**
     * Position to focus once, and -1 after it is used. A value outside the list never matches, so
     * then no row is focused.
     */
    private int posicaoInicial;
    private ItemListener.CategorySelected<CategoriaComEventos> selectedListener;
    private ItemListener.CategoryClicked<CategoriaComEventos> clickListener;

    public CategoryListAdapter(Context context, List<CategoriaComEventos> categorias, int posicao) {
        this.context = context;
        this.categorias = categorias;
        this.posicaoInicial = posicao;
    }

    public void setOnSelectedListener(ItemListener.CategorySelected<CategoriaComEventos> listener) {
        selectedListener = listener;
    }

    public void setClickedListener(ItemListener.CategoryClicked<CategoriaComEventos> listener) {
        clickListener = listener;
    }

    /** Focus is asked after the current layout pass, when the view is attached. */
    static void focarDepois(final View v) {
        v.post(new Runnable() {
            @Override
            public void run() {
                v.requestFocus();
            }
        });
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final CategoriaComEventos categoria = categorias.get(position);
        holder.titulo.setText(categoria.getCategoria());
        // Listeners are set again on every bind, because a recycled holder still carries the ones
        // of the category it showed before.
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus is ignored, and only gaining it reports the category. For example,
                // moving the D-pad from row 2 to row 3 reports only row 3.
                if (hasFocus && selectedListener != null) {
                    selectedListener.onCategorySelected(v, categoria);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until a click listener is set.
                if (clickListener != null) {
                    clickListener.onCategoryClicked(v, categoria);
                }
            }
        });
        // Example: built with 2, the first bind of position 2 focuses that row and sets -1.
        // Scrolling it off screen and back rebinds it without taking focus again.
        if (position == posicaoInicial) {
            posicaoInicial = -1;
            focarDepois(holder.itemView);
        }
    }

    @Override
    public int getItemCount() {
        return categorias.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView titulo;

        Holder(View v) {
            super(v);
            titulo = v.findViewById(R.id.item_title);
        }
    }
}
