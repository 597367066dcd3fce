/*
 * Appends the text of one column of the cursor's current row to a builder, as a CursorFormatter.
 */
package com.allevan.android.goevent.goframework.format;

import android.content.Context;
import android.database.Cursor;

import com.allevan.android.goevent.gcframework.sqlite.GCCursor;

/**
 * The text of one column.
 */
public class CursorSimpleStringFormatter implements CursorFormatter
{
	private final String column;

	public CursorSimpleStringFormatter( String column )
	{
		this.column = column;
	}

	@Override
	public StringBuilder set( Context context, StringBuilder builder, Cursor cursor )
	{
		String value = GCCursor.getString( cursor, column );
		// A null value appends nothing, rather than the word "null" that StringBuilder.append
		// would add.
		return value != null ? builder.append( value ) : builder;
	}
}
