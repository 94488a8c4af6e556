package com.welviro.dmi;

/**
 * Logging helpers that do nothing, plus formatting helpers for byte and int arrays.
 */
class DanaUtils
{
	/* toggle to show of hide logging */
	private static final boolean LOG_ENABLED = false;

	/* toggle to show of hide verbosses */
	private static final boolean VERBOSE = true;

	/* logging methods, all no-ops */
	static void v( Object... args )
	{
	}

	static void d( Object... args )
	{
	}

	static void i( Object... args )
	{
	}

	static void w( Object... args )
	{
	}

	static void e( Object... args )
	{
	}

	/* convenience methods */
	static String intArrayToHexString( int[] in )
	{
		StringBuilder sb = new StringBuilder();

		for( int b : in )
		{
			// Each value becomes two or more uppercase hex digits and a trailing space; an empty
			// array gives an empty string.
			sb.append( String.format( "%02X ", b ) );
		}
		return sb.toString();
	}

	static String byteArrayToHexString( byte[] in )
	{
		if( in == null )
		{
			return "null";
		}

		StringBuilder sb = new StringBuilder();

		for( byte b : in )
		{
			// A byte is formatted as its unsigned value, so -1 prints as "FF ".
			sb.append( String.format( "%02X ", b ) );
		}

		return sb.toString();
	}

	static String byteArrayToNumberString( byte[] in )
	{
		if( in == null )
		{
			return "null";
		}

		StringBuilder sb = new StringBuilder();

		for( byte b : in )
		{
			// Prints signed decimal values, each with a leading space, so -1 prints as " -1".
			sb.append( " " + b );
		}

		return sb.toString();
	}

	/* internal use methods */
	private static String concat( Object... args )
	{
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < args.length; i++ )
		{
			sb.append( args[ i ] + "" );
		}
		return sb.toString();
	}

	/* Parse a Hex string, or throw an exception */
	private static byte b( String hex )
	{
		// Parses with radix 16 and keeps the low 8 bits, so "1FF" gives the byte 0xFF; input that
		// is not hex throws NumberFormatException.
		return (byte) ( Integer.parseInt( hex, 16 ) & 0xFF );
	}
}
