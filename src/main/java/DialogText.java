/*
 * Loads one set of dialog text from a binary stream: a name followed by 17 messages, each a UTF-8
 * string prefixed by its byte length. readString chooses the width of that prefix from lenType. It
 * returns "error" in place of a string that cannot be read. The static phrase and hand-type arrays
 * are fixed built-in text.
 */
import java.io.DataInputStream;

public class DialogText // 对话框的文本
{
    public static String[] phrases =
    	{ "快点啊！", "真急人！", "来张主吧！", "我抓我抓我抓抓抓！", "没办法，唉！", "这种牌都来！", "@", "定！@", "反！@", "@", "看我的，@", "牌好没办法！", "不好意思，我人品好！", "你也太弱了吧！", "靠，这烂牌！", "老天爷呀！", "惭愧的紧！" };
    public static String[] handTypeNames = { "兰花拂牌手！", "飘雪穿牌手！", "白驼雪山抓牌手！", "赤练毒牌手！", "寒冰神抓！", "金蛇游牌手！", "庖丁解牛抓牌手！", "五罗轻烟抓牌手！", "千手如来抓牌手！", "分筋错骨抓牌手！" };

	public String name;
	public String[] messages;

	/**
	 * Each readString call catches its own failures, so a short stream leaves "error" in the
	 * remaining slots rather than reaching this catch.
	 */
	public void readFrom( DataInputStream in )
	{
		try
		{
			this.name = readString( in, 1 );
			this.messages = new String[ 17 ];

			for( int i = 0; i < 17; i++ )
				this.messages[ i ] = readString( in, 1 );
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * lenType 1, 2 and 4 read a 1-, 2- or 4-byte length; any other value leaves the length at 0,
	 * so nothing is read and an empty string comes back. A negative 4-byte length fails the array
	 * allocation and yields "error".
	 */
	public static String readString( DataInputStream in, int lenType )
	{
		try
		{
			int lenOfString = 0;

			switch( lenType )
			{
				case 1:
				lenOfString = in.readUnsignedByte();
				break;

				case 2:
				lenOfString = in.readUnsignedShort();
				break;

				case 4:
				lenOfString = in.readInt(); // read an integer as the length of string
			}

			byte[] temp = new byte[ lenOfString ];
			in.readFully( temp, 0, lenOfString );
			String s = new String( temp, 0, lenOfString, "UTF-8" );
			temp = null;

			return s;
		}
		catch( Exception e )
		{
		}

		return "error";
	}
}
