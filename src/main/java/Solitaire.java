/*
 * Runs a stud-style poker table of up to six seats, each seat getting seven cards of which cards
 * 0, 1 and 6 stay out of the face-up evaluation. newGame builds the table and fills the computer
 * seats through CardPlayer. beginRound opens a hand, and repeated runFor calls step the phase
 * machine through antes and dealing, five betting rounds with a street dealt between each, the pot
 * award and stack settlement. In each betting step the current seat's runScriptStep chooses a
 * move, applyAction turns its lastCode into chips through moveBy, and nextSeat or the end of the
 * round advances phase. Seat 0 is the human (style -1): needsDecision tells the caller when that
 * seat must act and applyMove passes its choice in. Deck, pot, bet sizes and move flags are shared
 * by all these methods, and nextAction holds runFor back until markReady resets it.
 */
import java.util.Random;

public final 
class Solitaire implements Player2 {
    // =========== public ============= 

    public CardPlayer[] seats;
    public int seatCount;      //Number of seats
    public int activeCount;	//Num of players still in the current hand
    /**
     * Seat count recorded by resetSeats when the table is set up; removals in removeBusted lower
     * seatCount but leave this value as it was.
     */
    public int initialCount;

    // =========== public ============= 

    final public int randomInt( int modulus ) {
        // Maps nextInt onto 0..modulus-1 for a positive modulus; a zero modulus throws
        // ArithmeticException from the remainder.
        int result = random.nextInt();
        // Negative draws are negated and masked to stay non-negative: -7 becomes 7, so
        // randomInt(5) then gives 2; Integer.MIN_VALUE negates to itself and the mask turns it
        // into 0.
        if ( result < 0 )  result = -result & 0x7fffffff;
        return ( result % modulus );
        }
    

    /**
     * Reseeds the shared generator unless seedLocked is set, and marks seeded, which reset checks
     * before it seeds from the clock.
     */
    private void
    setSeed( long seed ) {

        if ( seedLocked )  return;
        random.setSeed( seed );
        seeded = true;
        }


    /**
     * Every table starts through reset; newGame then seeds it and fills the seats.
     */
    Solitaire() {
        reset();
        }
    
    /**
     * Stores the shared label table used by startGame for computer seats, even when it reports
     * failure; returns false only for a non-null array shorter than 15, and null makes startGame
     * name seats P plus their style number.
     */
    static synchronized boolean
    setLabels( String[] s ) {

        labels = s;

        if ( labels != null && labels.length < 15 )  return false;
        return true;
        }


    /**
     * Builds a table with OPT_FAT set and a clock seed, then runs startGame; returns null only
     * when startGame rejects gameKind, which happens for values outside 0..10, otherwise the table
     * with nextAction at ENGINE_READY.
     */
    static final Solitaire
    newGame( int numPlayers, 
             int gameKind, 
             int tournamentLevel, 
             int reserve, 
             int bankroll, 
             String firstSeatName ) {
        Solitaire result;
        result = new Solitaire();
        result.options |= OPT_FAT;

        result.setSeed( System.currentTimeMillis() );
        result.gameKind = gameKind;

        if ( ! result.startGame( numPlayers,
                                 gameKind,
                                 tournamentLevel,
                                 reserve,
                                 bankroll,
                                 firstSeatName ) )
            result = null; 

        // Only a collection hint after the seat objects are allocated; game state is not touched.
        System.gc();
        return result;
        }


    /**
     * Chooses stakes and table kind from gameKind, seats the human at place 0 with the given name
     * and bankroll, then creates the computer seats through CardPlayer.chooseStyle, spaces and
     * prepares them, and marks the engine ready. Kinds 0 to 2 are cash tables without knockouts;
     * kinds 3 to 9 force six seats and add 0 to 4 to the pro-seat budget; kind 10 keeps the
     * caller's seat count and the tournament defaults; any other kind returns false before
     * anything is seated.
     */
    private boolean 
    startGame( int numPlayers, 
               int gameKind, 
               int tournamentLevel, 
               int reserve, 
               int bankroll, 
               String firstSeatName ) {

        // ============ setup  ============ 

        int personalityReal;
        int personalityInitial;
        this.gameKind = gameKind;
        unit = 5;
        int startingChips = 1000;
        tournament = true;
        int switchLimit;
        personalityReal = 0;
        // personalityInitial is a budget of pro seats: half of a random 0..numPlayers, plus
        // (numPlayers+3)/7. With six players randomInt(7)/2 gives 0..3 and the extra is 1, so the
        // budget starts at 1..4.
        personalityInitial = randomInt( numPlayers + 1 );
        personalityInitial = personalityInitial/2;
        switchLimit = (numPlayers + 3)/7;
        personalityInitial = personalityInitial + switchLimit;

        // Cases 0 to 2 clear tournament and set their own stack and unit; every other accepted
        // case keeps the tournament defaults above, 1000 chips at unit 5.
        switch ( gameKind ) {
            case 0:
                startingChips = 500;
                unit = 1;
                personalityReal = 1;
                this.reserve = 0;
                tournament = false;
                break;

            case 1:
                startingChips = 2500;
                unit = 5;
                personalityReal = 3;
                this.reserve = 0;
                // A human bankroll above 15000 adds one pro seat with odds 699 in 1000, the share
                // of randomInt(1000) results above 300.
                if ( bankroll > 15000 && randomInt( 1000 ) > 300 ) {
                    personalityInitial = personalityInitial + 1;
                    }
                tournament = false;
                break;

            case 2:
                startingChips = 5000;
                unit = 10;
                personalityReal = 4;
                this.reserve = 0;
                // Keeps adding pros with odds 699 in 1000 each, until a draw fails or the budget
                // reaches numPlayers-2; one more is then added with odds 899 in 1000, which can
                // pass that bound before the clamp below.
                while (    randomInt(1000) > 300 
                        && personalityInitial < numPlayers - 2 )
                    ++personalityInitial;
                if ( randomInt(1000) > 100 ) ++personalityInitial;
                tournament = false;
                break;

            case 3:
                // Tournament kinds fix the table at six seats; personalityReal is only passed on
                // to chooseStyle.
                personalityReal = 1;
                numPlayers = 6;
                break;

            case 4:
                personalityReal = 3;
                numPlayers = 6;
                break;

            case 5:
                personalityReal = 4;
                numPlayers = 6;
                personalityInitial = personalityInitial + 1;
                break;

            case 6:
                personalityReal = 2;
                numPlayers = 6;

                personalityInitial = personalityInitial + 1;

                break;

            case 7:
                personalityReal = 3;
                numPlayers = 6;
                personalityInitial = personalityInitial + 2;
                break;

            case 8:
                personalityReal = 4;
                numPlayers = 6;
                personalityInitial = personalityInitial + 3;
                break;

            case 9:
                personalityReal = 5;
                numPlayers = 6;
                personalityInitial = personalityInitial + 4;
                break;

            // Kind 10 keeps personalityReal 0, the caller's numPlayers and the tournament
            // defaults.
            case 10:

                break;

            default:
                return false;
            }

        // The budget can never exceed the number of computer seats, numPlayers-1.
        if ( personalityInitial > numPlayers - 1 ) {
            personalityInitial = numPlayers - 1;
            }


        // ============ start ============ 

        addSeat( 0, -1, 999 );
        System.gc();
        // Seat 0 is the human seat, added with style -1 at table place 0; needsDecision, applyMove
        // and takeStake recognise it by that style.
        seats[0].chips = bankroll;	
        seats[0].label = firstSeatName;
        // In tournaments the whole bankroll is parked off-table and the seat plays the fixed
        // buy-in; playersLeft starts at the field size and finishing places are handed out from it
        // downward.
        if ( tournament ) {
            seats[0].offTableChips = seats[0].chips;
            seats[0].chips = startingChips;
            playersLeft = numPlayers;
            handsPlayed = 0;
            this.reserve = reserve;
            // Higher tournament levels shrink the pro budget but never below one: a budget of 4 at
            // level 1 becomes 2, at level 4 it becomes 0 and is lifted to 1.
            personalityInitial = personalityInitial/( 1 + tournamentLevel );
            if ( personalityInitial < 1 ) personalityInitial = 1;
            }
        else {
            // Cash tables cap the human's stack at 1.5 times the starting chips: with kind 1,
            // 2500*3>>1 is 3750, so a 10000 bankroll plays 3750 and keeps 6250 off-table for
            // takeStake.
            int bigBet = startingChips*3 >> 1;
            if ( seats[0].chips > bigBet ) {
                seats[0].offTableChips = seats[0].chips - bigBet;
                seats[0].chips = bigBet;
                }
            this.reserve = 0;
            }

        // ============ populate ============ 

        CardPlayer.resetStats();
        // Seat i is forced pro once the seats from i to the end are no more than the remaining
        // budget, seat 3 is forced while more than two pros are still wanted, and pros are blocked
        // once the budget is used up; a budget below -90 clears both and leaves the choice to
        // chooseStyle.
        for ( int i = 1; i < numPlayers; i++ ) {
            boolean forcePro = false;
            if ( i + personalityInitial >= numPlayers ) forcePro = true;
            if ( personalityInitial > 2 && i == 3 ) {
                forcePro = true;
                }
            boolean blockPros = true;
            if ( personalityInitial < -90 ) {
                blockPros = false;
                forcePro = false;
                }
            else {
                if ( personalityInitial > 0 )  blockPros = false;
                }
            int style;
            style = CardPlayer.chooseStyle( personalityReal, 
                                             this.reserve, 
                                             forcePro,
                                             blockPros,
                                             numPlayers, 
                                             0,
                                             this );

            addSeat( i, style, 999 );
            System.gc();
            // A pro style is folded into reserve through combineFlag before the next chooseStyle
            // call and uses up one unit of the budget.
            if ( CardPlayer.isProStyle( style ) ) {
                this.reserve = CardPlayer.combineFlag( style, this.reserve );
                -- personalityInitial;
                }
            seats[i].chips = startingChips;
            // With a label table, styles 88 and up take labels[style-88] and lower styles use the
            // seat's makeLabel.
            if ( labels != null ) {
                int proIndex;
                proIndex = style - 88;
                if ( proIndex >= 0 ) {
                    seats[i].label = labels[proIndex];
                    }
                else
                    seats[i].label = seats[i].makeLabel( style );
                }
            else
                seats[i].label = "P" + style;
            }
        // adjustSeats spreads the table places, then resetSeats prepares each seat, clears
        // tournament finish places and numbers the seats.
        adjustSeats();
        resetSeats();
        nextAction = ENGINE_READY;
        return true;
        }


