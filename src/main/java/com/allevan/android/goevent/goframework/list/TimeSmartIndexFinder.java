package com.allevan.android.goevent.goframework.list;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Finds the row of a cursor whose start (a "yyyy-MM-dd" date column plus a "HH:mm[:ss]" time
 * column) is nearest to a given time, so a list can open on it. -2: no usable cursor; -1: no row
 * has a start.
 */
public class TimeSmartIndexFinder
{
	private final int preferredPosition;

	public TimeSmartIndexFinder( Cursor cursor, String dateColumn, String timeColumn, Date now )
	{
		preferredPosition = find( cursor, dateColumn, timeColumn, now );
	}

	public int getPreferredPosition( )
	{
		return preferredPosition;
	}

	private static int find( Cursor cursor, String dateColumn, String timeColumn, Date now )
	{
		if ( cursor == null || cursor.isClosed( ) )
		{
			return -2;
		}
		// Locale.US keeps the parsing of digits apart from the device locale. Seconds are cut off
		// below, so "HH:mm" is enough.
		SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm", Locale.US );
		int dateIndex = cursor.getColumnIndex( dateColumn );
		int timeIndex = cursor.getColumnIndex( timeColumn );
		// The caller's cursor position is put back after the scan.
		int savedPosition = cursor.getPosition( );
		int best = -1;
		long bestDistance = Long.MAX_VALUE;
		cursor.moveToPosition( -1 );
		// A missing column (index -1) skips the scan, so the result stays -1.
		while ( dateIndex >= 0 && timeIndex >= 0 && cursor.moveToNext( ) )
		{
			String date = cursor.getString( dateIndex );
			String time = cursor.getString( timeIndex );
			// A time shorter than "HH:mm" cannot be cut to five characters, so its row is skipped.
			if ( date == null || time == null || time.length( ) < 5 )
			{
				continue;
			}
			try
			{
				// Distance counts the same on either side of now: a start 10 minutes ago (600000
				// ms) beats one 20 minutes ahead (1200000 ms).
				long distance = Math.abs( format.parse( date + " " + time.substring( 0, 5 ) ).getTime( ) - now.getTime( ) );
				// Strict <: on equal distances the first row wins.
				if ( distance < bestDistance )
				{
					bestDistance = distance;
					best = cursor.getPosition( );
				}
			}
			catch ( ParseException e )
			{
				// A row with an unreadable start is skipped.
			}
		}
		cursor.moveToPosition( savedPosition );
		return best;
	}
}
