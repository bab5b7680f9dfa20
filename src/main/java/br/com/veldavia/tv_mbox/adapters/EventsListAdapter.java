/*
 * Binds EPGEvent items into item_movie cards that show the image and the title. Focus and click
 * are reported with the fixed rowPosition and the bound position. setItems replaces the list
 * reference and rebinds every visible card. loadImage gets no fallback image here.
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
import se.kmdev.epg.model.EPGEvent;

/**
 * Movie grid: image and title per movie. setItems swaps the movies shown.
 */
public class EventsListAdapter extends RecyclerView.Adapter<EventsListAdapter.Holder> {
    private final Context context;
    /**
     * Not final, because setItems replaces it. The adapter keeps the caller's list and does not
     * copy it.
     */
    private List<EPGEvent> eventos;
    /**
     * Fixed per adapter and returned with every event, so the listener knows which grid sent it.
     */
    private final int rowPosition;
    private ItemListener.ItemSelected<EPGEvent> selectedListener;
    private ItemListener.ItemClicked<EPGEvent> clickListener;

    public EventsListAdapter(Context context, List<EPGEvent> eventos, int rowPosition) {
        this.context = context;
        this.eventos = eventos;
        this.rowPosition = rowPosition;
    }

    public void setOnSelectedListener(ItemListener.ItemSelected<EPGEvent> listener) {
        selectedListener = listener;
    }

    public void setClickedListener(ItemListener.ItemClicked<EPGEvent> listener) {
        clickListener = listener;
    }

    public void setItems(List<EPGEvent> eventos) {
        this.eventos = eventos;
        // Every item is rebound, because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_movie, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, final int position) {
        final EPGEvent evento = eventos.get(position);
        holder.titulo.setText(evento.titulo);
        // Null is passed as the fallback, unlike the channel cards, which fall back to the icon.
        Utils.loadImage(context, evento.imagem, null, holder.imagem);
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && selectedListener != null) {
                    // position is the index at bind time. After setItems every card is rebound, so
                    // it matches the new list.
                    selectedListener.onItemSelected(v, evento, rowPosition, position);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClicked(v, evento, rowPosition, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the current list, so the count follows setItems.
        return eventos.size();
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
