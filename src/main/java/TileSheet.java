/*
 * Treats an image as a grid of equal cells and draws a single cell, found by its column and row
 * multiplied by the cell size, through ModeScreen.drawClippedImage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet
{
	public Image image; // 城砖的图片
	public int cols; // 城砖的图片的宽除以城砖的宽
	public int rows; // 城砖的图片的高除以城砖的高
	public int cellWidth; // 城砖的宽
	public int cellHeight; // 城砖的高

	// 取tileWidth宽，tileHeight高的图片作为一个城砖
	public TileSheet( Image baseImage, int tileWidth, int tileHeight )
	{
		try
		{
			this.cellWidth = tileWidth;
			this.cellHeight = tileHeight;
			this.image = baseImage;

			// Integer division drops partial edge cells; for example, 100 pixels wide with
			// 16-pixel tiles gives 6 columns. A zero tile size is caught and leaves cols and rows
			// at 0.
			this.cols = this.image.getWidth() / this.cellWidth;
			this.rows = this.image.getHeight() / this.cellHeight;
		}
		catch( Exception e ) { }
	}
	
	// 在tileX, tileY处画城砖图的第ix列第iy行
	public void draw( Graphics g, int tileX, int tileY, int ix, int iy )
	{
		ModeScreen.drawClippedImage( g, this.image, tileX, tileY, ix * this.cellWidth, iy * this.cellHeight, this.cellWidth, this.cellHeight );
	}
}
