package com.allevan.android.goevent.modules.base.discover.models;

import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.modules.base.discover.DiscoverAdapter;

import java.util.Date;

/**
 * A Discover cell: an event, an artist or a show of one.
 */
public class CellModel extends Model {

    /** Id and object type (GOUtils.BaseType) of the event or artist. */
    public int id;
    public int type;
    public String photoSuffix;
    public String title;
    public String subtitle;
    /** GOSchedulePeriod value: Before for an ended show, During for a show on air, After otherwise. */
    public int onAir;
    /** Day and start of a show (During only). */
    public Date startDate;
    public Date startDateTime;
    public int tagColor;
    /** First audio link and its type; null without one. */
    public String audioUrl;
    public GOAudioConstants.AudioType audioType;
    /** Play button: 0 stopped, 1 playing, 2 loading, 3 error. */
    public int playerButtonStatus;

    /**
     * Every cell reports CELL_TYPE whatever its kind, so events, artists and shows all bind
     * through the same holder.
     */
    @Override
    public int getModelType() {
        return DiscoverAdapter.CELL_TYPE;
    }
}
