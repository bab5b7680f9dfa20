/*
 * Category column for ListaConteudos, labelled by titulo(). Focus and click on a row reach the
 * optional listeners together with that category. The starting position is focused once, through
 * CategoryListAdapter.focarDepois.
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
import br.com.veldavia.tv_mbox.model.ListaConteudos;

/**
 * Category column of the channel list. The category at the starting position takes focus once
 * it is bound.
 */
public class ChannelListItensAdapter extends RecyclerView.Adapter<ChannelListItensAdapter.Holder> {
    private final Context context;
    private final List<ListaConteudos> categorias;
    /**
     * -1 once used; an index outside the list means no row is ever focused.
     */
    private int posicaoInicial;
    private ItemListener.CategorySelected<ListaConteudos> selectedListener;
    private ItemListener.CategoryClicked<ListaConteudos> clickListener;

    public ChannelListItensAdapter(Context context, List<ListaConteudos> categorias, int posicao) {
        this.context = context;
        this.categorias = categorias;
        this.posicaoInicial = posicao;
    }

    public void setOnSelectedListener(ItemListener.CategorySelected<ListaConteudos> listener) {
        selectedListener = listener;
    }

    public void setClickedListener(ItemListener.CategoryClicked<ListaConteudos> listener) {
        clickListener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final ListaConteudos categoria = categorias.get(position);
        holder.titulo.setText(categoria.titulo());
        // Set on every bind, because a recycled holder would otherwise report the category it
        // showed before.
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus is reported, so moving between rows makes one call, for the
                // row reached.
                if (hasFocus && selectedListener != null) {
                    selectedListener.onCategorySelected(v, categoria);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While no listener is set, clicks do nothing.
                if (clickListener != null) {
                    clickListener.onCategoryClicked(v, categoria);
                }
            }
        });
        // Reset before posting, so a rebind of this position after a scroll or a notify does not
        // pull focus back.
        if (position == posicaoInicial) {
            posicaoInicial = -1;
            // Uses the other adapter's helper, which posts requestFocus until the row is attached.
            CategoryListAdapter.focarDepois(holder.itemView);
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
