/*
 * Hands out one lazily created instance per overlay fragment, held in static fields, so every
 * caller gets the same object and can test or toggle it. The blocked-content fragment is the
 * exception, because it comes from that class's own getInstance. fragmentoEstaVisivel checks
 * several of these fragments at once.
 */
package br.com.veldavia.tv_mbox.controllers;

import androidx.fragment.app.Fragment;

import br.com.veldavia.tv_mbox.fragments.BlockedContentFragment;
import br.com.veldavia.tv_mbox.fragments.ChannelInfoFragment;
import br.com.veldavia.tv_mbox.fragments.ChannelListFragment;
import br.com.veldavia.tv_mbox.fragments.EPGFragment;
import br.com.veldavia.tv_mbox.fragments.ErroLimiteTelaFragment;
import br.com.veldavia.tv_mbox.fragments.ErrorFragment;
import br.com.veldavia.tv_mbox.fragments.NotificationFragment;
import br.com.veldavia.tv_mbox.fragments.PreviewsFragment;
import br.com.veldavia.tv_mbox.fragments.RecordedEventsFragment;

/** One shared instance of each overlay, created on first use, so isVisible tests the one shown. */
public class FragmentsControl {

    /**
     * Static, so the same instance is returned for the life of the process once created.
     */
    private static ErrorFragment errorFragment;
    private static ChannelInfoFragment channelInfoFragment;
    private static ChannelListFragment channelListFragment;
    private static EPGFragment epgFragment;
    private static ErroLimiteTelaFragment limiteTelaFragment;
    private static NotificationFragment notificationFragment;
    private static PreviewsFragment previewsFragment;
    private static RecordedEventsFragment recordedEventsFragment;

    public static ErrorFragment getErrorFragment() {
        if (errorFragment == null) errorFragment = new ErrorFragment();
        return errorFragment;
    }

    public static BlockedContentFragment getBlockedContentFragment() {
        // Leaves the single-instance rule to BlockedContentFragment itself.
        return BlockedContentFragment.getInstance();
    }

    public static ChannelInfoFragment getChannelInfoFragment() {
        if (channelInfoFragment == null) channelInfoFragment = new ChannelInfoFragment();
        return channelInfoFragment;
    }

    public static ChannelListFragment getChannelListFragment() {
        if (channelListFragment == null) channelListFragment = new ChannelListFragment();
        return channelListFragment;
    }

    public static EPGFragment getEPGFragment() {
        if (epgFragment == null) epgFragment = new EPGFragment();
        return epgFragment;
    }

    public static ErroLimiteTelaFragment getLimiteTelaFragment() {
        if (limiteTelaFragment == null) limiteTelaFragment = new ErroLimiteTelaFragment();
        return limiteTelaFragment;
    }

    public static NotificationFragment getNotificationFragment() {
        if (notificationFragment == null) notificationFragment = new NotificationFragment();
        return notificationFragment;
    }

    public static PreviewsFragment getPreviewsFragment() {
        if (previewsFragment == null) previewsFragment = new PreviewsFragment();
        return previewsFragment;
    }

    public static RecordedEventsFragment getRecordedEventsFragment() {
        if (recordedEventsFragment == null) recordedEventsFragment = new RecordedEventsFragment();
        return recordedEventsFragment;
    }

    /** True when any of the fragments is visible. */
    public static boolean fragmentoEstaVisivel(Fragment... fragments) {
        // For example, fragmentoEstaVisivel(getEPGFragment(), getChannelListFragment()) is true
        // when either one is visible. It returns at the first visible fragment, and returns false
        // when called with no arguments.
        for (Fragment fragment : fragments) {
            if (fragment.isVisible()) return true;
        }
        return false;
    }
}