    /**
     * Hands out finishing places from playersLeft downward to seats still unplaced: each pass
     * picks the seat with the lowest random bid of chips/2 plus randomInt(chips), so short stacks
     * tend to take the worse places first. A 200-chip stack bids 100..299. The loop ends when a
     * pass finds no unplaced seat bidding under 100000.
     */
    final void
    assignFinishPlaces() {
        int topIndex = 0;
        while ( topIndex > -1 ) {
            topIndex = -1;
            int comp = 100000;
            for ( int i = 0; i < seatCount; i++ ) {
                if ( seats[i].finishPlace == -1 ) {
                    int myBid = 0;
                    myBid = seats[i].chips/2 + randomInt( seats[i].chips );
                    if ( myBid < comp ) {
                        comp = myBid;
                        topIndex = i;
                        }
                    }
                }
            if ( topIndex >= 0 ) {
                seats[topIndex].finishPlace = playersLeft--;
                }
            }
        }


    /**
     * Moves seat 0's off-table chips, such as the bankroll parked at a tournament start, back onto
     * its stack.
     */
    final void
    mergeHumanBankroll() {
        seats[0].chips += seats[0].offTableChips;
        seats[0].offTableChips = 0;
        }


    /**
     * Lets runFor proceed again after it stopped on a nextAction code such as ENGINE_REBOUGHT,
     * ENGINE_BROKE, or the codes 2, 6 and 7 set during settlement.
     */
    final void
    markReady() {
        nextAction = ENGINE_READY;
        }


    // =========== private ============= 

    // Move codes; the same bits are used for a seat's last move and for the move flags
    final static int ACTION_BRING_IN = 1;
    final static int ACTION_FOLD = 2;
    final static int ACTION_CHECK = 4;
    final static int ACTION_CALL = 8;
    final static int ACTION_BET = 16;
    final static int ACTION_RAISE = 32;
    final static int ACTION_DOUBLE_RAISE = 64;
    final static int ACTION_ALL_IN = 128;
    /**
     * removeBusted treats a lastCode carrying the ALL_IN bit without the SHOWDOWN bit as busted.
     */
    final static int ACTION_SHOWDOWN = 256;
    final static int ACTION_KNOCKED_OUT = 512;
    final static int ACTION_ALL_IN_SHOWDOWN = 1024;
    final static int ACTION_DOUBLE_BET = 2048;

    /**
     * Option bits in options: OPT_CPU skips betting entirely, OPT_CLIENT_IS_OWNER lets runFor act
     * after done is set, OPT_DOUBLE_BETS opens doubled raises from stage 3 on, OPT_STANDBY skips
     * stack settlement.
     */
    final static int OPT_CPU = 1;
    final static int OPT_CLIENT_IS_OWNER = 4;
    final static int OPT_DOUBLE_BETS = 8;
    final static int OPT_FAT = 16;
    final static int OPT_STANDBY = 32;

    /**
     * Odd values deal and even values 2 to 10 take bets, so advancePhase moves on with ++phase; 11
     * awards the pot, 12 settles stacks, and values past 12 do nothing until beginRound.
     */
    final static int POINT_IDLE = 0;
    final static int POINT_DEAL = 1;
    final static int POINT_BETTING_1 = 2;
    final static int POINT_BETTING_2 = 4;
    final static int POINT_BETTING_3 = 6;
    final static int POINT_BETTING_4 = 8;
    final static int POINT_BETTING_5 = 10;
    final static int POINT_FOURTH_STREET = 3;
    final static int POINT_FIFTH_STREET = 5;
    final static int POINT_SIXTH_STREET = 7;
    final static int POINT_SEVENTH_STREET = 9;
    final static int POINT_ROUND_END = 11;
    final static int POINT_SETTLE = 12;

    /**
     * runFor acts only while nextAction equals ENGINE_READY; removeBusted also sets 2 and 6, and
     * settleRound sets 7.
     */
    final static int ENGINE_READY = 1;
    final static int ENGINE_REBOUGHT = 4;
    final static int ENGINE_BROKE = 5;

    final static int CARDS_NONE = -1;

    int[] deck = new int[52]; //Ordered list of cards in the deck
    int deckSize;	//Cards left in the deck
    int[] deckSlot = new int[52];	//-1 means removed from deck
    int[] rankCounts = new int[14];	//Num of each card rank
    int[] suitCounts = new int[4];	//Num of each card suit
    private int[] heldCards = null;	//Cards held out of the live game
    /**
     * dealRound burns a card before rounds 0, 3, 4, 5 and 6, so five entries are used per hand.
     */
    int[] burnCards = new int[7];
    int burnCount;
    /**
     * Scratch copy in which startBetting blanks cards 0, 1 and 6 before evaluating a seat.
     */
    private int[] upCards = new int[7];

    int phase;      //Current betting phase
    int currentIndex;       //Current player index
    /**
     * Seat that opened the current betting round, set by startBetting.
     */
    int firstToAct;
    int dealerIndex;        //Dealer's player number        
    /**
     * Set by continuePhase after each completed step and cleared by beginRound; runFor returns
     * early on it unless OPT_CLIENT_IS_OWNER is set.
     */
    boolean done;
    int raiseCount;       //Number of raises this betting round
    int doubleRaiseCount;	//Number of doubled raises this betting round
    private int moveFlags;	//Flags for which moves are available
    int allowedMoves;	//Moves allowed to the current seat
    int unit;	//Unit of betting: the bring-in
    int bet;	//Minimum bet based on round
    int raiseSize;	//Raise size for round
    int currentBet; 	//Table's current bet within the round
    int pot;	//Table's pot, for all rounds
    boolean firstRound;		//No move made yet this hand
    boolean lastStanding;	//Flag for last player is all in
    int stage;	//Dealing round
    int leaderIndex;	//Seat currently ranked first
    static String[] labels = null;	//Seat labels

    /**
     * Generator behind every randomInt call: shuffling, pro budgets and finishing places.
     */
    final Random random = new Random();
    private boolean seeded = false;
    private boolean seedLocked = false;	//Flag to prevent reseeding
    int options;
    int gameKind = 0;	//Cash table, Sit & Go, tournament or WPT
    int nextAction = 0;	//Next action/waiting
    int reserve = 0;	//Initial personalities reserved
    int handsPlayed = 0;	//Hands played
    int playersLeft;	//Next finishing place to hand out

