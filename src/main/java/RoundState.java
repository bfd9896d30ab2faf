/**
 * Holds fields describing one play: its type, whether it comes from trump, the rank and length of
 * single, pair-run and triplet-run parts, and counts used for throws. The constructor zeroes these
 * fields and reset zeroes them again, so one instance can be reused from play to play.
 */
public class RoundState
{
	public int playType = 0;
	public boolean fromTrump = false;
	public int singleRank = 0;
	public int singleCount;
	public int pairRunRank;
	public int pairRunLength;
	public int tripletRunRank;
	public int tripletRunLength;
	public int lowestThrowSingle;
	public int throwSingles;
	public int loseCount;
	public int highestThrowSingle;
	public int[] throwPairRuns;
	public int[] throwTripletRuns;

	public RoundState()
	{
		this.singleCount = 0;
		this.pairRunRank = 0;
		this.pairRunLength = 0;
		this.tripletRunRank = 0;
		this.tripletRunLength = 0;
		this.lowestThrowSingle = 0;
		this.throwSingles = 0;
		this.loseCount = 0;
		// reset loops to 16 and clears throwTripletRuns only below 13, so these sizes must stay in step with
		// those bounds.
		this.throwPairRuns = new int[ 16 ];
		this.throwTripletRuns = new int[ 13 ];
	}

	/**
	 * The arrays are kept and cleared in place, and one loop covers both lengths.
	 * highestThrowSingle is not touched here and keeps its last value.
	 */
	public void reset()
	{
		this.playType = 0;
		this.fromTrump = false;
		this.singleRank = 0;
		this.singleCount = 0;
		this.pairRunRank = 0;
		this.pairRunLength = 0;
		this.tripletRunRank = 0;
		this.tripletRunLength = 0;
		this.lowestThrowSingle = 0;
		this.throwSingles = 0;
		this.loseCount = 0;

		for( int i = 0; i < 16; i++ )
		{
			if ( i < 13 ) this.throwTripletRuns[ i ] = 0;
			this.throwPairRuns[ i ] = 0;
		}
	}
}
