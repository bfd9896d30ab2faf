/**
 * Card logic for four players on two-bit masks. slotBits[p][row] holds player p's cards, and index
 * 4 is the undealt pile. Within a row each card has two adjacent bits: the lower for the first
 * copy, the upper for the second. Row 4 of every player is rebuilt by applyMasks from cards pulled
 * out of rows 0-3. takenBits has the same shape and holds the cards selected or set aside. Below,
 * "pair levelRank-2" is the pair at bits 2*(levelRank-2) and 2*(levelRank-2)+1 of a row, and "the trumpGroup row"
 * is the row index held in trumpGroup.
 */
public class HandSolver extends GameCore {
    public int[][] slotBits;
    public int[][] takenBits;
    private int layoutTrumpGroup;
    static long deckBits = 9223125742492000255L;
    private int[] bidValues;

    public HandSolver() {
        this.layoutTrumpGroup = -1;
        // One entry per row 0-3, then one each for the pairs at bits 26-27 and 28-29 of row 3.
        this.bidValues = new int[6];
        super.levelRank = 3;
        super.banker = -1;
        super.defenderPoints = 0;
        this.slotBits = new int[5][5];
        this.takenBits = new int[5][5];
        // 33 entries per player fit a hand after giveKitty adds the pile, where handCounts[0] is
        // set to 33.
        super.table = new int[4][33];
        super.dealtBackup = new int[4][25];
        super.handCounts = new int[4];
        super.bidMasks = new int[4];
        super.bidStrength = 10;
        super.handSize = 25;
        super.kittySize = 8;
        super.pointsPerLevel = 40;
        super.level = 416;
        super.difficulty = 0;
        super.rankBase = 2;
    }

    /**
     * Clears bids (trumpGroup, bidder, bidStrength back to 10), masks, tables and counts before
     * a deal. layoutTrumpGroup -1 keeps the next restoreMasks from moving bits into a trumpGroup row.
     */
    private void reset() {
        super.trumpGroup = -1;
        super.bidder = -1;
        this.layoutTrumpGroup = -1;
        super.defenderPoints = 0;
        for (int i = 0; i < this.slotBits.length; ++i) {
            this.slotBits[i] = new int[5];
            for (int j = 0; j < this.slotBits[i].length; ++j) {
                this.slotBits[i][j] = 0;
            }
        }
        for (int i = 0; i < this.takenBits.length; ++i) {
            this.takenBits[i] = new int[5];
            for (int j = 0; j < this.takenBits[i].length; ++j) {
                this.takenBits[i][j] = 0;
            }
        }
        super.leadSize = 0;
        for (int i = 0; i < super.table.length; ++i) {
            super.table[i] = new int[33];
            for (int j = 0; j < super.table[i].length; ++j) {
                super.table[i][j] = 0;
            }
        }
        for (int i = 0; i < super.dealtBackup.length; ++i) {
            super.dealtBackup[i] = new int[33];
            for (int j = 0; j < super.dealtBackup[i].length; ++j) {
                super.dealtBackup[i][j] = 0;
            }
        }
        for (int i = 0; i < super.handCounts.length; ++i) {
            super.handCounts[i] = 0;
        }
        super.bidStrength = 10;
        for (int i = 0; i < super.bidMasks.length; ++i) {
            super.bidMasks[i] = 0;
        }
    }

    private void dealDeck() {
        int cardIndex = 0;
        int slotIndex = 0;
        // Two copies of the same mask. Dealing a card clears its bit, so every set bit can be
        // dealt once from each copy.
        final long[] pending = new long[2];
        pending[0] = HandSolver.deckBits;
        pending[1] = HandSolver.deckBits;
        while (slotIndex < super.handSize) {
            // Draws repeat until they land on a bit still set in the chosen copy, so the loop
            // slows as the copies empty. It only ends if the two copies together hold at least 100
            // set bits.
            final int bit = GameCanvas.randomInt(0, 63);
            final int seedIndex = GameCanvas.randomInt(0, 1);
            if ((pending[seedIndex] >> bit & 1L) > 0L) {
                pending[seedIndex] &= ~(1L << bit);
                // cardIndex here is the receiving player and bit is the card number; markBit
                // splits bit into row and pair.
                this.markBit(cardIndex, bit);
                // Players are served in turn, one card each per round, for 25 rounds: 100 cards in
                // all.
                if (++cardIndex == 4) {
                    cardIndex = 0;
                    ++slotIndex;
                }
            }
        }
        // whatever was not dealt goes to row 4
        for (int i = 0; i < pending.length; ++i) {
            for (int j = 0; j < 63; ++j) {
                if ((pending[i] >> j & 1L) > 0L) {
                    this.markBit(4, j);
                }
            }
        }
    }

    /**
     * Restores one random card of a player from dealtBackup into table and the masks, then
     * refreshes the bid mask in bidMasks for decideBid.
     */
    public void dealCard(final int playerIndex) {
        // The draw loop below retries until it hits an empty slot among 0-24, so it never ends
        // once all 25 are filled.
        if (super.handCounts[playerIndex] >= super.handSize) {
            return;
        }
        int encoded;
        do {
            encoded = GameCanvas.randomInt(0, super.handSize - 1);
        } while (super.table[playerIndex][encoded] != 0);
        super.table[playerIndex][encoded] = super.dealtBackup[playerIndex][encoded];
        // Entry 1898 has groupOf 2 and rankNumberOf 7, so encodeSlot gives (2 << 4) + 6 = 38: row 2, bits
        // 12 and 13.
        this.markBit(playerIndex, this.encodeSlot(this.rankNumberOf(super.table[playerIndex][encoded]), this.groupOf(super.table[playerIndex][encoded])));
        super.bidMasks[playerIndex] = this.allowedBids(playerIndex);
    }

    /**
     * Inverse of markBit's card number: the row goes in the high part and the pair in the low four
     * bits. Row values 4 and 5 stand for the pairs at the top of row 3: 61 is bits 26-27 and 62 is
     * bits 28-29.
     */
    private int encodeSlot(final int suit, final int rank) {
        if (rank == 4) {
            return 61;
        }
        if (rank == 5) {
            return 62;
        }
        return (rank << 4) + (suit - 1);
    }

    private void saveAllRows() {
        for (int userIndex = 0; userIndex < 4; ++userIndex) {
            this.backupRow(userIndex);
        }
    }

    /**
     * Moves the first 25 table entries into dealtBackup and zeroes them in table.
     */
    private void backupRow(final int userIndex) {
        for (int cardIndex = 0; cardIndex < super.handSize; ++cardIndex) {
            super.dealtBackup[userIndex][cardIndex] = super.table[userIndex][cardIndex];
            super.table[userIndex][cardIndex] = 0;
        }
    }

    /**
     * Adds one copy of card cardIndex to a player's masks. cardIndex >> 4 picks the row and
     * cardIndex & 0xF the pair, so 38 goes to row 2, bits 12 and 13. A third copy changes nothing,
     * because the upper bit is already set by then.
     */
    private void markBit(final int userIndex, final int cardIndex) {
        try {
            // two bits per card: the second copy sets the upper bit
            final int offset = (cardIndex & 0xF) << 1;
            if ((this.slotBits[userIndex][cardIndex >> 4] >> offset & 0x1) > 0) {
                this.slotBits[userIndex][cardIndex >> 4] |= 1 << offset + 1;
            } else {
                this.slotBits[userIndex][cardIndex >> 4] |= 1 << offset;
            }
        } catch (final Exception ex) {
            GameLog.logValue("userIndex", userIndex);
            GameLog.logValue("cardIndex", cardIndex);
        }
    }

    /**
     * Moves pair levelRank-2 of rows 0-3, pair 0 of rows 0-3 when twosAreTrump, and bits 26-29 of row 3 into
     * row 4, for all five entries including the pile. Row 4 layout: bits 0-7 pair 0 of rows 0-3;
     * 8-9 the trumpGroup row's pair 0; 10-17 pair levelRank-2 of rows 0-3; 18-19 that pair of the
     * trumpGroup row; 20-23 bits 26-29 of row 3. restoreMasks runs first, so a second call moves
     * cards back before moving them again and none are lost. layoutTrumpGroup records which trumpGroup
     * this layout was built with.
     */
    private void applyMasks() {
        this.restoreMasks();
        this.layoutTrumpGroup = super.trumpGroup;
        for (int userIndex = 0; userIndex < 5; ++userIndex) {
            this.slotBits[userIndex][4] = 0;
            for (int cardIndex = 0; cardIndex < 4; ++cardIndex) {
                // Pair levelRank-2 of row cardIndex lands at bits 10 + 2*cardIndex; with levelRank 4, bits
                // 4-5 of row 1 go to bits 12-13.
                this.slotBits[userIndex][4] |= (this.slotBits[userIndex][cardIndex] >> (super.levelRank - 2 << 1) & 0x3) << (cardIndex << 1) + 10;
                this.slotBits[userIndex][cardIndex] &= ~(3 << (super.levelRank - 2 << 1));
            }
            if (super.trumpGroup > -1) {
                // The trumpGroup row's copy moves on from bits 10 + 2*trumpGroup to bits 18-19, so
                // bits 10-17 only hold the other rows.
                final int value = this.slotBits[userIndex][4] >> 10 + (super.trumpGroup << 1) & 0x3;
                this.slotBits[userIndex][4] &= ~(3 << 10 + (super.trumpGroup << 1));
                this.slotBits[userIndex][4] |= value << 18;
            }
            if (GameCore.twosAreTrump) {
                for (int cardIndex2 = 0; cardIndex2 < 4; ++cardIndex2) {
                    this.slotBits[userIndex][4] |= (this.slotBits[userIndex][cardIndex2] & 0x3) << (cardIndex2 << 1);
                    this.slotBits[userIndex][cardIndex2] &= ~3;
                }
                if (super.trumpGroup > -1) {
                    final int value2 = this.slotBits[userIndex][4] >> (super.trumpGroup << 1) & 0x3;
                    this.slotBits[userIndex][4] &= ~(3 << (super.trumpGroup << 1));
                    this.slotBits[userIndex][4] |= value2 << 8;
                }
            }
            // 0xC3FFFFFF clears bits 26-29 of row 3 once they are copied to bits 20-23.
            this.slotBits[userIndex][4] |= (this.slotBits[userIndex][3] >> 26 & 0xF) << 20;
            this.slotBits[userIndex][3] &= 0xC3FFFFFF;
        }
    }

    /**
     * Undoes applyMasks with the trumpGroup it was built with (layoutTrumpGroup), then puts the current
     * trumpGroup back. Bits 18-19 and 8-9 must return to the trumpGroup row's slots before the
     * per-row copy below reads bits 10-17 and 0-7. Row 4 always ends at zero.
     */
    private void restoreMasks() {
        final int value = super.trumpGroup;
        super.trumpGroup = this.layoutTrumpGroup;
        for (int userIndex = 0; userIndex < 5; ++userIndex) {
            if (super.trumpGroup > -1) {
                final int value2 = this.slotBits[userIndex][4] >> 18 & 0x3;
                this.slotBits[userIndex][4] &= ~(3 << 10 + super.trumpGroup * 2);
                // 0xFFF3FFFF clears bits 18-19; 0xFFFFFCFF below clears bits 8-9.
                this.slotBits[userIndex][4] &= 0xFFF3FFFF;
                this.slotBits[userIndex][4] |= value2 << 10 + super.trumpGroup * 2;
                if (GameCore.twosAreTrump) {
                    final int value3 = this.slotBits[userIndex][4] >> 8 & 0x3;
                    this.slotBits[userIndex][4] &= ~(3 << super.trumpGroup * 2);
                    this.slotBits[userIndex][4] &= 0xFFFFFCFF;
                    this.slotBits[userIndex][4] |= value3 << super.trumpGroup * 2;
                }
            }
            this.slotBits[userIndex][3] |= (this.slotBits[userIndex][4] >> 20 & 0xF) << 26;
            for (int cardIndex = 0; cardIndex < 4; ++cardIndex) {
                this.slotBits[userIndex][cardIndex] |= (this.slotBits[userIndex][4] >> 10 + cardIndex * 2 & 0x3) << (super.levelRank - 2) * 2;
            }
            if (GameCore.twosAreTrump) {
                for (int cardIndex2 = 0; cardIndex2 < 4; ++cardIndex2) {
                    this.slotBits[userIndex][cardIndex2] |= (this.slotBits[userIndex][4] >> cardIndex2 * 2 & 0x3);
                }
            }
            this.slotBits[userIndex][4] = 0;
        }
        super.trumpGroup = value;
    }

    public void packAll() {
        for (int userIndex = 0; userIndex < 4; ++userIndex) {
            this.rebuildEntries(userIndex);
        }
    }

    /**
     * Builds a new deal, and the order matters. reset clears everything, and dealDeck deals.
     * setTrumpGroup(-1) makes applyMasks treat no row as trumpGroup. packAll writes each hand to table,
     * and saveAllRows moves it into dealtBackup and empties table. Players 0-3 end with empty masks,
     * while the pile in slotBits[4] is kept for giveKitty. dealCard then draws the cards back
     * one at a time.
     */
    public void newDeal() {
        this.reset();
        this.dealDeck();
        this.setTrumpGroup(-1);
        this.applyMasks();
        this.packAll();
        this.saveAllRows();
        for (int userIndex = 0; userIndex < 4; ++userIndex) {
            for (int cardIndex = 0; cardIndex < 5; ++cardIndex) {
                this.slotBits[userIndex][cardIndex] = 0;
            }
        }
    }

