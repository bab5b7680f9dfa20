/*
 * Shows one episode's cover, title, description and upload date, and starts VODPlayerActivity for
 * it when the watch button is pressed. Callers take the shared instance from getInstance and must
 * call setEpisodio before the view is created. onCreate and onSaveInstanceState carry the episode
 * across recreation under the key "episodio". onCreateView only binds the views, and onViewCreated
 * fills them from the episode. showErrorFragment lays the shared error fragment from
 * FragmentsControl over detalhe_conteudo_container, and its button removes it again.
 */
package br.com.veldavia.tv_mbox.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.VODPlayerActivity;
import br.com.veldavia.tv_mbox.controllers.FragmentsControl;
import br.com.veldavia.tv_mbox.model.Episodio;
import br.com.veldavia.tv_mbox.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import se.kmdev.epg.model.EPGChannel;

public class DetalheEpisodioFragment extends Fragment {
    public static final String TAG = "DetalheEpisodioFragment";
    private static DetalheEpisodioFragment detalheEpisodioFragment;
    private ImageView imagem_episodio;
    private TextView titulo_episodio, descricao_episodio, data_envio;
    private Button assistir;
    /**
     * Read by onViewCreated and sent to the player in the intent. It is also written to and
     * restored from the saved instance state.
     */
    public Episodio episodio;
    public EPGChannel conteudo;

    /**
     * Lazily creates one shared instance, so every caller gets the same fragment and setEpisodio
     * replaces whatever episode an earlier caller set. It is dropped when its activity goes.
     */
    public static DetalheEpisodioFragment getInstance() {
        if(detalheEpisodioFragment == null)
            detalheEpisodioFragment = new DetalheEpisodioFragment();
        return detalheEpisodioFragment;
    }

    public DetalheEpisodioFragment() {

    }

    public void setEpisodio(Episodio episodio) {
        this.episodio = episodio;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system recreates gets its episode back from the saved state.
        if (savedInstanceState != null) {
            episodio = (Episodio) savedInstanceState.getSerializable("episodio");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // putSerializable takes a Serializable, so Episodio must implement it. onCreate reads the
        // value back with the same key.
        outState.putSerializable("episodio", episodio);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared instance goes with its activity (not with a removal, after which it is added
        // again), so it keeps no old view or context alive.
        if (detalheEpisodioFragment == this && !isRemoving()) {
            detalheEpisodioFragment = null;
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_detalhe_episodio, container, false);
        imagem_episodio = v.findViewById(R.id.imagem_episodio);
        titulo_episodio = v.findViewById(R.id.titulo_episodio);
        descricao_episodio = v.findViewById(R.id.descricao_episodio);
        data_envio = v.findViewById(R.id.data_envio);
        assistir = v.findViewById(R.id.assistir);


        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();

        // episodio is read with no null check, so setEpisodio (or the saved state) must set it
        // before the view is created.
        Utils.loadImage(getActivity(), episodio.capa, null, imagem_episodio);
        titulo_episodio.setText(episodio.titulo);
        descricao_episodio.setText(episodio.descricao);

        try {
            // The upload date is parsed as year-month-day and shown as day/month/year with
            // slashes.
            Date data = new SimpleDateFormat("yyyy-MM-dd").parse(episodio.dataEnvio);
            SimpleDateFormat formatoSaida = new SimpleDateFormat("dd/MM/yyyy");
            data_envio.setText(formatoSaida.format(data));
        }catch (Exception e) {
            // A value that fails to parse, including null, lands here and is shown exactly as the
            // server sent it.
            data_envio.setText(episodio.dataEnvio);
        }

        // Focus starts on the watch button, so it is the first control the remote acts on.
        assistir.requestFocus();
        assistir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(requireActivity(), VODPlayerActivity.class);
                // The player receives the whole episode object as a serializable extra under the
                // key "episodio".
                intent.putExtra("episodio", episodio);
                startActivity(intent);
            }
        });
    }

    private void init() {

    }

    public void showErrorFragment(Drawable icon, String message, String buttonText) {
        // The visibility check stops a second call from adding the shared error fragment while it
        // is already on screen.
        if(!FragmentsControl.getErrorFragment().isVisible()) {
            FragmentsControl.getErrorFragment().setErrorContent(icon, message, TextUtils.isEmpty(buttonText) ? "" : buttonText);
            FragmentsControl.getErrorFragment().setButtonClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // The retry button reruns init and only then removes the error overlay from
                    // the fragment manager.
                    init();
                    getFragmentManager().beginTransaction().remove(FragmentsControl.getErrorFragment()).commit();
                }
            });
            getFragmentManager().beginTransaction().add(R.id.detalhe_conteudo_container, FragmentsControl.getErrorFragment(), ErrorFragment.TAG).commit();
        }
    }
}
