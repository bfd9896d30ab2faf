/**
 * Logging hooks that take messages, values and pairs and discard them.
 */
public class GameLog
{
	static void logError( Exception e ) { }
	static void logMessage( String s ) { }
	static void logValue( String s, long l ) { }
	static void logPair( String s, String s1 ) { }
}
