/*
 * Shows a message inbox: a vertical list of messages next to a pane with the selected message's
 * subject, date and body. Before the view is created, the caller fills mensagens with at least one
 * element and may set posicao. onCreateView reads index 0, and onViewCreated hands both fields to
 * MensagensAdapter. The adapter reports selections back through onMessageSelected, which refreshes
 * the pane. Errors are shown through a lazily created ErrorFragment that replaces the home
 * container.
 */
package br.com.veldavia.tv_mbox.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.veldavia.tv_mbox.Interfaces.ItemListener;
import br.com.veldavia.tv_mbox.MainActivity;
import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.adapters.MensagensAdapter;
import br.com.veldavia.tv_mbox.model.Mensagem;

public class MessageFragment extends Fragment implements ItemListener.MessageSelected{

    public static final String TAG = "MessageFragment";
    TextView assunto;
    TextView corpo;
    RecyclerView messagesRecycler;
    LinearLayout message_container;
    TextView data;
    ErrorFragment errorFragment;
    LinearLayoutManager linearLayoutManager;
    MensagensAdapter adapter;
    MainActivity activity;
    public Mensagem[] mensagens = null;
    public int posicao = 0;

    /**
     * Creates the error fragment on first use and reuses it afterwards, so the isVisible checks
     * refer to the same instance.
     */
    public ErrorFragment getErrorFragment() {
        if (errorFragment == null) {
            errorFragment = new ErrorFragment();
        }
        return errorFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be MainActivity, or this cast throws.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.message_fragment, container, false);
        messagesRecycler = root.findViewById(R.id.messages_recycler);
        messagesRecycler.setHasFixedSize(true);
        // Keeps up to 20 off-screen item views ready for reuse instead of rebinding them when
        // scrolling back.
        messagesRecycler.setItemViewCacheSize(20);
        messagesRecycler.setDrawingCacheEnabled(true);
        messagesRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        linearLayoutManager =  new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        messagesRecycler.setLayoutManager(linearLayoutManager);
        assunto = root.findViewById(R.id.assunto);
        corpo = root.findViewById(R.id.corpo);
        data = root.findViewById(R.id.data);
        // The pane starts on the first message; posicao is only passed to the adapter.
        assunto.setText(mensagens[0].assunto);
        data.setText(mensagens[0].dataMensagem);
        corpo.setText(mensagens[0].corpo);
        return root;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new MensagensAdapter(getActivity(), mensagens, posicao);
        // Registering this fragment as the listener is what links list selection to the pane.
        adapter.setOnSelectedListener(this);
        messagesRecycler.setAdapter(adapter);

    }

    /**
     * Takes a ViewGroup focusability constant, such as FOCUS_BLOCK_DESCENDANTS, to block or allow
     * focus entering the list.
     */
    public void changeFocus(int focus) {
        messagesRecycler.setDescendantFocusability(focus);
    }

    public void showErrorFragment(Drawable image, String message, String buttonText) {

        if (!getErrorFragment().isVisible()) {
            getErrorFragment().setErrorContent(image, message, buttonText);
            getErrorFragment().setButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button removes the fragment found by tag, which is the one just placed
                    // under ErrorFragment.TAG.
                    getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(ErrorFragment.TAG)).commit();
                }
            });
            getFragmentManager()
                    .beginTransaction().replace(R.id.main_home_fragment, getErrorFragment(), ErrorFragment.TAG).commit();
        }
    }

    private void showToast(int resourceId) {
        showToast(getString(resourceId));
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onMessageSelected(Mensagem mensagem) {
        assunto.setText(mensagem.assunto);
        corpo.setText(mensagem.corpo);
        data.setText(mensagem.dataMensagem);
    }
}
