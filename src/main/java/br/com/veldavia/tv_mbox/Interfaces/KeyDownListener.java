/*
 * Key-handling callbacks: a key code for EPG moves, and a channel to switch to.
 */
package br.com.veldavia.tv_mbox.Interfaces;

import se.kmdev.epg.model.EPGChannel;

public interface KeyDownListener {

    interface MoveEPG {
        void onEPGClick(int keyCode);
    }

    interface ChannelChange {
        void onChangeChannel(EPGChannel conteudo);
    }
}
