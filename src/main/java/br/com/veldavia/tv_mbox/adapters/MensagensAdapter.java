/*
 * Shows a fixed array of Mensagem as item_message rows with subject and date. Focusing a row and
 * clicking it both pass that message to the same listener, so moving the focus with the remote
 * already selects messages. The row whose index equals the starting position asks for focus when
 * it is first bound. The adapter then clears that position, so this happens only once.
 */
package br.com.veldavia.tv_mbox.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.veldavia.tv_mbox.Interfaces.ItemListener;
import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.model.Mensagem;

/**
 * Message list: subject and date per row. Focus or click shows the message through the listener;
 * the row at the starting position takes focus once it is bound.
 */
public class MensagensAdapter extends RecyclerView.Adapter<MensagensAdapter.Holder> {
    private final Context context;
    private final Mensagem[] mensagens;
    /**
     * Index to focus when its row is bound; set to -1 once used, which no row index matches.
     */
    private int posicaoInicial;
    private ItemListener.MessageSelected selectedListener;

    public MensagensAdapter(Context context, Mensagem[] mensagens, int posicao) {
        this.context = context;
        this.mensagens = mensagens;
        this.posicaoInicial = posicao;
    }

    public void setOnSelectedListener(ItemListener.MessageSelected listener) {
        selectedListener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // Captured per bind, so both listeners report this row's message and not the one a
        // recycled holder showed before.
        final Mensagem mensagem = mensagens[position];
        holder.assunto.setText(mensagem.assunto);
        holder.data.setText(mensagem.dataMensagem);
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus reports nothing; only the row that gains focus does.
                if (hasFocus && selectedListener != null) {
                    selectedListener.onMessageSelected(mensagem);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedListener != null) {
                    selectedListener.onMessageSelected(mensagem);
                }
            }
        });
        if (position == posicaoInicial) {
            // Cleared before focusing, so rebinding this row after scrolling does not pull the
            // focus back to it.
            posicaoInicial = -1;
            CategoryListAdapter.focarDepois(holder.itemView);
        }
    }

    @Override
    public int getItemCount() {
        return mensagens.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView assunto;
        final TextView data;

        Holder(View v) {
            super(v);
            assunto = v.findViewById(R.id.item_title);
            data = v.findViewById(R.id.item_date);
        }
    }
}
