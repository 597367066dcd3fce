package com.allevan.android.goevent.goframework.sqlite;

/**
 * Values the schedule queries compute for their rows.
 */
public final class SQLiteColumns
{
	public static final class Venue
	{
		/**
		 * What tapping a venue opens: its detail screen, its schedule list, or nothing.
		 */
		public enum DetailType
		{
			/**
			 * getType() is the int a query row carries; -1 marks a venue that opens nothing.
			 */
			DETAIL( 0 ), SCHEDULE( 1 ), NONE( -1 );

			private final int type;

			DetailType( int type )
			{
				this.type = type;
			}

			public int getType( )
			{
				return type;
			}
		}
	}
}
