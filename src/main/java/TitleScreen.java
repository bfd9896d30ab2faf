/*
 * Paints the sound prompt on a black 240 by 320 screen, with the label for on at the bottom left
 * and the label for off at the bottom right, then waits for a key.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * The first screen: asks whether sound is wanted, sets GameCanvas.soundLevel from the answer and
 * then starts the game.
 */
public class TitleScreen extends FullCanvas
{
	static boolean titleShown = true;
	private Gamelet midlet;

	public TitleScreen( Gamelet gamelet )
	{
		this.midlet = gamelet;
	}

	public void paint( Graphics g )
	{
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, 240, 320 );
		g.setFont( GameCanvas.font );
		ModeScreen.drawOutlinedText( g, "要打开音效吗？", 120, 0xeb, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0xA5F8 );
		ModeScreen.drawOutlinedText( g, "打开", 8, 315, Graphics.LEFT | Graphics.BOTTOM, 0xffffff, 0xA5F8 );
		ModeScreen.drawOutlinedText( g, "关闭", 232, 315, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff, 0xA5F8 );
	}

	protected void keyPressed( int keyCode )
	{
		switch( keyCode )
		{
			// The left soft key, fire or 5 turns sound on, and the right soft key turns it off;
			// any other key returns early and leaves the prompt up.
			case -6:
			case -5:
			case 53:
				GameCanvas.soundLevel = 255;
				break;

			case -7:
				GameCanvas.soundLevel = 0;
				break;

			default:
				return;
		}

		// titleShown is cleared before startGame runs, so it already reads false once play begins.
		titleShown = false;
		this.midlet.startGame();
	}

	protected void hideNotify()
	{
	}
}
