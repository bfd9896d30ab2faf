public class RoundState
{
	public int roundNumber = 0;
	public boolean roundOver = false;
	public int bonusPoints = 0;
	public int trickCount;
	public int callCount;
	public int passCount;
	public int winCount;
	public int dealtCount;
	public int lastResult;
	public int drawCount;
	public int loseCount;
	public int dropChoice;
	public int[] tricks;
	public int[] ranks;

	public RoundState()
	{
		this.trickCount = 0;
		this.callCount = 0;
		this.passCount = 0;
		this.winCount = 0;
		this.dealtCount = 0;
		this.lastResult = 0;
		this.drawCount = 0;
		this.loseCount = 0;
		// reset loops to 16 and clears ranks only below 13, so these sizes must stay in step with
		// those bounds.
		this.tricks = new int[ 16 ];
		this.ranks = new int[ 13 ];
	}

	/**
	 * Reuses the arrays rather than reallocating them.
	 */
	public void reset()
	{
		this.roundNumber = 0;
		this.roundOver = false;
		this.bonusPoints = 0;
		this.trickCount = 0;
		this.callCount = 0;
		this.passCount = 0;
		this.winCount = 0;
		this.dealtCount = 0;
		this.lastResult = 0;
		this.drawCount = 0;
		this.loseCount = 0;

		for( int i = 0; i < 16; i++ )
		{
			if ( i < 13 ) this.ranks[ i ] = 0;
			this.tricks[ i ] = 0;
		}
	}
}
