/**
 * Keeps a round of a four-seat tile game as bit words: seats 0-3 and the pool slot 4 each have
 * five longs in handBits, one per group 0-3 plus word 4 for bonus and honor tiles, with three bits
 * per rank, and meldBits holds the tiles picked for play in the same layout. newDeal deals into
 * these words, turns them into int codes in table and hides the codes in dealtBackup, after which
 * dealCard reveals them one by one while placeBid, allowedBids and decideBid run the bidding. Once
 * trumpGroup and banker are set, mergeSuitIntoHonor and giveKitty reshape the hands, choosePlay or
 * canPlay fill meldBits, recordPlay types each play into players, and trickWinner and trickPoints
 * read those records. Inherited fields such as ledGroup, trumpGroup, levelRank and bidStrength
 * carry the state these steps share.
 */
public class MahjongTable extends GameCore {
    // 玩家手牌
    public long[][] handBits = new long[5][5];

	// 手牌状态
	public long[][] meldBits;
	// 玩家
	private RoundState[] players;
	/**
	 * Row sizes fix the layout the rest relies on: table rows hold 45 codes, which is handSize 39
	 * plus kittySize 6, and dealtBackup rows hold 39, the count backupHand copies, so raising
	 * handSize past 39 would overrun them. rankBase 0 makes effectiveGroup compare ranks against
	 * levelRank directly.
	 */
	public MahjongTable(){
		//手牌
		for (int i=0; i<5; i++)
			handBits[i] = new long[5];

		// 手牌状态
		meldBits = new long[5][5];
		for (int i=0; i<5; i++)
			meldBits[i] = new long[5];
		//牌面信息
		table = new int[4][45];
		for (int i=0; i<4; i++)
			table[i] = new int[45];

		dealtBackup = new int[4][39];
		for (int i=0; i<4; i++)
			dealtBackup[i] = new int[39];

		// 玩家对象信息
		players = new RoundState[4];
		for (int i=0; i<4; i++)
			players[i] = new RoundState();

		// resetCounters runs before the defaults, so banker starts at -1 and levelRank at 0, the
		// rank that placeTile routes to the bonus area.
		resetCounters();
		defenderPoints = 0;
		difficulty = 1;
		handSize = 39;
		kittySize = 6;
		pointsPerLevel = 60;
		level = 964;
		rankBase = 0;
	}
	/**
	 * Clearing each seat's RoundState keeps play types from a finished trick out of trickWinner
	 * and chooseFollow.
	 */
	public void clearPlayRecords(){
		for (int i=0; i<4; i++)
			players[i].reset();
	}
    /**
     * Maps the seat's recorded play to a kind number, with ranks as lowestTileRank gives them: 14
     * and 15 are bonus bits, 16 and 17 the two honor slots. A single counts only when it comes
     * from word 4 and is an honor, giving 1 for rank 16 and 2 for rank 17. A one-pair run gives 6
     * or 7 for honors, 5 for ranks 14-15 and 3 otherwise, while a longer run gives 8 from word 4
     * and 4 elsewhere; triplets follow the same scheme at 9-14. For example, a single pair of rank
     * 15 returns 5. Every other play returns -1.
     */
    public int playKind(int playType, int seatIndex){
		switch (players[seatIndex].playType){
			case 2:
				if (players[seatIndex].fromTrump && players[seatIndex].singleRank==16)
					return 1;
				if (players[seatIndex].fromTrump && players[seatIndex].singleRank==17)
					return 2;
				break;
			case 4:
				if (players[seatIndex].pairRunLength == 1){
					if (players[seatIndex].pairRunRank == 16)
						return 6;
					else if (players[seatIndex].pairRunRank == 17)
						return 7;
					else if (players[seatIndex].pairRunRank >= 14)
						return 5;
					else
						return 3;
				}
				else if (players[seatIndex].fromTrump)
					return 8;
				else
					return 4;
			case 5:
				if (players[seatIndex].tripletRunLength == 1){
					if (players[seatIndex].tripletRunRank == 16)
						return 12;
					else if (players[seatIndex].tripletRunRank == 17)
						return 13;
					else if (players[seatIndex].tripletRunRank >= 14)
						return 11;
					else
						return 9;
				}
				else if (players[seatIndex].fromTrump)
					return 14;
				else
					return 10;
		}
		return -1;
	}
	/**
	 * Scans seat 0's codes, skipping empty zero entries, and returns the index of the first whose
	 * effectiveGroup equals ledGroup; with no match it returns 0.
	 */
	public int firstLedEntry(){
		for (int i=0; i<45; i++)
		{
			if (table[0][i] == 0) continue;
			if (effectiveGroup(table[0][i])==ledGroup)
				return i;
		}
		return 0;
	}
	/**
	 * Folds a code into the group used for following: honors, whose rank field is 14, and codes of
	 * trumpGroup or of the level rank all count as group 4. The rank is taken one lower because
	 * rebuildEntries stores rank fields one above the slot index, so a level tile written as
	 * levelRank+1 compares equal to levelRank. For example, with levelRank 4 and trumpGroup 1, the
	 * code 2 | 5<<2 gives group 4.
	 */
	public int effectiveGroup(int cardCode){
		int group = groupOf(cardCode);
		int rank = rankNumberOf(cardCode)-1;
		if (rank == 13)
			return 4;
		if (trumpGroup == group || rank == levelRank-rankBase)
			return 4;
		else
			return group;
	}
    /**
     * Clears everything tied to one deal but leaves sideLevels, levelRank and banker, which
     * resetCounters owns, so those carry from one deal into the next.
     */
    private void resetState(){
		ledGroup = -1;
		trumpGroup = -1;
		clearHandBits();
		clearMeldBits();
		clearAllBackups();
		leadSize = 0;
		for (int i=0; i<handCounts.length; i++){
			handCounts[i] = 0;
		}
		bidder = -1;
		defenderPoints = 0;
		bidStrength = 0;
		for (int i=0; i<bidMasks.length; i++){
			bidMasks[i] = 0;
		}
	}
	public void resetCounters(){
		sideLevels[0] = sideLevels[1] = 0;
		levelRank = 0;
		banker = -1;
	}
    /**
     * Covers all five rows, so the pool slot is emptied along with the seats.
     */
    private void clearHandBits(){
		for (int i=0; i<5; i++)
			for (int j=0; j<5; j++)
        		handBits[i][j] = 0;
    }
	/**
	 * Clears rows 0-3; the selection row of slot 4 is left as it is.
	 */
	public void clearMeldBits(){
		for (int i=0; i<4; i++)
			for (int j=0; j<5; j++)
				meldBits[i][j] = 0;
	}
	private void clearCodes(int who){
		for (int i=0; i<table[who].length; i++)
			table[who][i] = 0;
	}
	private void clearAllBackups(){
		for (int i=0; i<4; i++){
			clearBackup(i);
		}
	}
	private void clearBackup(int who){
		for (int i=0; i<dealtBackup[who].length; i++)
			dealtBackup[who][i] = 0;
	}
	/**
	 * Deals handSize rounds of one tile to each of seats 0-3 in turn, then hands every undealt
	 * tile to the pool slot 4. Each of the three masks marks the tile indices still undealt in it,
	 * and t is in the encodeTile form that placeTile reads.
	 */
	private void dealTiles(){
		int seat = 0;
		int roundsLeft = handSize;
		long[] bits = {9223125742492000255L,9223125742492000255L,9223125742492000255L};
		while (roundsLeft > 0){
			int t = GameCanvas.randomInt(0, 62);
			int r = GameCanvas.randomInt(0, 2);
			// A draw counts only if bit t of mask r is still set; clearing the bit keeps that tile
			// from being dealt twice, and a failed draw is retried without advancing the seat.
			if ((bits[r]>>t & 1) > 0){
				bits[r] &= ~(1L<<t);
				placeTile(seat, t);
				seat++;
				// The seat wraps after seat 3 and only then does a round count down, so the loop
				// stops after 4 × handSize tiles, 156 for handSize 39.
				if (seat == 4){
					seat = 0;
					roundsLeft--;
				}
			}
		}
		// the rest goes to the pool slot
		for (int k=0; k<3; k++)
			for (int i=0; i<63; i++)
				if ((bits[k]>>i & 1) > 0){
					bits[k] &= ~(1L<<i);
					placeTile(4, i);
				}
	}
	/**
	 * Puts tile index t into the seat's words at the first free bit of its 3-bit slot. Indices 61
	 * and 62 go to the honor slots at bits 54-56 and 57-59 of word 4. Otherwise the high bits of t
	 * give the group and the low four bits the slot; a tile of levelRank goes to that group's
	 * bonus slot at 39+suit*3 in word 4 and falls back to the group word only when those three
	 * bits are full. For example, t 35 is group 2, slot 3: bits 9-11 of word 2, or bits 45-47 of
	 * word 4 when levelRank is 3. A tile whose slot is full is dropped without notice.
	 */
	private void placeTile(int who, int t){
		int suit, n;
		// For t 61 the suit term works out to 0 and n to 54; for t 62 they are 1 and 57.
		if (t == 61){
			suit = 61-48-13;
			n = 54+suit*3;
			for (int i=0; i<3; i++)
			if ((handBits[who][4]>>(n+i)&1) == 0){
				handBits[who][4] |= 1L<<(n+i);
				return;
			}
			return;
		}
		else if (t == 62){
			suit = 62-48-13;
			n = 54+suit*3;
			for (int i=0; i<3; i++)
			if ((handBits[who][4]>>(n+i)&1) == 0){
				handBits[who][4] |= 1L<<(n+i);
				return;
			}
			return;
		}
		suit = t>>4;
		n = t&15;
		if (n == levelRank){// tiles of the seat's rank go to the bonus area first
			int bonus = 39+suit*3;
			for (int i = bonus; i<bonus+3; i++){
				if ((handBits[who][4]>>i&1) == 0){
					handBits[who][4] |= 1L<<i;
					return;
				}
			}
		}
		// Slot n covers bits n*3 to n*3+2, one bit per copy; for example n 3 is bits 9-11.
		n = n*3;
		for (int i=n; i<n+3; i++)
			if ((handBits[who][suit]>>i&1) == 0){
				handBits[who][suit] |= 1L<<i;
				return;
			}
	}
	//数一数桌面上分类一共有多少牌
	public int cardsHeld(int who){
		// Counts set bits over all five words of handBits[who], bits 0-63, so bonus and honor
		// tiles in word 4 are included.
		int num = 0;
		for (int i=0; i<5; i++){
			num += countBitsInRange(this.handBits[who][i], 0, 64);
		}
		return num;
	}
	/**
	 * Same routing as placeTile but into meldBits, so rebuildSelection can turn codes back into a
	 * selection with the same slot layout as the hand.
	 */
	private void placeMeldTile(int who, int t){
		int suit, n;
		if (t == 61){
			suit = 61-48-13;
			n = 54+suit*3;
			for (int i=0; i<3; i++)
			if ((meldBits[who][4]>>(n+i)&1) == 0){
				meldBits[who][4] |= 1L<<(n+i);
				return;
			}
			return;
		}
		else if (t == 62){
			suit = 62-48-13;
			n = 54+suit*3;
			for (int i=0; i<3; i++)
			if ((meldBits[who][4]>>(n+i)&1) == 0){
				meldBits[who][4] |= 1L<<(n+i);
				return;
			}
			return;
		}
		suit = t>>4;
		n = t&15;
		if (n == levelRank){// tiles of the seat's rank go to the bonus area first
			int bonus = 39+suit*3;
			for (int i = bonus; i<bonus+3; i++){
				if ((meldBits[who][4]>>i&1) == 0){
					meldBits[who][4] |= 1L<<i;
					return;
				}
			}
		}
		n = n*3;
		for (int i=n; i<n+3; i++)
			if ((meldBits[who][suit]>>i&1) == 0){
				meldBits[who][suit] |= 1L<<i;
				return;
			}
	}
	/**
	 * Bit 63 is never counted, unlike the 0-64 range in cardsHeld.
	 */
	private int countBits(long bits) {
		int count = 0;
		if (bits != 0){
			for (int i=0; i<63; i++){
				if ((bits>>i&1) > 0)
					count++;
			}
		}
		return count;
	}
	/**
	 * Sums countBits over the five selection words; leadSize and canPlay compare against this
	 * total.
	 */
	public int selectedCount(int who){
		int num = 0;
		for (int i=0; i<5; i++){
			num += countBits(meldBits[who][i]);
		}
		return num;
	}
	/**
	 * newDeal calls this right after buildAllCodes, so the codes it hides are those of the freshly
	 * dealt hands.
	 */
	private void backupAllCodes(){
		for (int i=0; i<4; i++)
		        backupHand(i);
	}
	/**
	 * Moves the first handSize codes of the seat into dealtBackup and zeroes them in table;
	 * dealCard then treats a zero entry as not yet revealed and copies the backup back.
	 */
	private void backupHand(int who){
		for (int i = 0; i < handSize; i++){
			dealtBackup[who][i] = table[who][i];
			table[who][i] = 0;
		}
	}
	/**
	 * Maps 1-4 to groups 0-3; 0 and any other value give -1, which placeBid treats as a no-suit
	 * bid.
	 */
	public int toSuitIndex(int f){
		int idx = -1;
		switch (f){
			case 0: idx=-1; break;
			case 1: idx= 0; break;
			case 2: idx= 1; break;
			case 3: idx= 2; break;
			case 4: idx= 3; break;
		}
		return idx;
	}

