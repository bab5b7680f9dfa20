/*
 * Binds the Preview entries of one channel to item_preview tiles: a caption, and an image loaded
 * through Utils.loadImage with the channel's icon passed alongside the preview url. Focus and
 * click go to two separate listeners, one for selection and one for clicks. The preview passed as
 * inicial is matched by identity when it is bound. It then asks for focus and is cleared, so it
 * takes focus only once.
 */
package br.com.veldavia.tv_mbox.adapters;

import android.content.Context;
import android.text.format.DateFormat;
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
import br.com.veldavia.tv_mbox.model.Preview;
import br.com.veldavia.tv_mbox.utils.Utils;
import se.kmdev.epg.model.EPGChannel;

/**
 * Timeshift preview strip. Each entry shows its image (the channel icon as fallback) and its time;
 * the previous-event entry (playerTime -1) shows that event's title. The initial preview takes
 * focus once it is bound.
 */
public class PreviewsAdapter extends RecyclerView.Adapter<PreviewsAdapter.Holder> {
    private final Context context;
    private final List<Preview> previews;
    private final EPGChannel canal;
    /**
     * Compared with ==, so it must be the very object held in previews; it is null once used.
     */
    private Preview inicial;
    private ItemListener.PreviewSelected selectedListener;
    private ItemListener.PreviewClicked clickListener;

    public PreviewsAdapter(Context context, List<Preview> previews, EPGChannel canal, Preview inicial) {
        this.context = context;
        this.previews = previews;
        this.canal = canal;
        this.inicial = inicial;
    }

    public void setSelectedListener(ItemListener.PreviewSelected listener) {
        selectedListener = listener;
    }

    public void setClickedListener(ItemListener.PreviewClicked listener) {
        clickListener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_preview, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final Preview preview = previews.get(position);
        // A playerTime of -1 marks an entry captioned by its name. Any other entry shows time,
        // which is in seconds, multiplied by 1000 into milliseconds for DateFormat. For example,
        // time 90 becomes 90000 ms and is formatted as HH:mm:ss in the device's time zone.
        holder.legenda.setText(preview.playerTime == -1L ? preview.name
                : DateFormat.format("HH:mm:ss", preview.time * 1000L));
        Utils.loadImage(context, preview.url, canal.icone, holder.imagem);
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus is reported; losing it is ignored.
                if (hasFocus && selectedListener != null) {
                    selectedListener.onPreviewSelected(preview);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onPreviewClicked(preview);
                }
            }
        });
        if (preview == inicial) {
            // Cleared first, so later rebinds of this tile do not take the focus again.
            inicial = null;
            CategoryListAdapter.focarDepois(holder.itemView);
        }
    }

    @Override
    public int getItemCount() {
        return previews.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView imagem;
        final TextView legenda;

        Holder(View v) {
            super(v);
            imagem = v.findViewById(R.id.event_image);
            legenda = v.findViewById(R.id.item_title);
        }
    }
}