    boolean tournament = false;	//Tournament: busted seats are knocked out, stakes rise
    /**
     * settleRound doubles unit whenever handsPlayed is a multiple of this, so at unit 5 hands 6
     * and 12 raise it to 10 and 20.
     */
    private int handsPerLevel = 6;    //Number of hands until the stakes double



    /**
     * Empties the table into a fresh six-slot seat array, seeds from the clock unless setSeed
     * already ran, and restores unit 5, the idle phase and dealer 0.
     */
    private void
    reset() {
        seatCount = 0;
        seats = new CardPlayer[6];
        System.gc();
        long randSeed;
        if ( ! seeded ) {
            randSeed = System.currentTimeMillis();
            random.setSeed( randSeed );
            }
        unit = 5;
        phase = POINT_IDLE;
        dealerIndex = 0;
        }


    /**
     * Appends a seat in the next array slot with the given table place; returns false for a style
     * outside -1..103 or a place another seat already holds.
     */
    private boolean
    addSeat( int place, int style, int autoFoldRange ) {

        for ( int i = 0; i < seatCount; i++ ) {
            if ( place == seats[i].tablePlace ) return false;
            if ( place < 0 ) return false;
            if ( place >= 6 ) return false;
            }

        if ( style < -1 
                || style > 103 )
            return false;

        seats[seatCount] = new CardPlayer( style, -1, this, autoFoldRange );

        seats[seatCount].tablePlace = place;
        ++seatCount;
        return true;
        }


    /**
     * Writes each seat's array index into its seat field; needed after setup and after
     * removeBusted shifts seats down.
     */
    private void
    reindexSeats() {

        // ============ Re-indexes seats after any change ============

        for ( int i = 0; i < seatCount; i++ ) {
            seats[i].seat = i;
            }
        }


    /**
     * Prepares each seat, marks tournament seats unplaced with finishPlace -1, which
     * assignFinishPlaces and removeBusted test for, and records initialCount.
     */
    private void
    resetSeats() {

        // ============ Initializes seats for game start ============

        for ( int i = 0; i < seatCount; i++ ) {
            seats[i].prepareTurn();
            if ( tournament ) seats[i].finishPlace = -1;
            }

        reindexSeats();

        initialCount = seatCount;

        }


    /**
     * Spreads fewer than five seats over the six places by adding to the later seats' places:
     * three seats go to 0, 2, 4; two seats to 0, 4; four seats to 0, 1, 2, 4; five or six keep
     * their places.
     */
    private void
    adjustSeats() {

        // ============ Move over seats for empty drivers  ============

        for ( int i = seatCount - 1, j = 6 - seatCount; i > 0 && j > 1; --j, --i ) {
            seats[i].tablePlace += ( j - 1 );
            }

        }

    // ============ end set-up ============ 


    private void
    clearRoundState() {

        // ============ Initializes seat's actions  ============

        for ( int i = 0; i < seatCount; i++ ) {
            // Per-hand totals start at zero; potShare must be 0 here because computeAllInCaps only
            // caps all-in seats whose potShare is still 0.
            seats[i].handNet = 0;
            seats[i].roundBet = 0;
            seats[i].potShare = 0;
            seats[i].lastAmount = 0;
            seats[i].computeThresholds();
            seats[i].lastCode = 0;
            seats[i].tempo = 0;
            }
        }


    // ============ start round ============ 

    final void
    beginRound() {

        // Opens a hand: phase goes to dealing, pot and seat round state clear, and done is cleared
        // so runFor acts again.
        phase = POINT_DEAL;
        pot = 0;
        firstRound = true; //First round of betting
        done = false;
        clearRoundState();

        // The dealer moves on one seat after the first hand and wraps to 0.
        if ( handsPlayed > 0 ) ++dealerIndex;
        if ( dealerIndex >= seatCount ) dealerIndex = 0;
        lastStanding = false;

        }


    // ============ deal cards: random games ============ 

    private void
    dealCards() {

        // ============ clear hands and take antes ============ 

        int ante;
        // Ante is half the unit and at least 1: unit 5 gives 2, unit 1 gives 1.
        if ( ( ante = unit/2 ) < 1 ) ante = 1;

        for ( int i = 0; i < seatCount; i++ ) {
            seats[i].lastCode = 0;
            for ( int j = 0; j < 7; j++ )
                seats[i].hand[j] = CARDS_NONE;
            if ( seats[i].chips <= 0) ante += 0;
            // moveBy charges the ante against a roundBet of zero, so a seat with fewer chips goes
            // all in with what it has.
            moveBy( seats[i], ante );
            }

        // Caps any seat that went all in on the ante, so awardPot can limit its winnings.
        computeAllInCaps();

        // ============ prepare deck: ordered, unshuffled ============ 

        for ( int i = 0; i < 52; i++ ) {
            // Card ids 0..51 go in order and deckSlot maps each id to itself, meaning the card is
            // still unseen.
            deck[i] = i;
            deckSlot[i] = i;
            }

        deckSize = 52;
        burnCount = 0;

        // Two passes: 25 block swaps of 1..9 cards, then one long swap of 13..24 cards into the
        // low end. Rounds 0 to 2 are dealt before the first betting round; later rounds come from
        // runFor's street phases. A full table uses 6*7 cards plus 5 burns, 47 of the 52.
        shuffleDeck( 25, 10 );
        shuffleDeck( 1, (52) );

         // ============ Now deal all of the cards  ============

        dealRound( 0 );
        dealRound( 1 );
        dealRound( 2 );

        }


    private void
    dealRound( int round ) {

        // ============ Deals current round  ============

        stage = round;
        // Only rounds 2 to 5 mark drawn cards removed in deckSlot; these are the cards
        // startBetting evaluates, while cards from rounds 0, 1 and 6 stay counted as unseen.
        boolean wantRemove;
        wantRemove = round > 1  && round < 6;
        // Rounds 1 and 2 are dealt without a burn.
        if ( round == 0 
                || round > 2
           )
             burnCards[burnCount++] = drawCard( false );
        // Folded seats get no card and keep the CARDS_NONE set in dealCards.
        for ( int i = 0; i < seatCount; i++ ) {
            if ( seats[i].lastCode == ACTION_FOLD ) continue;
            seats[i].hand[round] = drawCard( wantRemove );
            }
        // From round 2 on the rank and suit counts are rebuilt from deckSlot.
        if ( round > 1 ) CardPlayer.countRanksSuits( deckSlot, rankCounts, suitCounts );
        }


    private int
    drawCard( boolean remove ) {

        // ============ Gets the top card and optionally removes  ============

        if ( deckSize == 0 ) return CARDS_NONE;
        // The top card is the last live entry of deck; an empty deck yields CARDS_NONE.
        int card = deck[deckSize - 1];
        --deckSize;
        if ( remove ) deckSlot[card] = CARDS_NONE;
        return card;

        }
    

    final void 
    holdCards( int[] cards ) {

        // ============ "Takes the cards out" of the live game.  ============
        // Only cards 0, 1 and 6 are held out.
        if ( heldCards != null ) return;
        // Only one set can be held at once; a second call while one is held does nothing. cards
        // needs at least seven entries, and CARDS_NONE entries are skipped.
        heldCards = cards;
        for ( int i = 0; i < 7; i++ ) {
            // Jumping i from 2 to 6 visits exactly indices 0, 1 and 6.
            if ( i == 2 ) i = 6;
            int rank;
            if ( ( rank = CardPlayer.rankOfCard( cards[i] ) ) != CARDS_NONE ) {
                deckSlot[cards[i]] = -1;
                --rankCounts[rank];
                // Rank 0 is also counted at index 13, so both counts drop together.
                if ( rank == 0 ) --rankCounts[13];
                }

            int suit;
            if ( ( suit = CardPlayer.suitOf( cards[i] ) ) != CARDS_NONE )
                --suitCounts[suit];
            }
        }


