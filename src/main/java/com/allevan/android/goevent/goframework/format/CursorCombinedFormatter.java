/*
 * Turns each part into a CursorFormatter, treating any other part as a column name for
 * CursorSimpleStringFormatter. set then appends the parts in order, joining only those that
 * produce text.
 */
package com.allevan.android.goevent.goframework.format;

import android.content.Context;
import android.database.Cursor;

/**
 * Several parts joined with " - ", skipping empty ones. A part is a CursorFormatter or a column name.
 */
public class CursorCombinedFormatter implements CursorFormatter
{
	private static final String SEPARATOR = " - ";

	private final CursorFormatter[] parts;

	public CursorCombinedFormatter( Object[] parts )
	{
		this.parts = new CursorFormatter[parts.length];
		for ( int i = 0; i < parts.length; i++ )
		{
			// A part that is neither a formatter nor a String throws ClassCastException here.
			this.parts[i] = parts[i] instanceof CursorFormatter ? (CursorFormatter) parts[i] : new CursorSimpleStringFormatter( (String) parts[i] );
		}
	}

	@Override
	public StringBuilder set( Context context, StringBuilder builder, Cursor cursor )
	{
		// Text already in the builder before this call never triggers a leading separator.
		int start = builder.length( );
		for ( CursorFormatter part : parts )
		{
			int before = builder.length( );
			if ( before > start )
			{
				builder.append( SEPARATOR );
			}
			int afterSeparator = builder.length( );
			part.set( context, builder, cursor );
			if ( builder.length( ) == afterSeparator )
			{
				// Undoes the separator of an empty part. For example, parts giving "Paris", "" and
				// "Jazz" end as "Paris - Jazz".
				builder.setLength( before );
			}
		}
		return builder;
	}
}