	/**
	 * Both -1, no group, and 4, the honor word, count as no suit in bidding.
	 */
	private  boolean isNoSuit(int decodedValue) {
		return decodedValue == -1 || decodedValue == 4;
	}

	/**
	 * Applies seat 0's bid code. If seat 0 already holds the bid, a no-suit bid on a no-suit trump
	 * adds 6, and a repeat of its group sets bidStrength to 2+suit or 8+suit for two or three
	 * bonus tiles of that group. If another seat holds it, seat 0 takes over: a no-suit bid first
	 * tries two or three tiles in bits 54-56 (strength 6 or 12), then in 57-59 (7 or 13), with
	 * trumpGroup 4. A group bid sets 1, 2+g or 8+g for one, two or three bonus tiles; group 2 with
	 * two gives 4. A count of 0 leaves bidStrength as it was.
	 */
	public void placeBid(int code){
		int suit = toSuitIndex(code);
		if (bidder==0 && isNoSuit(trumpGroup) && isNoSuit(suit)){
			bidStrength += 6;
		}
		else if (bidder==0 && !isNoSuit(trumpGroup) && trumpGroup==suit){
			switch (countBitsInRange(handBits[0][4],(39+suit*3),(39+suit*3+3))){
				case 2:
					bidStrength = 2+suit;
					bidder = 0;
					break;
				case 3:
					bidStrength = 8+suit;
					bidder = 0;
					break;
			}
		}
		else if (bidder!=0){
			bidder = 0;
			if (suit==-1){
				switch (countBitsInRange(handBits[0][4], 54, 57)){
					case 2:
						bidStrength = 6;
						trumpGroup = 4;
						return;
					case 3:
						bidStrength = 12;
						trumpGroup = 4;
						return;
				}
				switch (countBitsInRange(handBits[0][4], 57, 60)){
					case 2:
						bidStrength = 7;
						trumpGroup = 4;
						return;
					case 3:
						bidStrength = 13;
						trumpGroup = 4;
						return;
				}
			}
			trumpGroup = suit;
			switch (countBitsInRange(handBits[0][4],(39+trumpGroup*3),(39+trumpGroup*3+3))){
				case 1:
					bidStrength = 1;
					break;
				case 2:
					bidStrength = 2+trumpGroup;
					break;
				case 3:
					bidStrength = 8+trumpGroup;
					break;
			}
		}
	}
	/**
	 * Reveals one more of the seat's dealt tiles: a random empty index in table is refilled from
	 * dealtBackup, and encodeTile turns the code's rank and group back into the index placeTile
	 * expects. Draws repeat until an empty index is hit, so at least one of the first handSize
	 * entries must still be zero. bidMasks is recomputed afterwards so bidding sees the new tile.
	 */
	public void dealCard(int who) {
		if (handCounts[who] >= handSize) return;
		while (true){
			int t = GameCanvas.randomInt(0, handSize-1);
			if (table[who][t] !=0 ) continue;
			table[who][t] = dealtBackup[who][t];
			placeTile(who, encodeTile(rankNumberOf(table[who][t]), groupOf(table[who][t])));
			break;
		}
		bidMasks[who] = allowedBids(who);
	}
    /**
     * Starts a deal in a set order: state reset, tiles dealt into handBits, codes built, codes
     * moved to dealtBackup, and finally handBits of seats 0-3 emptied. Word row 4, the pool, keeps
     * its tiles, while the seats' hands come back only through dealCard.
     */
    public void newDeal() {
        resetState();

        dealTiles();

        buildAllCodes();

        backupAllCodes();
        for (int k=0; k<4; k++){
			for (int i=0; i<5; i++)
        		handBits[k][i] = 0;
        }
    }
	/**
	 * Setting the sign bit marks a code as selected, and rebuildSelection treats every negative code as
	 * selected.
	 */
	public int markEntry(int code){
		return code | 1<<31;
	}
	/**
	 * -1>>>1 is Integer.MAX_VALUE, so the mask clears just the sign bit that markEntry sets.
	 */
	public int unmarkEntry(int code){
		return code & -1>>>1;
	}
	/**
	 * Turns a code's rank and group into a tile index: rank 14 is an honor, group 0 giving 62
	 * (bits 57-59) and any other group 61 (bits 54-56); other ranks give suit*16+rank-1. For
	 * example, rank 5 of group 2 gives 36, which placeTile reads as group 2, slot 4.
	 */
	private int encodeTile(int value, int suit){
		if (value == 14){
			if (suit == 0)
				return 62;
			else
				return 61;
		}
		else{
			return suit*16+(value-1);
		}
	}
	/**
	 * Rebuilds the codes of seats 0-3; the pool slot gets no codes.
	 */
	public void buildAllCodes(){
		for (int k=0; k<4; k++)
        		rebuildEntries(k);
	}
	/**
	 * Codes are written strongest first: honors, then bonus tiles, then the merged chosen group,
	 * then groups 3 to 0 from high rank down. They are ORed in place, so clearCodes must run
	 * first. More than 45 tiles would overrun table.
	 */
	public void rebuildEntries(int who){

        	int countIndex;

        	clearCodes(who);
        	countIndex = 0;
		if (handBits[who][4] != 0){
			// honor tiles, bits 54-59
			for (int i = 59; i>53; i--){
				if ((handBits[who][4]>>i&1) != 0){
					// Bits 57-59 get group 0 and bits 54-56 group 1, and 7<<3 equals 14<<2, the
					// rank field 14 that encodeTile and rebuildSelection read as an honor.
					table[who][countIndex] |= (i > 56)?0:1;
					table[who][countIndex] |= 7<<3;
					countIndex++;
				}
			}
			// bonus tiles, bits 39-53
			for (int i = 53; i>38; i--){
				if ((handBits[who][4]>>i&1) != 0){
					// Bits 51-53 hold the chosen group's bonus tiles after mergeSuitIntoHonor, so
					// they take trumpGroup; bits 39-50 give their group by position, so bit 45 is
					// group 2.
					table[who][countIndex] |= (i>50)?trumpGroup:(i-39)/3;
					// The rank field is levelRank+1, one above the slot index as for plain tiles,
					// so encodeTile maps it back to levelRank and placeTile returns it to the
					// bonus area.
					table[who][countIndex] |= (1+levelRank)<<2;
					countIndex++;
				}
			}
            // Bits 0-38 of word 4 hold the chosen group's plain tiles moved there by
            // mergeSuitIntoHonor, so they are written with trumpGroup.
            for (int i = 38; i>=0; i--){
				if ((handBits[who][4]>>i&1) != 0){
					table[who][countIndex] |= trumpGroup;
					table[who][countIndex] |= (1+i/3)<<2;
					countIndex++;
				}
			}
		}
		// suit goes to bits 0-1, rank to bits 2-5
		for (int j=3; j >= 0; j--){
			if (handBits[who][j] != 0){
				for (int i = 38; i >= 0; i--)
				if ((handBits[who][j]>>i&1) > 0){
					// The rank field is 1+i/3; for example bit 10 of word 2 gives 2 | 4<<2, which
					// is 18.
					table[who][countIndex] |= j;
					table[who][countIndex] |= (1+i/3)<<2;
					countIndex++;
				}
			}
		}
	}
	/**
	 * Rebuilds meldBits[who] from the codes markEntry has flagged, sending each through
	 * placeMeldTile with the same index mapping as encodeTile. The sign bit does not disturb the
	 * field reads because every shift is masked with 15 or 3. When trumpGroup is a plain group,
	 * that group's word and bonus slot are then moved into word 4 the same way mergeSuitIntoHonor
	 * moves them in hands, so selection and hand words share one layout and can be compared or
	 * subtracted.
	 */
	public void rebuildSelection(int who){
		for (int i=0; i<5; i++)
			meldBits[who][i] = 0;
		for (int i=0; i<45; i++){
			if (table[who][i] < 0){// selected codes carry the sign bit
				if ((table[who][i]>>2&15) == 14){
					if ((table[who][i]&3) == 0)
						placeMeldTile(who, 62);
					else
						placeMeldTile(who, 61);
				}
				else{
					// For example, a marked code of group 2 with rank field 5 is placed as index 4
					// + 32, which is 36.
					placeMeldTile(who, (table[who][i]>>2&15)-1+((table[who][i]&3)<<4));
				}
			}
		}
		if (trumpGroup > -1 && trumpGroup < 4){
			meldBits[who][4] |= meldBits[who][trumpGroup];
			meldBits[who][trumpGroup] = 0;
			meldBits[who][4] |= (meldBits[who][4]>>(39+trumpGroup*3)&7)<<51;
			meldBits[who][4] &= ~(7L<<(39+trumpGroup*3));
		}
	}