    final void 
    releaseCards( int[] heldCards ) {

        // ============ Returns held cards to the live game  ============

        if ( this.heldCards == null || this.heldCards != heldCards ) return;
        // Only the very array object given to holdCards is accepted, compared by reference;
        // anything else, or nothing held, is ignored. The counts are then restored the way
        // holdCards removed them.
        this.heldCards = null;
        for ( int i = 0; i < 7; i++ ) {
            if ( i == 2 ) i = 6;
            int rank;
            if ( ( rank = CardPlayer.rankOfCard( heldCards[i] ) ) != CARDS_NONE ) {
                deckSlot[heldCards[i]] = heldCards[i];
                ++rankCounts[rank];
                if ( rank == 0 ) ++rankCounts[13];
                }

            int suit;
            if ( ( suit = CardPlayer.suitOf( heldCards[i] ) ) != CARDS_NONE )
                ++suitCounts[suit];
            }
        }


    /**
     * Shuffles by exchanging blocks between the deck halves: a 50% chance of reversing the whole
     * deck, then swaps passes, each trading a run that starts in 26..51 with one starting in
     * 0..25.
     */
    private void
    shuffleDeck( int swaps, int maxBlock ) {

        // ============ shuffle: random licks ============ 

        int cardNum1, cardNum2, swapLen;
        int temp;

        // Block length stays under half the deck: 52 becomes 25.
        if ( maxBlock > (52/2)-1 ) maxBlock = (52/2)-1;

        // randomInt(100) > 49 holds for 50 of 100 values; swapping i with 51-i for i up to 25
        // reverses the deck.
        if ( randomInt( 100 ) > (100/2)-1 ) {
            cardNum2 = 51;
            for ( int i = 0; i < (52/2); i++ ) {
                temp = deck[i];
                deck[i] = deck[cardNum2];
                deck[cardNum2] = temp;
                --cardNum2;
                }
            }

        for ( int i = 0; i < swaps; i++ ) {
            cardNum1 = randomInt( 26 ) + 26;
            // Run length is 1..maxBlock-1, trimmed so the run does not pass card 51.
            swapLen = randomInt( maxBlock - 1 ) + 1;
            if ( cardNum1 + swapLen > 52 ) swapLen = 52 - cardNum1;
            cardNum2 = randomInt( 26 );
            // A single-swap call takes a longer run, (len+maxBlock)/2, and sends it to the bottom:
            // with maxBlock 25 a drawn length of 15 becomes 20, spots is 4, and 20 cards from
            // 25..28 on are traded with positions 0..19.
            if ( swaps == 1) {
                swapLen = ( swapLen + maxBlock )/2;
                int spots = (52/2) - swapLen - 2;
                if ( spots < 1 ) spots = 1;
                cardNum1 = (52/2)-1+ randomInt( spots );
                cardNum2 = 0;
                }
            for ( int j = cardNum1; j < cardNum1 + swapLen; j++, cardNum2++ ) {
                temp = deck[j];
                deck[j] = deck[cardNum2];
                deck[cardNum2] = temp;
                }
            }
        }



    // ============ order players: rank hands ============ 

    private void
    rankSeats() {

        // ============ Sorts the current seat ptr list  ============

        int pointer = 0;

        // Folded seats get position -1 and stay out of orderBuf; the rest are ordered by
        // compareHands on whatever evaluateHand last stored in their stats.
        for ( int i = 0; i < seatCount; i++ ) {
            if ( seats[i].lastCode == ACTION_FOLD ) {
                seats[i].position = -1;
                continue;
                }
            orderBuf[pointer++] = i;
            }

        int temp, swapped;
        // Bubble sort: a pair is swapped when compareHands(next, current) returns 1; swapped holds
        // a seat index, so -1 means a pass without swaps and ends the loop.
        do {
            swapped = -1;
            for ( int i = 0; i < pointer - 1; i++ ) {
                if ( CardPlayer.compareHands( 
                            seats[orderBuf[i + 1]].stats,
                            seats[orderBuf[i]].stats ) == 1 ) {
                    temp = orderBuf[i];
                    orderBuf[i] = orderBuf[i + 1];
                    orderBuf[i + 1] = temp;
                    swapped = temp;
                    }
                }
            } while ( swapped > -1 );

        // Positions are competition ranks: seats that do not compare as 1 against the next share a
        // position and the next distinct hand skips past them, so A beats B, B ties C, C beats D
        // gives 1, 2, 2, 4.
        int pos = 1;
        int count = 1;
        for ( int i = 0; i < pointer; i++ ) {
            seats[orderBuf[i]].position = pos;
            if ( i + 1 < pointer 
                && CardPlayer.compareHands( seats[orderBuf[i]].stats,
                            seats[orderBuf[i + 1]].stats )
                            == 1  ) {
                pos += count;
                count = 1;
                }
            else {
                ++count;
                }
            }

        }


    private void
    eliminateSeat( int index ) {

        // ============ Removes the folder and promotes the seats behind it  ============ 

        for ( int i = 0; i < seatCount; i++ ) {
            // Seats ranked behind the folder move up one and whichever reaches 1 becomes
            // leaderIndex; seats tied with the folder keep their position.
            if ( i != index ) {
                if ( seats[i].position > 0 ) {
                    if ( seats[i].position > seats[index].position ) {
                        --seats[i].position;
                        if ( seats[i].position == 1 ) leaderIndex = i;
                        }
                    }
                }
            }

        seats[index].position = -1;
        // applyAction watches activeCount for a lone remaining seat.
        --activeCount;

        }

    private void
    takeStake( CardPlayer seat ) {

        // ============ Refills a busted seat's stack from its reserve  ============
        
        int changeTo = 500*unit;
        // A stake is 500 units, 2500 at unit 5. The human rebuys only from its off-table chips, at
        // most what it has: 1000 off-table gives a 1000 stack and leaves 0. Kind 10 grants a full
        // stake when nothing is left; otherwise an empty reserve sets ENGINE_BROKE and the stack
        // stays empty.
        if ( seat.style == -1 ) {
            if ( seat.offTableChips < changeTo ) changeTo = seat.offTableChips;
            if ( changeTo == 0 && gameKind == 10 ) changeTo = 500*unit;
            if ( changeTo == 0 ) 
                { 
                nextAction = ENGINE_BROKE;
                return;
                }
            seat.chips = changeTo;
            seat.offTableChips -= changeTo;
            nextAction = ENGINE_REBOUGHT;
            return;
            }
        else {
            // Computer seats get 1.5 stakes, 3750 at unit 5, with off-table chips reduced but
            // floored at zero.
            changeTo = (changeTo*3)/2;
            seat.chips = changeTo;
            seat.offTableChips -= changeTo;
            if ( seat.offTableChips < 0 ) seat.offTableChips = 0;
            return;
            }

        }


    private void
    settleRound() {

        // ============ Handles busted and oversized stacks  ============ 

        for ( int i = 0; i < this.seatCount; i++ ) {
            // With OPT_STANDBY every seat is skipped, so no stack changes.
            if ( (options & OPT_STANDBY) != 0 )  continue;
            if ( seats[i].chips <= 0 ) {
                // Tournament seats without chips are only marked here; removeBusted below places
                // and removes them.
                if ( tournament ) seats[i].lastCode = ACTION_KNOCKED_OUT;
                else takeStake( seats[i] );
                }
            else {
                if ( ! tournament ) {
                    // Cash stacks above 2000 units are cut to 1000 units with the rest moved
                    // off-table: at unit 5 a 12000 stack keeps 5000 and parks 7000, and nextAction
                    // 7 pauses runFor.
                    int renormLimit = unit*500*4;
                    if ( seats[i].chips > renormLimit ) {
                        renormLimit = renormLimit >> 1;
                        seats[i].offTableChips += seats[i].chips - renormLimit;
                        seats[i].chips = renormLimit;
                        nextAction = 7;
                        }
                    }
                }
            }

        // ============ New round adjustments  ============

        if ( tournament ) {
            // Busted seats leave the array, the dealer index wraps since seatCount may have
            // shrunk, playersLeft falls by the busted count, and stakes double every handsPerLevel
            // hands.
            int bustedCount = removeBusted( false );
            if ( dealerIndex >= this.seatCount ) dealerIndex = 0;
            playersLeft -= bustedCount;
            if ( handsPlayed%handsPerLevel == 0 ) unit = unit*2;
            }

        // Seat numbers must be refreshed after any removal.
        reindexSeats();

        }


