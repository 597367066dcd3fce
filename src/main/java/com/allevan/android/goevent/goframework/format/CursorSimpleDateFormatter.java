/*
 * Appends one cursor column, read as text and parsed as an SQLite date or time, to a builder in
 * the chosen display format, as one CursorFormatter.
 */
package com.allevan.android.goevent.goframework.format;

import android.content.Context;
import android.database.Cursor;

import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;

import java.util.Date;

/**
 * A date column ("yyyy-MM-dd", kind DATE) or time column ("HH:mm[:ss]", kind TIME) shown in a
 * GCDateUtils format.
 */
public class CursorSimpleDateFormatter implements CursorFormatter
{
	public static final int DATE = 0;
	public static final int TIME = 1;

	private final String column;
	private final GCDateUtils.DateFormat format;
	private final int kind;

	public CursorSimpleDateFormatter( String column, GCDateUtils.DateFormat format, int kind )
	{
		this.column = column;
		this.format = format;
		this.kind = kind;
	}

	@Override
	public StringBuilder set( Context context, StringBuilder builder, Cursor cursor )
	{
		String value = GCCursor.getString( cursor, column );
		// Any kind other than TIME is parsed as a date, not only DATE.
		Date date = kind == TIME ? GCSQLiteUtils.timeFromSQLiteDate( value ) : GCSQLiteUtils.dateFromSQLiteDate( value );
		// When parsing gives null, nothing is appended. The same builder comes back either way, so
		// formatters can be chained.
		return date != null ? builder.append( GCDateUtils.formatDate( context, format, date ) ) : builder;
	}
}
