package com.allevan.android.goevent.goframework.sqlite;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;

import com.allevan.android.goevent.goframework.tag.ListTagFormatter;

/**
 * Loads a raw SQL query on the event database off the main thread. The query may hold a
 * ##SORT_ORDER## placeholder (replaced by sortOrder when given) and a ##TAG_FILTER## placeholder
 * (filled by the tag formatter, removed without one). A failed query delivers null. By default the
 * loader closes the cursors it delivered when they are replaced or the loader is reset; with
 * setAutocloseOnReset(false) the client closes them.
 */
public class GOSQLiteCursorLoader extends AsyncTaskLoader< Cursor >
{
	private static final String TAG = GOSQLiteCursorLoader.class.getSimpleName( );

	private final String query;
	private final String[] selectionArgs;
	private boolean autocloseOnReset;
	private Cursor cursor;

	public GOSQLiteCursorLoader( Context context, String query, String[] selectionArgs )
	{
		this( context, query, null, true, null, selectionArgs );
	}

	public GOSQLiteCursorLoader( Context context, String query, String sortOrder, String[] selectionArgs )
	{
		this( context, query, null, true, sortOrder, selectionArgs );
	}

	public GOSQLiteCursorLoader( Context context, String query, ListTagFormatter tagFormatter, boolean autocloseOnReset, String sortOrder, String[] selectionArgs )
	{
		super( context );
		String sql = GCSQLiteUtils.sqliteRequestsFormat( query, tagFormatter );
		// replace() substitutes every occurrence of ##SORT_ORDER##; with a null sortOrder the SQL
		// is used as the formatter returned it.
		this.query = sortOrder != null ? sql.replace( "##SORT_ORDER##", sortOrder ) : sql;
		this.selectionArgs = selectionArgs;
		this.autocloseOnReset = autocloseOnReset;
	}

	public void setAutocloseOnReset( boolean autocloseOnReset )
	{
		this.autocloseOnReset = autocloseOnReset;
	}

	@Override
	public Cursor loadInBackground( )
	{
		try
		{
			Cursor result = GOSQLiteProvider.getInstance( getContext( ) ).getDatabase( ).rawQuery( query, selectionArgs );
			// Runs the query here, off the main thread.
			result.getCount( );
			return result;
		}
		catch ( SQLException e )
		{
			Log.e( TAG, "Query failed: " + query, e );
			// Only SQLException is caught; null reaches the client as an ordinary result, and
			// closeIfAuto ignores it.
			return null;
		}
	}

	@Override
	public void deliverResult( Cursor result )
	{
		if ( isReset( ) )
		{
			// No client is attached after a reset, so the result is closed here when autoclose is
			// on.
			closeIfAuto( result );
			return;
		}
		Cursor old = cursor;
		cursor = result;
		if ( isStarted( ) )
		{
			super.deliverResult( result );
		}
		// The same cursor is delivered again by onStartLoading, so closing it here would hand the
		// client a closed cursor.
		if ( old != result )
		{
			closeIfAuto( old );
		}
	}

	@Override
	protected void onStartLoading( )
	{
		// An open cached cursor is handed over at once; a new load follows only if content changed
		// or there is none.
		if ( cursor != null && !cursor.isClosed( ) )
		{
			deliverResult( cursor );
		}
		if ( takeContentChanged( ) || cursor == null || cursor.isClosed( ) )
		{
			forceLoad( );
		}
	}

	@Override
	protected void onStopLoading( )
	{
		// A load cancelled here ends in onCanceled, which closes its cursor.
		cancelLoad( );
	}

	@Override
	public void onCanceled( Cursor result )
	{
		if ( result != null )
		{
			// A cancelled result was never delivered, so it is closed whatever the autoclose
			// setting.
			result.close( );
		}
	}

	@Override
	protected void onReset( )
	{
		super.onReset( );
		onStopLoading( );
		// With autoclose off, the client has to close this cursor itself.
		closeIfAuto( cursor );
		cursor = null;
	}

	private void closeIfAuto( Cursor c )
	{
		if ( autocloseOnReset && c != null )
		{
			c.close( );
		}
	}
}
