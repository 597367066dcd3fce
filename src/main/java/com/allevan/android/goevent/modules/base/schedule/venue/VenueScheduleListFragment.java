package com.allevan.android.goevent.modules.base.schedule.venue;

import android.os.Bundle;

import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.detail.GODetailFragment;

/**
 * The shows of the venue given by the VENUE_ID argument, under the venue's header; a show opens the
 * detail of its artist or event.
 */
public class VenueScheduleListFragment extends GODetailFragment
{
	public static final String EXTRA_VENUE_ID = "com.allevan.android.goevent.extra.VENUE_ID";

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		type = GOUtils.BaseType.VENUE;
		// -1 without the argument, but getArguments() must not be null, so the fragment needs
		// arguments set.
		id = getArguments( ).getInt( EXTRA_VENUE_ID, -1 );
	}
}