    private int
    removeBusted( boolean willQuit ) {

        // ============ remove busted and placed seats  ============

        int count = 0;
        int placed = 0;

        for ( int i = 0; i < seatCount; i++ )
            if ( seats[i].finishPlace >= 0 ) {
                ++placed;
                seats[i].lastCode = ACTION_KNOCKED_OUT;
                }
            else if ( seats[i].lastCode == ACTION_KNOCKED_OUT
                            || ( seats[i].lastCode & (ACTION_SHOWDOWN|ACTION_ALL_IN) ) 
                                == ACTION_ALL_IN
                            || seats[i].chips <= 0
                ) {
                ++count;
                seats[i].lastCode = ACTION_KNOCKED_OUT;
                }

        if ( count > 0 || placed > 0 ) {

            // With one seat left it takes first place, and nextAction 2 is raised unless willQuit.
            int accounts = seatCount - count - placed;
            if ( accounts == 1 ) {
                for ( int i = 0; i < seatCount; i++ )
                    if ( seats[i].lastCode != ACTION_KNOCKED_OUT 
                            && seats[i].finishPlace < 0 )
                        seats[i].finishPlace = 1;
                if ( ! willQuit ) nextAction = 2;
                }
            // All seats busted this hand share one place: with playersLeft 5 and two busted, both
            // get 4.
            int place = playersLeft - count + 1;

            for ( int i = 0; i < seatCount; i++ ) {
                if ( seats[i].lastCode == ACTION_KNOCKED_OUT ) {
                    if ( seats[i].finishPlace < 0 ) seats[i].finishPlace = place;
                    if ( ! willQuit ) {
                        // A knocked-out human sets nextAction 2 and stays in the array; others set
                        // 6 unless 2 is pending. Once 2 is set, later knocked-out seats are not
                        // removed either.
                        if ( seats[i].style == -1 )
                            nextAction = 2;
                        else 
                            if ( nextAction != 2 ) nextAction = 6;
                        if ( nextAction == 2 ) continue;
                        // The removed seat is rotated to the slot just past the live seats with
                        // tablePlace -1, and i steps back so the seat shifted into slot i is
                        // checked too.
                        CardPlayer removed = seats[i];
                        for ( int j = i + 1; j < seatCount; j++ )
                            seats[j - 1] = seats[j];
                        seats[seatCount - 1] = removed;
                        removed.tablePlace = -1;
                        --seatCount;
                        --i;
                        }
                    }
                }
            }

        // Only newly busted seats are counted, not seats placed earlier.
        return count;
        }


    // ============ end hand: rank players, count cash  ============

    private void
    awardPot() {

        // ============ Prepare numbers: rank, count folds  ============

        ++handsPlayed;
        // Hand counters rise first, so settleRound's level check sees the hand just finished.
        for ( int i = 0; i < seatCount; i++ ) ++seats[i].handsPlayed;

        int foldedCount = 0;

        // Every seat's full hand is evaluated, folded ones too, and folds are counted to tell a
        // showdown from a walkover.
        for ( int i = 0; i < seatCount; i++ ) {
            seats[i].evaluateHand( seats[i].hand, seats[i].stats );
            if ( seats[i].lastCode != ACTION_FOLD )
                ++seats[i].handsNotFolded;
            else
                ++foldedCount;
            }

        rankSeats();

        // ============ Calculate distribution slices ============ 

        int dist = pot;
        // dist is the money left for the current position and finalLoser what remains after all-in
        // seats take capped shares; positions are walked from 1 down until one has a seat that is
        // not all in or the money runs out.
        int finalLoser = pot;

        boolean pending = true;
        int tiedCount = 0;
        int pos = 1;
        while ( pending ) {

            // ============ Collect the seats at the next position ============
            while ( tiedCount == 0 && pos <= seatCount ) {
                // All-in seats at this position keep the cap from computeAllInCaps in potShare and
                // are marked ALL_IN_SHOWDOWN; others get SHOWDOWN and the whole remaining dist.
                // Positions left empty by ties are skipped.
                for ( int i = 0; i < seatCount; i++ ) {
                    if ( seats[i].position == pos ) {
                        if ( seats[i].lastCode == ACTION_ALL_IN )
                            seats[i].lastCode = ACTION_ALL_IN_SHOWDOWN;
                        else {
                            seats[i].lastCode = ACTION_SHOWDOWN;
                            seats[i].potShare = dist;
                            }
                        lessBuf[tiedCount++] = i;
                        }
                    }
                 if ( tiedCount == 0 ) ++pos;
                }


            if ( tiedCount > 0 ) {

                int maxLess = tiedCount;
                int maxTest;

                // Sorts the tied seats by potShare, smallest first, so smaller caps are paid
                // first.
                do {
                    maxTest = -1;
                    for ( int i = 0; i < (tiedCount - 1); i++ ) {
                        if ( seats[lessBuf[i]].potShare 
                                > seats[lessBuf[i + 1]].potShare ) {
                            int temp = lessBuf[i];
                            lessBuf[i] = lessBuf[i + 1];
                            lessBuf[i + 1] = temp;
                            maxTest = lessBuf[i];
                            }
                        }
                    }
                while ( maxTest > -1 );

                int groupSize = tiedCount;
                for ( int i = 0; i < groupSize; i++ ) {
                    posIdx[i] = seats[lessBuf[i]].potShare;
                    }

                // ============ Pay the all-in seats their capped share ============
                int bestPos = 0;
                int posCount = 0;
                // Each all-in seat takes its cap, limited to dist and split among maxLess seats
                // still sharing. When a larger cap follows a smaller one, the seats already paid
                // drop out of maxLess and their payments come off the later caps. Example: pot
                // 300, a lone all-in winner capped at 90 takes 90 and leaves 210.
                for ( int i = 0; i < groupSize; i++ ) {
                    int seatIdx = lessBuf[i];
                    if ( seats[seatIdx].lastCode == ACTION_ALL_IN_SHOWDOWN ) {
                        if ( i > 0 && posIdx[i - 1] < posIdx[i] ) {
                            maxLess -= posCount;
                            for ( int j = i; j < groupSize; j++ ) 
                                seats[lessBuf[j]].potShare -= bestPos;
                            bestPos = 0;
                            posCount = 0;
                            }

                        int size;
                        if ( ( size = seats[seatIdx].potShare ) < 0 ) size = 0;
                        if ( size > dist ) size = dist;
                        size = size/maxLess;
                        seats[seatIdx].potShare = size;
                        finalLoser -= size;
                        bestPos += size;
                        ++posCount;
                        --tiedCount;
                        }
                    }

                // What the all-in seats took also comes off the caps of all-in seats ranked lower.
                if ( finalLoser < dist ) {
                    for ( int i = 0; i < seatCount; i++ ) {
                        if ( seats[i].lastCode == ACTION_ALL_IN
                                        && seats[i].position > pos )
                            seats[i].potShare -= (dist - finalLoser);
                        }
                    }

                // If every seat here was all in and money remains, the next position competes for
                // the rest: in the example above the seat at position 2 then gets the 210.
                dist = finalLoser;
                pending = false;
                if ( tiedCount == 0 && dist > 0 ) {
                    ++pos;
                    pending = pos <= seatCount;
                    }
                }
            else {
                pending = false;
                }

            }

        // Seats not all in at the final position split what is left evenly; integer division drops
        // a remainder, so 301 between two seats pays 150 each.
        int share;
        if ( tiedCount == 0 ) share = 0;
        else share = dist/tiedCount;

        // ============ Assign wins/losses to players ============ 

        for ( int i = 0; i < seatCount; i++ ) {

            // stats[0] minus one indexes the hand-type tallies.
            int handType = seats[i].stats[0] - 1;
            // Showdown seats get the even share, seats ranked below the final position get
            // nothing, and all-in seats keep what they were paid.
            if ( seats[i].lastCode == ACTION_SHOWDOWN )
                seats[i].potShare = share;
            else
                if ( seats[i].position > pos ) seats[i].potShare = 0;
            if ( seats[i].potShare > 0 ) {
                seats[i].chips += seats[i].potShare;
                seats[i].handNet += seats[i].potShare;
                ++seats[i].handsWon;
                // score is a running average weighted 9 to 1: a score of 100 and a 200 win give
                // (900+200)/10 = 110.
                seats[i].score = (seats[i].score*9 + seats[i].potShare)/10;
                seats[i].lossStreak = 0;
                // A seat that won back no more than it put in is marked ALL_IN_SHOWDOWN instead.
                if ( seats[i].handNet > 0 ) seats[i].lastCode = ACTION_SHOWDOWN;
                else seats[i].lastCode = ACTION_ALL_IN_SHOWDOWN;

                if ( ! tournament ) {
                    int total = seats[i].chips + seats[i].offTableChips;
                    if ( seats[i].potShare > seats[i].biggestPot )
                        seats[i].biggestPot = seats[i].potShare;
                    if ( total > seats[i].peakChips ) seats[i].peakChips = total;
                    }

                // Showdown wins count only when more than one seat stayed in.
                if ( foldedCount != seatCount-1 ) ++seats[i].showdownsWon;
                seats[i].winsByHandType[handType]++;
                }
            else {  //Losing player's goes here
                // A loser's score moves toward its net loss for the hand.
                seats[i].score = (seats[i].score*9 + seats[i].handNet)/10;
                ++seats[i].lossStreak;
                if ( handType >= 0 )
                    seats[i].lossesByHandType[handType]++;
                if ( foldedCount != seatCount-1 && seats[i].lastCode != ACTION_FOLD )
                    ++seats[i].showdownsLost;
                }
            }



        }


