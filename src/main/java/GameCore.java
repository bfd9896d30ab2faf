/**
 * Abstract base for a four-seat card game: it holds the shared deal, bid, trump and score state
 * plus static rule switches, and leaves dealing, bidding, kitty handling, card selection, play and
 * scoring to subclasses. The constructor resets the per-game fields to their defaults. The
 * ledGroup, trumpGroup, banker and bidder fields use -1 to mean none chosen yet. handSize,
 * kittySize, pointsPerLevel, level and rankBase keep their initializer values. Static fields such
 * as the rule switches are shared by every instance and are not reset when a new game is built.
 */
public abstract class GameCore
{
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
		// Four hand counts, two side levels and four bid masks, all starting at zero.
		this.handCounts = new int[ 4 ];

		for( int i = 0; i < this.handCounts.length; i++ ) this.handCounts[ i ] = 0;

		this.sideLevels = new int[ 2 ];

		for( int i = 0; i < this.sideLevels.length; i++ ) this.sideLevels[ i ] = 0;

		this.bidMasks = new int[ 4 ];

		for( int i = 0; i < this.bidMasks.length; i++ ) this.bidMasks[ i ] = 0;

		this.bidStrength = 10;
		this.leadSize = 0;
		// These four -1 values mark that no led group, trump group, banker or bidder exists yet.
		this.ledGroup = -1;
		this.levelRank = 0;
		this.trumpGroup = -1;
		this.banker = -1;
		this.bidder = -1;
		this.defenderPoints = 0;
		GameLog.logMessage( "in parent" );
	}

	/**
	 * This class calls none of the abstract methods below; the subclass defines them all.
	 */
	public abstract boolean canPlay( int playedBefore );
	public abstract void giveKitty();
	public abstract void buryKitty();
	public abstract void packEntries();
	public abstract void rebuildEntries( int seat );
	public abstract void rebuildSelection( int seat );
	public abstract int markEntry( int entry );
	public abstract int unmarkEntry( int entry );
	public abstract int selectedCount( int seat );
	public abstract void selectWholeHand( int seat );
	public abstract void clearSelection( int seat );
	public abstract void choosePlay( int seat, int playedBefore );
	public abstract int cardsHeld( int seat );
	public abstract int playType( int seat );
	public abstract int trickWinner( int leader );
	public abstract boolean decideBid( int seat );
	public abstract void placeBid( int code );
	public abstract int allowedBids( int seat );
	public abstract void dealCard( int seat );
	public abstract int groupOf( int entry );
	public abstract int rankNumberOf( int entry );

	public abstract void newDeal();

	public abstract void removeSelection( int seat );

	public abstract long handWord( int seat, int word );

	public abstract long selectionWord( int seat, int word );

	public abstract void repackHand( int seat );

	public abstract void recordPlay( int seat, int playedBefore );

	public abstract void clearPlayRecords();

	public abstract int firstLedEntry();

	public abstract int playKind( int playType, int seat );

	public abstract int trickPoints( int winner, boolean apply );

	public abstract int kittyPoints(int winner, boolean apply, int mode);
}