	/**
	 * This returns the low two bits, which rebuildEntries fills with the group. rankNumberOf returns bits
	 * 2-5, which hold the rank field. The callers depend on these results as they are.
	 */
	public int groupOf(int code){
		return code & 0x03;
	}
	public int rankNumberOf(int code){
		return (code >> 2) & 0x0F;
	}

	/**
	 * decideBid uses this count of a seat's tiles in one group word to rank the groups it may
	 * claim.
	 */
	private int countGroup(int who, int suit){
		int n = 0;
		n += countBits(handBits[who][suit]);
		return n;
	}
	/**
	 * playedBefore is how many seats have already played in this trick; 0 makes the seat lead,
	 * otherwise the leader is seat (who+4-playedBefore)%4.
	 */
	public void choosePlay(int who, int playedBefore){
		if (playedBefore != 0){
			chooseFollow(who, playedBefore);
			return;
		}
		chooseLead(who, playedBefore);
	}
	/**
	 * Picks a lead by a set preference, taking the first that applies: a group with a full slot 11
	 * or 12, which leads every tile in bits 33-38; any tile in slot 12 of a group; the longest
	 * triplet run, then pair run, in groups 0-3 from group 0 up; the same two searches in word 4;
	 * the lowest tile of word 4; and lastly assignFallback. Each branch sets ledGroup and leadSize
	 * from the selection. Subtracting meldBits from handBits assumes that selection word was empty
	 * beforehand.
	 */
	private void chooseLead(int who, int playedBefore){
		long result = 0;
		for (int i=0; i<4; i++){
			// Skips the group unless slot 12 (bits 36-38) or slot 11 (bits 33-35) holds all three
			// copies.
			if ((handBits[who][i]>>36&7)!=7 && (handBits[who][i]>>33&7)!=7)
				continue;
			meldBits[who][i] |= (handBits[who][i]>>33&63)<<33;
			handBits[who][i] -= meldBits[who][i];
			ledGroup = i;
			leadSize = selectedCount(who);
			return;
		}
		for (int i=0; i<4; i++){
			if ((handBits[who][i]>>36&7)!=0){
				meldBits[who][i] |= (handBits[who][i]>>36&7)<<36;
				handBits[who][i] -= meldBits[who][i];
				ledGroup = i;
				leadSize = selectedCount(who);
				return;
			}
		}
		for (int i=0; i<4; i++){
			if (handBits[who][i] == 0)
				continue;
			// Lengths run from 13 down with start rank 0, so the longest run in the word is taken;
			// takeTripletRun itself rejects lengths over 12.
			for (int j=13; j>0; j--){
				result = takeTripletRun(handBits[who][i], j, 0);
				if (result != -1){
					meldBits[who][i] = result;
					handBits[who][i] -= result;
					ledGroup = i;
					leadSize = selectedCount(who);
					return;
				}
			}
		}
		for (int i=0; i<4; i++){
			if (handBits[who][i] == 0)
				continue;
			for (int j=13; j>0; j--){
				result = takePairRun(handBits[who][i], j, 0);
				if (result != -1){
					meldBits[who][i] = result;
					handBits[who][i] -= result;
					ledGroup = i;
					leadSize = selectedCount(who);
					return;
				}
			}
		}
		for (int i=13; i>0; i--){
			if (handBits[who][4] == 0)
				break;
			result = takeTripletRun(handBits[who][4], i, 0);
			if (result != -1){
				meldBits[who][4] = result;
				handBits[who][4] -= result;
				ledGroup = 4;
				leadSize = selectedCount(who);
				return;
			}
		}
		for (int i=13; i>0; i--){
			if (handBits[who][4] == 0)
				break;
			result = takePairRun(handBits[who][4], i, 0);
			if (result != -1){
				meldBits[who][4] = result;
				handBits[who][4] -= result;
				ledGroup = 4;
				leadSize = selectedCount(who);
				return;
			}
		}
		if (handBits[who][4] != 0){
			for (int i=0; i<63; i++){
				if ((handBits[who][4]>>i&1) > 0){
					meldBits[who][4] |= 1L<<i;
					handBits[who][4] -= meldBits[who][4];
					ledGroup = 4;
					leadSize = selectedCount(who);
					return;
				}
			}
		}
		assignFallback(who, playedBefore, 1);
	}
	/**
	 * Dispatches on the leader's recorded type: 2 single, 3 throw, 4 pair run, 5 triplet run; any
	 * other type just follows with leadSize tiles.
	 */
	private void chooseFollow(int who, int playedBefore){
		switch (players[(who+4-playedBefore)%4].playType){
			case 2:
				assignSingle(who, playedBefore);
				break;

			case 3:
				followThrow(who, playedBefore);
				break;

			case 4:
				followPairRun(who, playedBefore);
				break;

			case 5:
				followTripletRun(who, playedBefore);
				break;

			default:
				assignFallback(who, playedBefore, leadSize);
		}
	}
	/**
	 * Plays n tiles to follow. If the current trick winner sits two seats from who, point tiles go
	 * first through givePointCards and count against n. The led word is then used in two passes
	 * from low bits up, non-point tiles first and then any tile, and whatever is still missing
	 * comes from other words through assignFallback. For example, with n 3 and two led-group
	 * tiles, both are played and assignFallback adds one more.
	 */
	private void assignCount(int who, int n, int playedBefore){
		if (((trickWinner((who-playedBefore+4)%4)+2)%4)==who)
			n -= givePointCards(who, n);
		int count = 0;
		if (n == 0){
			return;
		}
		if (handBits[who][ledGroup] != 0){
			for (int i = 0; i < 63; i++){
				// counting tiles (bits 9-11, 24-26, 33-35) are kept for the second pass
				if (((i >= 9) && (i <= 11))
					||((i >= 24) && (i <= 26))
					||((i >= 33) && (i <= 35)))
					continue;

				if ((handBits[who][ledGroup]>>i&1) > 0){
					meldBits[who][ledGroup] |= 1L<<i;
					handBits[who][ledGroup] -= 1L<<i;
					count++;
					if (count == n)
						return;
				}
			}
		}
		if (handBits[who][ledGroup] != 0){
			for (int i = 0; i < 63; i++){
				if ((handBits[who][ledGroup]>>i&1) > 0){
					meldBits[who][ledGroup] |= 1L<<i;
					handBits[who][ledGroup] -= 1L<<i;
					count++;
					if (count == n)
						return;
				}
			}
		}
		assignFallback(who, playedBefore, n-count);
	}
	/**
	 * A single is assignCount with n 1, so against a winning partner it may be a point tile.
	 */
	private void assignSingle(int who, int playedBefore){
		assignCount(who, 1, playedBefore);
	}
	/**
	 * This hands out point tiles in order of value: rank 12, rank 9, then rank 4. It takes from
	 * other words only once ledGroup is empty.
	 */
	private int givePointCards(int who, int n){
		int count = 0;
		// counting tiles first: bits 33-35, 24-26, 9-11
		int[] array = {33, 24, 9};
		if (handBits[who][ledGroup] != 0){
			if (count == n)
				return n;
			else {
				for (int i = 0; i<3; i++)
					for (int j = 0; j<3; j++)
						if ((handBits[who][ledGroup] >> (array[i] + j) & 1) > 0) {
							meldBits[who][ledGroup] |= (long) 1 << (array[i] + j);
							handBits[who][ledGroup] -= (long) 1 << (array[i] + j);
							count++;
							if (count == n)
								return n;
						}
			}
		}
		// While the led word still holds tiles no other word may be used, so the count given so
		// far is returned.
		if (handBits[who][ledGroup] != 0)
			return count;
		else{
			for (int j=0; j<5; j++){
				if (handBits[who][j] != 0){
					if (count == n){
						return n;
					}
					else{
						for (int i = 0; i<3; i++)
							for (int k = 0; k<3; k++)
								if ((handBits[who][j] >> (array[i] + k) & 1) > 0) {
									meldBits[who][j] |= (long) 1 << (array[i] + k);
									handBits[who][j] -= (long) 1 << (array[i] + k);
									count++;
									if (count == n){
										return n;
									}
								}
					}
				}
			}
		}
		return count;
	}
	/**
	 * Answers a led pair run against the current winner's run length and rank, not the leader's.
	 * With tiles in the led word it first tries a run of that length ranked above the winner's;
	 * failing that, extractPairs plays what pairs it finds and assignCount fills up to 2 ×
	 * runLength. When void in the led word it discards if the partner is winning; otherwise it
	 * tries a run from word 4, ranked above the winner only when the winner also played from word
	 * 4, and discards if none exists.
	 */
	private void followPairRun(int who, int playedBefore){
		int winner = trickWinner((who-playedBefore+4)%4);
		long result = -1;
		int runLength = players[winner].pairRunLength;
		int winnerRank = players[winner].pairRunRank;
		if (handBits[who][ledGroup] != 0){
			result = takePairRun(handBits[who][ledGroup], runLength, winnerRank);
			if (result != -1){
				meldBits[who][ledGroup] = result;
				handBits[who][ledGroup] -= result;
				return;
			}
			assignCount(who, (runLength<<1)-extractPairs(runLength, who), playedBefore);
			return;
		}
		if ((winner+2)%4==who){
			assignCount(who, runLength<<1, playedBefore);
			return;
		}
		result = takePairRun(handBits[who][4], runLength, players[winner].fromTrump?winnerRank:0);
		if (result != -1){
			meldBits[who][4] = result;
			handBits[who][4] -= result;
			return;
		}
		assignCount(who, runLength<<1, playedBefore);
	}
	/**
	 * Same steps as followPairRun for triplet runs, filling up to 3 × runLength, where
	 * extractTriplets may also contribute pairs.
	 */
	private void followTripletRun(int who, int playedBefore){
		int winner = trickWinner((who-playedBefore+4)%4);
		long result = -1;
		int runLength = players[winner].tripletRunLength;
		int winnerRank = players[winner].tripletRunRank;
		if (handBits[who][ledGroup] != 0) {
			result = takeTripletRun(handBits[who][ledGroup], runLength, winnerRank);
			if (result != -1) {
				meldBits[who][ledGroup] = result;
				handBits[who][ledGroup] -= result;
				return;
			}
			assignCount(who, 3*runLength-extractTriplets(runLength, who), playedBefore);
			return;
		}
		if ((winner+2)%4==who){
			assignCount(who, 3*runLength, playedBefore);
			return;
		}
		result = takeTripletRun(handBits[who][4], runLength, players[winner].fromTrump?winnerRank:0);
		if (result != -1){
			meldBits[who][4] = result;
			handBits[who][4] -= result;
			return;
		}

		assignCount(who, 3*runLength, playedBefore);
	}
	/**
	 * A throw is answered only by count: leadSize tiles, led word first.
	 */
	private void followThrow(int who, int playedBefore){
		assignCount(who, leadSize, playedBefore);
	}

