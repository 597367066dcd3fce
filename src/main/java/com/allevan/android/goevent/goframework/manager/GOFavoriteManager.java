/*
 * Reads the favourite set from preferences on every query and writes it through an Editor that
 * works on a copy. A commit stores the whole set, reports each change to metrics and then notifies
 * listeners. The shared instance is tied to the application context.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.allevan.android.goevent.goframework.util.GOUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's favourite events, artists and shows. They are kept in the "goevent" preferences under
 * GOUtils.getFavoriteKey() as one set of "<type name>_<id>" entries (names from GOUtils.Name), so they
 * survive restarts. Listeners are told after each commit that changed the set.
 */
public class GOFavoriteManager
{
	public interface FavoriteListener
	{
		void onFavoriteChanged( boolean isFavorite );
	}

	private static GOFavoriteManager instance;

	private final Context context;
	private final SharedPreferences prefs;
	private final List< FavoriteListener > listeners = new ArrayList<>( );

	GOFavoriteManager( Context context )
	{
		this.context = context;
		this.prefs = context.getSharedPreferences( GOUtils.SHARED_PREFS, Context.MODE_PRIVATE );
	}

	public static synchronized GOFavoriteManager from( Context context )
	{
		Context application = context.getApplicationContext( );
		// A new instance is made when the application context differs. Listeners registered on the
		// old instance stay with it and are not told of later changes.
		if ( instance == null || instance.context != application )
		{
			instance = new GOFavoriteManager( application );
		}
		return instance;
	}

	public Set< String > getArtists( )
	{
		return getIds( GOUtils.BaseType.ARTIST );
	}

	public Set< String > getEvents( )
	{
		return getIds( GOUtils.BaseType.EVENT );
	}

	public Set< String > getShows( )
	{
		return getIds( GOUtils.BaseType.SHOW );
	}

	/**
	 * Matches one exact entry, e.g. the type's name, "_" and 12 for id 12.
	 */
	public boolean isFavorite( int type, int id )
	{
		return entries( ).contains( entry( type, id ) );
	}

	public Editor edit( )
	{
		return new Editor( );
	}

	public void addFavoriteListener( FavoriteListener listener )
	{
		if ( !listeners.contains( listener ) )
		{
			listeners.add( listener );
		}
	}

	public void removeFavoriteListener( FavoriteListener listener )
	{
		listeners.remove( listener );
	}

	private Set< String > entries( )
	{
		// An absent key yields an empty set, so every query on fresh preferences returns nothing.
		// The set from getStringSet must not be modified, which is why Editor copies it.
		return prefs.getStringSet( GOUtils.getFavoriteKey( ), Collections.< String >emptySet( ) );
	}

	private Set< String > getIds( int type )
	{
		String prefix = prefix( type );
		// LinkedHashSet keeps the iteration order of the stored set; the ids stay strings.
		Set< String > ids = new LinkedHashSet<>( );
		for ( String entry : entries( ) )
		{
			// The trailing underscore in the prefix stops a type from matching another type whose
			// name merely begins with the same letters.
			if ( entry.startsWith( prefix ) )
			{
				ids.add( entry.substring( prefix.length( ) ) );
			}
		}
		return ids;
	}

	private static String prefix( int type )
	{
		return GOUtils.getNameForType( type ) + "_";
	}

	private static String entry( int type, int id )
	{
		return prefix( type ) + id;
	}

	/**
	 * Collects additions and removals; commit() stores them, sends one metrics event per change
	 * (labelled with the object's title) and tells the listeners whether the last change was an addition.
	 */
	public class Editor
	{
		/**
		 * The copy is taken when the Editor is made. Since commit stores the whole set, a commit
		 * by another Editor made in between is overwritten.
		 */
		private final Set< String > entries = new HashSet<>( entries( ) );
		private final List< String[] > changes = new ArrayList<>( );

		public Editor addBaseObject( String title, int type, int id )
		{
			// Adding an entry already present records no change, so it sends no metrics event and
			// does not count as the last change.
			if ( entries.add( entry( type, id ) ) )
			{
				changes.add( new String[] { "add", GOUtils.getNameForType( type ) + "/" + title } );
			}
			return this;
		}

		public Editor removeBaseObject( String title, int type, int id )
		{
			if ( entries.remove( entry( type, id ) ) )
			{
				changes.add( new String[] { "remove", GOUtils.getNameForType( type ) + "/" + title } );
			}
			return this;
		}

		public void commit( )
		{
			// With no real change nothing is written and no listener is told.
			if ( changes.isEmpty( ) )
			{
				return;
			}
			prefs.edit( ).putStringSet( GOUtils.getFavoriteKey( ), entries ).commit( );
			for ( String[] change : changes )
			{
				GOMetricsManager.from( context ).sendEvent( "favorites", change[0], change[1], null );
			}
			// Only the last change decides: an add followed by a remove reports false.
			boolean added = "add".equals( changes.get( changes.size( ) - 1 )[0] );
			// Cleared so that a second commit of the same editor does nothing.
			changes.clear( );
			// Iterates over a copy so a listener may add or remove listeners while being told.
			for ( FavoriteListener listener : new ArrayList<>( listeners ) )
			{
				listener.onFavoriteChanged( added );
			}
		}
	}
}
