/**
 * Holds the state shared by all rule sets. Subclasses supply every rule, and callers read the
 * public fields directly.
 */
public abstract class GameCore
{
	/**
	 * These are static, so they are shared by all instances and keep their values when a new game
	 * object is constructed.
	 */
	public static boolean twosAreTrump = true;
	public static boolean bidNeedsJoker = false;
	public static boolean jokerMatchesColour = false;
	public static int noBidRule = 0;
	public int ledGroup;
	public int leadSize = 0;
	public int levelRank;
	public int trumpGroup;
	public int banker;
	public int bidder;
	public int defenderPoints;
	public int[] sideLevels;
	public int[] handCounts;
	public int[][] table;
	public int[][] dealtBackup;
	/**
	 * Field initializers run before the constructor body, so the constructor's values are the ones
	 * that take effect.
	 */
	public int bidStrength = 10;
	public int[] bidMasks;
	public int handSize = 0;
	public int kittySize = 0;
	public int pointsPerLevel = 60;
	public int level = 0;
	public int rankBase = 0;
	/**
	 * Unlike level and rankBase, difficulty is static and is not reset by constructing a new game.
	 */
	public static int difficulty = 1;

	public GameCore()
	{
		// Four hand counts, two side levels and four scratch values, all starting at zero.
		this.handCounts = new int[ 4 ];

		for( int i = 0; i < this.handCounts.length; i++ ) this.handCounts[ i ] = 0;

		this.sideLevels = new int[ 2 ];

		for( int i = 0; i < this.sideLevels.length; i++ ) this.sideLevels[ i ] = 0;

		this.bidMasks = new int[ 4 ];

		for( int i = 0; i < this.bidMasks.length; i++ ) this.bidMasks[ i ] = 0;

		this.bidStrength = 10;
		this.leadSize = 0;
		// -1 stands for "none" in these four fields. It is not a valid array index, so it must be
		// tested before use.
		this.ledGroup = -1;
		this.levelRank = 0;
		this.trumpGroup = -1;
		this.banker = -1;
		this.bidder = -1;
		this.defenderPoints = 0;
		GameLog.logMessage( "in parent" );
	}

	public abstract boolean canPlay( int cardId );
	public abstract void clearState();
	public abstract void startRound();
	public abstract void endRound();
	public abstract void playCard( int player );
	public abstract void discardCard( int cardId );
	public abstract int countOf( int player );
	public abstract int indexOf( int player );
	public abstract int valueAt( int player );
	public abstract void dealCards( int player );
	public abstract void sortHand( int player );
	public abstract void setCell( int cellIndex, int value );
	public abstract int cellAt( int cell );
	public abstract int getWeight( int cardId );
	public abstract int nextPlayer( int playerIndex );
	public abstract boolean hasCard( int cardId );
	public abstract void selectCard( int cardId );
	public abstract int scoreOf( int player );
	public abstract void updateScore( int player );
	public abstract int rankOf( int value );
	public abstract int suitOf( int value );

	public abstract void update();

	public abstract void shuffle( int seed );

	public abstract long hashPair( int a, int b );

	public abstract long pairKey( int i, int j );

	public abstract void resetPlayer( int playerIndex );

	public abstract void setSlot( int index, int value );

	public abstract void layout();

	public abstract int totalCards();

	public abstract int compareCards( int cardA, int cardB );

	public abstract int countMatches( int playerIndex, boolean flag );

	public abstract int evaluate(int ti, boolean flag1, int si);
}