	/**
	 * Greedily takes pair runs from the led word totalling count pairs: it tries the longest size
	 * still needed, caps the next size at the remainder after each find, and otherwise shrinks the
	 * size by one. For example, count 3 with a two-pair run and a separate pair takes 4 and then 2
	 * tiles, returning 6. The copy is normalized after each removal because takePairRun tests only
	 * the low two bits of a slot, so the led hand word should already be packed as repackHand
	 * leaves it. The result overwrites meldBits for the led word.
	 */
	private int extractPairs(int count, int who) {
		int n = 0;
		int headN = count;
		long result = 0;
		long temp = normalizeBits(handBits[who][ledGroup]);
		int size = headN;
		while (size >= 1){
			long pair = takePairRun(temp, size, 0);
			if (pair != -1){
				n += size*2;
				result |= pair;
				temp = normalizeBits(temp - pair);
				int rest = headN - size;
				size = rest <= size ? rest : size;
				headN = rest;
				continue;
			}
			size--;
		}
		meldBits[who][ledGroup] = result;
		handBits[who][ledGroup] -= result;
		return n;
	}

	/**
	 * Triplets are taken first, then pairs for the rest: (leadSize - n)/2. For example, with
	 * leadSize 6 and one triplet found, it looks for one pair.
	 */
	private int extractTriplets(int count, int who) {
		int n = 0;
		int headN = count;
		long result = 0;
		long temp = normalizeBits(handBits[who][ledGroup]);
		int size = headN;
		while (size >= 1){
			long triplet = takeTripletRun(temp, size, 0);
			if (triplet != -1){
				n += 3*size;
				result |= triplet;
				temp = normalizeBits(temp - triplet);
				int rest = headN - size;
				size = rest <= size ? rest : size;
				headN = rest;
				continue;
			}
			size--;
		}
		// the remaining claimed tiles are taken as pairs
		int pairN = (leadSize - n)/2;
		long pairs = normalizeBits(temp);
		size = pairN;
		while (size >= 1){
			long pair = takePairRun(pairs, size, 0);
			if (pair != -1){
				n += 2*size;
				result |= pair;
				pairs = normalizeBits(pairs - pair);
				int rest = pairN - size;
				size = rest <= size ? rest : size;
				pairN = rest;
				continue;
			}
			size--;
		}
		meldBits[who][ledGroup] = result;
		handBits[who][ledGroup] -= result;
		return n;
	}
	/**
	 * When leading (playedBefore 0), it takes only the first tile and makes its word the led group. When
	 * following, it takes up to n tiles in word order and stops quietly if fewer exist.
	 */
	private void assignFallback(int who, int playedBefore, int n){
		int count = 0;
		if (n == 0){
			return;
		}
		for (int i=0; i<5; i++){
			if (handBits[who][i] != 0){
				for (int j = 0; j < 63; j++){
					if ((handBits[who][i]>>j&1) > 0){
						meldBits[who][i] |= 1L<<j;
						handBits[who][i] &= ~(1L<<j);
						if (playedBefore == 0){
							ledGroup = i;
							leadSize = 1;
							return;
						}
						count++;
						if (count == n)
							return;
					}
				}
			}
		}
	}
	/**
	 * This checks player 0's selected tiles in meldBits[0]. The call to recordPlay overwrites
	 * players[0].
	 */
	public boolean canPlay(int playedBefore){
		int suit = 0;
		if (selectedCount(0) == 0)
			return false;

		// suit stays 0 unless a selection word is found; it becomes the first word holding a
		// selected tile.
		for (int i=0; i<5; i++)
		if (countBits(meldBits[0][i]) != 0){
			suit = i;
			break;
		}
		recordPlay(0, playedBefore);
		// When leading, type 0 (empty) and 1 (mixed words) are refused, singles and runs are
		// accepted as they are, and a throw is checked against seats 1-3.
		if (playedBefore == 0){
			GameLog.logValue("type", players[0].playType);
			switch (players[0].playType){
				case 0:
				case 1:
					return false;

				case 2:
				case 4:
				case 5:
					this.ledGroup = suit;
					leadSize = selectedCount(0);
					return true;

				// A throw is refused if any of seats 1-3 holds, in the same word, a single above
				// the throw's lowest single, or a pair or triplet run of a recorded length
				// starting above its recorded first rank in bits 5-9. Index i of throwPairRuns and
				// throwTripletRuns holds runs of length i+1.
				case 3:
					for (int k=1;k<4;k++){
						if (players[0].throwSingles > 0 && highestTileRank(handBits[k][suit]) > players[0].lowestThrowSingle){
							return false;
						}
					}
					for (int i=0; i<16; i++){
						if (players[0].throwPairRuns[i] == 0)
							continue;
						for (int j=1; j<4; j++){
							if (-1 != takePairRun(handBits[j][suit], i+1,(players[0].throwPairRuns[i]>>5)&31))
								return false;
						}
					}
					for (int i=0; i<13; i++){
						if (players[0].throwTripletRuns[i] == 0)
							continue;
						for (int j=1; j<4; j++){
							if( -1 != takeTripletRun(handBits[j][suit], i+1,(players[0].throwTripletRuns[i]>>5)&31))
								return false;
						}
					}
					this.ledGroup = suit;
					leadSize = selectedCount(0);
					return true;
			}
		}
		else if (selectedCount(0) != leadSize)
			return false;
		else{
			// players[4-playedBefore] is the leader as seen from seat 0, which follows
			// playedBefore seats after it.
			int playType = players[4-playedBefore].playType;
			switch (playType){
				// A single follows if it comes from the led word or the seat holds nothing in it.
				case 2:
					if (meldBits[0][ledGroup] != 0)
						return true;
					if (handBits[0][ledGroup] == 0)
						return true;
					return false;

				// A throw is followed if every selected tile is from the led word, or if the
				// selection takes every led-word tile the seat holds.
				case 3:
					if (countBits(meldBits[0][ledGroup]) == leadSize)
						return true;
					if (handBits[0][ledGroup]-meldBits[0][ledGroup] == 0)
						return true;
					return false;

				// A pair-run answer from word 4 stands only when word 4 was led or the seat is
				// void in the led word, and a mixed answer must use up the led word. Otherwise the
				// selection in the led word is matched size by size against the hand: where the
				// selection lacks a run of that size but the hand holds one, the play is refused.
				// For example, against a two-pair run, two loose tiles of the led word are refused
				// when the hand holds any pair there.
				case 4: {
					if (players[0].playType == 4)
						return !players[0].fromTrump || ledGroup == 4 || handBits[0][ledGroup] == 0;
					if (players[0].playType == 1)
						return (handBits[0][ledGroup]-meldBits[0][ledGroup] == 0);
					int n1 = players[4-playedBefore].pairRunLength;
					long temp=normalizeBits(meldBits[0][ledGroup]), mask=normalizeBits(handBits[0][ledGroup]);
					int size = n1;
					while (size >= 1){
						long t1 = takePairRun(temp, size, 0);
						if (t1 != -1){
							long tt1 = temp-t1;
							long tt2 = mask-t1;
							temp = normalizeBits(tt1);
							mask = normalizeBits(tt2);
							int rest = n1 - size;
							size = rest<=size ? rest : size;
							n1 = rest;
							continue;
						}
						if (takePairRun(mask, size, 0) != -1)
							return false;
						size--;
					}
					break;
				}

				// Same test for triplet runs, then for the pairs that fill the rest of leadSize,
				// as extractTriplets plays them.
				case 5: {
					if (players[0].playType == 5)
						return !players[0].fromTrump || ledGroup == 4 || handBits[0][ledGroup] == 0;
					if (players[0].playType == 1)
						return (handBits[0][this.ledGroup]-meldBits[0][this.ledGroup] == 0);
					int ss = players[4-playedBefore].tripletRunLength;
					int count = 0;
					long temp3 = normalizeBits(meldBits[0][this.ledGroup]), mask3 = normalizeBits(handBits[0][this.ledGroup]);
					int size = ss;
					while (size >= 1){
						long tt3 = takeTripletRun(temp3, size, 0);
						if (tt3 != -1){
							count += 3*size;
							long tt33 = temp3-tt3;
							long tt44 = mask3-tt3;
							temp3 = normalizeBits(tt33);
							mask3 = normalizeBits(tt44);
							int rest = ss - size;
							size = rest<=size ? rest : size;
							ss = rest;
							continue;
						}
						if (takeTripletRun(mask3, size, 0) != -1)
							return false;
						size--;
					}
					int sl = (leadSize - count)/2;
					long temp4 = normalizeBits(temp3), mask4 = normalizeBits(mask3);
					size = sl;
					while (size >= 1){
						long tt4 = takePairRun(temp4, size, 0);
						if (tt4 != -1){
							long tt33 = temp4-tt4;
							long tt44 = mask4-tt4;
							temp4 = normalizeBits(tt33);
							mask4 = normalizeBits(tt44);
							int rest = sl - size;
							size = rest<=size ? rest : size;
							sl = rest;
							continue;
						}
						if (takePairRun(mask4, size, 0) != -1)
							return false;
						size--;
					}
					break;
				}
			}
		}
		return true;
	}
	/**
	 * Starts from the leader and lets each later seat in turn challenge the current best; a
	 * challenger needs the same play type and a strictly better play, so ties and off-type plays
	 * keep the earlier seat.
	 */
	public int trickWinner(int leader){
		int best = leader;
		for (int i=1; i<4; i++)
		best = pickBetterPlayer(best, (leader+i)%4);
		return best;
	}
	/**
	 * Compares two recorded plays. For singles and runs, a play from word 4 beats one that is not,
	 * then a strictly higher rank wins. For throws the shapes must match, meaning equal counts for
	 * each run length and for singles; then word 4 wins, and then the best's longest triplet
	 * length is compared by highest rank in bits 10-14, else its longest pair length, else the
	 * highest single. Any other type keeps best.
	 */
	private int pickBetterPlayer(int best, int challenger){
		if (players[challenger].playType != players[best].playType)
			return best;

		switch (players[best].playType){
			case 2:
				if (!players[best].fromTrump && players[challenger].fromTrump)
					return challenger;
				else if (players[best].fromTrump && !players[challenger].fromTrump)
					return best;
				if (players[challenger].singleRank > players[best].singleRank)
					return challenger;
				else
					return best;

			case 3: {
				for (int i=0; i<13; i++)
				if ((players[challenger].throwTripletRuns[i]&31) != (players[best].throwTripletRuns[i]&31)){
					return best;
				}
				for (int i=0; i<16; i++)
				if ((players[challenger].throwPairRuns[i]&31) != (players[best].throwPairRuns[i]&31))
					return best;
				if (players[challenger].throwSingles != players[best].throwSingles)
					return best;
				if (!players[best].fromTrump && players[challenger].fromTrump)
					return challenger;
				else if (players[best].fromTrump && !players[challenger].fromTrump)
					return best;
				// only the highest triplet slot in use is compared, else the highest pair slot
				int topRank = 12;
				while (topRank >= 0 && players[best].throwTripletRuns[topRank] == 0)
					topRank--;
				if (topRank >= 0){
					if (players[best].throwTripletRuns[topRank] != 0 && ((players[challenger].throwTripletRuns[topRank]>>10)&31) > ((players[best].throwTripletRuns[topRank]>>10)&31))
						return challenger;
					return best;
				}
				int topTrick = 15;
				while (topTrick >= 0 && players[best].throwPairRuns[topTrick] == 0)
					topTrick--;
				if (topTrick >= 0){
					if (players[best].throwPairRuns[topTrick] != 0 && ((players[challenger].throwPairRuns[topTrick]>>10)&31) > ((players[best].throwPairRuns[topTrick]>>10)&31))
						return challenger;
					return best;
				}
				if (players[challenger].throwSingles != 0){
					if (players[challenger].highestThrowSingle > players[best].highestThrowSingle)
						return challenger;
					return best;
				}
				break;
			}

			case 4:
				if (!players[best].fromTrump && players[challenger].fromTrump)
					return challenger;
				else if (players[best].fromTrump && !players[challenger].fromTrump)
					return best;
				if (players[challenger].pairRunRank > players[best].pairRunRank)
					return challenger;
				else
					return best;

			case 5:
				if (!players[best].fromTrump && players[challenger].fromTrump)
					return challenger;
				else if (players[best].fromTrump && !players[challenger].fromTrump)
					return best;
				if (players[challenger].tripletRunRank > players[best].tripletRunRank)
					return challenger;
				else
					return best;
		}
		return best;
	}
    // 数一个数在一定范围内有多少
	private int countBitsInRange(long bits, int left, int right){
		// Counts bits from left to right-1; 39+g*3 to 39+g*3+3 covers one bonus slot.
		int n = 0;
		for (int i=left; i<right; i++){
			if ((bits>>i&1) > 0)
				n++;
		}
		return n;
	}
	/**
	 * Builds the seat's claim mask: bits 0-3 for the plain groups and bit 4 for a no-suit claim,
	 * with n0 and n1 counting tiles in bits 54-56 and 57-59. With bidNeedsJoker set, a group may
	 * be claimed only with honor tiles in hand: with jokerMatchesColour groups 0 and 2 need one
	 * from 57-59 and groups 1 and 3 one from 54-56, otherwise either kind will do. The current
	 * bidStrength sets how many bonus tiles a group claim must exceed, which top groups are
	 * eligible, and the honor counts that open bit 4.
	 */
	public int allowedBids(int who){
		int n0 = countBitsInRange(handBits[who][4], 54, 57);
		int n1 = countBitsInRange(handBits[who][4], 57, 60);
		boolean[] scoreMask = new boolean[]{true, true, true, true};
		if (bidNeedsJoker){
			if (jokerMatchesColour){
				scoreMask[0] = scoreMask[2] = n1>0;
				scoreMask[1] = scoreMask[3] = n0>0;
			}else{
				for (int i=0; i<4; i++)
					scoreMask[i] = (n1>0||n0>0);
			}
		}
		int threshold = 0, groupCount = 0, upperLimit = 0, lowerLimit = 0;
		// For example, bidStrength 3 gives groupCount 2, so only groups 2 and 3 with at least 2
		// bonus tiles can overcall. bidStrength 8+g checks the groups after g and needs 3 tiles.
		switch (bidStrength){
			case 0:  threshold = 0; groupCount = 4; upperLimit = 1; lowerLimit = 1; break;
			case 1:  threshold = 1; groupCount = 4; upperLimit = 1; lowerLimit = 1; break;
			case 2:
			case 3:
			case 4:
			case 5:  threshold = 1; groupCount = 5-bidStrength; upperLimit = 1; lowerLimit = 1; break;
			case 6:  threshold = 2; groupCount = 4; upperLimit = 1; lowerLimit = 2; break;
			case 7:  threshold = 2; groupCount = 4; upperLimit = 2; lowerLimit = 2; break;
			case 8:
			case 9:
			case 10:
			case 11: threshold = 2; groupCount = 11-bidStrength; upperLimit = 2; lowerLimit = 2; break;
			case 12: threshold = 3; groupCount = 0; upperLimit = 2; lowerLimit = 3; break;
			case 13: threshold = 3; groupCount = 0; upperLimit = 3; lowerLimit = 3; break;
		}
		int claimMask = computeMask(who, threshold, groupCount);

		// For example, after a bid of strength 6, bit 4 needs two tiles in 57-59 or three in
		// 54-56, the two no-suit bids placeBid ranks above it at 7 and 12.
		if (n1 > upperLimit || n0 > lowerLimit)
			claimMask |= 1<<4;
		for (int i=0; i<4; i++)
		if (((claimMask>>i)&1) > 0 && !scoreMask[i]){
			claimMask &= ~(1<<i);
		}

		// the current claimer can only raise its own claim
		if (bidder == who){
			claimMask = 0;
			// A holder may only strengthen: from 1 with two or more bonus tiles of its group, from
			// 2-5 with three, and from 6 or 7 with all three of the matching honor slot, where
			// 1<<trumpGroup is bit 4.
			switch (bidStrength){
				case 1:
					if (trumpGroup < 4 && trumpGroup > -1 && countBitsInRange(handBits[who][4], 39+trumpGroup*3, 39+trumpGroup*3+3)>1)
						claimMask |= (1<<trumpGroup);
					break;

				case 2:
				case 3:
				case 4:
				case 5:
					if (trumpGroup < 4 && trumpGroup > -1 && countBitsInRange(handBits[who][4], 39+trumpGroup*3, 39+trumpGroup*3+3)>2)
						claimMask |= (1<<trumpGroup);
					break;

				case 6:
					if (trumpGroup == 4 && countBitsInRange(handBits[who][4], 54, 57)>2)
						claimMask |= (1<<trumpGroup);
					break;

				case 7:
					if (trumpGroup == 4 && countBitsInRange(handBits[who][4], 57, 60)>2)
						claimMask |= (1<<trumpGroup);
					break;
			}
		}
		return claimMask;
	}
	/**
	 * Sets bit i for each of the last groupCount groups, 4-groupCount to 3, whose bonus slot holds
	 * more than threshold tiles; groupCount 0 gives an empty mask.
	 */
	private int computeMask(int who, int threshold, int groupCount){
		int claimMask = 0;
		for (int i=4-groupCount; i<4; i++)
		claimMask |= (countBitsInRange(handBits[who][4], 39+i*3, 39+i*3+3)>threshold?1:0) << i;
		return claimMask;
	}
	/**
	 * Lets the seat bid from its bidMasks. The group claim goes to the allowed group with most
	 * tiles in its own word, the lower group winning ties. A seat on the side opposite the banker
	 * needs more than 8 such tiles; with no banker, or on the banker's side, any count above 0
	 * will do. A holder repeating its group has its strength set from its bonus count, and a new
	 * claim sets 1, 2+g or 8+g. Failing that, bit 4 lets a holder add 6, or lets a seat with more
	 * than five tiles in bits 39-59 claim no-suit as placeBid does.
	 */
	public boolean decideBid(int who){
		if (bidMasks[who] == 0){
			return false;
		}
		int count = 0, choice = -1;
		for (int i=0; i<4	; i++){
			if ((bidMasks[who]>>i&1) > 0 && countGroup(who, i) > count){
				count = countGroup(who, i);
				choice = i;
			}
		}
		// Seats of equal parity are one side, as in trickPoints. Against the other side, a claim
		// needs more than 8 tiles of that group.
		int minCount = 8;
		if (banker == -1){
			minCount = 0;
		}
		else if ((banker&1) == (who&1)){
			minCount = 0;
		}
		if (count > minCount){
			if (bidder == who && trumpGroup == choice){
				switch (countBitsInRange(handBits[who][4], 39+choice*3, 39+choice*3+3)){
					case 2:
						bidStrength = 2+choice;
						bidder = who;
						break;
					case 3:
						bidStrength = 8+choice;
						bidder = who;
						break;
				}
				return true;
			}
			switch (countBitsInRange(handBits[who][4], 39+choice*3, 39+choice*3+3)){
				case 1:
					bidStrength = 1;
					trumpGroup = choice;
					bidder = who;
					return true;
				case 2:
					bidStrength = 2+choice;
					trumpGroup = choice;
					bidder = who;
					return true;
				case 3:
					bidStrength = 8+choice;
					trumpGroup = choice;
					bidder = who;
					return true;
			}
		}
		if ((bidMasks[who]>>4&1) > 0 && bidder == who){
			bidStrength += 6;
			return true;
		}
		if ((bidMasks[who]>>4&1) > 0 && countSpecialTiles(who) > 5){
			switch (countBitsInRange(handBits[who][4], 54, 57)){
				case 2:
					bidStrength = 6;
					trumpGroup = 4;
					bidder = who;
					return true;
				case 3:
					bidStrength = 12;
					trumpGroup = 4;
					bidder = who;
					return true;
			}
			switch (countBitsInRange(handBits[who][4], 57, 60)){
				case 2:
					bidStrength = 7;
					trumpGroup = 4;
					bidder = who;
					return true;
				case 3:
					bidStrength = 13;
					trumpGroup = 4;
					bidder = who;
					return true;
			}
		}
		return false;
	}
	/**
	 * Counts bits 39-59 of word 4: all bonus slots and both honor slots.
	 */
	private int countSpecialTiles(int who){
		return countBitsInRange(handBits[who][4], 39, 60);
	}
	/**
	 * The pool goes to banker, and then six tiles are returned, so 39 + 6 = 45 matches the
	 * length of table. banker must be 0-3 here.
	 */
	public void giveKitty(){
		// Merging first gives every hand and the pool the layout with the chosen group in word 4,
		// so pool bits land in matching positions of the banker's words.
		mergeSuitIntoHonor();
		rebuildEntries(0);
		for (int i=0; i<5; i++){
			if (handBits[4][i] != 0){
				for (int j=0; j<63; j++){
					if ((handBits[4][i]>>j&1) > 0){
						// Each pool tile goes to the first free bit among j, j+1 and j+2 of the
						// banker's same word.
						for (int k=0; k<3; k++){
							if ((1L<<(j+k)&handBits[banker][i]) == 0){
								handBits[banker][i] += 1L<<(j+k);
								break;
							}
						}
					}
				}
			}
			handBits[4][i] = 0;
		}
		// A banker other than seat 0 returns kittySize tiles itself in up to three passes; seat 0
		// keeps all handSize+kittySize tiles and gets its codes rebuilt.
		if (banker != 0){
			int setAside = 0;
			int[] groupSizes = new int[5];
			for (int j=0; j<4; j++)
				groupSizes[j] = countBits(handBits[banker][j]);
			groupSizes[4] = 54;
			// first give back single tiles, smallest groups first
			out:
			for (int i=0; i<5; i++){
				int anchor = 4;
				// 54 is above any group count, and groupSizes[4] is fixed at 54, so word 4 is picked
				// only after every group.
				int limit = 54;
				for (int j=0	; j<5; j++)
				if (groupSizes[j] != -1 && groupSizes[j] < limit){
					limit = groupSizes[j];
					anchor = j;
				}
				groupSizes[anchor] = -1;
				for (int j=0; j<39 && handBits[banker][anchor] != 0; j += 3){
					// A slot value of exactly 1 is one packed tile; slot 12 (bits 36-38) and the
					// point slots at bits 9, 24 and 33 are kept.
					if ((handBits[banker][anchor]>>j&7)==1 && j!=36 && !((j==33) && ((handBits[banker][anchor]>>36&7)==7))
							&& j!=33 && j!=24 && j!=9){
						if ((handBits[banker][anchor]>>j&1) > 0){
							handBits[banker][anchor] &= ~(1L<<j);
							handBits[4][anchor] |= 1L<<j;
							setAside++;
							if (setAside == kittySize)
								break out;
						}
					}
				}
			}
			// The early return sets the banker's count to handSize and repacks both hands, since
			// clearing and setting single bits can leave slots unpacked.
			if (setAside == kittySize){
				handCounts[banker] = handSize;
				repackHand(banker);
				repackHand(4);
				return;
			}
			for (int j=0; j<4; j++)
				groupSizes[j] = countBits(handBits[banker][j]);
			// then break up pairs
			out2:
			for (int i=0; i<4; i++){
				int anchor = 4;
				int limit = 54;
				for (int j=0	; j<4; j++)
				if (groupSizes[j] != -1 && groupSizes[j] < limit){
					limit = groupSizes[j];
					anchor = j;
				}
				groupSizes[anchor] = -1;
				for (int j=0; j<39 && handBits[banker][anchor] != 0; j += 3){
					// Value 3 is a packed pair and both tiles go, with the same slots kept; this
					// pass looks at groups 0-3 but not word 4.
					if ((handBits[banker][anchor]>>j&7) == 3 && j!=36 && !((j==33) && ((handBits[banker][anchor]>>36&7)==7))
							&& j!=33 && j!=24 && j!=9){
						for (int k=0; k<2; k++)
							if ((handBits[banker][anchor]>>(j+k)&1) > 0){
								handBits[banker][anchor] &= ~(1L<<(j+k));
								handBits[4][anchor] |= 1L<<(j+k);
								setAside++;
								if (setAside == kittySize)
									break out2;
							}
					}
				}
			}
			if (setAside == kittySize){
				handCounts[banker] = handSize;
				repackHand(banker);
				repackHand(4);
				return;
			}
			// otherwise take whatever comes first
			out3:
			for (int i=0; i<5; i++){
				if (handBits[banker][i] != 0){
					for (int j=0; j<63; j ++)
						if ((handBits[banker][i]>>j&1) != 0){
							handBits[banker][i] &= ~(1L<<j);
							handBits[4][i] |= 1L<<j;
							setAside++;
							if (setAside == kittySize)
								break out3;
						}
				}
			}
		}
		else{
			handCounts[0] = handSize+kittySize;
			rebuildEntries(0);
		}
		handCounts[banker] = banker==0?handSize+kittySize:handSize;
		repackHand(banker);
		repackHand(4);
	}
	/**
	 * Moves the chosen group into word 4 for every seat and the pool: its plain tiles are ORed
	 * into bits 0-38 and its three bonus bits shift to 51-53, which placeTile never fills. For
	 * example, with trumpGroup 2, bits 45-47 move to 51-53. A second call finds the group word and
	 * bonus slot already empty and changes nothing.
	 */
	public void mergeSuitIntoHonor(){
		if (trumpGroup > -1 && trumpGroup < 4){
			for (int j=0; j<5; j++){
				handBits[j][4] |= handBits[j][trumpGroup];
				handBits[j][trumpGroup] = 0;
				handBits[j][4] |= (handBits[j][4]>>(39+trumpGroup*3)&7)<<51;
				handBits[j][4] &= ~(7L<<(39+trumpGroup*3));
			}
		}
	}
	/**
	 * The subtraction assumes the selection is a subset of the hand; repackHand then closes the
	 * gaps the removal left in slots.
	 */
	public void removeSelection(int who){
		for (int i=0; i<5; i++)
			handBits[who][i] -= meldBits[who][i];
		repackHand(who);
	}
	/**
	 * Copies each hand word into the selection, so the whole hand is selected.
	 */
	public void selectWholeHand(int who){
		for (int i=0; i<5; i++){
			meldBits[who][i] = handBits[who][i];
		}
	}
	// turns partly emptied 3-bit slots back into packed low bits
	private long normalizeBits(long bits){
		// Packs each 3-bit slot down to its low bits while keeping its count: values 2 and 4
		// become 1, 5 and 6 become 3, and 0, 1, 3 and 7 stay. For example, 0b110 becomes 0b011.
		// takePairRun and takeTripletRun test low bits only, which is why words pass through here
		// before a search.
		if (bits == 0)
			return bits;
		for (int i=0; i<63; i+=3){
			if ((bits>>i&7) == 4 || (bits>>i&7) == 2){
				bits &= ~(7L<<i);
				bits |= 1L<<i;
				continue;
			}
			if ((bits>>i&7) == 5 || (bits>>i&7) == 6){
				bits &= ~(7L<<i);
				bits |= 3L<<i;
				continue;
			}
		}
		return bits;
	}
	public void repackHand(int who){
		for (int i=0; i<5; i++)
			handBits[who][i] = normalizeBits(handBits[who][i]);
	}
	/**
	 * The banker's selection replaces the pool words outright, and the selection is then cleared.
	 */
	public void buryKitty(){
		for (int i=0; i<5; i++){
			handBits[4][i] = meldBits[banker][i];
		}
		clearSelection(banker);
	}
	public void clearSelection(int who){
		for (int i=0; i<5; i++)
			meldBits[who][i] = 0;
	}
	/**
	 * Closes gaps in seat 0's codes: each zero entry takes the next nonzero one from within the
	 * first handCounts[0] entries, and the scan stops once only zeros remain after a gap.
	 */
	public void packEntries(){
		for (int i=0; i< 45; i++){
			if (table[0][i] == 0){
				for (int j=i+1; j<handCounts[0]; j++){
					if (table[0][j] != 0){
						table[0][i] = table[0][j];
						table[0][j] = 0;
						break;
					}
					if (j == handCounts[0]-1)
						return;
				}
			}
		}
	}
	/**
	 * Points in one word: each tile in bits 9-11 is worth 5 and each in 24-26 or 33-35 is worth
	 * 10. When levelRank is 3, 8 or 11, the level tiles sit in bonus bits 39-53 instead of those
	 * slots, so each counts there as 5 for levelRank 3 and 10 otherwise. For example, bits 9 and
	 * 33 give 15.
	 */
	private int scoreBits(long bits) {
		int n = 0;
		if(bits != 0){
			for (int i = 9; i<9+3; i++)
				if ((bits&(1L<<i)) > 0)
					n += 5;
			for (int i = 24; i<24+3; i++)
				if ((bits&(1L<<i)) > 0)
					n += 10;
			for (int i = 33; i<33+3; i++)
				if ((bits&(1L<<i)) > 0)
					n += 10;
			if (levelRank==11 || levelRank==3 || levelRank==8){
				for (int i=39; i<39+15; i++)
					if ((bits>>i&1) > 0)
						n += (levelRank==3 ? 5:10);
			}
		}
		return n;
	}
	// 进行分数统计
	public int trickPoints(int who, boolean countScore){
		// Adds the points in every seat's selection for the trick. With countScore the total goes
		// into defenderPoints unless who shares the banker's parity; without it the total is
		// returned either way.
		int n = 0;
		for (int i=0; i<4; i++){
			for (int j=0; j<5; j++)
				n += scoreBits(meldBits[i][j]);
		}
		if (countScore){
			// The side of banker collects nothing.
			if ((who&1) == (banker&1))
				return 0;
			defenderPoints += n;
		}
		return n;
	}
	/**
	 * Points in the pool words. Mode 0 returns them as they are; any other mode uses a factor of
	 * 2: mode 1 returns the factor, mode 2 and other modes return the doubled points, and mode 3
	 * adds defenderPoints only when countScore is false, because with countScore true the doubled
	 * points have just been added to it. For example, pool tiles at bits 24 and 9 make 15 points,
	 * so mode 2 gives 30.
	 */
	public int kittyPoints(int who, boolean countScore, int mode){
		int n = 0;
		for (int i=0; i<5; i++)
			n += scoreBits(handBits[4][i]);
		if (mode == 0){
			return n;
		}
		int times = 2;
		switch(playType(who)){

			default:
				if (countScore)
					defenderPoints += n*times;
				if (mode == 1)
					return times;
				if (mode == 2){
					return n*times;
				}
				if (mode == 3){
					return (countScore?(0):(defenderPoints))+n*times;
				}
				return n*times;
		}
	}
	/**
	 * Adds 10 for a play from word 4, so a pair run from word 4 gives 14 and one from a plain
	 * group gives 4.
	 */
	public int getPlayerType(int who){
		return players[who].playType+(players[who].fromTrump?10:0);
	}
	/**
	 * Same value as getPlayerType; kittyPoints switches on it.
	 */
	public int playType(int who){
		return getPlayerType(who);
	}
	/**
	 * Play types: 0 is empty, 1 is mixed words or not following, 2 is a single, 5 is a triplet
	 * run, 4 is a pair run, and 3 is any other throw. fromTrump means the tiles come from word 4.
	 */
	public void recordPlay(int who, int playedBefore){
		players[who].reset();
		int n = selectedCount(who);
		if (n == 0){
			players[who].playType = 0;
			return;
		}
		// Counts the words the selection touches and keeps the last one as word.
		int wordsUsed = 0, word = -1;
		for (int i=0; i<5; i++){
			if (meldBits[who][i] != 0){
				wordsUsed++;
				word = i;
			}
		}
		if (wordsUsed > 1){
			players[who].playType = 1;
			return;
		}
		// When following, the one word used must be the led word or word 4; when word 4 was led,
		// only word 4 is accepted.
		if (playedBefore != 0){
			if ((ledGroup == 4) && (word != 4)){
				players[who].playType = 1;
				return;
			}else if(ledGroup != 4){
				if(word!=4 && word!=ledGroup){
					players[who].playType = 1;
					return;
				}
			}
		}
		if (n == 1){
			players[who].playType = 2;
			players[who].fromTrump = (word == 4);
			players[who].singleRank = lowestTileRank(meldBits[who][word]);
			players[who].singleCount = 1;
			return;
		}
		long result = 0;
		// A run type is given only when the run found equals the whole selection, longer lengths
		// tried first; the rank is that of the lowest tile and the length n/3 or n/2.
		for (int i=n/3; i>0; i--){
			result = takeTripletRun(meldBits[who][word], i, 0);
			if (result!=-1 && meldBits[who][word]-result == 0){
				players[who].playType = 5;
				players[who].fromTrump = (word == 4);
				players[who].tripletRunRank = lowestTileRank(meldBits[who][word]);
				players[who].tripletRunLength = n/3;
				return;
			}
		}
		for (int i=n/2; i>0; i--){
			result = takePairRun(meldBits[who][word], i, 0);
			if (result!=-1 && meldBits[who][word]-result == 0){
				players[who].playType = 4;
				players[who].fromTrump = (word == 4);
				players[who].pairRunRank = lowestTileRank(meldBits[who][word]);
				players[who].pairRunLength = n/2;
				return;
			}
		}
		// Anything else is a throw, split greedily into triplet runs from the longest length down,
		// each length repeated while found, then pair runs the same way, with the leftover tiles
		// as singles; each run is folded into the record for its length.
		players[who].playType = 3;
		players[who].fromTrump = (word == 4);
		long temp1, temp2;
		long temp=normalizeBits(meldBits[who][word]);
		for (int i=n/3; i>0; i--){
			result = 0;
			while (result != -1){
				result = takeTripletRun(temp, i, 0);
				if (result != -1){
					players[who].throwTripletRuns[i-1] = addToRunRecord(result, players[who].throwTripletRuns[i-1]);
					temp-=result;
					temp = normalizeBits(temp);
				}
			}
		}
		temp1 = temp;
		temp1 = normalizeBits(temp1);
		for (int i=n/2; i>0; i--){
			result = 0;
			while (result != -1){
				result = takePairRun(temp1, i, 0);
				if (result != -1){
					players[who].throwPairRuns[i-1] = addToRunRecord(result, players[who].throwPairRuns[i-1]);
					temp1-=result;
					temp1 = normalizeBits(temp1);
				}
			}
		}
		temp2 = temp1;
		temp2 = normalizeBits(temp2);
		players[who].throwSingles = countBits(temp2);
		players[who].lowestThrowSingle = lowestTileRank(temp2);
		players[who].highestThrowSingle = highestTileRank(temp2);
	}
	// bits 0-4 count, bits 5-9 first rank, bits 10-14 highest rank
	private  int addToRunRecord(long run, int record){
		// For example, a first run with lowest rank 5 gives 5<<5 | 5<<10 | 1; a second with rank 7
		// keeps 5 in bits 5-9, raises bits 10-14 to 7 and makes the count 2. A zero field reads as
		// unset, which holds because ranks start at 1.
		int t = lowestTileRank(run);
		if (((record>>5)&31) == 0) record |= t<<5;
		if (((record>>10)&31) == 0) record |= t<<10;
		if (t > ((record>>10)&31)){
			record &= ~(31<<10);
			record |= t<<10;
		}
		record ++;
		return record;
	}
	/**
	 * Rank of the lowest set bit: slots 0-12 give 1-13, bonus bits 39-50 give 14, bits 51-53 give
	 * 15, bits 54-56 give 16 and bits 57-59 give 17; an empty word gives 0 and bits 60-62 get no
	 * rank.
	 */
	private int lowestTileRank(long tiles){
		for (int i=0; i<63; i++)
		if ((tiles>>i&1) > 0){
			if (i < 39){
				return (i/3)+1;
			}else
			if (i >= 39 && i < 54 - 3){
				return 14;
			}else
			if (i >= 54 - 3    && i < 57 - 3){
				return 15;
			}else
			if (i >= 57 - 3 && i < 60 - 3){
				return 16;
			}else
			if (i >= 60 - 3 && i < 63 - 3){
				return 17;
			}
		}
		return 0;
	}
	/**
	 * Same scale as lowestTileRank, scanning down from bit 60 for the highest set bit.
	 */
	private  int highestTileRank(long tiles){
		for (int i=60; i>=0; i--)
		if ((tiles>>i&1) > 0){
			if (i < 39){
				return (i/3)+1;
			}else
			if (i >= 39 && i < 54 - 3){
				return 14;
			}else
			if (i >= 54 - 3 && i < 57 - 3){
				return 15;
			}else
			if (i >= 57 - 3 && i < 60 - 3){
				return 16;
			}else
			if (i >= 60 - 3 && i < 63 - 3){
				return 17;
			}
		}
		return 0;
	}
	// finds n consecutive pairs starting at startRank or later, -1 if none
	private long takePairRun(long bits, int n, int startRank){
		// Only the low two bits of a slot are tested, so bits must be packed from the low bit, as
		// normalizeBits leaves it. A run of at most 16 pairs is allowed.
		if (n<=0||n>16||bits==0)
			return -1;
		// The search runs over a packed run of 3-bit slots. Slots 0-11 are the ranks without the
		// seat's rank and slot 12 is the first group whose bonus area holds a pair. When
		// trumpGroup is not 4, slot 13 is bits 51-53 and the honors follow; otherwise the honors
		// follow slot 12 directly.
		int wildPair = 0;
		long honor = bits>>54;
		if (trumpGroup != 4){
			honor <<= 3;
			if ((bits>>51&3)==3){
				honor |= 3;
				wildPair = 1;
			}
		}
		int suit = -1;
		long extra = honor<<3;
		// Only the first group, in order 0-3, whose bonus slot holds a pair is used, and suit
		// records it so the result can be mapped back.
		for (int i=0; i < 4; i++){
			if ((bits>>(39+i*3)&3)==3){
				suit = i;
				extra |= 3;
				break;
			}
		}
		long high = extra<<36;
		long low = 0;
		for (int i=0; i<levelRank; i++)
			low = low<<3|3;
		// The shift pair keeps bits 0-38, the 13 plain slots.
		long plain = bits<<25>>>25;
		// the seat's rank slot is cut out, the upper ranks moved down one slot
		long momo = (plain>>((levelRank+1)*3))<<(levelRank*3) | (plain&low) | high;
		long t = 3;
		int index = -1;
		for (int i=1; i<n; i++)
			t = t<<3|3;
		// The search starts at the first slot ranked above startRank: after the cut, slot c holds
		// rank c+1 below the level slot and c+2 from it on. For example, with levelRank 5 and
		// startRank 7 the start is slot 6, which holds rank 8; startRank 0 searches from the
		// lowest rank.
		for (int i=0; i<(startRank<levelRank+1?startRank:startRank-1); i++)
			t <<= 3;
		// The run's lowest slot stops at 16-n, so the run stays within slots 0-15.
		for (int i=(startRank<levelRank+1?startRank:startRank-1); i<17-n; i++){
			if ((momo&t) == t){
				index = i;
				break;
			}
			t <<= 3;
		}
		if (index == -1)
			return -1;
		// This puts the seat slot back into the gap, so that the bits returned are in the searched word's own
		// layout.
		long picked = (t>>(levelRank*3))<<(levelRank*3+3) | (t&low);
		// upper holds what came from the bonus and honor slots and lower the plain bits 0-38; with
		// nothing above bit 38, the plain bits are already in hand layout.
		long upper = picked>>39;
		long lower = picked<<25>>>25;
		if (upper == 0)
			return lower;
		// Slot 0 of upper is the bonus pair and goes back to 39+suit*3; the rest starts at bit 51,
		// and when trumpGroup is 4 it moves up one slot to 54 because bits 51-53 were not part of
		// the search.
		long bonus = (suit != -1 && (upper&3)==3) ? ((upper>>3)<<12 | 3L<<(suit*3)) : (upper>>3)<<12;
		if (bonus>>12 != 0){
			long honorPart = bonus>>12;
			long suitPart = bonus<<52>>>52;
			long shifted;
			if (trumpGroup == 4){
				shifted = honorPart<<3;
			}else{
				shifted = (wildPair != 0 && (honorPart&3)==3) ? ((honorPart>>3)<<3 | 3L) : honorPart;
			}
			bonus = shifted<<12 | suitPart;
		}
		return bonus<<39 | lower;
	}
	// finds n consecutive triplets starting at startRank or later, -1 if none
	private long takeTripletRun(long bits, int n, int startRank){
		// Works the same as takePairRun, but it needs all three bits of a slot and allows a run
		// of at most 12 triplets.
		if (n<=0||n>12||bits==0)
			return -1;
		int wildTriple = 0;
		long honor = bits>>54;
		if (trumpGroup != 4){
			honor <<= 3;
			if ((bits>>51&7)==7){
				honor |= 7;
				wildTriple = 1;
			}
		}
		int suit = -1;
		long extra = honor<<3;
		for (int i=0; i < 4; i++){
			if ((bits>>(39+i*3)&7)==7){
				suit = i;
				extra |= 7;
				break;
			}
		}
		long high = extra<<36;
		long low = 0;
		for (int i=0; i<levelRank; i++)
			low = low<<3|7;
		long plain = bits<<25>>>25;
		// the seat's rank slot is cut out, the upper ranks moved down one slot
		long momo = (plain>>((levelRank+1)*3))<<(levelRank*3) | (plain&low) | high;
		long t = 7;
		int index = -1;
		for (int i=1; i<n; i++)
			t = t<<3|7;
		for (int i=0; i<(startRank<levelRank+1?startRank:startRank-1); i++)
			t <<= 3;
		for (int i=(startRank<levelRank+1?startRank:startRank-1); i<17-n; i++){
			if ((momo&t) == t){
				index = i;
				break;
			}
			t <<= 3;
		}
		if (index == -1)
			return -1;
		long picked = (t>>(levelRank*3))<<(levelRank*3+3) | (t&low);
		long upper = picked>>39;
		long lower = picked<<25>>>25;
		if (upper == 0)
			return lower;
		long bonus = (suit != -1 && (upper&7)==7) ? ((upper>>3)<<12 | 7L<<(suit*3)) : (upper>>3)<<12;
		if (bonus>>12 != 0){
			long honorPart = bonus>>12;
			long suitPart = bonus<<52>>>52;
			long shifted;
			if (trumpGroup == 4){
				shifted = honorPart<<3;
			}else{
				shifted = (wildTriple != 0 && (honorPart&7)==7) ? ((honorPart>>3)<<3 | 7L) : honorPart;
			}
			bonus = shifted<<12 | suitPart;
		}
		return bonus<<39 | lower;
	}
	/**
	 * Raw hand word of a seat; word 4 holds bonus and honor tiles and, after merging, the chosen
	 * group's tiles.
	 */
	public long handWord(int who, int suit){
		return handBits[who][suit];
	}
	/**
	 * The matching word from meldBits, in the same layout as handWord.
	 */
	public long selectionWord(int who, int suit){
		return (meldBits[who][suit]);
	}

}
