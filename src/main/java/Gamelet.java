/*
 * Entry point of the MIDlet. It shows the title screen while TitleScreen.titleShown is set and
 * otherwise starts the game. pauseApp forwards hideNotify to whichever screen is active.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gamelet extends MIDlet
{
	static Gamelet instance;
	GameCanvas gCanvas;
	TitleScreen title;

	public Gamelet()
	{
		this.title = new TitleScreen( this );
	}

	public void startApp()
	{
		if ( TitleScreen.titleShown ) Display.getDisplay( this ).setCurrent( this.title );
		else this.startGame();
	}
	
	public void pauseApp()
	{
		if ( TitleScreen.titleShown )
		{
			if ( this.title != null ) this.title.hideNotify();
		}
		else
		{
			if ( this.gCanvas != null )
				this.gCanvas.hideNotify();
		}
	}

	public void destroyApp( boolean unconditional )
	{
	}

	public void startGame()
	{
		// On a later call the existing canvas is reused and only notified, so a second render
		// thread is never started.
		if ( this.gCanvas != null ) 
		{
			this.gCanvas.showNotify();
			return;
		}
		
		this.title = null;
		instance = this;
		
		this.gCanvas = new GameCanvas();
		Display.getDisplay( this ).setCurrent( this.gCanvas );
		new Thread( this.gCanvas ).start();
	}
}
