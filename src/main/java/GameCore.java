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
	public static boolean enabled = true;
	public static boolean paused = false;
	public static boolean finished = false;
	public static int frameCounter = 0;
	public int selectedIndex;
	public int phase = 0;
	public int turn;
	public int lastPlayed;
	public int pendingCard;
	public int lastDiscard;
	public int score;
	public int[] scores;
	public int[] handCounts;
	public int[][] table;
	public int[][] weights;
	/**
	 * Field initializers run before the constructor body, so the constructor's values are the ones
	 * that take effect.
	 */
	public int maxSlots = 10;
	public int[] tempBuffer;
	public int delay = 0;
	public int timer = 0;
	public int timeLimit = 60;
	public int level = 0;
	public int speed = 0;
	/**
	 * Unlike level and speed, difficulty is static and is not reset by constructing a new game.
	 */
	public static int difficulty = 1;

	public GameCore()
	{
		// Four hand counts, two scores and four scratch values, all starting at zero.
		this.handCounts = new int[ 4 ];

		for( int i = 0; i < this.handCounts.length; i++ ) this.handCounts[ i ] = 0;

		this.scores = new int[ 2 ];

		for( int i = 0; i < this.scores.length; i++ ) this.scores[ i ] = 0;

		this.tempBuffer = new int[ 4 ];

		for( int i = 0; i < this.tempBuffer.length; i++ ) this.tempBuffer[ i ] = 0;

		this.maxSlots = 10;
		this.phase = 0;
		// -1 stands for "none" in these four fields. It is not a valid array index, so it must be
		// tested before use.
		this.selectedIndex = -1;
		this.turn = 0;
		this.lastPlayed = -1;
		this.pendingCard = -1;
		this.lastDiscard = -1;
		this.score = 0;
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
