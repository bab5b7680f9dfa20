/*
 * Shows a four-digit parental PIN prompt over the player and unlocks playback when the entry
 * matches the PIN saved in preferences. getInstance hands out one shared instance. onCreate keeps
 * the hosting PlayerActivity, and onViewCreated focuses the field and watches its text. On a
 * correct PIN the watcher marks the current programme as released, starts the player if there is
 * none, hides this fragment, reloads the current content and shows the channel info.
 */
package br.com.veldavia.tv_mbox.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import br.com.veldavia.tv_mbox.Interfaces.IApplication;
import br.com.veldavia.tv_mbox.PlayerActivity;
import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.controllers.FragmentsControl;
import br.com.veldavia.tv_mbox.controllers.PlayerViewsController;

import java.util.Objects;

public class BlockedContentFragment extends Fragment {
    private EditText parental_pass;
    /**
     * Shared through getInstance, so the same fragment object is reused each time the prompt is
     * shown.
     */
    private static BlockedContentFragment instance;
    private PlayerActivity activity;
    public static final String TAG = "BlockedContentFragment";

    public static BlockedContentFragment getInstance(){
        if(instance == null) instance = new BlockedContentFragment();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached because the text watcher uses many PlayerActivity members; the cast requires the
        // host to be a PlayerActivity.
        this.activity = (PlayerActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.blocked_content_fragment, container, false);
        parental_pass = v.findViewById(R.id.parental_pass);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Focus goes to the field so typed digits go straight into it.
        parental_pass.requestFocus();
        parental_pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Acts only when the fourth character arrives; shorter input waits, and longer
                // input is never checked.
                if (editable.length() == 4) {
                    // The stored PIN is read on every attempt, so a newly saved PIN applies at
                    // once.
                    String pref_senha = ((IApplication) Objects.requireNonNull(activity.getApplication())).getPref().getString("pref_parental_senha", "");
                    if (editable.toString().equals(pref_senha)) {
                        // Without a current EPG entry the release flag is skipped, but the player
                        // is still reloaded.
                        if(activity.conteudo.epgAtual != null)
                            activity.conteudo.epgAtual.controleParentalLiberado = true;
                        // Senha correta
                        if (activity.playerControl.getPlayer() == null) {
                            activity.inicializarPlayer();
                        }
                        if(FragmentsControl.getBlockedContentFragment().isVisible())
                            activity.esconderFragmento(FragmentsControl.getBlockedContentFragment());
                        activity.playerControl.recarregarPlayer(activity, activity.conteudo, activity.estaAoVivo);
                        activity.mostrarChannelInfoFragment();
                    } else {
                        PlayerViewsController.showShortToast(activity, "Senha incorreta");
                    }
                    // Cleared after every attempt, right or wrong; this re-enters afterTextChanged
                    // with length 0, which does nothing.
                    parental_pass.setText("");
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears any partial PIN so it does not show the next time the shared instance is
        // attached.
        parental_pass.setText("");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
