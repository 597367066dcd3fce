package com.allevan.android.goevent.goframework.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.goframework.format.CursorFormatter;
import com.allevan.android.goevent.goframework.format.CursorSimpleStringFormatter;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;

import java.util.TreeSet;

/**
 * Shows a cursor's rows as GOListViewCells: title and subtitle from formatters (the "Title" and
 * "Subtitle" columns by default) and, when the rows have "ObjectType" and "PhotoSuffix" columns, the
 * object's thumbnail (object id from getImageColumnId()). Item ids come from the section column. Rows
 * can be hidden one by one (ignorePositionInAdapter) until the next cursor arrives.
 */
public class GOSimpleCursorAdapter extends BaseAdapter
{
	private final Context context;
	private final String sectionColumn;
	private final GOListViewCell.CellSize cellSize;
	/**
	 * These are cursor positions, and they must stay ascending, which cursorPosition relies on.
	 */
	private final TreeSet< Integer > ignoredCursorPositions = new TreeSet<>( );
	private Cursor cursor;
	private CursorFormatter titleFormatter = new CursorSimpleStringFormatter( "Title" );
	private CursorFormatter subtitleFormatter = new CursorSimpleStringFormatter( "Subtitle" );

	public GOSimpleCursorAdapter( Context context, Cursor cursor, String sectionColumn, GOListViewCell.CellSize cellSize )
	{
		this.context = context;
		this.cursor = cursor;
		this.sectionColumn = sectionColumn;
		this.cellSize = cellSize;
	}

	public Cursor getCursor( )
	{
		return cursor;
	}

	/**
	 * Shows the new cursor and closes the previous one.
	 */
	public void changeCursor( Cursor newCursor )
	{
		if ( newCursor == cursor )
		{
			// The same cursor is kept open and its hidden rows stay hidden.
			return;
		}
		if ( cursor != null )
		{
			cursor.close( );
		}
		cursor = newCursor;
		// Hidden positions belonged to the old cursor.
		ignoredCursorPositions.clear( );
		notifyDataSetChanged( );
	}

	public CursorFormatter getTitleFormatter( )
	{
		return titleFormatter;
	}

	public void setTitleFormatter( CursorFormatter titleFormatter )
	{
		this.titleFormatter = titleFormatter;
	}

	public void setSubtitleFormatter( CursorFormatter subtitleFormatter )
	{
		this.subtitleFormatter = subtitleFormatter;
	}

	/**
	 * Hides the row now at this position.
	 */
	public void ignorePositionInAdapter( int position )
	{
		// The adapter position is turned into a cursor position now, so later hides do not shift
		// earlier ones.
		ignoredCursorPositions.add( cursorPosition( position ) );
	}

	@Override
	public int getCount( )
	{
		// Hidden rows are subtracted, so getCount is the number of visible rows. A closed cursor
		// counts as empty.
		return cursor == null || cursor.isClosed( ) ? 0 : cursor.getCount( ) - ignoredCursorPositions.size( );
	}

	/**
	 * The cursor, moved to the row at this position.
	 */
	@Override
	public Object getItem( int position )
	{
		// This moves the one shared cursor; read it before the next getItem call.
		cursor.moveToPosition( cursorPosition( position ) );
		return cursor;
	}

	@Override
	public long getItemId( int position )
	{
		getItem( position );
		// Without the section column the id is the position, which changes when rows are hidden.
		return cursor.getColumnIndex( sectionColumn ) >= 0 ? GCCursor.getInt( cursor, sectionColumn ) : position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		// convertView must be a cell this adapter made; any other view fails the cast.
		GOListViewCell cell = (GOListViewCell) convertView;
		if ( cell == null )
		{
			cell = instanciateView( context );
			// The size is set only on new cells; recycled ones keep it.
			cell.setSize( cellSize );
		}
		getItem( position );
		cell.setTitle( titleFormatter.set( context, new StringBuilder( ), cursor ) );
		cell.setSubtitle( subtitleFormatter.set( context, new StringBuilder( ), cursor ) );
		// Both columns are needed; rows without them show no image frame.
		boolean hasImage = cursor.getColumnIndex( "PhotoSuffix" ) >= 0 && cursor.getColumnIndex( "ObjectType" ) >= 0;
		cell.setImageVisible( hasImage );
		if ( hasImage )
		{
			GOImageManager.from( context ).setThumbnailImage( cell.getImageView( ),
					GCCursor.getInt( cursor, "ObjectType" ),
					GCCursor.getInt( cursor, getImageColumnId( ) ),
					GCCursor.getString( cursor, "PhotoSuffix" ) );
		}
		return cell;
	}

	protected GOListViewCell instanciateView( Context context )
	{
		return new GOListViewCell( context );
	}

	/**
	 * The column holding the id of the object whose thumbnail a row shows.
	 */
	protected String getImageColumnId( )
	{
		return "Id";
	}

	private int cursorPosition( int position )
	{
		// Ignored positions must be visited in ascending order so each shift can pass later ones.
		// With {1,3}, position 2 goes to 3 past 1, then to 4 past 3.
		for ( int ignored : ignoredCursorPositions )
		{
			if ( ignored <= position )
			{
				position++;
			}
		}
		return position;
	}
}
