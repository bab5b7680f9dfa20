/*
 * Callbacks from EPG; of these, EPG itself calls only onEventMove on each selection change and
 * onEventKeyEnter from currentEventKeyEnter.
 */
package se.kmdev.epg;

import se.kmdev.epg.model.EPGChannel;
import se.kmdev.epg.model.EPGEvent;

public interface EPGClickListener {

    void onChannelClicked(int channelIndex, EPGChannel channel);

    void onEventClicked(int channelIndex, int eventIndex, EPGEvent event);

    void onEventKeyEnter(EPGEvent event, int channelIndex);

    void onEventMove(EPGEvent event, int channelIndex);

    void onResetButtonClicked();
}
