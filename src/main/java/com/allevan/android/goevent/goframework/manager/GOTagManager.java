package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.database.Cursor;

import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The schedule's tags (filters), read from the Tags table of the event database. A tag belongs to a
 * type (GOUtils.BaseType of the objects it labels); venue tags (type 4) come as VenueTag.
 */
public class GOTagManager
{
	/**
	 * type is bound as text. The column's integer affinity makes SQLite compare it as a number.
	 */
	private static final String TAGS_QUERY = "SELECT _id, text, image_suffix, color FROM Tags WHERE type = ?";

	private static GOTagManager instance;

	private final Context context;

	private GOTagManager( Context context )
	{
		this.context = context;
	}

	public static synchronized GOTagManager from( Context context )
	{
		Context application = context.getApplicationContext( );
		// A different application context makes a new instance, so reads never go through an
		// earlier context.
		if ( instance == null || instance.context != application )
		{
			instance = new GOTagManager( application );
		}
		return instance;
	}

	/**
	 * The tag of that type and id, or null when there is none.
	 */
	public Tag getTag( int type, int id )
	{
		// The id is added to the type filter, so an id of another type gives null.
		List< Tag > tags = readTags( type, TAGS_QUERY + " AND _id = ?", String.valueOf( type ), String.valueOf( id ) );
		return tags.isEmpty( ) ? null : tags.get( 0 );
	}

	/**
	 * Every tag of that type, by text.
	 */
	public List< Tag > getTags( int type )
	{
		// COLLATE LOCALIZED is Android's collation for the device locale, so accented texts sort
		// as that language does.
		return readTags( type, TAGS_QUERY + " ORDER BY text COLLATE LOCALIZED ASC", String.valueOf( type ) );
	}

	private List< Tag > readTags( int type, String query, String... args )
	{
		List< Tag > tags = new ArrayList<>( );
		Cursor cursor = GOSQLiteProvider.getInstance( context ).getDatabase( ).rawQuery( query, args );
		try
		{
			while ( cursor.moveToNext( ) )
			{
				int id = cursor.getInt( 0 );
				String text = cursor.getString( 1 );
				String imageSuffix = cursor.getString( 2 );
				String color = cursor.getString( 3 );
				// The requested type picks the class, so every row of a venue query becomes a
				// VenueTag.
				tags.add( type == GOUtils.BaseType.VENUE ? new VenueTag( id, color, text, imageSuffix ) : new Tag( id, color, text, imageSuffix ) );
			}
		}
		finally
		{
			// Closed in finally, so a failing read does not leak the cursor.
			cursor.close( );
		}
		return tags;
	}

	/**
	 * A tag: id, colour ("#RRGGBB", may be empty or null), text and icon image suffix (may be null).
	 * Serializable because tags travel inside filter lists in intents.
	 */
	public static class Tag implements Serializable
	{
		private final int id;
		private final String color;
		private final String text;
		public final String imageSuffix;

		public Tag( int id, String color, String text, String imageSuffix )
		{
			this.id = id;
			this.color = color;
			this.text = text;
			this.imageSuffix = imageSuffix;
		}

		public int getId( )
		{
			return id;
		}

		public String getText( )
		{
			return text;
		}

		public String getColor( )
		{
			return color;
		}

		/**
		 * The classes must match exactly, so a Tag and a VenueTag with the same id are not equal.
		 */
		@Override
		public boolean equals( Object o )
		{
			// Tags are read anew and travel through intents, so the same tag is often another instance.
			return o != null && o.getClass( ) == getClass( ) && ( (Tag) o ).id == id;
		}

		/**
		 * Matches equals: equal ids give equal hashes.
		 */
		@Override
		public int hashCode( )
		{
			return id;
		}
	}

	/**
	 * A venue tag: its imageSuffix names the icon drawn for the venues it labels.
	 */
	public static class VenueTag extends Tag
	{
		public VenueTag( int id, String color, String text, String imageSuffix )
		{
			super( id, color, text, imageSuffix );
		}
	}
}
