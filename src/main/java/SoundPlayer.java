/*
 * Wraps an MMAPI Player around sound data that is read fully into memory from a resource. A
 * numeric id loads "/a<id>" and chooses the format from its range. A string id loads "/<id>.b" and
 * takes the format from that file's first byte. Calls are expected in the order construct,
 * prepare, then playOnce or playLoop. Every failure is rethrown unchanged through rethrow.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer
{
	private Player player;
	private byte[] data;
	private int soundId;

	// sounds 100 - 199 is wav, 0 - 99 is midi, 200 - ?? is amr
	public SoundPlayer( int id )
	{
		try
		{
			this.soundId = id;

			InputStream in = "".getClass().getResourceAsStream( "/a" + id );
			// The buffer is sized from available(), so the whole resource must be reported as
			// available at once.
			this.data = new byte[ in.available() ];
			new DataInputStream( in ).readFully( this.data );
			in.close();
			in = null;

			// For example, id 150 falls between 100 and 199 and is played as audio/x-wav.
			this.player = Manager.createPlayer( new ByteArrayInputStream( this.data ), ( id < 100 ) ? "audio/midi" : ( ( id < 200 ) ? "audio/x-wav" : "audio/amr" ) );
		}
		catch( Throwable t )
		{
			throw rethrow( t );
		}
	}
	
	public SoundPlayer( String id )
	{
		try
		{
			int type = 1; // 0: wav, 1: midi, 2: amr, 3: mp3

			InputStream in = "".getClass().getResourceAsStream( "/" + id + ".b" );
			
			// A type outside 0 to 3, including -1 at end of stream, leaves player null; prepare
			// then returns false and stopSound does nothing.
			type = in.read();
			this.data = new byte[ in.available() ];
			new DataInputStream( in ).readFully( this.data );
			in.close();
			in = null;
			
			ByteArrayInputStream is = new ByteArrayInputStream( this.data );

			switch( type )
			{
				case 0:
					this.player = Manager.createPlayer( is, "audio/x-wav" );
					break;

				case 1:
					this.player = Manager.createPlayer( is, "audio/midi" );
					break;

				case 2:
					this.player = Manager.createPlayer( is, "audio/amr" );
					break;

				case 3:
					this.player = Manager.createPlayer( is, "audio/mpeg" );
					break;
			}
		}
		catch( Throwable t )
		{
			throw rethrow( t );
		}
	}

	public boolean prepare()
	{
		if ( this.player == null ) return false;

		try
		{
			this.player.realize();
			this.player.prefetch();
		}
		catch( Throwable t )
		{
			throw rethrow( t );
		}
		
		// The volume is taken from GameCanvas.soundLevel only here, so later changes to it do not
		// reach an already prepared player.
		VolumeControl volumeControl = ( VolumeControl ) this.player.getControl( "VolumeControl" );

		if ( volumeControl != null ) volumeControl.setLevel( GameCanvas.soundLevel );

		return true;
	}

	public void stopSound()
	{
		if ( this.player == null ) return;

		try
		{
			this.player.stop();
		}
		catch( Throwable t )
		{
			throw rethrow( t );
		}
	}

	public boolean playLoop()
	{
		// The sound repeats 10000 times rather than without end.
		this.player.setLoopCount( 10000 );

		try
		{
			this.player.start();
		}
		catch( Throwable t )
		{
			throw rethrow( t );
		}

		return true;
	}

	public boolean playOnce()
	{
		this.player.setLoopCount( 1 );

		try
		{
			this.player.start();
		}
		catch( Throwable t )
		{
			throw rethrow( t );
		}

		return true;
	}

	// passes checked exceptions on to the caller unchanged
	private static <T extends Throwable> RuntimeException rethrow( Throwable t ) throws T
	{
		throw ( T ) t;
	}
}
