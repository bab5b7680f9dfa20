/*
 * Binds a list of EPGChannel objects to item_channel cards, writing each channel's number and
 * title and reporting clicks to one optional listener. The list is held by reference, so setItems
 * replaces it and redraws every card. rowPosition is fixed at construction and passed with every
 * click, so a listener shared by several grids can tell which grid a card belongs to.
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
import se.kmdev.epg.model.EPGChannel;

/**
 * Channel grid of the channel list: number and title per card. setItems swaps the channels shown.
 */
public class ItemsRecyclerViewAdapter extends RecyclerView.Adapter<ItemsRecyclerViewAdapter.Holder> {
    private final Context context;
    private List<EPGChannel> canais;
    /**
     * Index of this grid among its siblings, handed unchanged to every click callback.
     */
    private final int rowPosition;
    private ItemListener.ItemClicked<EPGChannel> clickListener;

    public ItemsRecyclerViewAdapter(Context context, List<EPGChannel> canais, int rowPosition) {
        this.context = context;
        this.canais = canais;
        this.rowPosition = rowPosition;
    }

    public void setOnClickListener(ItemListener.ItemClicked<EPGChannel> listener) {
        clickListener = listener;
    }

    public void setItems(List<EPGChannel> canais) {
        this.canais = canais;
        // Redraws every card, because no per-item change is worked out.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, final int position) {
        // Captured together with position, so a click reports the index the card had when it was
        // bound.
        final EPGChannel canal = canais.get(position);
        holder.numero.setText(String.valueOf(canal.numero));
        holder.titulo.setText(canal.titulo);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, clicks are ignored.
                if (clickListener != null) {
                    clickListener.onItemClicked(v, canal, rowPosition, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return canais.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView numero;
        final TextView titulo;

        Holder(View v) {
            super(v);
            numero = v.findViewById(R.id.item_number);
            titulo = v.findViewById(R.id.item_title);
        }
    }
}
