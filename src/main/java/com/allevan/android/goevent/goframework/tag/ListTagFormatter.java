package com.allevan.android.goevent.goframework.tag;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The tag side of a schedule list: the tags a user can pick from, the one picked, the SQL that fills a
 * query's ##TAG_FILTER## placeholder (GCSQLiteUtils.sqliteRequestsFormat) and a row's tag colour.
 * Objects carry their tags as comma-separated ids in the tags column of their table; rows carry them in
 * a "Tags" column and their tag type in a "TagType" column.
 */
public abstract class ListTagFormatter
{
	public interface OnTagFormatterListener
	{
		void onTagFormatterInitialized( ListTagFormatter tagFormatter );
	}

	protected final int tagType;
	private final int mainSelectorTextId;
	private final List< GOTagManager.Tag > tagList = new ArrayList<>( );
	private GOTagManager.Tag currentTag;

	/**
	 * tagType: the GOUtils.BaseType the rows' tags belong to (1 for shows); mainSelectorTextId: the text
	 * shown while no tag is picked.
	 */
	protected ListTagFormatter( int tagType, int mainSelectorTextId )
	{
		this.tagType = tagType;
		this.mainSelectorTextId = mainSelectorTextId;
	}

	public List< GOTagManager.Tag > getTagList( )
	{
		return tagList;
	}

	public GOTagManager.Tag getCurrentTag( )
	{
		return currentTag;
	}

	public void setCurrentTag( GOTagManager.Tag tag )
	{
		currentTag = tag;
	}

	public String getMainSelectorText( Context context )
	{
		return GOTextManager.from( context ).getString( mainSelectorTextId );
	}

	/**
	 * The condition this formatter puts on rows, " AND (...)", or "" for none. Here: the picked tag (a
	 * picked entry with a negative id is not a tag and filters nothing).
	 */
	public String getSQLFilter( )
	{
		// For tag 12 on shows this gives " AND ((',' || ShowsExtended.tags || ',') LIKE
		// '%,12,%')".
		return currentTag != null && currentTag.getId( ) >= 0 ? " AND " + hasAnyTag( new int[] { currentTag.getId( ) } ) : "";
	}

	/**
	 * The colour of the row's first tag that has one, the picked tag first; 0 when none.
	 */
	public int getTagColorForCurrentItem( Context context, Cursor cursor )
	{
		String tags = GCCursor.getString( cursor, "Tags" );
		if ( TextUtils.isEmpty( tags ) )
		{
			return 0;
		}
		// Spaces are dropped so "3, 12" yields "3" and "12". The copy is needed because
		// Arrays.asList is fixed-size and the add below would throw.
		List< String > ids = new ArrayList<>( Arrays.asList( tags.replace( " ", "" ).split( "," ) ) );
		if ( currentTag != null && ids.contains( String.valueOf( currentTag.getId( ) ) ) )
		{
			// The picked tag goes to the front, so its colour wins. The duplicate left further on
			// is never reached once a colour is found.
			ids.add( 0, String.valueOf( currentTag.getId( ) ) );
		}
		int type = GCCursor.getInt( cursor, "TagType" );
		for ( String id : ids )
		{
			// Every id must be an integer; parseInt throws otherwise.
			GOTagManager.Tag tag = GOTagManager.from( context ).getTag( type, Integer.parseInt( id ) );
			if ( tag != null && !TextUtils.isEmpty( tag.getColor( ) ) )
			{
				// parseColor throws IllegalArgumentException on a colour string it does not know.
				return Color.parseColor( tag.getColor( ) );
			}
		}
		return 0;
	}

	/**
	 * SQL true for rows whose object has at least one of the tags.
	 */
	protected String hasAnyTag( int[] tagIds )
	{
		StringBuilder sql = new StringBuilder( "(" );
		for ( int i = 0; i < tagIds.length; i++ )
		{
			// Wrapping the column in commas matches whole ids only: ",12,3," is LIKE '%,3,%' but
			// not LIKE '%,2,%'. Locale.US keeps the digits ASCII, and %% is a literal percent sign
			// in the format.
			sql.append( i > 0 ? " OR " : "" ).append( String.format( Locale.US, "(',' || %s || ',') LIKE '%%,%d,%%'", getTagsColumn( ), tagIds[i] ) );
		}
		// An empty array gives "(0)", which no row satisfies.
		return sql.append( tagIds.length == 0 ? "0)" : ")" ).toString( );
	}

	/**
	 * The column holding the tags of the rows' objects, by tag type.
	 */
	protected String getTagsColumn( )
	{
		// Any other type, the -1 of the basic formatter included, falls back to the shows column.
		switch ( tagType )
		{
			case GOUtils.BaseType.EVENT:
				return "Events.tags";
			case GOUtils.BaseType.ARTIST:
				return "Artists.tags";
			case GOUtils.BaseType.VENUE:
				return "Venues.tags";
			default:
				return "ShowsExtended.tags";
		}
	}
}