    /**
     * Moves phase on after a completed step: dealing opens the first betting round, each street
     * phase opens its betting round, and betting phases stay put while nextSeat finds a seat to
     * act.
     */
    private void
    advancePhase() {

        // ============ advance phases  ============

        switch ( phase ) {
            case POINT_IDLE:

                break;

            case POINT_DEAL:
                startBetting( true );
                ++phase;
                break;

            case POINT_BETTING_1:
            case POINT_BETTING_2:
            case POINT_BETTING_3:
            case POINT_BETTING_4:
            case POINT_BETTING_5:

                // OPT_CPU tables pass straight through betting.
                if ( ( options & OPT_CPU ) != 0 ) {
                    ++phase;
                    break;
                }
                // When no seat has to act, caps are refreshed; a current seat marked SHOWDOWN, the
                // survivor of folds, jumps to the award, otherwise moveFlags clear and the next
                // street comes up.
                if ( ! nextSeat() ) {
                    computeAllInCaps();
                    if ( seats[currentIndex].lastCode == ACTION_SHOWDOWN ) {
                        phase = POINT_ROUND_END;
                    }
                    else {
                        moveFlags = 0;
                        ++phase;
                    }
                }

                break;

            case POINT_FOURTH_STREET:
            case POINT_FIFTH_STREET:
            case POINT_SIXTH_STREET:
            case POINT_SEVENTH_STREET:
                startBetting( false );
                ++phase;
                break;

            // Award and settle just step on; past POINT_SETTLE nothing changes until beginRound.
            case POINT_ROUND_END:
            case POINT_SETTLE:
                ++phase;
                break;

            default:
                break;
            }

        }


    private void
    continuePhase() {

        // ============ auto-advance non-action phases  ============

        done = true;
        // Every completed step sets done before the phase moves on.
        advancePhase();

        }


    final void
    runFor( long budgetMs ) {

        // ============ Runs phases until time runs out or a move is awaited  ============

        boolean keepGoing;
        long startTS = System.currentTimeMillis();
        // The loop repeats only while elapsed time is under three quarters of the budget: with 100
        // ms it stops once 75 ms have passed. A negative budget means no limit.
        long checkThreshold = budgetMs>>2;

        // Without OPT_CLIENT_IS_OWNER, a call returns at once after done is set, and in this class
        // only beginRound clears it.
        if ( done && ( options & OPT_CLIENT_IS_OWNER ) == 0 ) return;
        if ( nextAction != ENGINE_READY ) return;

        do {

            keepGoing = false;
            // Each pass runs one phase step; only a script step returning -1 asks for another pass
            // in the same call.
            switch ( phase ) {
                case POINT_DEAL:
                    dealCards();
                    continuePhase();
                    break;

                case POINT_BETTING_1:
                case POINT_BETTING_2:
                case POINT_BETTING_3:
                case POINT_BETTING_4:
                case POINT_BETTING_5:

                    if ( ( options & OPT_CPU ) != 0 ) {
                        done = true;
                        ++phase;
                        break;
                    }

                    int rc;

                    // A result of 1 means the seat has chosen, so applyAction carries the move out
                    // before the phase advances; any other result leaves phase unchanged for a
                    // later call.
                    if ( ( rc = seats[currentIndex].runScriptStep( allowedMoves ) ) == 1 ) {
                        applyAction();
                        continuePhase();
                        }
                    else
                        if ( rc == -1 ) keepGoing = true;

                    break;

                case POINT_FOURTH_STREET:
                    dealRound( 3 );
                    continuePhase();
                    break;

                case POINT_FIFTH_STREET:
                    dealRound( 4 );
                    continuePhase();
                    break;

                case POINT_SIXTH_STREET:
                    dealRound( 5 );
                    continuePhase();
                    break;

                case POINT_SEVENTH_STREET:
                    dealRound( 6 );
                    continuePhase();
                    break;

                case POINT_ROUND_END:
                    awardPot();
                    continuePhase();
                    break;

                // Settling steps phase to 13, where runFor and advancePhase do nothing until
                // beginRound.
                case POINT_SETTLE:
                    settleRound();
                    continuePhase();
                    continuePhase();
                    break;

                default:
                    break;
                }

            } while ( keepGoing &&
                (  budgetMs < 0 || System.currentTimeMillis() + checkThreshold < startTS+budgetMs )
            );

        }


    private void 
    startBetting( boolean thirdStreet ) {

        // ============ Sets up state for next betting round ============ 

        if ( ( options & OPT_CPU ) != 0 ) return;

        // activeCount counts seats that have not folded; eliminateSeat lowers it.
        activeCount = 0;

        // Each live seat is ranked on cards 2 to 5 only, by blanking 0, 1 and 6 in the upCards
        // copy.
        for ( int i = 0; i < seatCount; i++ ) {
            if ( seats[i].lastCode == ACTION_FOLD ) continue;
            ++activeCount;
            CardPlayer.copyHand( seats[i].hand, upCards );
            upCards[0] = CARDS_NONE;
            upCards[1] = CARDS_NONE;
            upCards[6] = CARDS_NONE;
            seats[i].evaluateHand( upCards, seats[i].stats );
            }



        rankSeats();
        currentIndex = -1;
        // On third street the lowest-ranked showing hand, the largest position number, acts first;
        // on later streets the best, the smallest number. Strict comparisons keep the lowest index
        // among ties.
        int position = -1;
        if ( ! thirdStreet ) position = 99;

        int counter = 0;
        do {
            if ( seats[counter].lastCode != ACTION_FOLD ) {
                if ( thirdStreet ) {
                    if ( seats[counter].position > position ) {
                        currentIndex = counter;
                        position = seats[counter].position;
                        }
                    }
                else {
                    if ( seats[counter].position < position ) {
                        currentIndex = counter;
                        position = seats[counter].position;
                        }
                    }
                // leaderIndex follows whichever live seat holds position 1.
                if ( seats[counter].position == 1 ) 
                    leaderIndex = counter;
                }
            ++counter;
            } while ( counter != seatCount );

        // With no live seat found, seat 0 is used.
        if ( currentIndex < 0 ) currentIndex = 0;
        firstToAct = currentIndex;

        // Third street offers bring-in or a completing bet; fold is added only if a move was
        // already made this hand, and the opener of a fresh hand gets tempo 1000, halved to 500
        // just below.
        if ( thirdStreet ) {
            moveFlags = ACTION_BRING_IN | ACTION_BET;
            if ( ! firstRound ) moveFlags |= ACTION_FOLD;
            else seats[currentIndex].tempo = 1000;
            }
        else {
            moveFlags = ACTION_FOLD | ACTION_CHECK | ACTION_BET;
            }

        refineFlags();

        for ( int i = 0; i < seatCount; i++ ) {
            seats[i].tempo = seats[i].tempo>>1;
            seats[i].roundBet = 0;
            seats[i].lastAmount = 0;
            if ( seats[i].lastCode != ACTION_FOLD 
                 && seats[i].lastCode != ACTION_ALL_IN )
                seats[i].lastCode = 0;
            }

        raiseCount = 0;
        doubleRaiseCount = 0;
        currentBet = 0;

        // Bets grow by street: at unit 5, third street brings in 5 and completes to 10, fourth
        // street bets 10 and later streets 20. phase still holds the street value here because
        // advancePhase increments it after this call.
        if ( thirdStreet ) {
            bet = unit;
            raiseSize = bet*2;
            }
        else {
            if ( phase != POINT_FOURTH_STREET ) bet = unit*4;
            else bet = unit*2;
            raiseSize = bet;
            }

        setAllowedMoves( seats[currentIndex] );
        seats[currentIndex].startRound();
        }