    /**
     * Rewrites player userIndex's table row from its masks, highest first: row 4 from bit 23 down,
     * then the trumpGroup row, then the other rows in index order. Each entry holds the row (or
     * 4/5) in bits 0-2, the bit number in bits 3-7, pair index + 1 in bits 8-11, and 0x1000 for
     * row-4 cards. Row 2, bit 13 gives 2 | 13 << 3 | 7 << 8 = 1898. There is room for 33 entries.
     */
    public void rebuildEntries(final int userIndex) {
        for (int cardIndex = 0; cardIndex < super.table[userIndex].length; ++cardIndex) {
            super.table[userIndex][cardIndex] = 0;
        }
        int outIndex = 0;
        for (int slotIndex = 23; slotIndex >= 0; --slotIndex) {
            if ((this.slotBits[userIndex][4] >> slotIndex & 0x1) <= 0) {
                continue;
            }
            super.table[userIndex][outIndex] |= slotIndex << 3;
            super.table[userIndex][outIndex] |= 0x1000;
            // Row-4 entries record the row and pair they came from, so groupOf, rankNumberOf and
            // encodeSlot lead back to the dealt card. Bits 10-17 give row (slot-10)/2 with pair
            // levelRank-2. Bits 0-7 give row slot/2 with pair 0. Bits 20-23 give 5 and 4, which
            // encodeSlot maps to 62 and 61.
            switch (slotIndex) {
                case 22:
                case 23: {
                    super.table[userIndex][outIndex] |= 0x5;
                    break;
                }
                case 20:
                case 21: {
                    super.table[userIndex][outIndex] |= 0x4;
                    break;
                }
                case 18:
                case 19: {
                    if (super.trumpGroup != -1) {
                        super.table[userIndex][outIndex] |= super.trumpGroup;
                        super.table[userIndex][outIndex] |= super.levelRank - 1 << 8;
                    }
                    break;
                }
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17: {
                    super.table[userIndex][outIndex] |= slotIndex - 10 >> 1;
                    super.table[userIndex][outIndex] |= super.levelRank - 1 << 8;
                    break;
                }
                case 8:
                case 9: {
                    if (super.trumpGroup != -1) {
                        super.table[userIndex][outIndex] |= super.trumpGroup;
                        super.table[userIndex][outIndex] |= 0x100;
                    }
                    break;
                }
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    super.table[userIndex][outIndex] |= slotIndex >> 1;
                    super.table[userIndex][outIndex] |= 0x100;
                    break;
                }
                default:
                    break;
            }
            ++outIndex;
        }
        if (super.trumpGroup != -1) {
            for (int bitIndex = 25; bitIndex >= 0; --bitIndex) {
                if ((this.slotBits[userIndex][super.trumpGroup] >> bitIndex & 0x1) <= 0) {
                    continue;
                }
                super.table[userIndex][outIndex] |= super.trumpGroup;
                super.table[userIndex][outIndex] |= bitIndex << 3;
                super.table[userIndex][outIndex] |= (bitIndex >> 1) + 1 << 8;
                ++outIndex;
            }
        }
        for (int rowIndex = 0; rowIndex < 4; ++rowIndex) {
            if (rowIndex != super.trumpGroup) {
                for (int bitIndex2 = 25; bitIndex2 >= 0; --bitIndex2) {
                    if ((this.slotBits[userIndex][rowIndex] >> bitIndex2 & 0x1) > 0) {
                        super.table[userIndex][outIndex] |= rowIndex;
                        super.table[userIndex][outIndex] |= bitIndex2 << 3;
                        super.table[userIndex][outIndex] |= (bitIndex2 >> 1) + 1 << 8;
                        ++outIndex;
                    }
                }
            }
        }
    }

    /**
     * Bits 0-2 of a table entry: the row, or 4/5 for the two pairs at the top of row 3.
     */
    public int groupOf(final int cardCode) {
        return cardCode & 0x7;
    }

    /**
     * Bits 8-11 of a table entry, which hold pair index plus one; the row-4 flag at bit 12 is
     * masked off.
     */
    public int rankNumberOf(final int cardCode) {
        return cardCode >> 8 & 0xF;
    }

    private void setTrumpGroup(final int focusValue) {
        super.trumpGroup = focusValue;
    }

    /**
     * Counts set bits of value from position fromBit up to, but not including, toBit;
     * (0b1101, 0, 3) gives 2.
     */
    private int countBits(final int value, final int fromBit, final int toBit) {
        int bitCount = 0;
        for (int slotIndex = fromBit; slotIndex < toBit; ++slotIndex) {
            if ((value >> slotIndex & 0x1) > 0) {
                ++bitCount;
            }
        }
        return bitCount;
    }

    /**
     * Returns a mask of the bids player userIndex may make now. Bit r is set for rows 0-3, and bit
     * 4 for a full pair at bits 26-27 or 28-29 of row 3. A bid counts only when its value beats
     * bidStrength. A row is worth a base of 10 plus its copies of pair levelRank-2: one copy adds 1, both
     * copies add row + 2. With bidStrength 11, row 1 holding both copies scores 10 + 3 = 13 and is
     * allowed; a single copy scores 11 and is not.
     */
    public int allowedBids(final int userIndex) {
        int mask = 0;
        final int smallJokers = this.countBits(this.slotBits[userIndex][3], 26, 28);
        final int bigJokers = this.countBits(this.slotBits[userIndex][3], 28, 30);
        for (int cardIndex = 0; cardIndex < 4; ++cardIndex) {
            // While bidNeedsJoker, the base is 0 unless a full pair at the top of row 3 is held, so no
            // row reaches 10 on its own cards. With jokerMatchesColour also set, rows 0 and 2 look at bits
            // 28-29 and rows 1 and 3 at bits 26-27.
            if (super.bidNeedsJoker) {
                if (super.jokerMatchesColour) {
                    this.bidValues[cardIndex] = ((cardIndex == 0 || cardIndex == 2) ? ((bigJokers > 0) ? 10 : 0) : ((smallJokers > 0) ? 10 : 0));
                }
                else {
                    this.bidValues[cardIndex] = ((smallJokers <= 0 && bigJokers <= 0) ? 0 : 10);
                }
            }
            else {
                this.bidValues[cardIndex] = 10;
            }
        }
        final int shiftBits = (super.levelRank - 2) * 2;
        for (int cardIndex2 = 0; cardIndex2 < 4; ++cardIndex2) {
            final int levelCopies = this.countBits(this.slotBits[userIndex][cardIndex2], shiftBits, shiftBits + 2);
            this.bidValues[cardIndex2] += ((levelCopies == 2) ? (cardIndex2 + 2) : levelCopies);
        }
        this.bidValues[5] = 10;
        this.bidValues[4] = 10;
        // A full pair at bits 26-27 scores 16 and one at bits 28-29 scores 17. These match the
        // bidStrength values that decideBid and placeBid set for those bids.
        this.bidValues[4] += ((smallJokers == 2) ? 6 : 0);
        this.bidValues[5] += ((bigJokers == 2) ? 7 : 0);
        for (int cardIndex3 = 0; cardIndex3 < 4; ++cardIndex3) {
            if (this.bidValues[cardIndex3] > super.bidStrength) {
                mask |= 1 << cardIndex3;
            }
        }
        if (this.bidValues[4] > super.bidStrength || this.bidValues[5] > super.bidStrength) {
            mask |= 1 << 4;
        }
        // The player already holding the bid may only raise it on the same row, from a single
        // (bidStrength 11) to a pair. Anything else clears the mask.
        if (super.bidder == userIndex) {
            if (super.trumpGroup > -1 && (mask >> super.trumpGroup & 0x1) > 0 && super.bidStrength < 12) {
                mask = 1 << super.trumpGroup;
            }
            else {
                mask = 0;
            }
        }
        return mask;
    }

    private int countRow(final int userIndex, final int rowIndex) {
        return this.countBits(this.slotBits[userIndex][rowIndex], 0, 26);
    }

    private int countPairs(final int inputMask) {
        int pairCount = 0;
        for (int pairIndex = 0; pairIndex < 13; ++pairIndex) {
            if ((inputMask >> (pairIndex << 1) & 0x3) == 0x3) {
                ++pairCount;
            }
        }
        return pairCount;
    }

    /**
     * Counts the copies of pair levelRank-2 in rows 0-3, plus bits 26-29 of row 3, plus pair 0 of each
     * row when twosAreTrump. levelRank 2 skips the last step, because pair 0 is then pair levelRank-2 and would
     * be counted twice.
     */
    private int countFixedTrumps(final int userIndex) {
        int ownedCount = 0;
        for (int rowIndex = 0; rowIndex < 4; ++rowIndex) {
            ownedCount += this.countBits(this.slotBits[userIndex][rowIndex], (super.levelRank - 2) * 2, (super.levelRank - 2) * 2 + 2);
        }
        ownedCount += this.countBits(this.slotBits[userIndex][3], 26, 30);
        if (GameCore.twosAreTrump && super.levelRank != 2) {
            for (int rowIndex2 = 0; rowIndex2 < 4; ++rowIndex2) {
                ownedCount += this.countBits(this.slotBits[userIndex][rowIndex2], 0, 2);
            }
        }
        return ownedCount;
    }

    /**
     * Decides a computer bid from the mask in bidMasks and applies it to bidStrength, trumpGroup
     * and bidder. Among the allowed rows it picks the one with the most cards; on a tie it
     * keeps the lower row.
     */
    public boolean decideBid(final int userIndex) {
        if (super.bidMasks[userIndex] == 0) {
            return false;
        }
        int best = 0;
        int chosen = -1;
        for (int slotIndex = 0; slotIndex < 4; ++slotIndex) {
            if ((super.bidMasks[userIndex] >> slotIndex & 0x1) > 0 && this.countRow(userIndex, slotIndex) > best) {
                best = this.countRow(userIndex, slotIndex);
                chosen = slotIndex;
            }
        }
        // Unless banker is -1 or has the same parity as userIndex, a row bid needs more than
        // 5 cards in that row.
        int minCount = 5;
        if (super.banker == -1) {
            minCount = 0;
        }
        else if ((super.banker & 0x1) == (userIndex & 0x1)) {
            minCount = 0;
        }
        if (best > minCount && chosen > -1) {
            // Re-bidding the row already held raises it to a pair: bidStrength becomes 12 + row.
            if (super.bidder == userIndex && super.trumpGroup > -1 && super.trumpGroup == chosen) {
                super.bidStrength = 12 + super.trumpGroup;
                return true;
            }
            if ((this.slotBits[userIndex][chosen] >> (super.levelRank - 2) * 2 & 0x3) == 0x3) {
                super.bidStrength = 12 + chosen;
            }
            else {
                super.bidStrength = 11;
            }
            super.trumpGroup = chosen;
            super.bidder = userIndex;
            return true;
        }
        else {
            // Without a row bid, a bid on the top pairs of row 3 needs bit 4 of the mask and more
            // than 15 cards from countFixedTrumps. It clears trumpGroup.
            if ((super.bidMasks[userIndex] >> 4 & 0x1) <= 0 || this.countFixedTrumps(userIndex) <= 15) {
                return false;
            }
            if ((this.slotBits[userIndex][3] >> 26 & 0x3) == 0x3) {
                super.bidStrength = 16;
            }
            if ((this.slotBits[userIndex][3] >> 28 & 0x3) == 0x3) {
                super.bidStrength = 17;
            }
            super.trumpGroup = -1;
            super.bidder = userIndex;
            return true;
        }
    }

    /**
     * Applies player 0's bid. cardId 1-4 picks rows 0-3 through toSlot; 0 or any other code bids
     * the top pairs of row 3. There, a full pair at bits 28-29 (17) is checked last, so it wins
     * over bits 26-27 (16).
     */
    public void placeBid(int cardId) {
        final int slotId = this.toSlot(cardId);
        if (super.bidder == 0 && super.trumpGroup > -1 && super.trumpGroup == slotId) {
            super.bidStrength = 12 + slotId;
            super.bidder = 0;
            return;
        }
        super.bidder = 0;
        if (slotId == -1) {
            if (this.countBits(this.slotBits[0][3], 26, 28) == 2) {
                super.bidStrength = 16;
                super.trumpGroup = -1;
            }
            if (this.countBits(this.slotBits[0][3], 28, 30) == 2) {
                super.bidStrength = 17;
                super.trumpGroup = -1;
            }
            return;
        }
        super.trumpGroup = slotId;
        // The first row bid is worth 11; any later one is 12 + row.
        if (super.bidStrength <= 10) {
            super.bidStrength = 11;
        }
        else {
            super.bidStrength = slotId + 12;
        }
    }

    /**
     * Maps bid codes 1-4 to rows 0-3; every other code gives -1.
     */
    public int toSlot(final int code) {
        int slotValue = -1;
        switch (code) {
            case 0: {
                slotValue = -1;
                break;
            }
            case 1: {
                slotValue = 0;
                break;
            }
            case 2: {
                slotValue = 1;
                break;
            }
            case 3: {
                slotValue = 2;
                break;
            }
            case 4: {
                slotValue = 3;
                break;
            }
            default:
                break;
        }
        return slotValue;
    }

    /**
     * Total cards held across all five rows.
     */
    public int cardsHeld(final int userIndex) {
        int ownedCount = 0;
        for (int rowIndex = 0; rowIndex < 5; ++rowIndex) {
            ownedCount += this.countBits(this.slotBits[userIndex][rowIndex], 0, 32);
        }
        return ownedCount;
    }

    /**
     * Gives the pile to player banker, which must be 0-3. applyMasks runs first so the pile's
     * row 4 uses the same layout as the hand it joins. Each pile card adds one copy, in the lower
     * bit if free, else the upper bit. Player 0 gets a full 33-entry table to choose from; other
     * players set eight cards aside at once.
     */
    public void giveKitty() {
        this.applyMasks();
        final int userIndex = super.banker;
        for (int rowIndex = 0; rowIndex < 5; ++rowIndex) {
            for (int bitIndex = 0; bitIndex < 32; ++bitIndex) {
                if ((this.slotBits[4][rowIndex] >> bitIndex & 0x1) > 0) {
                    if ((this.slotBits[userIndex][rowIndex] >> bitIndex & 0x1) > 0) {
                        this.slotBits[userIndex][rowIndex] |= 1 << bitIndex + 1;
                    }
                    else {
                        this.slotBits[userIndex][rowIndex] |= 1 << bitIndex;
                    }
                }
            }
        }
        if (userIndex == 0) {
            this.rebuildEntries(0);
            super.handCounts[0] = super.handSize + super.kittySize;
        }
        else {
            this.setKittyAside();
        }
    }

    /**
     * Rows are visited with the trumpGroup row after the others, at position 3, and row 4 is
     * handled last on its own. With trumpGroup -1 the order is simply 0-3.
     */
    private void setKittyAside() {
        final int[] leftoverOrder = new int[5];
        if (super.trumpGroup != -1) {
            leftoverOrder[3] = super.trumpGroup;
        }
        leftoverOrder[4] = 4;
        int queueIndex = 0;
        for (int rowIndex = 0; rowIndex < 4; ++rowIndex) {
            if (rowIndex != super.trumpGroup) {
                leftoverOrder[queueIndex++] = rowIndex;
            }
        }
        // take at most eight cards, single copies before doubles
        int takenCount = 0;
        for (int rowIndex2 = 0; rowIndex2 < 4; ++rowIndex2) {
            if (this.slotBits[super.banker][leftoverOrder[rowIndex2]] != 0) {
                for (int pairIndex = 0; pairIndex < 12; ++pairIndex) {
                    // The first pass never sets aside pairs 3, 8 and 11 (bits 6-7, 16-17, 22-23,
                    // the cards trickPoints scores) or pair 12. A pair value of 1 or 2 means only
                    // one copy is held.
                    if (pairIndex != 3 && pairIndex != 8 && pairIndex != 11) {
                        final int pairValue = this.slotBits[super.banker][leftoverOrder[rowIndex2]] >> (pairIndex << 1) & 0x3;
                        if (pairValue == 1) {
                            this.takenBits[super.banker][leftoverOrder[rowIndex2]] |= 1 << (pairIndex << 1);
                            ++takenCount;
                            if (takenCount == super.kittySize) {
                                this.slotBits[super.banker][leftoverOrder[rowIndex2]] -= this.takenBits[super.banker][leftoverOrder[rowIndex2]];
                                return;
                            }
                        }
                        if (pairValue == 2) {
                            this.takenBits[super.banker][leftoverOrder[rowIndex2]] |= 1 << (pairIndex << 1) + 1;
                            ++takenCount;
                            if (takenCount == super.kittySize) {
                                this.slotBits[super.banker][leftoverOrder[rowIndex2]] -= this.takenBits[super.banker][leftoverOrder[rowIndex2]];
                                return;
                            }
                        }
                    }
                }
                this.slotBits[super.banker][leftoverOrder[rowIndex2]] -= this.takenBits[super.banker][leftoverOrder[rowIndex2]];
            }
        }
        for (int rowIndex3 = 0; rowIndex3 < 4; ++rowIndex3) {
            if (this.slotBits[super.banker][leftoverOrder[rowIndex3]] != 0) {
                for (int cardBit = 0; cardBit < 26; ++cardBit) {
                    if ((this.slotBits[super.banker][leftoverOrder[rowIndex3]] >> cardBit & 0x1) > 0) {
                        this.takenBits[super.banker][leftoverOrder[rowIndex3]] |= 1 << cardBit;
                        ++takenCount;
                        if (takenCount == super.kittySize) {
                            this.slotBits[super.banker][leftoverOrder[rowIndex3]] &= ~this.takenBits[super.banker][leftoverOrder[rowIndex3]];
                            return;
                        }
                    }
                }
                this.slotBits[super.banker][leftoverOrder[rowIndex3]] &= ~this.takenBits[super.banker][leftoverOrder[rowIndex3]];
            }
        }
        if (this.slotBits[super.banker][4] != 0) {
            for (int cardBit2 = 0; cardBit2 < 26; ++cardBit2) {
                if ((this.slotBits[super.banker][4] >> cardBit2 & 0x1) > 0) {
                    this.takenBits[super.banker][4] |= 1 << cardBit2;
                    ++takenCount;
                    if (takenCount == super.kittySize) {
                        this.slotBits[super.banker][4] -= this.takenBits[super.banker][4];
                        return;
                    }
                }
            }
        }
    }

    /**
     * The cards banker set aside become the new pile in slotBits[4], and its selection is
     * cleared.
     */
    public void buryKitty() {
        for (int cardIndex = 0; cardIndex < 5; ++cardIndex) {
            this.slotBits[4][cardIndex] = this.takenBits[super.banker][cardIndex];
        }
        this.clearSelection(super.banker);
    }

    /**
     * Clears only the player's selection; slotBits is untouched.
     */
    public void clearSelection(final int userIndex) {
        for (int cardIndex = 0; cardIndex < 5; ++cardIndex) {
            this.takenBits[userIndex][cardIndex] = 0;
        }
    }

    /**
     * Rebuilds player 0's selection from table entries with the sign bit set (see markEntry). Row-4
     * entries go to selection row 4 and the others to the row in bits 0-1; the bit number comes
     * from bits 3-7.
     */
    public void rebuildSelection(final int userIndex) {
        this.clearSelection(0);
        for (int cardIndex = 0; cardIndex < 33; ++cardIndex) {
            if (super.table[0][cardIndex] < 0) {
                if ((super.table[0][cardIndex] & 0x1000) > 0) {
                    this.takenBits[0][4] |= 1 << (super.table[0][cardIndex] >> 3 & 0x1F);
                }
                else {
                    this.takenBits[0][super.table[0][cardIndex] & 0x3] |= 1 << (super.table[0][cardIndex] >> 3 & 0x1F);
                }
            }
        }
    }

    /**
     * Moves player 0's table entries left into empty slots, keeping their order, and stops once no
     * later entry remains.
     */
    public void packEntries() {
        for (int cardIndex = 0; cardIndex < super.handCounts[0]; ++cardIndex) {
            if (super.table[0][cardIndex] == 0) {
                for (int handIndex = cardIndex + 1; handIndex < super.handCounts[0]; ++handIndex) {
                    if (super.table[0][handIndex] != 0) {
                        super.table[0][cardIndex] = super.table[0][handIndex];
                        super.table[0][handIndex] = 0;
                        break;
                    }
                    if (handIndex == super.handCounts[0] - 1) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Marks a table entry as selected by setting the sign bit, and unmarkEntry clears it. rebuildSelection
     * depends on selected entries being negative.
     */
    public int markEntry(final int tableValue) {
        return tableValue | Integer.MIN_VALUE;
    }

    public int unmarkEntry(final int tableValue) {
        return tableValue & Integer.MAX_VALUE;
    }

    /**
     * Checks whether player 0's selection is a legal play. playedBefore is how many players have
     * played before in this trick, and leader is the leading seat; playedBefore 1 gives leader 3.
     */
    public boolean canPlay(final int playedBefore) {
        final int leader = (4 - playedBefore) % 4;
        int ownType = 0;
        if (leader != 0) {
            ownType = this.classify(0);
        }
        // On a lead, the led row is the first selected row other than trumpGroup. Any card from
        // the trumpGroup row or row 4 makes it 4 instead. leadSize is set to the card count before
        // classify, which compares against it.
        if (leader == 0) {
            super.ledGroup = -1;
            for (int searchIndex = 0; searchIndex < 4; ++searchIndex) {
                if (searchIndex != super.trumpGroup && this.takenBits[0][searchIndex] != 0) {
                    super.ledGroup = searchIndex;
                    break;
                }
            }
            if (super.trumpGroup != -1 && this.takenBits[0][super.trumpGroup] != 0) {
                super.ledGroup = 4;
            }
            if (this.takenBits[0][4] != 0) {
                super.ledGroup = 4;
            }
            if (super.ledGroup == -1) {
                return false;
            }
            super.leadSize = this.selectedCount(0);
            final int firstClass = this.classify(0);
            if (firstClass != -1) {
                // Multi-card leads of types 2 and 3 are refused when needsSplit finds another
                // player able to beat part of them. Types 12 and 13 may never lead.
                if ((firstClass == 2 || firstClass == 3) && this.needsSplit(0)) {
                    return false;
                }
                if (firstClass == 12 || firstClass == 13) {
                    return false;
                }
                return true;
            }
            else {
                return false;
            }
        }
        else if (super.leadSize != this.selectedCount(0)) {
            return false;
        }
        else if (super.ledGroup == 4) {
            // When the selection uses every remaining card of the trumpGroup row and row 4, it is
            // accepted whatever else it holds.
            if (super.trumpGroup == -1) {
                if (this.slotBits[0][4] - this.takenBits[0][4] == 0) {
                    return true;
                }
            }
            else if (this.slotBits[0][super.trumpGroup] - this.takenBits[0][super.trumpGroup] == 0 && this.slotBits[0][4] - this.takenBits[0][4] == 0) {
                return true;
            }
            if (ownType < 11) {
                return false;
            }
            final int leaderType = this.classify(leader);
            if (leaderType == 11) {
                return true;
            }
            if (leaderType == 14) {
                if (ownType == 14) {
                    return true;
                }
                // slotBits is lowered by the selection only for longestTrumpRun and restored straight
                // after, because the countPairs checks below need the full hand.
                this.slotBits[0][4] -= this.takenBits[0][4];
                if (super.trumpGroup != -1) {
                    this.slotBits[0][super.trumpGroup] -= this.takenBits[0][super.trumpGroup];
                }
                final int maxValue = this.longestTrumpRun(0, true);
                this.slotBits[0][4] += this.takenBits[0][4];
                if (super.trumpGroup != -1) {
                    this.slotBits[0][super.trumpGroup] += this.takenBits[0][super.trumpGroup];
                }
                if (maxValue < 0) {
                    return true;
                }
                int maxCount = this.countPairs(this.slotBits[0][4]);
                if (super.trumpGroup != -1) {
                    maxCount += this.countPairs(this.slotBits[0][super.trumpGroup]);
                }
                return maxCount << 1 >= super.leadSize;
            }
            else {
                return true;
            }
        }
        else if (this.slotBits[0][super.ledGroup] - this.takenBits[0][super.ledGroup] == 0) {
            return true;
        }
        else if (ownType < 0 || ownType > 4) {
            return false;
        }
        else {
            final int leaderType = this.classify(leader);
            if (leaderType != 1 && leaderType != 2) {
                if (leaderType == 3) {
                    if (ownType == 4) {
                        return true;
                    }
                    if (ownType < 3 && this.longestRun(this.slotBits[0][super.ledGroup] - this.takenBits[0][super.ledGroup]) > 0) {
                        return false;
                    }
                    if (ownType == 3) {
                        final int nextPairs = this.countPairs(this.takenBits[leader][super.ledGroup]);
                        final int currentPairs = this.countPairs(this.takenBits[0][super.ledGroup]);
                        if (nextPairs <= currentPairs) {
                            return true;
                        }
                        if (this.countPairs(this.slotBits[0][super.ledGroup] - this.takenBits[0][super.ledGroup]) > 0) {
                            return false;
                        }
                    }
                    return true;
                }
                else if (leaderType == 4) {
                    if (ownType == 4) {
                        return true;
                    }
                    if (this.longestRun(this.slotBits[0][super.ledGroup]) > 0 && ownType < 3) {
                        return false;
                    }
                    final int remaining = this.slotBits[0][super.ledGroup] - this.takenBits[0][super.ledGroup];
                    if (this.longestRun(remaining) < 0) {
                        return true;
                    }
                    final int pairs = this.countPairs(remaining);
                    if (pairs << 1 < super.leadSize) {
                        return false;
                    }
                    return true;
                }
                else {
                    return true;
                }
            }
            else {
                return true;
            }
        }
    }

    /**
     * Classifies a player's selection for the current trick. The result is -1 if the selection is
     * empty, differs in size from leadSize, or uses a row other than the led row, the trumpGroup row
     * and row 4. Led-row plays give 1 for a single and 2-4 from classifyRun. Plays only from the
     * trumpGroup row and row 4 give 11 for a single and 12-14 from classifyTail.
     */
    private int classify(final int userIndex) {
        if (this.selectedCount(userIndex) == 0) {
            return -1;
        }
        if (this.selectedCount(userIndex) != super.leadSize) {
            return -1;
        }
        boolean isEmpty = true;
        for (int cardIndex = 0; cardIndex < 4; ++cardIndex) {
            if (cardIndex != super.trumpGroup && cardIndex != super.ledGroup && this.takenBits[userIndex][cardIndex] != 0) {
                isEmpty = false;
                break;
            }
        }
        if (!isEmpty) {
            return -1;
        }
        // Mixing led-row cards with trumpGroup-row or row-4 cards gives -1.
        if (super.ledGroup != 4 && this.selectsTrumps(userIndex) && this.takenBits[userIndex][super.ledGroup] != 0) {
            return -1;
        }
        if (super.ledGroup != 4) {
            if (this.takenBits[userIndex][super.ledGroup] != 0) {
                if (this.selectedCount(userIndex) == 1) {
                    return 1;
                }
                return this.classifyRun(userIndex);
            }
            else if (this.selectedCount(userIndex) == 1) {
                return 11;
            }
            else {
                return this.classifyTail(userIndex);
            }
        }
        else {
            if (this.selectedCount(userIndex) == 1) {
                return 11;
            }
            return this.classifyTail(userIndex);
        }
    }

    /**
     * Returns 2 when the selection holds no full pair, and 4 when it is exactly one run of pairs
     * (a single pair counts). Pairs mixed with other cards give 3.
     */
    private int classifyRun(final int userIndex) {
        final int groupSize = this.longestRun(this.takenBits[userIndex][super.ledGroup]);
        if (groupSize == -1) {
            return 2;
        }
        if (this.takenBits[userIndex][super.ledGroup] - this.extractGroup(this.takenBits[userIndex][super.ledGroup], groupSize) == 0) {
            return 4;
        }
        return 3;
    }

    /**
     * The same for trumpGroup-row and row-4 cards: 12 with no pair, and 14 when the longest run
     * found by findTrumpRun is the whole selection. Anything else is 13. The compared mask holds row 4
     * in the high 32 bits and the trumpGroup row in the low 32.
     */
    private int classifyTail(final int userIndex) {
        final int maxValue = this.longestTrumpRun(userIndex, false);
        if (maxValue == -1) {
            return 12;
        }
        long maxMask = 0L;
        if (super.trumpGroup != -1) {
            maxMask = ((long)this.takenBits[userIndex][4] << 32 | (long)this.takenBits[userIndex][super.trumpGroup]);
        }
        else {
            maxMask = ((long)this.takenBits[userIndex][4] << 32);
        }
        if (maxMask - this.findTrumpRun(userIndex, maxValue, this.packMask(userIndex, false), false) == 0L) {
            return 14;
        }
        return 13;
    }

    /**
     * Length of the longest run of full pairs in the combined trumpGroup-row and row-4 ladder,
     * tried from 12 down to 1. It returns -1 without any pair. fromHand reads the hand; otherwise
     * it reads the selection.
     */
    private int longestTrumpRun(final int userIndex, final boolean fromHand) {
        final long rankMask = this.packMask(userIndex, fromHand);
        for (int rankValue = 12; rankValue >= 1; --rankValue) {
            if (this.findTrumpRun(userIndex, rankValue, rankMask, fromHand) > 0L) {
                return rankValue;
            }
        }
        return -1;
    }

    private boolean selectsTrumps(final int userIndex) {
        if (super.trumpGroup != -1) {
            if (this.takenBits[userIndex][super.trumpGroup] != 0) {
                return true;
            }
            if (this.takenBits[userIndex][4] != 0) {
                return true;
            }
        }
        else if (this.takenBits[userIndex][4] != 0) {
            return true;
        }
        return false;
    }

    /**
     * Scans pairs 12 down to 0 and returns the mask of the first full one, which is the highest.
     * Pairs 2 and 5 full give 3 << 10 = 0xC00. The result is -1 when there is none.
     */
    public int highestPair(final int maskValue) {
        for (int slotIndex = 12; slotIndex >= 0; --slotIndex) {
            if ((maskValue >> (slotIndex << 1) & 0x3) == 0x3) {
                return 3 << (slotIndex << 1);
            }
        }
        return -1;
    }

    /**
     * Returns the mask of the highest run of groupSize adjacent full pairs in one row, or -1. Pair
     * levelRank-2 is skipped as if absent, so the pairs on either side of it count as adjacent. This
     * relies on that pair being empty, as applyMasks leaves it; otherwise the OR below merges it
     * with the pair above. Example with levelRank 4: pairs 1 and 3 full (0xCC) become 0x3C, a run of 2,
     * and the result maps back to 0xCC.
     */
    public int extractGroup(final int maskValue, final int groupSize) {
        if (groupSize == 1) {
            return this.highestPair(maskValue);
        }
        int source = 0;
        // move the trump rank's pair to the top before looking for a run
        final int extracted = maskValue >> (super.levelRank - 1 << 1) << (super.levelRank - 2 << 1);
        final int remainder = extracted | maskValue - (extracted << 2);
        for (int bitIndex = 0; bitIndex < groupSize; ++bitIndex) {
            source = (source << 2 | 0x3);
        }
        // Dropping pair levelRank-2 leaves 12 pairs in bits 0-23. The pattern starts at the top and
        // slides down two bits at a time, so the first match is the highest; groupSize 2 starts at
        // 0xF << 20.
        source <<= 24 - (groupSize << 1);
        boolean hasMatch = false;
        int candidate = source;
        for (int shift = 0; shift <= 24 - (groupSize << 1); shift += 2) {
            candidate = source >> shift;
            if ((candidate & remainder) == candidate) {
                hasMatch = true;
                break;
            }
        }
        if (hasMatch) {
            // Reverses the gap close: positions at or above pair levelRank-2 move up by one pair.
            final int widened = candidate >> (super.levelRank - 2 << 1) << (super.levelRank - 1 << 1);
            return widened | candidate - (widened >> 2);
        }
        return -1;
    }

    /**
     * Longest run length, 12 down to 1, where 1 means any full pair; -1 without one.
     */
    public int longestRun(int maskValue) {
        for (int groupSize = 12; groupSize >= 1; --groupSize) {
            if (this.extractGroup(maskValue, groupSize) > 0) {
                return groupSize;
            }
        }
        return -1;
    }

    /**
     * Builds one 64-bit ladder over the trumpGroup row and row 4, so findTrumpRun can find runs that
     * cross between them. Bits 0-23 hold the trumpGroup row with pair levelRank-2 dropped, as in
     * extractGroup. From bit 24 upward come row-4 slots in rising order. With twosAreTrump and
     * trumpGroup set, the order is: any row's full pair 0 (24-25), row-4 bits 8-9 (26-27), any
     * row's full pair levelRank-2 (28-29), then row-4 bits 18-23 (30-35). fromHand reads the hand;
     * otherwise it reads the selection.
     */
    public long packMask(final int userIndex, final boolean fromHand) {
        int leadMask = 0;
        int groupMask;
        if (fromHand) {
            groupMask = this.slotBits[userIndex][4];
            if (super.trumpGroup != -1) {
                leadMask = this.slotBits[userIndex][super.trumpGroup];
            }
        }
        else {
            groupMask = this.takenBits[userIndex][4];
            if (super.trumpGroup != -1) {
                leadMask = this.takenBits[userIndex][super.trumpGroup];
            }
        }
        final int scoreHint = groupMask;
        int derived = 0;
        if (super.trumpGroup != -1) {
            final int shifted = leadMask >> (super.levelRank - 1 << 1) << (super.levelRank - 2 << 1);
            derived = shifted | leadMask - (shifted << 2);
        }
        int packed;
        // Pairs from rows 0-3 collapse to one ladder slot set to 3, and only when some row holds
        // both copies. A single copy from those rows is left out of the ladder.
        if (GameCore.twosAreTrump) {
            if (super.trumpGroup != -1) {
                packed = scoreHint >> 18 << 6 | (scoreHint >> 8 & 0x3) << 2;
            }
            else {
                packed = scoreHint >> 20 << 4;
            }
            int jokerSlot = -1;
            for (int slotIndex = 0; slotIndex < 4; ++slotIndex) {
                if ((groupMask >> (slotIndex << 1) & 0x3) == 3) {
                    jokerSlot = slotIndex;
                    break;
                }
            }
            if (jokerSlot != -1) {
                packed |= 0x3;
            }
            int jokerSlotAlt = -1;
            for (int slotIndex = 0; slotIndex < 4; ++slotIndex) {
                if ((groupMask >> (slotIndex << 1) + 10 & 0x3) == 3) {
                    jokerSlotAlt = slotIndex;
                    break;
                }
            }
            if (jokerSlotAlt != -1) {
                packed |= 0x3 << ((super.trumpGroup == -1) ? 2 : 4);
            }
        }
        else {
            // Without twosAreTrump, pair 0 stays in its row. The ladder from bit 24 is then any full
            // pair levelRank-2, followed by row-4 bits 18-23, or bits 20-23 with trumpGroup -1.
            if (super.trumpGroup != -1) {
                packed = scoreHint >> 18 << 2;
            }
            else {
                packed = scoreHint >> 20 << 2;
            }
            int jokerSlot = -1;
            for (int slotIndex = 0; slotIndex < 4; ++slotIndex) {
                if ((groupMask >> (slotIndex << 1) + 10 & 0x3) == 3) {
                    jokerSlot = slotIndex;
                    break;
                }
            }
            if (jokerSlot != -1) {
                packed |= 0x3;
            }
        }
        return (long)packed << 24 | derived;
    }

    /**
     * Finds the highest run of runLength full pairs in a packMask ladder and maps it back to
     * masks. The high 32 bits are for row 4 and the low 32 bits for the trumpGroup row. The result
     * is -1 when no run exists. The ladder is 36 bits (18 pairs), so the pattern starts at bit 36
     * - 2*runLength; runLength 2 starts with 0xF << 32.
     */
    public long findTrumpRun(final int userIndex, final int runLength, final long targetMask, final boolean fromHand) {
        int specialMask = 0;
        if (fromHand) {
            specialMask = this.slotBits[userIndex][4];
        }
        else {
            specialMask = this.takenBits[userIndex][4];
        }
        int jokerSlot = -1;
        for (int slotIndex = 0; slotIndex < 4; ++slotIndex) {
            if ((specialMask >> (slotIndex << 1) & 0x3) == 0x3) {
                jokerSlot = slotIndex;
                break;
            }
        }
        int jokerSlotAlt = -1;
        for (int slotIndex2 = 0; slotIndex2 < 4; ++slotIndex2) {
            if ((specialMask >> (slotIndex2 << 1) + 10 & 0x3) == 0x3) {
                jokerSlotAlt = slotIndex2;
                break;
            }
        }
        long bitMask = 0L;
        for (int bitIndex = 0; bitIndex < runLength; ++bitIndex) {
            bitMask = (bitMask << 2 | 0x3L);
        }
        bitMask <<= 36 - (runLength << 1);
        boolean hasMatch = false;
        long candidate = bitMask;
        for (int shift = 0; shift <= 36 - (runLength << 1); shift += 2) {
            candidate = bitMask >> shift;
            if ((candidate & targetMask) == candidate) {
                hasMatch = true;
                break;
            }
        }
        if (hasMatch) {
            if (GameCore.twosAreTrump) {
                // Ladder bits from 24 up move to bit 32 and up. The lower 24 bits get pair levelRank-2
                // reopened, as extractGroup does.
                final long upper = candidate >> 24 << 32;
                final long lower = candidate - (upper >> 8);
                final long widened = lower >> (super.levelRank - 2 << 1) << (super.levelRank - 1 << 1);
                final long merged = widened | lower - (widened >> 2);
                long scoreSeed;
                // Each ladder slot returns to its row-4 bits plus 32. With trumpGroup set, ladder
                // bits 30-35 return to row-4 bits 18-23, which is bits 50-55 here.
                if (super.trumpGroup == -1) {
                    scoreSeed = upper >> 36 << 52;
                }
                else {
                    scoreSeed = upper >> 40 << 52 | (upper >> 34 & 0x3L) << 40 | (upper >> 38 & 0x3L) << 50;
                }
                // A collapsed pair goes back only to the first row found holding both copies.
                if (jokerSlot != -1 && (candidate >> 24 & 0x3L) == 0x3L) {
                    scoreSeed |= 0x3L << (jokerSlot << 1) << 32;
                }
                if (jokerSlotAlt != -1) {
                    if (super.trumpGroup == -1 && (candidate >> 26 & 0x3L) == 0x3L) {
                        scoreSeed |= 0x3L << (jokerSlotAlt << 1) + 10 << 32;
                    }
                    if (super.trumpGroup != -1 && (candidate >> 28 & 0x3L) == 0x3L) {
                        scoreSeed |= 0x3L << (jokerSlotAlt << 1) + 10 << 32;
                    }
                }
                return scoreSeed | merged;
            }
            final long upper = candidate >> 24 << 32;
            final long lower = candidate - (upper >> 8);
            final long widened = lower >> (super.levelRank - 2 << 1) << (super.levelRank - 1 << 1);
            final long merged = widened | lower - (widened >> 2);
            long scoreSeed;
            if (super.trumpGroup == -1) {
                scoreSeed = upper >> 34 << 52;
            }
            else {
                scoreSeed = upper >> 36 << 52 | (upper >> 34 & 0x3L) << 50;
            }
            if (jokerSlotAlt != -1 && (candidate >> 24 & 0x3L) == 0x3L) {
                scoreSeed |= 0x3L << (jokerSlotAlt << 1) + 10 << 32;
            }
            return scoreSeed | merged;
        }
        return -1L;
    }

    /**
     * Number of cards in the selection.
     */
    public int selectedCount(final int userIndex) {
        int totalBits = 0;
        for (int cardIndex = 0; cardIndex < 5; ++cardIndex) {
            if (this.takenBits[userIndex][cardIndex] != 0) {
                for (int bitIndex = 0; bitIndex < 32; ++bitIndex) {
                    if ((this.takenBits[userIndex][cardIndex] >> bitIndex & 0x1) > 0) {
                        ++totalBits;
                    }
                }
            }
        }
        return totalBits;
    }

    /**
     * For a multi-card lead by player 0 in one row, returns true if another player can beat part
     * of it. The selection is split into runs, longest first, and a higher run of the same length
     * in that row held by another player gives true. Then any card of players 1-3 in that row
     * ranking above the lowest leftover card also gives true. A lead with no such row returns
     * true.
     */
    private boolean needsSplit(final int userIndex) {
        int leadRow = -1;
        int cardIndex = 0;
        while (cardIndex < 4) {
            if (cardIndex != super.trumpGroup && this.takenBits[userIndex][cardIndex] != 0) {
                leadRow = cardIndex;
                break;
            }
            else {
                ++cardIndex;
            }
        }
        if (leadRow == -1) {
            leadRow = 4;
        }
        if (leadRow != 4) {
            int remaining = this.takenBits[userIndex][leadRow];
            int groupSize = this.longestRun(remaining);
            int groupMask2 = this.extractGroup(remaining, groupSize);
            while (groupSize > 0 && groupMask2 > 0) {
                for (int otherIndex = 0; otherIndex < 4; ++otherIndex) {
                    // Run masks of the same length compare by position, so the larger mask is the
                    // higher run.
                    if (otherIndex != userIndex && this.longestRun(this.slotBits[otherIndex][leadRow]) >= groupSize && this.extractGroup(this.slotBits[otherIndex][leadRow], groupSize) > groupMask2) {
                        return true;
                    }
                }
                remaining -= groupMask2;
                groupSize = this.longestRun(remaining);
                if (groupSize > 0) {
                    groupMask2 = this.extractGroup(remaining, groupSize);
                }
            }
            if (remaining == 0) {
                return false;
            }
            int largestBitIndex = 0;
            for (int bitIndex = 0; bitIndex < 26; ++bitIndex) {
                if ((remaining >> bitIndex & 0x1) > 0) {
                    largestBitIndex = bitIndex;
                    break;
                }
            }
            for (int otherIndex2 = 1; otherIndex2 < 4; ++otherIndex2) {
                for (int bitIndex2 = 25; bitIndex2 >= 0; --bitIndex2) {
                    // Comparing bit >> 1 compares pair index, so the other copy of the same card
                    // does not count as higher.
                    if ((this.slotBits[otherIndex2][leadRow] >> bitIndex2 & 0x1) > 0 && bitIndex2 >> 1 > largestBitIndex >> 1) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Picks a play for computer player userIndex. playedBefore is how many have played before it in
     * this trick, and 0 means it leads. ledGroup 4 means the lead came from the trumpGroup
     * row or row 4.
     */
    public void choosePlay(final int userIndex, final int playedBefore) {
        switch (playedBefore) {
            case 0: {
                this.chooseLead(userIndex);
                break;
            }
            case 1:
            case 2:
            case 3: {
                if (super.ledGroup != 4) {
                    this.followLedRow(userIndex, playedBefore);
                    break;
                }
                this.followTrumpLead(userIndex, playedBefore);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Lead order: bits 24-25 of a row or its longest run, then assignSpecial, then the lowest
     * single card.
     */
    private void chooseLead(final int userIndex) {
        if (!this.leadPlainRows(userIndex) && !this.assignSpecial(userIndex)) {
            this.leadLowestCard(userIndex);
        }
    }

    /**
     * Leads from rows other than trumpGroup. Both copies at bits 24-25 (0x3000000) lead as a pair,
     * otherwise one copy leads. Without either, the highest longest run leads. leadSize is set to the
     * card count, so a run of 3 pairs gives 6.
     */
    private boolean leadPlainRows(final int userIndex) {
        for (int cardIndex = 0; cardIndex < 4; ++cardIndex) {
            if (cardIndex != super.trumpGroup && this.slotBits[userIndex][cardIndex] != 0) {
                if ((this.slotBits[userIndex][cardIndex] >> 24 & 0x3) == 0x3) {
                    this.takenBits[userIndex][cardIndex] = 50331648;
                    this.slotBits[userIndex][cardIndex] -= this.takenBits[userIndex][cardIndex];
                    super.ledGroup = cardIndex;
                    super.leadSize = 2;
                    return true;
                }
                if ((this.slotBits[userIndex][cardIndex] >> 24 & 0x1) != 0x0) {
                    this.takenBits[userIndex][cardIndex] = 16777216;
                    this.slotBits[userIndex][cardIndex] -= this.takenBits[userIndex][cardIndex];
                    super.ledGroup = cardIndex;
                    super.leadSize = 1;
                    return true;
                }
                if ((this.slotBits[userIndex][cardIndex] >> 25 & 0x1) != 0x0) {
                    this.takenBits[userIndex][cardIndex] = 33554432;
                    this.slotBits[userIndex][cardIndex] -= this.takenBits[userIndex][cardIndex];
                    super.ledGroup = cardIndex;
                    super.leadSize = 1;
                    return true;
                }
            }
        }
        for (int cardIndex2 = 0; cardIndex2 < 4; ++cardIndex2) {
            if (super.trumpGroup != cardIndex2 && this.slotBits[userIndex][cardIndex2] != 0) {
                final int groupSize = this.longestRun(this.slotBits[userIndex][cardIndex2]);
                if (groupSize != -1) {
                    final int pieces = this.extractGroup(this.slotBits[userIndex][cardIndex2], groupSize);
                    this.takenBits[userIndex][cardIndex2] = pieces;
                    this.slotBits[userIndex][cardIndex2] -= pieces;
                    super.ledGroup = cardIndex2;
                    super.leadSize = 2 * groupSize;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the selection from the hand by subtraction. This is only correct while every
     * selected bit is also set in slotBits.
     */
    public void removeSelection(final int userIndex) {
        for (int cardIndex = 0; cardIndex < 5; ++cardIndex) {
            this.slotBits[userIndex][cardIndex] -= this.takenBits[userIndex][cardIndex];
        }
    }

    /**
     * Points in all four selections. Bits 6-7 of a row count 5 each, and bits 16-17 and 22-23
     * count 10 each. When levelRank is 5, 10 or 13, each card at row-4 bits 10-19 counts levelRank points,
     * with 13 counting 10. With apply, the total is added to defenderPoints only when userIndex differs in
     * parity from banker.
     */
    public int trickPoints(final int userIndex, final boolean apply) {
        int total = 0;
        for (int cardIndex = 0; cardIndex < 4; ++cardIndex) {
            for (int row = 0; row < 4; ++row) {
                if (this.takenBits[cardIndex][row] != 0) {
                    for (int bitOffset = 0; bitOffset < 2; ++bitOffset) {
                        if ((this.takenBits[cardIndex][row] >> bitOffset + 6 & 0x1) > 0) {
                            total += 5;
                        }
                        if ((this.takenBits[cardIndex][row] >> bitOffset + 16 & 0x1) > 0) {
                            total += 10;
                        }
                        if ((this.takenBits[cardIndex][row] >> bitOffset + 22 & 0x1) > 0) {
                            total += 10;
                        }
                    }
                }
            }
            if (super.levelRank == 5 || super.levelRank == 10 || super.levelRank == 13) {
                int specialWeight = super.levelRank;
                if (specialWeight == 13) {
                    specialWeight = 10;
                }
                if (this.takenBits[cardIndex][4] != 0) {
                    for (int bitIndex = 10; bitIndex < 20; ++bitIndex) {
                        if ((this.takenBits[cardIndex][4] >> bitIndex & 0x1) > 0) {
                            total += specialWeight;
                        }
                    }
                }
            }
        }
        if (apply) {
            if (userIndex % 2 == super.banker % 2) {
                total = 0;
            }
            super.defenderPoints += total;
        }
        return total;
    }

    private boolean assignSpecial(final int userIndex) {
        if (super.handCounts[userIndex] == 2) {
            final long targetMask = this.findTrumpRun(userIndex, 1, this.packMask(userIndex, true), true);
            if (targetMask != -1L) {
                this.takenBits[userIndex][4] |= (int)(targetMask >> 32);
                this.slotBits[userIndex][4] -= (int)(targetMask >> 32);
                if (super.trumpGroup != -1) {
                    this.takenBits[userIndex][super.trumpGroup] |= (int)targetMask;
                    this.slotBits[userIndex][super.trumpGroup] -= (int)targetMask;
                }
                super.ledGroup = 4;
                super.leadSize = this.selectedCount(userIndex);
                return true;
            }
        }
        if (super.handCounts[userIndex] == 3) {
            final long targetMask = this.findTrumpRun(userIndex, 1, this.packMask(userIndex, true), true);
            if (targetMask != -1L) {
                this.takenBits[userIndex][4] = this.slotBits[userIndex][4] - (int)(targetMask >> 32);
                this.slotBits[userIndex][4] = (int)(targetMask >> 32);
                if (super.trumpGroup != -1) {
                    this.takenBits[userIndex][super.trumpGroup] = this.slotBits[userIndex][super.trumpGroup] - (int)targetMask;
                    this.slotBits[userIndex][super.trumpGroup] = (int)targetMask;
                }
                super.ledGroup = 4;
                super.leadSize = this.selectedCount(userIndex);
                return super.leadSize > 0;
            }
        }
        return false;
    }

    /**
     * Leads the lowest card, first from rows other than trumpGroup, then the trumpGroup row, then
     * row 4. The last two set ledGroup to 4.
     */
    private void leadLowestCard(final int userIndex) {
        for (int cardIndex = 0; cardIndex < 4; ++cardIndex) {
            if (this.slotBits[userIndex][cardIndex] != 0 && cardIndex != super.trumpGroup) {
                for (int bitIndex = 0; bitIndex < 26; ++bitIndex) {
                    if ((this.slotBits[userIndex][cardIndex] >> bitIndex & 0x1) > 0) {
                        this.takenBits[userIndex][cardIndex] |= 1 << bitIndex;
                        this.slotBits[userIndex][cardIndex] &= ~(1 << bitIndex);
                        super.ledGroup = cardIndex;
                        super.leadSize = 1;
                        return;
                    }
                }
            }
        }
        if (super.trumpGroup != -1) {
            for (int cardIndex2 = 0; cardIndex2 < 26; ++cardIndex2) {
                if ((this.slotBits[userIndex][super.trumpGroup] >> cardIndex2 & 0x1) > 0) {
                    this.takenBits[userIndex][super.trumpGroup] |= 1 << cardIndex2;
                    this.slotBits[userIndex][super.trumpGroup] &= ~(1 << cardIndex2);
                    super.ledGroup = 4;
                    super.leadSize = 1;
                    return;
                }
            }
        }
        for (int cardIndex3 = 0; cardIndex3 < 26; ++cardIndex3) {
            if ((this.slotBits[userIndex][4] >> cardIndex3 & 0x1) > 0) {
                this.takenBits[userIndex][4] |= 1 << cardIndex3;
                this.slotBits[userIndex][4] &= ~(1 << cardIndex3);
                super.ledGroup = 4;
                super.leadSize = 1;
                return;
            }
        }
    }


    /**
     * 0xC300C0 covers bits 6-7, 16-17 and 22-23, the cards trickPoints scores. Returns true when
     * the player holds one in the trumpGroup row. It also returns true when the player holds
     * nothing in the trumpGroup row and row 4 but has a scored card in any row.
     */
    private boolean holdsPointCard(final int userIndex) {
        if (super.trumpGroup != -1 && (this.slotBits[userIndex][super.trumpGroup] & 0xC300C0) > 0) {
            return true;
        }
        if (super.trumpGroup != -1) {
            if (this.slotBits[userIndex][super.trumpGroup] == 0 && this.slotBits[userIndex][4] == 0) {
                for (int cardIndex = 0; cardIndex < 4; ++cardIndex) {
                    if ((this.slotBits[userIndex][cardIndex] & 0xC300C0) > 0) {
                        return true;
                    }
                }
            }
        }
        else if (this.slotBits[userIndex][4] == 0) {
            for (int cardIndex2 = 0; cardIndex2 < 4; ++cardIndex2) {
                if ((this.slotBits[userIndex][cardIndex2] & 0xC300C0) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any of the playedBefore players before userIndex selected a scored card from the
     * trumpGroup row. With levelRank 5, 10 or 13, a selected card at row-4 bits 10-19 also counts.
     */
    private boolean trumpPointsPlayed(final int userIndex, final int playedBefore) {
        final int startPlayer = (userIndex - playedBefore + 4) % 4;
        for (int step = 0; step < playedBefore; ++step) {
            final int currentPlayer = (startPlayer + step) % 4;
            if (super.trumpGroup != -1) {
                if ((this.takenBits[currentPlayer][super.trumpGroup] & 0xC0) > 0) {
                    return true;
                }
                if ((this.takenBits[currentPlayer][super.trumpGroup] & 0x30000) > 0) {
                    return true;
                }
                if ((this.takenBits[currentPlayer][super.trumpGroup] & 0xC00000) > 0) {
                    return true;
                }
            }
            if ((super.levelRank == 5 || super.levelRank == 10 || super.levelRank == 13) && (this.takenBits[currentPlayer][4] >> 10 & 0x3FF) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays one scored card: the lowest from the trumpGroup row, else, with levelRank 5, 10 or 13, the
     * lowest at row-4 bits 10-19. The selection row is overwritten, not added to.
     */
    private boolean playTrumpPointCard(final int userIndex) {
        if (super.trumpGroup != -1 && this.slotBits[userIndex][super.trumpGroup] != 0) {
            if ((this.slotBits[userIndex][super.trumpGroup] & 0x40) > 0) {
                this.takenBits[userIndex][super.trumpGroup] = 64;
                this.slotBits[userIndex][super.trumpGroup] -= this.takenBits[userIndex][super.trumpGroup];
                return true;
            }
            if ((this.slotBits[userIndex][super.trumpGroup] & 0x80) > 0) {
                this.takenBits[userIndex][super.trumpGroup] = 128;
                this.slotBits[userIndex][super.trumpGroup] -= this.takenBits[userIndex][super.trumpGroup];
                return true;
            }
            if ((this.slotBits[userIndex][super.trumpGroup] & 0x10000) > 0) {
                this.takenBits[userIndex][super.trumpGroup] = 65536;
                this.slotBits[userIndex][super.trumpGroup] -= this.takenBits[userIndex][super.trumpGroup];
                return true;
            }
            if ((this.slotBits[userIndex][super.trumpGroup] & 0x20000) > 0) {
                this.takenBits[userIndex][super.trumpGroup] = 131072;
                this.slotBits[userIndex][super.trumpGroup] -= this.takenBits[userIndex][super.trumpGroup];
                return true;
            }
            if ((this.slotBits[userIndex][super.trumpGroup] & 0x400000) > 0) {
                this.takenBits[userIndex][super.trumpGroup] = 4194304;
                this.slotBits[userIndex][super.trumpGroup] -= this.takenBits[userIndex][super.trumpGroup];
                return true;
            }
            if ((this.slotBits[userIndex][super.trumpGroup] & 0x800000) > 0) {
                this.takenBits[userIndex][super.trumpGroup] = 8388608;
                this.slotBits[userIndex][super.trumpGroup] -= this.takenBits[userIndex][super.trumpGroup];
                return true;
            }
        }
        if (this.slotBits[userIndex][4] != 0) {
            if (super.levelRank == 5 || super.levelRank == 10 || super.levelRank == 13) {
                for (int bitIndex = 10; bitIndex < 20; ++bitIndex) {
                    if ((this.slotBits[userIndex][4] >> bitIndex & 0x1) > 0) {
                        this.takenBits[userIndex][4] = 1 << bitIndex;
                        this.slotBits[userIndex][4] -= this.takenBits[userIndex][4];
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Plays one scored card from the led row, trying bits 22, 16 and then 6, so the 10-point cards
     * go first. With the led row empty, it searches the other rows except trumpGroup.
     */
    private boolean playLedPointCard(final int userIndex) {
        if (this.slotBits[userIndex][super.ledGroup] != 0) {
            for (int step = 0; step < 3; ++step) {
                int bitWeight = 0;
                int bitMask2 = 0;
                switch (step) {
                    case 0: {
                        bitWeight = 22;
                        break;
                    }
                    case 1: {
                        bitWeight = 16;
                        break;
                    }
                    case 2: {
                        bitWeight = 6;
                        break;
                    }
                    default:
                        break;
                }
                bitMask2 = (this.slotBits[userIndex][super.ledGroup] >> bitWeight & 0x3);
                if ((bitMask2 & 0x1) == 0x1) {
                    this.takenBits[userIndex][super.ledGroup] = 1 << bitWeight;
                    this.slotBits[userIndex][super.ledGroup] -= this.takenBits[userIndex][super.ledGroup];
                    return true;
                }
                if (bitMask2 >> 1 == 1) {
                    this.takenBits[userIndex][super.ledGroup] = 1 << bitWeight + 1;
                    this.slotBits[userIndex][super.ledGroup] -= this.takenBits[userIndex][super.ledGroup];
                    return true;
                }
            }
            return false;
        }
        for (int cardIndex = 0; cardIndex < 4; ++cardIndex) {
            if (cardIndex != super.trumpGroup && this.slotBits[userIndex][cardIndex] != 0) {
                for (int step2 = 0; step2 < 3; ++step2) {
                    int bitWeight2 = 0;
                    int bitMask3 = 0;
                    switch (step2) {
                        case 0: {
                            bitWeight2 = 22;
                            break;
                        }
                        case 1: {
                            bitWeight2 = 16;
                            break;
                        }
                        case 2: {
                            bitWeight2 = 6;
                            break;
                        }
                        default:
                            break;
                    }
                    bitMask3 = (this.slotBits[userIndex][cardIndex] >> bitWeight2 & 0x3);
                    if ((bitMask3 & 0x1) == 0x1) {
                        this.takenBits[userIndex][cardIndex] = 1 << bitWeight2;
                        this.slotBits[userIndex][cardIndex] -= this.takenBits[userIndex][cardIndex];
                        return true;
                    }
                    if (bitMask3 >> 1 == 1) {
                        this.takenBits[userIndex][cardIndex] = 1 << bitWeight2 + 1;
                        this.slotBits[userIndex][cardIndex] -= this.takenBits[userIndex][cardIndex];
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private int sumNeighbourScore(final int userIndex) {
        int bestScore = 0;
        for (int targetIndex = 1; targetIndex < 4; ++targetIndex) {
            for (int slotIndex = 0; slotIndex < 4; ++slotIndex) {
                if (this.takenBits[(userIndex + targetIndex) % 4][slotIndex] != 0) {
                    if ((this.takenBits[(userIndex + targetIndex) % 4][slotIndex] & 0x40) != 0x0) {
                        bestScore += 5;
                    }
                    if ((this.takenBits[(userIndex + targetIndex) % 4][slotIndex] & 0x80) != 0x0) {
                        bestScore += 5;
                    }
                    if ((this.takenBits[(userIndex + targetIndex) % 4][slotIndex] & 0x10000) != 0x0) {
                        bestScore += 10;
                    }
                    if ((this.takenBits[(userIndex + targetIndex) % 4][slotIndex] & 0x20000) != 0x0) {
                        bestScore += 10;
                    }
                    if ((this.takenBits[(userIndex + targetIndex) % 4][slotIndex] & 0x400000) != 0x0) {
                        bestScore += 10;
                    }
                    if ((this.takenBits[(userIndex + targetIndex) % 4][slotIndex] & 0x800000) != 0x0) {
                        bestScore += 10;
                    }
                }
            }
        }
        return bestScore;
    }

    /**
     * Returns pair index + 1 of the lowest set bit in bits 0-25, or 0 when there is none; bit 13
     * gives 7.
     */
    private int bitRank(final int value) {
        if (value == 0) {
            return 0;
        }
        for (int i = 0; i < 26; ++i) {
            if ((value >> i & 0x1) > 0) {
                return i / 2 + 1;
            }
        }
        return 0;
    }

    /**
     * Trick strength of a play outside the led row. trumpGroup-row cards score 14-26 by pair, and
     * row-4 cards score 27-32 by slot, so both beat any led-row score of 1-13. 0 means the player
     * played neither.
     */
    private int trumpStrength(final int userIndex) {
        if (super.trumpGroup != -1 && this.takenBits[userIndex][super.trumpGroup] != 0) {
            return this.bitRank(this.takenBits[userIndex][super.trumpGroup]) + 13;
        }
        if (this.takenBits[userIndex][4] == 0) {
            return 0;
        }
        for (int i = 0; i < 24; ++i) {
            if ((this.takenBits[userIndex][4] >> i & 0x1) > 0) {
                switch (i) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7: {
                        return 27;
                    }
                    case 8:
                    case 9: {
                        return 28;
                    }
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17: {
                        return 29;
                    }
                    case 18:
                    case 19: {
                        return 30;
                    }
                    case 20:
                    case 21: {
                        return 31;
                    }
                    case 22:
                    case 23: {
                        return 32;
                    }
                    default: {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Strength of a player's card in the current trick: 1-13 from the led row, 14-32 from the
     * trumpGroup row or row 4, and 0 from any other row.
     */
    private int slotScore(final int userIndex) {
        if (super.ledGroup == 4) {
            return this.trumpStrength(userIndex);
        }
        if (this.takenBits[userIndex][super.ledGroup] != 0) {
            return this.bitRank(this.takenBits[userIndex][super.ledGroup]);
        }
        return this.trumpStrength(userIndex);
    }

    // best score in the upper bits, the player holding it in the low two bits
    private int bestPlaySoFar(final int userIndex, final int playedBefore) {
        // Scans from the leader over the playedBefore players already in; a tie keeps the earlier
        // player. userIndex 3 with playedBefore 2 checks players 1 and 2, and a best of 15 by player
        // 2 returns 15 << 2 | 2 = 62.
        int startTurn = (userIndex - playedBefore + 4) % 4;
        int bestScore = 0;
        int bestSeat = startTurn;
        for (int step = 0; step < playedBefore; ++step) {
            final int currentSlot = this.slotScore(startTurn);
            if (currentSlot > bestScore) {
                bestScore = currentSlot;
                bestSeat = startTurn;
            }
            ++startTurn;
            startTurn %= 4;
        }
        return bestScore << 2 | bestSeat;
    }

    /**
     * rank is a slotScore to beat. Below 14, it plays the highest led-row card whose pair index is
     * at least rank; rank 7 looks at bits 14-25. From 27 up, it plays the lowest row-4 card from a
     * start bit set by the rank; 27 starts at bit 8, past the pair-0 cards.
     */
    private boolean takeFromRank(final int rank, final int userIndex) {
        if (rank < 14) {
            for (int bitIndex = rank << 1, i = 25; i >= bitIndex; --i) {
                if ((this.slotBits[userIndex][super.ledGroup] >> i & 0x1) > 0) {
                    this.takenBits[userIndex][super.ledGroup] = 1 << i;
                    this.slotBits[userIndex][super.ledGroup] -= this.takenBits[userIndex][super.ledGroup];
                    return true;
                }
            }
            return false;
        }
        if (rank < 27 && super.trumpGroup != -1) {
            int bitIndex = rank - 13;
            bitIndex <<= 1;
            final int score = this.sumNeighbourScore(userIndex);
            if (score != 0) {
                int bitIndex2 = 0;
                if (score == 10) {
                    bitIndex2 = 18;
                }
                if (score == 15) {
                    bitIndex2 = 20;
                }
                if (score > 15) {
                    bitIndex2 = 24;
                }
                for (int j = 24; j < 26; ++j) {
                    if ((this.slotBits[userIndex][super.trumpGroup] >> j & 0x1) > 0) {
                        this.takenBits[userIndex][super.trumpGroup] = 1 << j;
                        this.slotBits[userIndex][super.trumpGroup] -= this.takenBits[userIndex][super.trumpGroup];
                        return true;
                    }
                }
                for (int j = 0; j < bitIndex2; ++j) {
                    if ((this.slotBits[userIndex][4] >> j & 0x1) > 0) {
                        this.takenBits[userIndex][4] = 1 << j;
                        this.slotBits[userIndex][4] -= this.takenBits[userIndex][4];
                        return true;
                    }
                }
            }
            // Otherwise plays the lowest trumpGroup-row card whose pair index is at least rank -
            // 13.
            for (int bit = bitIndex; bit < 26; ++bit) {
                if ((this.slotBits[userIndex][super.trumpGroup] >> bit & 0x1) > 0) {
                    this.takenBits[userIndex][super.trumpGroup] = 1 << bit;
                    this.slotBits[userIndex][super.trumpGroup] -= this.takenBits[userIndex][super.trumpGroup];
                    return true;
                }
            }
        }
        int bitIndex = 0;
        if (rank >= 27) {
            switch (rank) {
                case 27: {
                    bitIndex = 8;
                    break;
                }
                case 28: {
                    bitIndex = 10;
                    break;
                }
                case 29: {
                    bitIndex = 18;
                    break;
                }
                case 30: {
                    bitIndex = 20;
                    break;
                }
                case 31: {
                    bitIndex = 22;
                    break;
                }
                case 32: {
                    bitIndex = 24;
                    break;
                }
                default:
                    break;
            }
        }
        for (int bit = bitIndex; bit < 24; ++bit) {
            if ((this.slotBits[userIndex][4] >> bit & 0x1) > 0) {
                this.takenBits[userIndex][4] = 1 << bit;
                this.slotBits[userIndex][4] -= this.takenBits[userIndex][4];
                return true;
            }
        }
        return false;
    }

    /**
     * Single-card reply to a lead from the trumpGroup row or row 4, chosen by how many have
     * played. false leaves the choice to followTrumpLead.
     */
    private boolean tryFollowTrumpSingle(final int userIndex, final int playedBefore) {
        final int encodedBest = this.bestPlaySoFar(userIndex, playedBefore);
        final int bestTurn = encodedBest & 0x3;
        final int bestValue = encodedBest >> 2;
        switch (playedBefore) {
            case 1: {
                if (this.holdsPointCard((userIndex + 2) % 4)) {
                    int rank = bestValue;
                    if (rank < 26) {
                        rank = 26;
                    }
                    return this.takeFromRank(rank, userIndex);
                }
                if ((this.slotBits[(userIndex + 2) % 4][4] & 0x3F00) > 0) {
                    return this.playTrumpPointCard(userIndex);
                }
                return false;
            }
            case 2: {
                if ((bestTurn & 0x1) == (userIndex & 0x1)) {
                    if (bestValue <= 25) {
                        return this.takeFromRank(25, userIndex);
                    }
                    return false;
                }
                else {
                    if (this.trumpPointsPlayed(userIndex, 2) || this.holdsPointCard((userIndex + 1) % 4)) {
                        if (this.holdsPointCard((userIndex + 1) % 4)) {
                            int rank2 = bestValue;
                            if (rank2 < 25) {
                                rank2 = 25;
                            }
                            return this.takeFromRank(rank2, userIndex);
                        }
                        return false;
                    }
                    return false;
                }
            }
            case 3: {
                if ((bestTurn & 0x1) == (userIndex & 0x1)) {
                    return this.playTrumpPointCard(userIndex);
                }
                if (this.trumpPointsPlayed(userIndex, playedBefore)) {
                    return this.takeFromRank(bestValue, userIndex);
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Single-card reply to a led row. If the best card so far belongs to the seat two after
     * bestTurn's, a scored card is given first. A best of 14 or more has already been beaten from
     * outside the led row: with led-row cards left one is played, and without them the player
     * tries to beat it. A led-row best is beaten from the row when possible, else answered from
     * the trumpGroup row or row 4. false leaves the choice to followLedRow.
     */
    private boolean tryFollowLedSingle(final int userIndex, final int playedBefore) {
        final int encodedBest = this.bestPlaySoFar(userIndex, playedBefore);
        final int bestTurn = encodedBest & 0x3;
        final int bestValue = encodedBest >> 2;
        boolean handled = false;
        if ((bestTurn + 2) % 4 == userIndex && this.playLedPointCard(userIndex)) {
            return true;
        }
        if (bestValue > 13 && this.slotBits[userIndex][super.ledGroup] != 0) {
            this.routeLedByParity(1, userIndex, bestTurn);
            handled = true;
        }
        else if (bestValue > 13 && this.slotBits[userIndex][super.ledGroup] == 0) {
            handled = this.takeFromRank(bestValue, userIndex);
        }
        else if (bestValue <= 13 && this.slotBits[userIndex][super.ledGroup] == 0) {
            if (super.trumpGroup != -1 && this.slotBits[userIndex][super.trumpGroup] != 0) {
                this.routeByParity(1, userIndex, bestTurn);
                handled = true;
            }
            else if (this.slotBits[userIndex][4] != 0) {
                this.routeByParity(1, userIndex, bestTurn);
                handled = true;
            }
        }
        else if (bestValue <= 13 && this.slotBits[userIndex][super.ledGroup] != 0) {
            handled = this.takeFromRank(bestValue, userIndex);
        }
        return handled;
    }

    /**
     * Plays count cards from the trumpGroup row and row 4. Scored cards go first when bestTurn
     * shares userIndex's parity, and unscored cards first otherwise. takeLowestTrumps makes up the rest
     * with the lowest cards.
     */
    private void routeByParity(final int count, final int userIndex, final int bestTurn) {
        if ((bestTurn & 0x1) == (userIndex & 0x1)) {
            this.takeLowestTrumps(count - this.takeTrumpPoints(count, userIndex), userIndex);
        }
        else {
            this.takeLowestTrumps(count - this.takeTrumpNonPoints(count, userIndex), userIndex);
        }
    }

    /**
     * Adds up to count cards to the selection, lowest first, from the trumpGroup row and then row
     * 4. It stops early if both run out.
     */
    private void takeLowestTrumps(final int count, final int userIndex) {
        int taken = 0;
        if (super.trumpGroup != -1) {
            for (int bitIndex = 0; bitIndex < 26; ++bitIndex) {
                if (taken == count) {
                    break;
                }
                if ((this.slotBits[userIndex][super.trumpGroup] >> bitIndex & 0x1) <= 0) {
                    continue;
                }
                this.takenBits[userIndex][super.trumpGroup] |= 1 << bitIndex;
                this.slotBits[userIndex][super.trumpGroup] &= ~(1 << bitIndex);
                ++taken;
            }
        }
        for (int bitIndex2 = 0; bitIndex2 < 24; ++bitIndex2) {
            if (taken == count) {
                break;
            }
            if ((this.slotBits[userIndex][4] >> bitIndex2 & 0x1) <= 0) {
                continue;
            }
            this.takenBits[userIndex][4] |= 1 << bitIndex2;
            this.slotBits[userIndex][4] &= ~(1 << bitIndex2);
            ++taken;
        }
    }

    /**
     * Takes up to count scored cards from the trumpGroup row, then, with levelRank 5, 10 or 13, from
     * row-4 bits 10-19. Returns how many it took.
     */
    private int takeTrumpPoints(final int count, final int userIndex) {
        int taken = 0;
        if (super.trumpGroup != -1) {
            final byte[] specialBits = new byte[6];
            specialBits[0] = 6;
            specialBits[1] = 7;
            specialBits[2] = 16;
            specialBits[3] = 17;
            specialBits[4] = 22;
            specialBits[5] = 23;
            for (int specialIndex = 0; specialIndex < 6; ++specialIndex) {
                if ((this.slotBits[userIndex][super.trumpGroup] >> specialBits[specialIndex] & 0x1) <= 0) {
                    continue;
                }
                if (taken == count) {
                    return count;
                }
                this.takenBits[userIndex][super.trumpGroup] |= 1 << specialBits[specialIndex];
                this.slotBits[userIndex][super.trumpGroup] &= ~(1 << specialBits[specialIndex]);
                ++taken;
            }
        }
        if (super.levelRank == 5 || super.levelRank == 10 || super.levelRank == 13) {
            for (int bitIndex = 10; bitIndex < 20; ++bitIndex) {
                if ((this.slotBits[userIndex][4] >> bitIndex & 0x1) <= 0) {
                    continue;
                }
                if (taken == count) {
                    return count;
                }
                this.takenBits[userIndex][4] |= 1 << bitIndex;
                this.slotBits[userIndex][4] &= ~(1 << bitIndex);
                ++taken;
            }
        }
        return taken;
    }

    /**
     * Takes up to count unscored cards from the trumpGroup row, then from row-4 bits 10-19 when
     * levelRank is not 5, 10 or 13. Returns how many it took.
     */
    private int takeTrumpNonPoints(final int count, final int userIndex) {
        int taken = 0;
        if (super.trumpGroup != -1) {
            for (int i = 0; i < 26; ++i) {
                if ((this.slotBits[userIndex][super.trumpGroup] >> i & 0x1) > 0) {
                    if (taken == count) {
                        return count;
                    }
                    if (i != 6 && i != 7 && i != 16 && i != 17 && i != 22 && i != 23) {
                        this.takenBits[userIndex][super.trumpGroup] |= 1 << i;
                        this.slotBits[userIndex][super.trumpGroup] &= ~(1 << i);
                        ++taken;
                    }
                }
            }
        }
        if (super.levelRank != 5 && super.levelRank != 10 && super.levelRank != 13) {
            for (int j = 10; j < 20; ++j) {
                if ((this.slotBits[userIndex][4] >> j & 0x1) > 0) {
                    if (taken == count) {
                        return count;
                    }
                    this.takenBits[userIndex][4] |= 1 << j;
                    this.slotBits[userIndex][4] &= ~(1 << j);
                    ++taken;
                }
            }
        }
        return taken;
    }

    /**
     * Same parity rule as routeByParity, applied to the led row.
     */
    private void routeLedByParity(final int count, final int userIndex, final int bestTurn) {
        if ((bestTurn & 0x1) == (userIndex & 0x1)) {
            this.takeLowestLed(count - this.takeLedPoints(count, userIndex), userIndex);
        }
        else {
            this.takeLowestLed(count - this.takeLedNonPoints(count, userIndex), userIndex);
        }
    }

    private int takeLedPoints(final int count, final int userIndex) {
        int taken = 0;
        final byte[] specialBits = new byte[6];
        specialBits[0] = 6;
        specialBits[1] = 7;
        specialBits[2] = 16;
        specialBits[3] = 17;
        specialBits[4] = 22;
        specialBits[5] = 23;
        for (int specialIndex = 0; specialIndex < 6; ++specialIndex) {
            if ((this.slotBits[userIndex][super.ledGroup] >> specialBits[specialIndex] & 0x1) <= 0) {
                continue;
            }
            if (taken == count) {
                return count;
            }
            this.takenBits[userIndex][super.ledGroup] |= 1 << specialBits[specialIndex];
            this.slotBits[userIndex][super.ledGroup] &= ~(1 << specialBits[specialIndex]);
            ++taken;
        }
        return taken;
    }

    private int takeLedNonPoints(final int count, final int userIndex) {
        int taken = 0;
        for (int i = 0; i < 26; ++i) {
            if (taken == count) {
                return count;
            }
            if ((this.slotBits[userIndex][super.ledGroup] >> i & 0x1) <= 0) {
                continue;
            }
            if (i == 6 || i == 7 || i == 16 || i == 17 || i == 22 || i == 23) {
                continue;
            }
            this.takenBits[userIndex][super.ledGroup] |= 1 << i;
            this.slotBits[userIndex][super.ledGroup] &= ~(1 << i);
            ++taken;
        }
        return taken;
    }

    /**
     * Adds up to count led-row cards to the selection, lowest first.
     */
    private void takeLowestLed(final int count, final int userIndex) {
        int taken = 0;
        for (int bitIndex = 0; bitIndex < 26; ++bitIndex) {
            if (taken == count) {
                break;
            }
            if ((this.slotBits[userIndex][super.ledGroup] >> bitIndex & 0x1) <= 0) {
                continue;
            }
            this.takenBits[userIndex][super.ledGroup] |= 1 << bitIndex;
            this.slotBits[userIndex][super.ledGroup] &= ~(1 << bitIndex);
            ++taken;
        }
    }

    /**
     * Follows a lead in a row other than trumpGroup. If the player has none of that row, spread
     * handles it. If the player holds no more cards than were led, the whole row goes, with spread
     * for the rest. Otherwise the play matches the leader's shape.
     */
    private void followLedRow(final int userIndex, final int playedBefore) {
        if (super.leadSize == 1 && this.tryFollowLedSingle(userIndex, playedBefore)) {
            return;
        }
        // The leader is playedBefore seats back, and trickWinner returns who is winning the trick so
        // far.
        final int winner = this.trickWinner((userIndex + 4 - playedBefore) % 4);
        if (this.slotBits[userIndex][super.ledGroup] == 0) {
            this.spread(userIndex, super.leadSize, winner);
            return;
        }
        final int playerCount = this.countRow(userIndex, super.ledGroup);
        if (playerCount <= super.leadSize) {
            this.takenBits[userIndex][super.ledGroup] = this.slotBits[userIndex][super.ledGroup];
            this.slotBits[userIndex][super.ledGroup] = 0;
            this.spread(userIndex, super.leadSize - playerCount, winner);
            return;
        }
        final int leader = (userIndex - playedBefore + 4) % 4;
        final int classified = this.classify(leader);
        switch (classified) {
            case 1:
            case 2: {
                this.routeLedByParity(super.leadSize, userIndex, winner);
                break;
            }
            case 3:
            case 4: {
                // Runs up to the length of the leader's longest run are taken first; routeLedByParity then
                // plays leadSize minus the cards taken.
                this.routeLedByParity(super.leadSize - this.takeLedRuns(this.longestRun(this.takenBits[leader][super.ledGroup]), userIndex), userIndex, winner);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Same as followLedRow when the lead came from the trumpGroup row or row 4, with those two rows
     * counted as one.
     */
    private void followTrumpLead(final int userIndex, final int playedBefore) {
        if (super.leadSize == 1 && this.tryFollowTrumpSingle(userIndex, playedBefore)) {
            return;
        }
        final int winner = this.trickWinner((userIndex - playedBefore + 4) % 4);
        if (super.trumpGroup == -1) {
            if (this.slotBits[userIndex][4] == 0) {
                this.spread(userIndex, super.leadSize, winner);
                return;
            }
            final int countRow = this.countRow(userIndex, 4);
            if (countRow <= super.leadSize) {
                this.takenBits[userIndex][4] = this.slotBits[userIndex][4];
                this.slotBits[userIndex][4] = 0;
                this.spread(userIndex, super.leadSize - countRow, winner);
                return;
            }
        }
        else {
            if (this.slotBits[userIndex][4] == 0 && this.slotBits[userIndex][super.trumpGroup] == 0) {
                this.spread(userIndex, super.leadSize, winner);
                return;
            }
            final int countRow2 = this.countRow(userIndex, 4) + this.countRow(userIndex, super.trumpGroup);
            if (countRow2 <= super.leadSize) {
                this.takenBits[userIndex][4] = this.slotBits[userIndex][4];
                this.slotBits[userIndex][4] = 0;
                this.takenBits[userIndex][super.trumpGroup] = this.slotBits[userIndex][super.trumpGroup];
                this.slotBits[userIndex][super.trumpGroup] = 0;
                this.spread(userIndex, super.leadSize - countRow2, winner);
                return;
            }
        }
        final int leader = (userIndex - playedBefore + 4) % 4;
        switch (this.classify(leader)) {
            case 11:
            case 12: {
                this.routeByParity(super.leadSize, userIndex, winner);
                break;
            }
            case 13:
            case 14: {
                this.routeByParity(super.leadSize - this.takeTrumpRuns(this.longestTrumpRun(leader, false), userIndex), userIndex, winner);
                break;
            }
            default:
                break;
        }
    }

    /**
     * For a player who cannot follow: scored cards go when the winning player shares its parity,
     * unscored ones otherwise, and takeLowestCards makes up the count.
     */
    private void spread(final int userIndex, final int count, final int winner) {
        int remaining = 0;
        if ((winner & 0x1) == (userIndex & 0x1)) {
            remaining = count - this.takePointCards(userIndex, count);
        }
        else {
            remaining = count - this.takeNonPointCards(userIndex, count);
        }
        this.takeLowestCards(userIndex, remaining);
    }

    /**
     * Lowest cards first: rows other than trumpGroup, then the trumpGroup row, then row 4.
     */
    private void takeLowestCards(final int userIndex, final int count) {
        int taken = 0;
        for (int i = 0; i < 4; ++i) {
            if (this.slotBits[userIndex][i] != 0 && i != super.trumpGroup) {
                for (int j = 0; j < 26; ++j) {
                    if (taken == count) {
                        return;
                    }
                    if ((this.slotBits[userIndex][i] >> j & 0x1) > 0) {
                        this.takenBits[userIndex][i] |= 1 << j;
                        this.slotBits[userIndex][i] &= ~(1 << j);
                        ++taken;
                    }
                }
            }
        }
        if (super.trumpGroup != -1) {
            for (int k = 0; k < 26; ++k) {
                if (taken == count) {
                    return;
                }
                if ((this.slotBits[userIndex][super.trumpGroup] >> k & 0x1) > 0) {
                    this.takenBits[userIndex][super.trumpGroup] |= 1 << k;
                    this.slotBits[userIndex][super.trumpGroup] &= ~(1 << k);
                    ++taken;
                }
            }
        }
        for (int bit = 0; bit < 26; ++bit) {
            if (taken == count) {
                return;
            }
            if ((this.slotBits[userIndex][4] >> bit & 0x1) > 0) {
                this.takenBits[userIndex][4] |= 1 << bit;
                this.slotBits[userIndex][4] &= ~(1 << bit);
                ++taken;
            }
        }
    }

    private int takePointCards(final int userIndex, final int count) {
        final byte[] specialBits = new byte[6];
        specialBits[0] = 6;
        specialBits[1] = 7;
        specialBits[2] = 16;
        specialBits[3] = 17;
        specialBits[4] = 22;
        specialBits[5] = 23;
        int taken = 0;
        for (int i = 0; i < 4; ++i) {
            if (i != super.trumpGroup) {
                for (int j = 0; j < 6; ++j) {
                    if ((this.slotBits[userIndex][i] >> specialBits[j] & 0x1) > 0) {
                        if (taken == count) {
                            return count;
                        }
                        this.takenBits[userIndex][i] |= 1 << specialBits[j];
                        this.slotBits[userIndex][i] &= ~(1 << specialBits[j]);
                        ++taken;
                    }
                }
            }
        }
        if (super.trumpGroup != -1) {
            for (int k = 0; k < 6; ++k) {
                if ((this.slotBits[userIndex][super.trumpGroup] >> specialBits[k] & 0x1) > 0) {
                    if (taken == count) {
                        return count;
                    }
                    this.takenBits[userIndex][super.trumpGroup] |= 1 << specialBits[k];
                    this.slotBits[userIndex][super.trumpGroup] &= ~(1 << specialBits[k]);
                    ++taken;
                }
            }
        }
        if (super.levelRank == 5 || super.levelRank == 10 || super.levelRank == 13) {
            for (int bit = 10; bit < 20; ++bit) {
                if ((this.slotBits[userIndex][4] >> bit & 0x1) > 0) {
                    if (taken == count) {
                        return count;
                    }
                    this.takenBits[userIndex][4] |= 1 << bit;
                    this.slotBits[userIndex][4] &= ~(1 << bit);
                    ++taken;
                }
            }
        }
        return taken;
    }

    private int takeNonPointCards(final int userIndex, final int count) {
        int taken = 0;
        for (int i = 0; i < 4; ++i) {
            if (i != super.trumpGroup) {
                for (int j = 0; j < 26; ++j) {
                    if ((this.slotBits[userIndex][i] >> j & 0x1) > 0 && j != 6 && j != 7 && j != 16 && j != 17 && j != 22 && j != 23) {
                        if (taken == count) {
                            return count;
                        }
                        this.takenBits[userIndex][i] |= 1 << j;
                        this.slotBits[userIndex][i] &= ~(1 << j);
                        ++taken;
                    }
                }
            }
        }
        if (super.trumpGroup != -1) {
            for (int k = 0; k < 26; ++k) {
                if ((this.slotBits[userIndex][super.trumpGroup] >> k & 0x1) > 0 && k != 6 && k != 7 && k != 16 && k != 17 && k != 22 && k != 23) {
                    if (taken == count) {
                        return count;
                    }
                    this.takenBits[userIndex][super.trumpGroup] |= 1 << k;
                    this.slotBits[userIndex][super.trumpGroup] &= ~(1 << k);
                    ++taken;
                }
            }
        }
        return taken;
    }

    /**
     * Takes runs from the led row, longest first, until 2 * runLength cards are taken.
     * runLength 2 takes one run of two pairs or up to two separate pairs. Returns the cards
     * taken, which may be fewer.
     */
    private int takeLedRuns(final int runLength, final int userIndex) {
        int taken = 0;
        for (int i = runLength; i >= 1; --i) {
            final int extractGroup = this.extractGroup(this.slotBits[userIndex][super.ledGroup], i);
            if (extractGroup != -1 && taken + (i << 1) <= runLength << 1) {
                this.takenBits[userIndex][super.ledGroup] |= extractGroup;
                this.slotBits[userIndex][super.ledGroup] -= extractGroup;
                taken += i << 1;
                if (taken >= runLength << 1) {
                    break;
                }
                // try the same length again, so two pairs can follow a run of two
                ++i;
            }
        }
        return taken;
    }

    /**
     * Maps a classify type and the selection to a code; every combination not listed gives -1.
     */
    public int playKind(final int playType, final int userIndex) {
        if (playType == 11) {
            if ((this.takenBits[userIndex][4] >> 20 & 0x3) > 0) {
                return 1;
            }
            if ((this.takenBits[userIndex][4] >> 22 & 0x3) > 0) {
                return 2;
            }
        }
        if (playType == 4) {
            if (super.leadSize == 2) {
                return 3;
            }
            if (super.leadSize >= 4) {
                return 4;
            }
        }
        if (playType == 14) {
            if (super.leadSize != 2) {
                return 8;
            }
            if ((this.takenBits[userIndex][4] >> 20 & 0x3) == 0x3) {
                return 6;
            }
            if ((this.takenBits[userIndex][4] >> 22 & 0x3) == 0x3) {
                return 7;
            }
            if (this.takenBits[userIndex][4] > 0) {
                return 5;
            }
        }
        return -1;
    }

    /**
     * Turns a pair holding only the second copy (0b10) into the first (0b01), so two copies of one
     * card compare equal.
     */
    private int collapsePairs(int score) {
        for (int i = 0; i < 13; ++i) {
            if ((score >> (i << 1) & 0x3) == 0x2) {
                score &= ~(1 << (i << 1) + 1);
                score |= 1 << (i << 1);
            }
        }
        return score;
    }

    /**
     * Reduces any card in bits 0-7 to bit 0 and any in bits 10-17 to bit 10. Pair-0 and pair
     * levelRank-2 cards from different rows then rank the same.
     */
    private int normalizeSingles(int mask) {
        for (int i = 0; i < 8; ++i) {
            if ((mask >> i & 0x1) > 0) {
                mask = (mask >> 8 << 8 | 0x1);
                break;
            }
        }
        for (int j = 10; j < 18; ++j) {
            if ((mask >> j & 0x1) > 0) {
                mask &= ~0x3FC00;
                mask |= 1024;
                break;
            }
        }
        int bitPos = 8;
        for (int k = 0; k < 4; ++k) {
            switch (k) {
                case 0: {
                    bitPos = 8;
                    break;
                }
                case 1: {
                    bitPos = 18;
                    break;
                }
                case 2: {
                    bitPos = 20;
                    break;
                }
                case 3: {
                    bitPos = 22;
                    break;
                }
                default:
                    break;
            }
            if ((mask >> bitPos & 0x3) == 0x2) {
                mask |= 1 << bitPos;
                mask &= ~(1 << bitPos + 1);
            }
        }
        return mask;
    }

    /**
     * Same for full pairs: any in bits 0-7 becomes 0b11 at bits 0-1, and any in bits 10-17 becomes
     * 0xC00.
     */
    private int normalizePairs(int mask) {
        for (int i = 0; i < 4; ++i) {
            if ((mask >> i * 2 & 0x3) == 0x3) {
                mask = (mask >> 8 << 8 | 0x3);
                break;
            }
        }
        for (int j = 10; j < 18; j += 2) {
            if ((mask >> j & 0x3) == 0x3) {
                mask &= ~0x3FC00;
                mask |= 3072;
                break;
            }
        }
        int bitPos = 8;
        for (int k = 0; k < 4; ++k) {
            switch (k) {
                case 0: {
                    bitPos = 8;
                    break;
                }
                case 1: {
                    bitPos = 18;
                    break;
                }
                case 2: {
                    bitPos = 20;
                    break;
                }
                case 3: {
                    bitPos = 22;
                    break;
                }
                default:
                    break;
            }
        }
        if ((mask >> bitPos & 0x3) != 0x3) {
            mask &= ~(3 << bitPos);
        }
        return mask;
    }

    /**
     * Same as takeLedRuns, for the trumpGroup row and row 4 through the packMask ladder.
     */
    private int takeTrumpRuns(final int runLength, final int userIndex) {
        long packMask = 0L;
        int taken = 0;
        packMask = this.packMask(userIndex, true);
        for (int i = runLength; i >= 1; --i) {
            final long takeMask = this.findTrumpRun(userIndex, i, packMask, true);
            if (takeMask != -1L && taken + (i << 1) <= runLength << 1) {
                this.takenBits[userIndex][4] |= (int)(takeMask >> 32);
                this.slotBits[userIndex][4] -= (int)(takeMask >> 32);
                if (super.trumpGroup != -1) {
                    this.takenBits[userIndex][super.trumpGroup] |= (int)takeMask;
                    this.slotBits[userIndex][super.trumpGroup] -= (int)takeMask;
                }
                taken += i << 1;
                if (taken >= runLength << 1) {
                    break;
                }
                // try the same length again on what is left, so two pairs can follow a run of two
                packMask = this.packMask(userIndex, true);
                ++i;
            }
        }
        return taken;
    }

    /**
     * The higher of two single plays; ties keep user1. When neither has a row-4 card, the
     * trumpGroup-row cards decide.
     */
    private int betterOf(final int user1, final int user2, final boolean amongTrumps) {
        if (!amongTrumps) {
            final int collapsePairs = this.collapsePairs(this.takenBits[user1][super.ledGroup]);
            final int collapsePairs2 = this.collapsePairs(this.takenBits[user2][super.ledGroup]);
            return (collapsePairs >= collapsePairs2) ? user1 : user2;
        }
        int first = this.normalizeSingles(this.takenBits[user1][4]);
        int second = this.normalizeSingles(this.takenBits[user2][4]);
        if (first == 0 && second == 0 && super.trumpGroup != -1) {
            first = this.collapsePairs(this.takenBits[user1][super.trumpGroup]);
            second = this.collapsePairs(this.takenBits[user2][super.trumpGroup]);
        }
        return (first >= second) ? user1 : user2;
    }

    /**
     * The player whose mask has the higher top bit in bits 0-25; ties keep user1.
     */
    private int higherTopCard(final int user1, final int user2) {
        int first = this.normalizeSingles(this.takenBits[user1][4]);
        int second = this.normalizeSingles(this.takenBits[user2][4]);
        int preferFirst = 1;
        if (first == 0 && second == 0 && super.trumpGroup != -1) {
            first = this.collapsePairs(this.takenBits[user1][super.trumpGroup]);
            second = this.collapsePairs(this.takenBits[user2][super.trumpGroup]);
        }
        for (int i = 25; i >= 0; --i) {
            if ((first >> i & 0x1) > 0) {
                preferFirst = 1;
                break;
            }
            if ((second >> i & 0x1) > 0) {
                preferFirst = 0;
                break;
            }
        }
        return (preferFirst != 0) ? user1 : user2;
    }

    /**
     * user2 can only win with a run at least runLength long. The runs compare with the row-4 part
     * above the trumpGroup-row part.
     */
    private int betterByValue(final int user1, final int user2, final int runLength) {
        if (this.longestTrumpRun(user2, false) >= runLength) {
            final long targetMask1 = this.findTrumpRun(user1, runLength, this.packMask(user1, false), false);
            final long targetMask2 = this.findTrumpRun(user2, runLength, this.packMask(user2, false), false);
            final long score1 = this.normalizePairs((int)(targetMask1 >> 32)) << 32 | targetMask1 & ~0L;
            final long score2 = this.normalizePairs((int)(targetMask2 >> 32)) << 32 | targetMask2 & ~0L;
            return (score1 >= score2) ? user1 : user2;
        }
        return user1;
    }

    private int betterIndex(final int user1, final int user2, final boolean amongTrumps) {
        if (!amongTrumps) {
            final int score1 = this.takenBits[user1][super.ledGroup];
            final int score2 = this.takenBits[user2][super.ledGroup];
            return (score1 >= score2) ? user1 : user2;
        }
        if (this.takenBits[user1][4] == 0 && this.takenBits[user2][4] == 0 && super.trumpGroup != -1) {
            final int score1 = this.takenBits[user1][super.trumpGroup];
            final int score2 = this.takenBits[user2][super.trumpGroup];
            return (score1 >= score2) ? user1 : user2;
        }
        final int score1 = this.normalizePairs(this.takenBits[user1][4]);
        final int score2 = this.normalizePairs(this.takenBits[user2][4]);
        return (score1 >= score2) ? user1 : user2;
    }

    /**
     * Returns who is winning the trick led by userIndex by comparing the other selections.
     * classify gives -1 to a player who did not follow, so that player never wins. Against a
     * single, 11 beats 1. A trumpGroup-row or row-4 answer beats a led-row lead of type 2 with any
     * type above 10, type 3 with a type above 12, and type 4 only with 14.
     */
    public int trickWinner(final int userIndex) {
        final int type = this.classify(userIndex);
        int bestUser = userIndex;
        int bestType = type;
        switch (type) {
            case 1: {
                for (int turnOffset = 0; turnOffset < 4; ++turnOffset) {
                    final int currentUser = (userIndex + turnOffset) % 4;
                    if (currentUser != userIndex) {
                        final int currentType = this.classify(currentUser);
                        if (bestType == 1 && currentType == 1) {
                            bestUser = this.betterOf(bestUser, currentUser, false);
                            bestType = this.classify(bestUser);
                        }
                        else {
                            if (bestType == 11 && currentType == 11) {
                                bestUser = this.betterOf(bestUser, currentUser, true);
                                bestType = this.classify(bestUser);
                            }
                            if (bestType == 1 && currentType == 11) {
                                bestUser = currentUser;
                                bestType = currentType;
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                for (int turnOffset = 0; turnOffset < 4; ++turnOffset) {
                    final int currentUser = turnOffset;
                    if (currentUser != userIndex) {
                        final int currentType = this.classify(currentUser);
                        if (currentType > 11 && bestType > 11) {
                            bestUser = this.higherTopCard(bestUser, currentUser);
                            bestType = this.classify(bestUser);
                        }
                        else if (bestType < 10 && currentType > 10) {
                            bestUser = currentUser;
                            bestType = currentType;
                        }
                    }
                }
                break;
            }
            case 3: {
                final int leadRunLength = this.longestRun(this.takenBits[userIndex][super.ledGroup]);
                for (int turnOffset = 0; turnOffset < 4; ++turnOffset) {
                    final int currentUser = turnOffset;
                    if (currentUser != userIndex) {
                        final int currentType = this.classify(currentUser);
                        if (bestType < 10 && currentType > 12) {
                            bestUser = currentUser;
                            bestType = currentType;
                        }
                        if (bestType > 12 && currentType > 12) {
                            bestUser = this.betterByValue(bestUser, currentUser, leadRunLength);
                        }
                    }
                }
                break;
            }
            case 4: {
                for (int turnOffset = 0; turnOffset < 4; ++turnOffset) {
                    final int currentUser = turnOffset;
                    if (currentUser != userIndex) {
                        final int currentType = this.classify(currentUser);
                        if (bestType == 4 && currentType == 14) {
                            bestUser = currentUser;
                            bestType = currentType;
                        }
                        if (bestType == 14 && currentType == 14) {
                            bestUser = this.betterIndex(bestUser, currentUser, true);
                        }
                        if (bestType == 4 && currentType == 4) {
                            bestUser = this.betterIndex(bestUser, currentUser, false);
                            bestType = this.classify(bestUser);
                        }
                    }
                }
                break;
            }
            case 11: {
                for (int turnOffset = 0; turnOffset < 4; ++turnOffset) {
                    final int currentUser = (userIndex + turnOffset) % 4;
                    if (currentUser != userIndex && this.classify(currentUser) == 11) {
                        bestUser = this.betterOf(bestUser, currentUser, true);
                    }
                }
                break;
            }
            case 12: {
                for (int turnOffset = 0; turnOffset < 4; ++turnOffset) {
                    final int currentUser = turnOffset;
                    if (currentUser != userIndex) {
                        final int currentType = this.classify(currentUser);
                        if (currentType > 11) {
                            bestUser = this.higherTopCard(bestUser, currentUser);
                        }
                    }
                }
                break;
            }
            case 13: {
                final int leadRunLength = this.longestTrumpRun(userIndex, false);
                for (int turnOffset = 0; turnOffset < 4; ++turnOffset) {
                    final int currentUser = turnOffset;
                    if (currentUser != userIndex) {
                        final int currentType = this.classify(currentUser);
                        if (currentType > 12) {
                            bestUser = this.betterByValue(bestUser, currentUser, leadRunLength);
                        }
                    }
                }
                break;
            }
            case 14: {
                for (int turnOffset = 0; turnOffset < 4; ++turnOffset) {
                    final int currentUser = turnOffset;
                    if (currentUser != userIndex) {
                        final int currentType = this.classify(currentUser);
                        if (currentType == 14) {
                            bestUser = this.betterIndex(bestUser, currentUser, true);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        return bestUser;
    }

    public int playType(final int userIndex) {
        return this.classify(userIndex);
    }

    /**
     * Index of player 0's first table entry in the led row. It returns 0 when there is none, the
     * same as a match at index 0.
     */
    public int firstLedEntry() {
        for (int cardIndex = 0; cardIndex < 33; ++cardIndex) {
            if (super.table[0][cardIndex] != 0 && this.plainRowOf(super.table[0][cardIndex]) == super.ledGroup) {
                return cardIndex;
            }
        }
        return 0;
    }

    /**
     * Row 0-3 of a table entry that is a plain card of that row. It returns -1 for the trumpGroup
     * row, pair levelRank - rankBase, pair 0 when twosAreTrump, and the top pairs of row 3.
     */
    public int plainRowOf(final int tableValue) {
        final int rank = this.groupOf(tableValue);
        final int rawSuit = this.rankNumberOf(tableValue);
        final int suit = rawSuit - 1;
        switch (rank) {
            case 0:
            case 1:
            case 2:
            case 3: {
                return (rank != super.trumpGroup && suit != super.levelRank - super.rankBase && (!GameCore.twosAreTrump || suit != 0)) ? rank : -1;
            }
            case 4:
            case 5: {
                return -1;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Pile points in slotBits[4], scored as in trickPoints. The multiplier is 2, or 4 times the
     * longest run for a type 4 or 14 play; 25 points with a run of 2 pairs gives 25 * 8 = 200.
     * mode 0 returns the points, 1 the multiplier and 2 the product. mode 3 returns defenderPoints plus the
     * product without apply, and only the product with apply, since apply has already added it.
     */
    public int kittyPoints(final int userIndex, final boolean apply, final int mode) {
        int points = 0;
        for (int row = 0; row < 4; ++row) {
            if (this.slotBits[4][row] != 0) {
                for (int bitOffset = 0; bitOffset < 2; ++bitOffset) {
                    if ((this.slotBits[4][row] >> bitOffset + 6 & 0x1) > 0) {
                        points += 5;
                    }
                    if ((this.slotBits[4][row] >> bitOffset + 16 & 0x1) > 0) {
                        points += 10;
                    }
                    if ((this.slotBits[4][row] >> bitOffset + 22 & 0x1) > 0) {
                        points += 10;
                    }
                }
            }
        }
        if (super.levelRank == 5 || super.levelRank == 10 || super.levelRank == 13) {
            int specialWeight = super.levelRank;
            if (specialWeight == 13) {
                specialWeight = 10;
            }
            if (this.slotBits[4][4] != 0) {
                for (int bitIndex = 10; bitIndex < 20; ++bitIndex) {
                    if ((this.slotBits[4][4] >> bitIndex & 0x1) > 0) {
                        points += specialWeight;
                    }
                }
            }
        }
        // No points returns 0 before any mode applies a multiplier.
        if (points == 0) {
            return points;
        }
        if (mode == 0) {
            return points;
        }
        final int type = this.classify(userIndex);
        int multiplier = 2;
        if (type == 4) {
            multiplier = this.longestRun(this.takenBits[userIndex][super.ledGroup]) << 2;
        }
        if (type == 14) {
            multiplier = this.longestTrumpRun(userIndex, false) << 2;
        }
        if (apply) {
            super.defenderPoints += points * multiplier;
        }
        if (mode == 1) {
            return multiplier;
        }
        if (mode == 2) {
            return points * multiplier;
        }
        if (mode == 3) {
            return (apply ? 0 : super.defenderPoints) + points * multiplier;
        }
        return points * multiplier;
    }

    /**
     * Selects the whole hand.
     */
    public void selectWholeHand(final int userIndex) {
        for (int cardIndex = 0; cardIndex < 5; ++cardIndex) {
            this.takenBits[userIndex][cardIndex] = this.slotBits[userIndex][cardIndex];
        }
    }

    public void repackHand(final int userIndex) {
    }

    public void recordPlay(final int userIndex, final int cardIndex) {
    }

    public void clearPlayRecords() {
    }

    public long handWord(final int userIndex, final int cardIndex) {
        return this.slotBits[userIndex][cardIndex];
    }

    public long selectionWord(final int userIndex, final int cardIndex) {
        return this.takenBits[userIndex][cardIndex];
    }
}
