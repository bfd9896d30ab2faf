/*
 * Reads an image pack resource. The pack starts with a one-byte entry count and one int offset per
 * entry, followed by the entry data. The constructor reads the offset table, and loadData copies
 * the data of the first bufferedEntryCount entries into buf. Images are decoded from buf with
 * Image.createImage, optionally after swapping in a palette. They are kept in a fixed pool of
 * slots ranked by how recently each was used. openEntry reopens the resource at one entry's data
 * so the caller can read it directly.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ImageCache
{
	private DataInputStream in;
	private char res;
	private int[] entriesStartPos;
	public int entries = 0;
	public Image image; // 当前载入的图片
	private byte[] buf;
	private int bufferedEntryCount = 0;
	private int streamEntry;
	//缓冲池
	private Image[] cacheImages; // 缓冲池的图片
	private short[] cacheIDs; // 缓冲池的Entry序号
	private short[] cacheSequence; // 标识图片使用顺序
	private byte[] cachePaletteIndexes; // 缓冲池图片的调色板序号

	/**
	 * cache is the pool size; a value of zero or less makes every load decode the image again.
	 */
	public ImageCache( char imageName, int bufferedEntryCount, int cache )
	{
		this.res = imageName;
		this.bufferedEntryCount = bufferedEntryCount;
		this.streamEntry = 0;

		try
		{
			this.in = new DataInputStream( "".getClass().getResourceAsStream( "/" + this.res ) );
			this.entries = this.in.readUnsignedByte();
			this.entriesStartPos = new int[ this.entries ];

			for( int i = 0; i < this.entries; i++ )
				this.entriesStartPos[ i ] = this.in.readInt();
		}
		catch( Exception e )
		{
		}

		// This must be set before loadData, which sizes the pool from it.
		this.cachesize_s = ( short ) cache;

		this.loadData();
		this.streamEntry = this.bufferedEntryCount;
	}

	private void loadData()
	{
		// With bufferedEntryCount of 0 or less nothing is read and buf stays null; the pool is still made.
		if ( this.bufferedEntryCount > 0 )
		try
		{
			// The stream sits just after the offset table, so this reads all data up to the offset
			// of entry bufferedEntryCount.
			this.buf = new byte[ this.entriesStartPos[ this.bufferedEntryCount ] ];
			this.in.readFully( this.buf );
		}
		catch( Exception e )
		{
		}

		if ( this.cachesize_s > 0 )
		{
			this.cacheImages = new Image[ this.cachesize_s ];
			this.cacheIDs = new short[ this.cachesize_s ];
			this.cacheSequence = new short[ this.cachesize_s ];
			this.cachePaletteIndexes = new byte[ this.cachesize_s ];
			this.clearCache();
		}
	}

	public DataInputStream openEntry( int entry )
	{
		closeStream( this.in );
		
		try
		{
			this.in = new DataInputStream( "".getClass().getResourceAsStream( "/" + this.res ) );
			// The skip covers 1 count byte and 4 bytes per offset, then the entry's offset. For
			// example, with 3 entries and offset 100 it skips 113 bytes.
			this.in.skip( ( this.entries << 2 ) + 1 + this.entriesStartPos[ entry ] );
		}
		catch( Exception e )
		{
			closeStream( this.in );
		}

		this.streamEntry = entry;
		return this.in;
	}

	public void close()
	{
		closeStream( this.in );
		this.in = null;
	}

	/**
	 * Setting in to null only clears this parameter, so callers must drop their own reference, as
	 * close does.
	 */
	public static void closeStream( DataInputStream in )
	{
		if ( in != null )
		{
			try
			{
				in.close();
			}
			catch(Exception ioe )
			{
			}
		}
		
		in = null;
	}

	/**
	 * Advances streamEntry to record that the caller has moved on to the next entry in the stream.
	 */
	public DataInputStream getStream()
	{
		this.streamEntry++;
		return this.in;
	}

	private short cachesize_s = 0; // 缓冲池大小

	/**
	 * A hit needs the same entry and either no palette request or the same palette index. A plain
	 * request can therefore match a palette-swapped copy. On a miss the slot with rank 0, the
	 * least recently used one, is overwritten; slot 0 is used if no slot has that rank.
	 */
	private short cacheSlotFor( int addr, byte[] data, int start )
	{
		for( short s = 0; s < this.cachesize_s; s++ )
			if ( this.cacheIDs[ s ] == addr && ( data == null ||  this.cachePaletteIndexes[ s ] == start ) ) return s;

		short slot = 0;

		for( short s = 0; s < this.cachesize_s; s++ )
		{
			if ( this.cacheSequence[ s ] == 0 )
			{
				slot = s;
				break;
			}
		}

		this.cacheImages[ slot ] = this.decodeImage( addr, data, start );
		this.cacheIDs[ slot ] = ( short ) addr;
		this.cachePaletteIndexes[ slot ] = ( byte ) start;

		return slot;
	}

	/**
	 * Ranks start equal to the slot index, so the first misses fill slot 0, then 1, and so on.
	 */
	public void clearCache()
	{
		this.image = null;

		for( short s = 0; s < this.cachesize_s; s++ )
		{
			this.cacheIDs[ s ] = -1;
			this.cacheSequence[ s ] = s;
			this.cacheImages[ s ] = null;
			this.cachePaletteIndexes[ s ] = -1;
		}
	}

	public void loadImage( int pos )
	{
		this.loadImageCached( pos, null, -1 );
	}

	/**
	 * The used slot gets rank cachesize, and every rank above its old rank drops by one, so ranks
	 * stay 0..size-1 with the newest slot on top. For example, ranks [0,1,2] after using slot 0
	 * become [2,0,1].
	 */
	public void loadImageCached( int pos1, byte[] arr, int pos2 )
	{
		this.image = null;

		if ( this.cachesize_s > 0 )
		{
			short cachePos = this.cacheSlotFor( pos1, arr, pos2 );
			short oldRank = this.cacheSequence[ cachePos ];
			this.cacheSequence[ cachePos ] = this.cachesize_s;

			for( short s = 0; s < this.cachesize_s; s++ )
				if ( this.cacheSequence[ s ] > oldRank ) this.cacheSequence[ s ]--;

			this.image = this.cacheImages[ cachePos ];
		}
		else
		{
			this.image = this.decodeImage( pos1, arr, pos2 );
		}
	}

	/**
	 * Decodes one entry with no palette change and no caching; an entry whose start offset equals
	 * the next one yields null.
	 */
	Image sliceImage( int pos )
	{
		Image result_i = null;

		try
		{
			int offset = this.entriesStartPos[ pos ];
			int length = this.entriesStartPos[ pos + 1 ] - this.entriesStartPos[ pos ];
			if( length == 0 ) return null;

			result_i = Image.createImage( this.buf, offset, length );
		}
		catch( Exception e )
		{
		}

		return result_i;
	}

	/**
	 * Only entries whose bytes fall inside buf, that is entries below bufferedEntryCount, can be
	 * decoded; any failure is caught and gives null.
	 */
	public Image decodeImage( int pos, byte[] arr, int pos2 )
	{
		Image result_i = null;
		
		try
		{
			int offset = this.entriesStartPos[ pos ];
			int length = this.entriesStartPos[ pos + 1 ] - this.entriesStartPos[ pos ];

			if( length == 0 ) return null;

			if( arr != null ) // reset palette
			{
				// arr[0] is a colour count, and each palette block is count*3+4 bytes. For
				// example, with 16 colours and pos2 2, the 52 bytes at arr index 105 overwrite buf
				// from 41 bytes into the entry. The change stays in buf and affects later decodes.
				int paletteIndex = ( arr[ 0 ] * 3 + 4 );
				System.arraycopy( arr, pos2 * paletteIndex + 1, this.buf, offset + 41, paletteIndex );
			}

			result_i = Image.createImage( this.buf, offset, length );
		}
		catch( Exception e )
		{
		}
		
		return result_i;
	}
}