    /**
     * Returns code, or ACTION_ALL_IN when the chips cannot cover the round total the move needs.
     * Targets: bring-in is bet, call is currentBet, bet is bet or twice bet while bring-in is
     * open, raise adds raiseSize, double raise adds twice raiseSize, double bet is twice bet.
     * Example: currentBet 10, raiseSize 10, roundBet 10 and 8 chips: 8 <= 10, so ALL_IN. Other
     * codes keep limit -1 and come back unchanged for any non-negative stack.
     */
    final int
    limitMove( int code, CardPlayer player ) {

        int limit = -1;

        switch ( code ) {
            case ACTION_BRING_IN:

                limit = bet;
                break;

            case ACTION_CALL:

                limit = currentBet;
                break;

            case ACTION_BET:

                if ( ( moveFlags & ACTION_BRING_IN ) != 0 )
                    limit = bet*2;
                else
                    limit = bet;
                break;

            case ACTION_RAISE:

                limit = currentBet + raiseSize;
                break;

            case ACTION_DOUBLE_RAISE:

                limit = currentBet + raiseSize*2;
                break;

            case ACTION_DOUBLE_BET:

                limit = bet*2;
                break;
            }

        if ( player.chips <= limit - player.roundBet )
            code = ACTION_ALL_IN;

        return code;
        }


    private void
    setAllowedMoves( CardPlayer seat ) {

        // ============ Set up user's limits  ============

        allowedMoves = moveFlags;
        // Starts from the table flags and removes what this seat cannot afford.
        int diff = currentBet - seat.roundBet;

        // Raises go when the stack cannot reach past the call.
        if ( seat.chips <= diff ) {
            allowedMoves &= ~ACTION_RAISE;
            allowedMoves &= ~ACTION_DOUBLE_RAISE;
            }

        // While bring-in is open, a seat with no more than bet cannot complete.
        if ( (allowedMoves & ACTION_BRING_IN) > 0 && seat.chips <= bet )
            allowedMoves &= ~ACTION_BET;
        if ( (allowedMoves & ACTION_DOUBLE_BET) > 0 && seat.chips <= bet*2 )
            allowedMoves &= ~(ACTION_DOUBLE_BET|ACTION_DOUBLE_RAISE);

        // Once lastStanding is set, a seat owing nothing and not all in may only check.
        if ( lastStanding && diff == 0 && seat.lastCode != ACTION_ALL_IN )
            allowedMoves = ACTION_CHECK;

        }


    private void
    refineFlags() {

        // ============ Decide whether doubled raises are open  ============

        moveFlags &= ~(ACTION_DOUBLE_RAISE|ACTION_DOUBLE_BET);

        // Doubled moves open only while a raise or bet is open and no doubled raise was made this
        // round.
        if ( ( ( moveFlags & ACTION_RAISE ) != 0 ||
                 ( moveFlags & ACTION_BET ) != 0 )
                && doubleRaiseCount <= 0 ) {

            // With OPT_DOUBLE_BETS they open from stage 3 on; otherwise only at stage 3 and only
            // if some seat's stats[0] is at least 2.
            if ( ( options & OPT_DOUBLE_BETS ) != 0 ) {
                if ( stage >= 3 ) moveFlags |= ACTION_DOUBLE_RAISE;
                }
            else
                if ( stage == 3 ) {
                    int pairs = 0;
                    for ( int i = 0; i < seatCount; i++ )
                        pairs |= seats[i].stats[0] >= 2 ? 1 : 0;
                    if ( pairs != 0 ) moveFlags |= ACTION_DOUBLE_RAISE;
                    }

            // Double bet joins when double raise and bet are both open; applyMove maps a double
            // raise request onto it.
            if ( ( moveFlags & ACTION_DOUBLE_RAISE ) != 0 && 
                    ( moveFlags & ACTION_BET ) != 0 )
                moveFlags |= ACTION_DOUBLE_BET;

            }
        }


    private boolean
    nextSeat() {

        // ============ Moves to the next seat still in the hand  ============ 
    
        int startIdx = currentIndex;
        // Walks on from currentIndex, wrapping at seatCount, to the next seat that has not folded;
        // a full lap back to the start returns false.
        do {
            ++currentIndex;
            if ( currentIndex == seatCount ) currentIndex = 0;
            if ( currentIndex == startIdx ) return false;
            } while ( seats[currentIndex].lastCode == ACTION_FOLD );   

        // A SHOWDOWN seat is the one left after all others folded, which ends betting.
        if ( seats[currentIndex].lastCode == ACTION_SHOWDOWN ) return false;

        // Check is dropped for a seat behind currentBet; applyAction adds it back after each move
        // outside the first betting round.
        if ( seats[currentIndex].roundBet < currentBet ) {
            moveFlags &= ~ACTION_CHECK;
            }

        refineFlags();
        if ( ! firstRound ) moveFlags |= ACTION_FOLD;
        // Under lastStanding only fold or call remain, and a seat already matching the highest
        // roundBet ends the round.
        if ( lastStanding ) {
            moveFlags = 0;
            int diff = highestTotal() - seats[currentIndex].roundBet;
            if ( diff <= 0 ) return false;
            moveFlags = ACTION_FOLD | ACTION_CALL;
            }
        // ============ check whether anyone still has to act ============ 

        for ( int i = 0; i < seatCount; i++ ) {
            // The round goes on if any live seat is behind without being all in, or has not acted
            // since startBetting cleared lastCode; the new current seat is then set up, otherwise
            // the round is over.
            boolean canPlay;
            canPlay = 
                (    seats[i].lastCode != ACTION_FOLD 
                    && (    
                         seats[i].roundBet < currentBet && seats[i].lastCode != ACTION_ALL_IN
                        || seats[i].lastCode == 0
                       ) 
                 )
                ;
            if ( canPlay ) {
                setAllowedMoves( seats[currentIndex] );
                seats[currentIndex].startRound();
                return true;
                }
            }

        return false;

        }


    private int
    highestTotal() {
        // ============ highest amount put in this round  ============ 

         int highest = 0;

         // Folded seats count too; 0 if nobody has put chips in this round.
         for ( int i = 0; i < seatCount; i++ ) {
             if ( seats[i].roundBet > highest ) highest = seats[i].roundBet;
             }
         return highest;

         }


