/*
 * Shows one message's subject and body in a notification layout. The mensagem field must be set
 * before the view is created, because onCreateView reads it only once and later changes to it are
 * not shown. The fragment has no behaviour beyond this.
 */
package br.com.veldavia.tv_mbox.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.veldavia.tv_mbox.R;
import br.com.veldavia.tv_mbox.model.Mensagem;

public class NotificationFragment extends Fragment {

    public static String TAG =  "NotificationFragment";
    public Mensagem mensagem;
    TextView message_assunto;
    TextView message_corpo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.message_notification, container, false);
        message_assunto = root.findViewById(R.id.message_assunto);
        message_corpo = root.findViewById(R.id.message_corpo);
        message_assunto.setText(mensagem.assunto);
        message_corpo.setText(mensagem.corpo);

        return root;

    }

}
