/*
 * Loads a block of text lines from a stream and splits it into lines, returning an empty string
 * for an index out of range. computeBreaks wraps a string to a pixel width using GameCanvas.font.
 * It returns the number of lines at index 0 followed by each line's length in characters.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class TextLines
{
	public int lineCount;
	private String[] lines;
	private static String punctuation = ".,;。，；？！?!、)]}>）\'`”";

	// 把多个lines装在一个字符串里，还要存序号
	public TextLines( DataInputStream in ) throws IOException
	{
		this.lineCount = in.readUnsignedShort();

		GameLog.logValue( "lines", this.lineCount );

		short[] lineend = new short[ this.lineCount + 1 ];

		// The per-line lengths add up to end offsets. For example, lengths 3 and 5 give 0, 3, 8
		// and so the lines [0,3) and [3,8). Offsets count decoded characters, not bytes, and each
		// line holds at most 255.
		for( int i = 1; i <= this.lineCount; i++ ) lineend[ i ] = ( short ) ( lineend[ i - 1 ] + in.readUnsignedByte() );

		int len = in.readInt();
		byte[] temp = new byte[ len ];

		in.readFully( temp, 0, len );
		String te = new String( temp, 0, len, "UTF-8" );
		this.lines = new String[ this.lineCount ];

		for( int i = 0; i < this.lineCount; i++ )
			this.lines[ i ] = te.substring( lineend[ i ], lineend[ i + 1 ] );

		lineend = null;
		te = null;
		temp = null;
		GameLog.logPair( "Load", "Text File End, Lines = " + this.lineCount );
		System.gc();
	}

	public String getLine( int i )
	{
		if ( i < 0 || i >= this.lineCount ) return "";
		return this.lines[ i ];
	}

	/**
	 * Each line starts at itemWidth characters, which are never measured. It grows one character
	 * at a time while the next longer substring fits within width. For example, with itemWidth 4,
	 * if 7 characters are too wide but 6 fit, the line ends at 6. itemWidth must be above zero.
	 */
	public static byte[] computeBreaks( String s, int width, int itemWidth )
	{
		int textLength = s.length();
		int lineLengthMax = itemWidth; // 行的最大长度
		int lastBreak = 0; // 上个终止位置
		int numBreaks = 0; // 记录分行数

		byte[] breaks = new byte[ ( textLength / itemWidth + 2 ) ]; // 用来存储分行的lineLength

		int lineCountMax = lineLengthMax + 1;

		// loop until we've come to the end of the string
		while( true )
		{
			// The loop measures only while more text remains than the current length, so the
			// length+1 substring stays inside the string; the leftover text becomes the last line
			// without being measured.
			if ( textLength > lastBreak + lineLengthMax )
			{
				if( GameCanvas.font.substringWidth( s, lastBreak, ( lineCountMax ) ) > width )
				{
					numBreaks++;
					breaks[ numBreaks ] = ( byte ) lineLengthMax;
					lastBreak += lineLengthMax;
					lineLengthMax = itemWidth;
					lineCountMax = lineLengthMax + 1;
				}
				else
				{
					lineLengthMax++;
					lineCountMax = lineLengthMax + 1;
				}
			}
			else
			{
				numBreaks++;
				break;
			}
		}

		// Lengths are stored as bytes, so a line longer than 127 characters wraps to a negative
		// value.
		breaks[ numBreaks ] = ( byte ) ( textLength - lastBreak );
		breaks[ 0 ] = ( byte ) numBreaks;

		return breaks;
	}
}