    private void
    applyAction() {

        // ============ Applies the current seat's chosen move ============ 

        if ( ( options & OPT_CPU ) != 0 ) return;

        // An all-in seat moves no chips.
        if ( seats[currentIndex].lastCode == ACTION_ALL_IN ) {
            seats[currentIndex].lastAmount = 0;
            return;
            }

        // Codes outside allowedMoves are ignored, yet the phase still advances.
        if ( ( seats[currentIndex].lastCode & allowedMoves ) == 0 ) return;

        // Under lastStanding, computer seats with style above 0 are steered: owing nothing becomes
        // a check, and a fold stands only if getMood() plus pot/diff is under 353, else it becomes
        // a call. Example: pot 200, owing 20, mood 300 gives 310, so the fold stands; mood 350
        // gives 360 and a call.
        if ( lastStanding && seats[currentIndex].style > 0 ) {
            int diff;
            if ( ( diff = highestTotal() - seats[currentIndex].roundBet ) == 0 )
                seats[currentIndex].lastCode = ACTION_CHECK;
            else {
                if ( seats[currentIndex].lastCode == ACTION_FOLD ) {
                    int mood;
                    if ( ( mood = seats[currentIndex].getMood() ) + pot/diff < 1*256+97 )
                        diff = 0;
                    }
                if ( diff > 0 ) {
                    seats[currentIndex].lastCode = ACTION_CALL;
                    // The call brings the seat up to the highest roundBet.
                    currentBet = diff + seats[currentIndex].roundBet;
                    moveFlags = ACTION_FOLD | ACTION_CHECK | ACTION_CALL;
                    moveBy( seats[currentIndex], currentBet );
                    }
                }
            // Only a fold that stands goes on to the fold handling below.
            if ( seats[currentIndex].lastCode != ACTION_FOLD ) return;
            }

        // ============ Applies action and updates round  ============ 

        if ( ( moveFlags & ACTION_BRING_IN ) != 0 ) {
            // During bring-in, BRING_IN pays bet, while BET completes: bet doubles, becomes the
            // raise size, and the round moves to fold, call or raise.
            if ( ( seats[currentIndex].lastCode & ACTION_BRING_IN ) != 0 ) {
                currentBet = bet;
                moveBy( seats[currentIndex], currentBet );
                }
            if ( ( seats[currentIndex].lastCode & ACTION_BET ) != 0 ) {
                bet *= 2;
                currentBet = bet;
                raiseSize = bet;
                moveBy( seats[currentIndex], currentBet );
                moveFlags = ACTION_FOLD | ACTION_CALL | ACTION_RAISE;
                }
            }

        else {
            // Later betting: bet opens at bet; double bet adds twice bet and is recorded as a
            // double raise; raise adds raiseSize; double raise doubles raiseSize first; call
            // matches currentBet; the third raise of a round closes raising. Example: currentBet
            // 10, raiseSize 10: a raise goes to 20, a double raise makes raiseSize 20 and goes to
            // 30.
            if ( ( seats[currentIndex].lastCode & ACTION_BET ) != 0 ) {
                currentBet = bet;
                moveBy( seats[currentIndex], currentBet );
                moveFlags &= ~ACTION_BET;
                moveFlags |= ACTION_CALL | ACTION_RAISE;
                }
                
            else if ( ( seats[currentIndex].lastCode & ACTION_DOUBLE_BET ) != 0 ) {
                raiseSize = bet*2;
                currentBet = currentBet + bet*2;
                moveBy( seats[currentIndex], currentBet );
                ++raiseCount;
                ++doubleRaiseCount;
                moveFlags &= ~ACTION_BET;
                moveFlags |= ACTION_CALL | ACTION_RAISE;
                if ( raiseCount == 3 ) moveFlags &= ~ACTION_RAISE;
                seats[currentIndex].lastCode = ACTION_DOUBLE_RAISE;
                }

            else if ( ( seats[currentIndex].lastCode & ACTION_RAISE ) != 0 ) {
                currentBet = currentBet + raiseSize;
                moveBy( seats[currentIndex], currentBet );
                ++raiseCount;
                if ( raiseCount == 3 ) moveFlags &= ~ACTION_RAISE;
                }

            else if ( ( seats[currentIndex].lastCode & ACTION_DOUBLE_RAISE ) != 0 ) {
                raiseSize = raiseSize*2;
                currentBet = currentBet + raiseSize;
                moveBy( seats[currentIndex], currentBet );
                ++raiseCount;
                ++doubleRaiseCount;
                if ( raiseCount == 3 ) moveFlags &= ~ACTION_RAISE;
                }

            else if ( ( seats[currentIndex].lastCode & ACTION_CALL ) != 0 ) {
                moveBy( seats[currentIndex], currentBet );
                }

            // Check is offered again after each move outside the first betting round; nextSeat
            // drops it for seats that are behind.
            if ( phase != POINT_BETTING_1 )
                moveFlags |= ACTION_CHECK;
            }

        // Once one seat is all in with just one other able to act, lastStanding holds for the rest
        // of the hand.
        if ( isLastActive() )
            lastStanding = true;

        firstRound = false;

        // A fold drops the seat from the ranking; if one live seat remains it is marked SHOWDOWN,
        // which nextSeat and advancePhase read to go straight to the award.
        if ( ( seats[currentIndex].lastCode & ACTION_FOLD) != 0 ) {
            eliminateSeat( currentIndex );
            if ( activeCount == 1 ) {
                int winner = -1;
                for ( int i = 0; i < seatCount; i++ )
                    if ( ( seats[i].lastCode & ACTION_FOLD) == 0 )
                        winner = i;
                seats[winner].lastCode = ACTION_SHOWDOWN;
                }
            }
        }


    private boolean 
    isLastActive() {

        // ============ True when a seat is all in and exactly one other can still act ============

        int unpaid = 0;
        boolean waiting = false;

        // Seats neither folded nor all in are counted: one all-in seat with two callers gives
        // false, with one caller true.
        for ( int i = 0; i < seatCount; i++ ) {
            if ( seats[i].lastCode == ACTION_ALL_IN )
                waiting = true;
            else {
                if ( seats[i].lastCode != ACTION_FOLD )
                    ++unpaid;
                }
            }
        waiting = waiting & ( unpaid == 1 );
        return waiting;

        }


    private void
    computeAllInCaps() {

        // ============ Works out the most each all-in seat can win  ============

        for ( int reserveBase = 0; reserveBase < seatCount; reserveBase++ ) {
            // Each all-in seat not yet capped gets potShare = the sum over all seats of what each
            // put in this hand (-handNet), limited to its own amount. Example: all in for 50
            // against seats that put in 100 and 30 gives 50+50+30 = 130.
            if ( ( seats[reserveBase].lastCode == ACTION_ALL_IN  )
                    && seats[reserveBase].potShare == 0 ) {
                boolean killFlag = false;
                int recalcer = -seats[reserveBase].handNet;
                for ( int i = 0; i < seatCount; i++ ) {
                    int limit;
                    if ( ( limit = -seats[i].handNet ) > recalcer ) {
                        limit = recalcer;
                        killFlag = true;
                        }
                    seats[reserveBase].potShare += limit;
                    }

                // From the last betting phase on, an all-in seat that nobody out-contributed is
                // treated as a plain caller with no cap.
                if ( ( phase >= POINT_BETTING_5 ) && ! killFlag ) {
                        seats[reserveBase].lastCode = ACTION_CALL;
                        seats[reserveBase].potShare = 0;
                    }
                }
            }

        }


    private void
    moveBy( CardPlayer player, int limit ) {

        // ============ Moves chips from the player into the pot ============ 

        int myBet = limit - player.roundBet;   //Minimum bet is based on the bet limit

        // limit is the round total to reach, so the seat pays limit minus roundBet: with limit 20,
        // roundBet 10 and 30 chips it pays 10; with 6 chips it pays 6 and is all in.
        if ( myBet >= player.chips ) {
            myBet = player.chips;
            player.lastCode = ACTION_ALL_IN;      
            }

        player.chips -= myBet;
        pot += myBet;
        player.roundBet += myBet;
        player.handNet -= myBet;
        player.lastAmount = myBet;
        // When an all-in leaves one seat able to act, lastStanding is set and currentBet becomes
        // the highest round total.
        if ( isLastActive() ) {
            lastStanding = true;
            currentBet = highestTotal();
            }

        }

    final void 
    copyUpCards( int hand[], int seat ) {

        // ============ Copies cards 2 to 5 of a seat still in the hand  ============

        for ( int i = 0; i < 7; i++ ) hand[i] = CARDS_NONE;
        // hand needs at least seven entries; a folded seat yields all CARDS_NONE.
        if ( seats[seat].lastCode != ACTION_FOLD )
            for ( int i = 2; i < 6; i++ )
                hand[i] = seats[seat].hand[i];

        }


    final boolean
    needsDecision() {

         // True only in a betting phase with the style -1 seat to act.
         if ( phase == POINT_BETTING_1
                 || phase == POINT_BETTING_2 || phase == POINT_BETTING_3
                 || phase == POINT_BETTING_4 || phase == POINT_BETTING_5
                ) 
                if ( seats[currentIndex].style == -1 )
                    return true;

         return false;

         }


     final void
     applyMove( int code ) {

         // ============ Applies manual action to seat  ============

         if ( code == ACTION_DOUBLE_RAISE && ( moveFlags & ACTION_DOUBLE_BET ) > 0 )
             code = ACTION_DOUBLE_BET;

         // A double raise request becomes a double bet when that is the open doubled move; codes
         // not in moveFlags are dropped, except check, which always passes this test, and
         // allowedMoves is checked later in applyAction.
         if ( ( code & ( moveFlags | ACTION_CHECK ) ) == 0 ) return;

         // Only the human seat stores the move, through setPending; for a computer seat the call
         // does nothing.
         if ( seats[currentIndex].style == -1 )  {
             seats[currentIndex].setPending( code );
             return;
             }
             
         }


    /**
     * Scratch buffers sized to the six-seat maximum: orderBuf for rankSeats, lessBuf and posIdx
     * for awardPot's tied seats and their shares.
     */
    int[] orderBuf = new int[6];
    int[] lessBuf = new int[6];
    int[] posIdx = new int[6];

    }
