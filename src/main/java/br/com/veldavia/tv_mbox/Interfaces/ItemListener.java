/*
 * Listener types for lists. Item clicks and focus report the item with its row and its position in
 * the row; category events report only the category; message and preview events pass their model
 * object.
 */
package br.com.veldavia.tv_mbox.Interfaces;

import android.view.View;

import br.com.veldavia.tv_mbox.model.Mensagem;
import br.com.veldavia.tv_mbox.model.Preview;

public interface ItemListener {

    interface ItemClicked<T> {
        void onItemClicked(View view, T item, int rowPosition, int position);
    }

    interface ItemSelected<T> {
        void onItemSelected(View view, T item, int rowPosition, int position);
    }

    interface CategorySelected<T> {
        void onCategorySelected(View view, T categoria);
    }

    interface CategoryClicked<T> {
        void onCategoryClicked(View view, T categoria);
    }

    interface MessageSelected {
        void onMessageSelected(Mensagem mensagem);
    }

    interface PreviewSelected {
        void onPreviewSelected(Preview preview);
    }

    interface PreviewClicked {
        void onPreviewClicked(Preview preview);
    }
}
