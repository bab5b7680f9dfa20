/*
 * Each bind sets the title, passes Utils.loadImage the event image (null when the channel has no
 * evento) and the icon, then sets the focus and click listeners again. One adapter serves one row:
 * rowPosition is fixed at construction, while position comes from each bind.
 */
package br.com.veldavia.tv_mbox.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import br.com.veldavia.tv_mbox.Interfaces.ItemListener;
import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.utils.Utils;
import se.kmdev.epg.model.EPGChannel;

/**
 * One Home row: a card per channel with the image of its programme (the channel icon as fallback)
 * and its title. Focus and click report the row position given at creation and the item position.
 */
public class EventRecyclerViewAdapter extends RecyclerView.Adapter<EventRecyclerViewAdapter.Holder> {
    private final Context context;
    private final List<EPGChannel> conteudos;
    /**
     * This row's index among the rows, sent unchanged with every event so that a listener shared
     * by several rows can tell them apart.
     */
    private final int rowPosition;
    private ItemListener.ItemSelected<EPGChannel> selectedListener;
    private ItemListener.ItemClicked<EPGChannel> clickListener;

    public EventRecyclerViewAdapter(Context context, List<EPGChannel> conteudos, int rowPosition) {
        this.context = context;
        this.conteudos = conteudos;
        this.rowPosition = rowPosition;
    }

    public void setOnSelectedListener(ItemListener.ItemSelected<EPGChannel> listener) {
        selectedListener = listener;
    }

    public void setOnClickListener(ItemListener.ItemClicked<EPGChannel> listener) {
        clickListener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, final int position) {
        // The listeners below are created again on each bind, because holders are recycled across
        // channels.
        final EPGChannel canal = conteudos.get(position);
        holder.titulo.setText(canal.titulo);
        // A channel with no current event passes null as the image, which leaves canal.icone for
        // loadImage.
        Utils.loadImage(context, canal.evento != null ? canal.evento.imagem : null, canal.icone, holder.imagem);
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && selectedListener != null) {
                    // Example: focusing the third card of row 1 reports rowPosition 1 and position
                    // 2.
                    selectedListener.onItemSelected(v, canal, rowPosition, position);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are dropped while no click listener is set.
                if (clickListener != null) {
                    clickListener.onItemClicked(v, canal, rowPosition, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return conteudos.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView imagem;
        final TextView titulo;

        Holder(View v) {
            super(v);
            imagem = v.findViewById(R.id.event_image);
            titulo = v.findViewById(R.id.item_title);
        }
    }
}
