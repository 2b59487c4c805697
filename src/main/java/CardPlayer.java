/*
 * Computes the moves of one computer seat at a card table whose rounds run through game.stage
 * values 2 to 6. Each decision rests on mood, a value on a 0 to 1000 scale. startRound seeds it
 * from noise, and each call of runScriptStep then runs one step of the style's script, most of
 * which pull mood toward a target through adjustMood at a chosen rate. When the script ends, mood
 * is compared with limits from prepareTurn and computeThresholds and turned into a move code by
 * tallyAction, which also updates the counters other seats read. Hand analysis binds a seven-slot
 * hand with bindGame, runs the find and choose helpers over rankCount, suitCount and the game's
 * counts, then unbinds with clearGame, mostly inside game.holdCards and game.releaseCards calls;
 * style choice and the weight tables are static and shared by all players.
 */
import java.util.Random;

public final class CardPlayer implements Player2
  {
  /**
   * Set from the game's generator by the four-argument constructor; randomBelow draws from it.
   */
  private Random random = null;
  /**
   * The table this player sits at; nearly every planning step reads its stage, seats, pot and bet
   * sizes.
   */
  Solitaire game = null;
  /**
   * Index of this player in game.seats; loops over seats skip this index when they mean opponents
   * only.
   */
  int seat = -1;
  /**
   * Row into moveScripts and styleTable; runScriptStep plays no script for -1 and -2 and only
   * consumes a code queued by setPending.
   */
  int style = 0;
  public int tablePlace = -1;
  /**
   * Seven card slots, each a card number or -1 for empty; analysis that reorders cards works on
   * copies such as scratch and tmpHand.
   */
  int[] hand = new int[7];
  /**
   * Copy of hand given to evaluateHand in startRound, since that method sorts and shifts the array
   * it is passed.
   */
  int[] scratch = new int[7];
  /**
   * Hand summary in evaluateHand's layout that other players read from this seat; this class does
   * not write it, and the planners compare it with ownStats and with opponents' stats entry by
   * entry.
   */
  int[] stats = new int[6];
  /**
   * Evaluation of the whole hand made by startRound: [0] is the hand kind and the rest the
   * deciding ranks; most planners branch on entries 0 and 1.
   */
  private int[] ownStats = new int[6];
  /**
   * Seven-entry result in the find-helper layout, written into every live seat by whichever player
   * runs refreshOpponents and read back by applyProfile.
   */
  public int[] handPlan = new int[7];
  /**
   * Last move code; 2 is the code tallyAction counts as a fold, and every seat loop treats a seat
   * with lastCode 2 as out of the hand.
   */
  int lastCode;
  int position;
  /**
   * Read by planRaise, adjustForSafety and the bid planners, which treat zero as a case of its
   * own.
   */
  int roundBet;
  int handNet;
  int lastAmount;
  int chips;
  int finishPlace;
  int offTableChips;
  /**
   * Reset by resetCounters; computeThresholds turns it into a threshold shift, and planRaise pulls
   * mood toward 1000 or 0 once it leaves the range -30 to 30.
   */
  int score;
  int potShare;
  /**
   * Above 5, and again above 9, it pulls the score shift down in computeThresholds; at zero the
   * limits get random noise instead.
   */
  int lossStreak;
  /**
   * Bonus used by planThirdStreet, which halves it after every call; this class never increases
   * it.
   */
  int tempo;
  /**
   * Several planners ignore or damp an opponent's statistics until this passes 10, or 12 + 2 *
   * level in planSafeBidWith.
   */
  int handsPlayed = 0;
  int handsWon;
  int callCount;
  int foldCount;
  int raiseCount;
  int doubleCount;
  int actionCount;
  int handsNotFolded;
  int checkCount;
  int bringInCount;
  /**
   * Indexed by game.stage - 2, so a fold may be counted only while stage lies in 2 to 6.
   */
  int[] foldsByStreet = new int[5];
  String label = null;
  int showdownsWon;
  int showdownsLost;
  int biggestPot;
  int peakChips;
  int[] winsByHandType = new int[9];
  int[] lossesByHandType = new int[9];
  // Each style runs one of these step lists, one step per call of runScriptStep.
  static final byte[][] moveScripts =
  { { 0 }, { 4 }, { 0 }, { 1 }, { 2 }, { 3 }, { 29, 13, 5 }, { 29, 13, 6 }, { 29, 13, 7 }, { 29, 13, 8 },
  { 29, 13, 9 }, { 29, 13, 10 }, { 29, 13, 11 }, { 12 }, { 3, 29, 13, 14 }, { 29, 13, 15, 12 }, { 29, 13, 15, 16, 3 },
  { 29, 13, 15, 19, 3 }, { 29, 13, 15, 18, 3 }, { 3, 29, 13, 15, 17 }, { 20, 21 }, { 2, 20, 21, 24, 31 },
  { 3, 35, 25, 31 }, { 3, 26, 30 }, { 3, 25, 30 }, { 3, 25, 32 }, { 3, 26, 32 }, { 3, 23, 32, 25, 33 },
  { 4, 23, 32, 26, 33 }, { 4, 22, 30, 22, 33 }, { 4, 24, 13, 14, 23, 30 }, { 3, 23, 31, 38, 44 }, { 2, 25, 30 },
  { 2, 26, 30 }, { 2, 27, 30 }, { 2, 26, 31 }, { 2, 25, 31 }, { 2, 25, 32 }, { 2, 25, 32, 25, 33 }, { 2, 26, 33 }, { 3, 2 },
  { 2, 36, 24, 13, 7, 39, 22, 31 }, { 2, 35, 24, 13, 11, 39, 24, 32 }, { 2, 27, 31, 44 }, { 3, 2, 41, 44, 40 },
  { 1, 25, 30 }, { 1, 26, 30 }, { 1, 26, 31 }, { 1, 25, 31 }, { 1, 25, 32 }, { 1, 26, 32 }, { 1, 27, 32, 25, 31 },
  { 1, 35, 35, 29, 13, 15, 16, 39, 25, 31 }, { 1, 23, 31, 23, 33, 36, 1 }, { 1, 25, 30, 22, 33 },
  { 1, 26, 31, 44, 40, 40 }, { 12, 22, 30 }, { 12, 23, 31 }, { 1, 12, 27, 32, 31 }, { 12, 44 }, { 1, 12, 27, 33 },
  { 4, 25, 31, 12 }, { 29, 13, 5, 26, 31 }, { 29, 13, 6, 28, 32 }, { 36, 29, 13, 5, 39, 28, 32, 29, 31 },
  { 29, 13, 5, 35, 22, 30, 30 }, { 29, 13, 5, 40, 23, 30, 40 }, { 29, 13, 9, 40, 27, 31, 40 },
  { 29, 13, 7, 40, 26, 32, 40 }, { 28, 13, 11, 40, 25, 32, 25, 33 }, { 29, 13, 5, 44, 28, 31 },
  { 24, 13, 10, 44, 41, 41 }, { 29, 13, 8, 40, 22, 30, 42, 41 }, { 3, 3, 48, 40 }, { 12, 51 }, { 3, 24, 32, 50 },
  { 2, 48 }, { 1, 3, 42 }, { 2, 29, 13, 14, 42 }, { 1, 2, 47 }, { 1, 49 }, { 20, 21, 44 }, { 1, 24, 13, 15, 16, 51 },
  { 2, 29, 13, 15, 18, 50 }, { 12, 20, 21 }, { 20, 21, 22, 32 }, { 20, 21 }, { 20, 21, 2 },
  { 20, 21, 35, 34, 29, 13, 43, 39, 23, 31 }, { 20, 21, 35, 34, 28, 13, 8 },
  { 20, 21, 29, 13, 15, 36, 12, 39, 23, 31, 41, 40 }, { 20, 21, 2, 36, 35, 28, 13, 15, 16, 39, 23, 30, 38, 42 },
  { 20, 21, 35, 29, 13, 9, 39, 23, 31, 41, 36, 40, 39, 23, 33 }, { 2, 36, 20, 21, 39, 2, 44, 36, 40 },
  { 20, 21, 35, 35, 1, 39, 29, 31, 44, 40, 40 }, { 20, 21, 28, 13, 36, 10, 39, 39, 45 },
  { 20, 21, 36, 29, 13, 6, 39, 24, 31, 48 }, { 2, 40, 23, 32, 31, 35, 44, 38, 49 }, { 1, 23, 30, 31, 50 },
  { 3, 20, 21, 29, 13, 14, 29, 31, 36, 36, 21, 36, 46 }, { 2, 29, 13, 10, 44, 51 },
  { 1, 36, 28, 13, 53, 39, 35, 23, 30 }, { 20, 21, 47, 35, 50, 29, 13, 52, 35, 24, 31 }, { 99 } };
  /**
   * One four-entry row per style: [0] the strength chooseStyle uses, [1] its base acceptance
   * chance, [2] the chance of keeping optional flags in prepareTurn, [3] the style's flag bits.
   */
  static short[][] styleTable = null;
  /**
   * Move code queued by setPending; consumeCode counts and clears it, and returns 0 when nothing
   * is queued.
   */
  private int pendingCode = 0;
  /**
   * Index of the next step in moveScripts[style]; cycleTurns steps it back so one step can run
   * several calls.
   */
  private int scriptStep;
  /**
   * Position in callOrder for cycleTurns.
   */
  private int scriptIndex;
  /**
   * Works on a 0 to 1000 scale, but targets outside that range let it stray during the script; it
   * is clamped only after the last step.
   */
  private int mood;
  /**
   * Damping for adjustMood: 10 points halve the rate of every pull. Steps 34 to 39 and cycleTurns
   * change it, and runScriptStep floors it at zero after each step.
   */
  private int penalty;
  /**
   * Bits from styleTable[style][3] that survived prepareTurn's rolls: 1 raises and 2 lowers the
   * bounds, 4 widens and 8 narrows their spread, 0x10 turns on the score shift in
   * computeThresholds, and 0x20 and 0x40 add planNudge calls after the last script step.
   */
  private int styleFlags = 0;
  /**
   * Base thresholds set each turn by prepareTurn, starting from 333, 666 and 950.
   */
  private int lowBound;
  private int midBound;
  private int highBound;
  /**
   * Working thresholds that computeThresholds derives from the bounds and clamps.
   */
  private int lowLimit;
  private int midLimit;
  private int highLimit;
  /**
   * Splits the two outcomes in runScriptStep when 0x10 is offered without 1; smoothMid drags it
   * toward midLimit or lowLimit.
   */
  private int midPoint;
  /**
   * Serves as the rate of the pull toward 408 after the last script step; planners set or scale
   * it, and adjustMood clamps it to 10..990 there.
   */
  private int maxBid;
  /**
   * Strength window and target offset per level for chooseStyle, indexed by its level argument 0
   * to 5.
   */
  static final int[] lowBounds =
  { -99, -15, -10, 3, 10, 15, };
  static final int[] highBounds =
  { 99, 12, 17, 25, 31, 35, };
  static final int[] offsets =
  { 15, 0, 5, 10, 18, 24, };
  /**
   * Shared by all players through the synchronized static methods: the average strength of styles
   * chosen so far, its count, and a flag that changes which strengths chooseStyle rejects.
   */
  static int runningAverage = 0;
  static boolean aggressiveFlag = false;
  static int roundCount = 0;
  /**
   * Level set by script steps 22 to 29 and handed to steps 13 and 30 to 33, each of which clamps
   * it to its own range.
   */
  int offset = 0;
  /**
   * Seat-pressure term built by scoreThreats and read by the bid planners; startRound zeroes it on
   * the first stage.
   */
  int bonus = 0;
  /**
   * Tables indexed [activeCount - 2][stage - 2], covering two to six active players and five
   * stages. The strength, level and tally tables hold an expected place that planSafeBid,
   * planCarefulBid and planAggressiveBid compare with rankPosition; bidTable, costTable and
   * valueTable supply their rates.
   */
  private static final int[][] strengthTable =
  {
  { 1, 1, 1, 1, 1 },
  { 1, 1, 1, 1, 2 },
  { 1, 1, 1, 2, 3 },
  { 1, 1, 1, 2, 3 },
  { 1, 1, 2, 2, 4 } };
  private static final int[][] bidTable =
  {
  { 200, 250, 400, 500, 150 },
  { 300, 350, 475, 300, 200 },
  { 400, 450, 350, 400, 300 },
  { 425, 475, 300, 300, 200 },
  { 450, 500, 400, 200, 250 } };
  private static final int[][] levelTable =
  {
  { 1, 1, 1, 1, 1 },
  { 1, 1, 1, 2, 2 },
  { 1, 1, 2, 3, 3 },
  { 1, 2, 2, 4, 4 },
  { 1, 2, 2, 5, 5 } };
  private static final int[][] costTable =
  {
  { 100, 350, 500, 200, 80 },
  { 200, 500, 400, 275, 70 },
  { 250, 450, 350, 250, 60 },
  { 300, 350, 275, 225, 50 },
  { 350, 250, 200, 100, 40 } };
  private static final int[][] tallyTable =
  {
  { 1, 1, 1, 1, 1 },
  { 1, 1, 1, 1, 2 },
  { 1, 1, 1, 2, 3 },
  { 1, 1, 1, 2, 4 },
  { 1, 1, 1, 2, 5 } };
  private static final int[][] valueTable =
  {
  { 100, 70, 250, 400, 150 },
  { 175, 100, 375, 250, 250 },
  { 250, 120, 500, 350, 300 },
  { 275, 160, 450, 270, 350 },
  { 300, 200, 375, 225, 400 } };
  /**
   * Rate table for planTimidBid with the same indexing, filled by the instance initializer.
   */
  private static int[][] rawTable = null;
  /**
   * Planner order for cycleTurns: 0 aggressive, 1 careful, 2 timid, 3 safe, 4 planAction(1). costA
   * is added to penalty only while its planner runs; costB stays added until the cycle ends, when
   * the sum of costB is taken back off.
   */
  static int[] callOrder =
  { 1, 2, 0, 3, 4, 4 };
  static int[] costA =
  { 0, 0, 0, 3, 2, 0 };
  static int[] costB =
  { 2, 1, 1, 2, 3, 0 };
  /**
   * Per-seat scores built by applyProfile.
   */
  private int[] scoreArray = new int[6];
  /**
   * Per-seat estimate of each opponent's aggression, near 64 when neutral, built by
   * updateOpponentMoods from their last move codes.
   */
  private int[] moodArray = new int[6];
  /**
   * Weight vectors of 31 entries for applyProfile: [21] and [22] are the first pull's target and
   * rate, [1] to [4] weight hand kind and ranks, [10] and [11] give the main rate, [12] to [17]
   * and [26] to [29] build its target, and [18] to [20] drive the closing pull.
   */
  private static short[] tableOne = null;
  private static short[] tableTwo = null;
  private static short[] tableThree = null;
  private static short[] tableFour = null;
  private static short[] tableFive = null;
  private static short[] tableSix = null;
  private static short[] tableSeven = null;
  private static short[] tableEight = null;
  private static short[] tableNine = null;
  private static short[] tableTen = null;
  /**
   * Static, so the table last chosen by any player's applyProfile is the one every instance sees.
   */
  static short[] weights = null;
  /**
   * Set by startRound after the first stage so the next updateOpponentMoods pulls each estimate
   * harder toward 64; that call clears it.
   */
  boolean dirty = false;
  /**
   * Let playCautious count repeated calls at one stage in repeatCount, which narrows its random
   * range.
   */
  int lastStage = -1;
  int repeatCount = 0;
  /**
   * Result arrays in the find-helper layout, allocated on first use by analyzeTable: candidateA
   * holds high-card and two-group results, candidateB a rank group, bestCandidate the best own
   * straight or flush draw, candidateC each opponent's draw.
   */
  int[] candidateA = null;
  int[] candidateB = null;
  int[] bestCandidate = null;
  int[] candidateC = null;
  /**
   * Table read built by analyzeTable and consumed by the street planners and estimateRisk.
   */
  int avgAggression = 0;
  int stackEdge = 0;
  int winningCount = 0;
  int higherCount = 0;
  int overcardCount = 0;
  int opponentsBelowKicker = 0;
  int kickerRank = 0;
  int highCardRank = 0;
  int opponentsBefore = 0;
  int drawingOpponents = 0;
  int bestSeen = 0;
  int maxCount = 0;
  /**
   * True when removing the made-hand ranks leaves no -1 in slots 2 up to game.stage.
   */
  boolean handConcealed;
  /**
   * Set by planSixthStreet for a middling result and by planAggressiveBidWith's hold roll; later
   * calls read it to keep the hold going.
   */
  boolean holdFlag = false;
  /**
   * Reference seat picked by pickReference in analyzeTable.
   */
  CardPlayer opponent;
  /**
   * Per-seat strengths for planSafeBidWith; folded seats keep -1.
   */
  private int[] rankBest = new int[6];
  /**
   * Carry-over for planAggressiveBidWith: a big rise leaves part of its boost here, which is added
   * to later targets and cut to 3/8 on each call.
   */
  int momentum = 0;
  /**
   * Calls of planAggressiveBidWith without a rise of more than 40; above 10 it opens that method's
   * draw branch.
   */
  int stallCount = 0;
  int bluffCount = 0;
  int holdTimer = 0;
  /**
   * When set, planAggressiveBidWith aims at 808; it ends at random, after which cooldown blocks a
   * restart for 30 calls.
   */
  boolean bluffMode = false;
  boolean aggression = false;
  int cooldown = 0;
  int waitTotal = 0;
  /**
   * Hand and game bound by bindGame for the find helpers; clearGame resets them, so each helper
   * call sits between the two.
   */
  Solitaire activeGame = null;
  int[] handSlots = null;
  int handSize;
  /**
   * Second result buffer for findTwoGroups and findStraightFlush, which call helpers that clear
   * their output array.
   */
  int[] scratchHand = new int[7];
  /**
   * Accumulator for keepBest: [0] the best code so far, [3] summed tallies, [4] and [5] runner-up
   * codes.
   */
  int[] bestOf = new int[7];
  /**
   * Indexed by hand kind 0 to 9; applyProfile subtracts a group's own count from it to get the
   * step count for scaleStrength.
   */
  static final int[] rankWeights =
  { 0, 1, 2, 4, 3, 5, 5, 5, 4, 5 };
  /**
   * Suit of the last flush candidate findFlush recorded, -1 if none.
   */
  int flushSuit = 0;
  /**
   * Per-seat code from scoreHandPlan, -1 for folded seats; rankPosition orders seats by it.
   */
  int[] rankings = new int[6];
  /**
   * Shared result array for the find helpers: [0] encoded hand, [1] extra count, [2] own cards in
   * the group, [3] how many candidates qualified, [4] and [5] alternatives, [6] the game's count
   * for the group.
   */
  int[] outHand = new int[7];
  int[] tmpHand = new int[7];
  /**
   * Selects the chooseHand variant in scoreHandPlan; a value outside 0 to 5 makes it score 0.
   */
  int mode = -1;
  /**
   * Scratch space for findStraight and moveRun; each overwrites it, so it keeps nothing between
   * calls.
   */
  private int[] sortBuffer = new int[7];
  /**
   * Counts per rank index 0 to 12, plus index 13 repeating the ace count so runs can use the ace
   * at the top.
   */
  public final int[] rankCount = new int[14];
  public final int[] suitCount = new int[4];
  /**
   * Summary values set by tallyHand and read by evaluateHand.
   */
  public int maxRankCount;
  public int maxSuitCount;
  public int topRank;
  public int topSuit;
  public int distinctPairs;

  // The shared tables are rebuilt whenever a player is created.
    {
    styleTable = new short[][]
      { { 0, 100, 10, 0 }, { -13, 40, 20, 115 }, { -20, 25, 10, 119 }, { 18, 50, 18, 115 },
      { 12, 50, 18, 115 }, { 0, 60, 18, 115 }, { 25, 27, 8, 3 }, { 26, 20, 5, 123 }, { 28, 20, 10, 7 }, { 25, 25, 8, 21 },
      { 22, 27, 8, 35 }, { 17, 25, 8, 67 }, { 15, 25, 10, 25 }, { 17, 35, 15, 115 }, { 3, 25, 15, 119 },
      { 19, 25, 10, 115 }, { 13, 24, 12, 119 }, { 16, 30, 10, 7 }, { 16, 25, 15, 3 }, { 5, 20, 10, 65 },
      { 17, 25, 5, 11 }, { 24, 25, 7, 75 }, { 6, 50, 10, 3 }, { -9, 60, 20, 3 }, { -4, 70, 15, 3 }, { 3, 65, 15, 3 },
      { 1, 70, 25, 19 }, { 0, 50, 15, 3 }, { -10, 60, 15, 3 }, { -20, 50, 20, 115 }, { -7, 50, 25, 3 }, { 8, 50, 15, 5 },
      { 14, 40, 15, 3 }, { 6, 55, 15, 3 }, { 11, 65, 22, 3 }, { 16, 35, 10, 3 }, { 21, 30, 10, 3 }, { 9, 45, 18, 19 },
      { 10, 40, 15, 3 }, { 5, 45, 18, 3 }, { 14, 35, 10, 115 }, { 28, 25, 10, 115 }, { 19, 25, 8, 3 }, { 24, 30, 10, 3 },
      { 7, 65, 20, 3 }, { 16, 55, 15, 3 }, { 11, 65, 15, 115 }, { 19, 45, 15, 3 }, { 23, 35, 15, 3 }, { 20, 40, 15, 3 },
      { 20, 40, 15, 115 }, { 25, 30, 10, 3 }, { 23, 23, 15, 5 }, { 21, 45, 15, 3 }, { 9, 55, 25, 123 }, { 19, 40, 15, 3 },
      { 10, 30, 20, 19 }, { 21, 25, 10, 11 }, { 19, 40, 15, 11 }, { 19, 35, 10, 11 }, { 16, 35, 15, 11 },
      { 12, 30, 5, 5 }, { 26, 20, 8, 3 }, { 25, 20, 8, 19 }, { 17, 25, 10, 3 }, { 15, 50, 25, 10 }, { 23, 45, 15, 3 },
      { 23, 27, 10, 67 }, { 26, 22, 10, 3 }, { 14, 30, 15, 11 }, { 29, 15, 10, 11 }, { 13, 40, 15, 3 },
      { 18, 40, 20, 11 }, { 1, 55, 10, 115 }, { 14, 45, 15, 115 }, { 1, 40, 8, 3 }, { 8, 45, 10, 3 }, { 17, 30, 15, 11 },
      { 12, 30, 20, 3 }, { 16, 60, 20, 19 }, { 14, 40, 30, 33 }, { 21, 45, 10, 11 }, { 7, 50, 15, 3 }, { 5, 50, 15, 3 },
      { 19, 35, 12, 3 }, { 17, 35, 8, 115 }, { 12, 30, 30, 115 }, { 20, 45, 15, 11 }, { 32, 10, 0, 0 }, { 34, 17, 0, 0 },
      { 20, 25, 10, 73 }, { 20, 18, 0, 0 }, { 27, 20, 0, 0 }, { 23, 15, 0, 0 }, { 17, 15, 200, 20 }, { 23, 17, 0, 0 },
      { 35, 15, 0, 0 }, { 28, 15, 0, 0 }, { 18, 25, 0, 0 }, { 30, 15, 0, 0 }, { 11, 25, 0, 0 }, { 10, 20, 0, 0 },
      { 31, 15, 30, 27 }, { 0, 100, 10, 0 } };
    rawTable = new int[][]
      {
      { 200, 250, 225, 225, 400 },
      { 250, 300, 300, 300, 450 },
      { 300, 350, 375, 375, 325 },
      { 350, 400, 400, 475, 250 },
      { 450, 500, 500, 500, 200 } };
    tableOne = new short[]
      { 67, 92, 150, 45, 34, 69, 700, 1000, 177, 631, 872, 138, 659, 276, 1103, 147, 86, 98, 222, 230, 266, 175, 212, 969, 233, 165, 47, 86, 37,
      39, 117 };
    tableTwo = new short[]
      { 58, 139, 157, 44, 26, 38, 970, 1000, 154, 934, 950, 169, 1040, 291, 994, 928, 152, 297, 283, 67, 148, 135, 202, 1640, 68, 169, 35, 162, 95,
      68, 332 };
    tableThree = new short[]
      { 9, 40, 109, 23, 19, 79, 782, 920, 56, 366, 950, 44, 678, 306, 531, 344, 114, 209, 396, 236, 197, 874, 247, 996, 154, 246, 46, 72, 83, 49,
      93 };
    tableFour = new short[]
      { 17, 296, 83, 34, 16, 63, 544, 1000, 112, 919, 950, 45, 253, 250, 595, 306, 170, 163, 225, 110, 158, 92, 69, 2000, 153, 237, 301, 81, 60, 49,
      164 };
    tableFive = new short[]
      { 48, 311, 236, 49, 50, 44, 81, 931, 130, 604, 947, 201, 745, 171, 751, 40, 697, 234, 90, 84, 143, 894, 711, 1878, 197, 212, 114, 49, 87, 185,
      111 };
    tableSix = new short[]
      { 42, 104, 753, 39, 31, 31, 56, 684, 371, 183, 557, 92, 397, 152, 63, 54, 677, 120, 45, 35, 181, 1760, 27, 887, 216, 206, 33, 62, 893, 49,
      469 };
    // tableSeven shares tableSix's array, as tableNine does below, so profiles 5, 6 and 8 score
    // with the same weights and differ only in their mode, maxBid and smoothMid handling.
    tableSeven = tableSix;
    tableEight = new short[]
      { 137, 158, 270, 2, 6, 96, 312, 1076, 69, 276, 453, 31, 551, 78, 280, 175, 262, 293, 212, 177, 130, 257, 143, 1096, 215, 264, 77, 75, 55, 51,
      45 };
    tableNine = tableSix;
    // Profile 9 reads tableThree's array, the same one profile 2 uses.
    tableTen = tableThree;
    }

  /**
   * Returns a value from 0 to limit - 1 for a positive limit; a zero limit throws
   * ArithmeticException.
   */
  private int randomBelow(int limit)
    {
    int nextInt;
    if ((nextInt = random.nextInt()) < 0)
      {
      // Negating and masking keeps the value non-negative; Integer.MIN_VALUE negates to itself and
      // masks to 0.
      nextInt = -nextInt & 0x7fffffff;
      }
    return nextInt % limit;
    }

  CardPlayer()
    {
    }

  /**
   * Needs a non-null game, whose generator it shares.
   */
  CardPlayer(int style, int unusedFirst, Solitaire game, int unusedSecond)
    {
    this.style = style;
    this.game = game;
    this.random = this.game.random;
    label = "XXX";
    }

  /**
   * Queues a code for consumeCode, which runScriptStep reaches only for styles -1 and -2.
   */
  final void setPending(int code)
    {
    pendingCode = code;
    }

  /**
   * Records a queued code in lastCode and the counters the way tallyAction does, then clears the
   * queue; returns 1 when a code was waiting and 0 otherwise.
   */
  private int consumeCode()
    {
    if (pendingCode != 0)
      {
      lastCode = pendingCode;
      actionCount++;
      switch (pendingCode)
        {
        case Solitaire.ACTION_BRING_IN:
          bringInCount++;
        break;
        case Solitaire.ACTION_FOLD:
          foldCount++;
          foldsByStreet[game.stage - 2]++;
        break;
        case Solitaire.ACTION_CHECK:
          checkCount++;
        break;
        case Solitaire.ACTION_CALL:
          callCount++;
        break;
        case Solitaire.ACTION_BET:
          // A plain bet counts as a raise only while the game lists ACTION_BET among its allowed
          // moves.
          if ((Solitaire.ACTION_BET & game.allowedMoves) != 0)
            {
            raiseCount++;
            }
        break;
        case Solitaire.ACTION_RAISE:
          raiseCount++;
        break;
        case Solitaire.ACTION_DOUBLE_RAISE:
        case Solitaire.ACTION_DOUBLE_BET:
          doubleCount++;
        break;
        default:
        break;
        }
      pendingCode = 0;
      return 1;
      }
    return 0;
    }

  public final int getMood()
    {
    return mood;
    }

  /**
   * Clears the shared state chooseStyle uses, so the next run of picks starts from an empty
   * average.
   */
  static final synchronized void resetStats()
    {
    runningAverage = 0;
    aggressiveFlag = false;
    roundCount = 0;
    }

  /**
   * Draws style indexes at random and rejects them until one fits. Its strength should sit near
   * offsets[level] + bias, inside a window from lowBounds and highBounds, and keep runningAverage
   * near that target. Styles 88 to 102 are skipped when their bit is in mask or blocked is set,
   * other styles when cautious is set. The cautious and blocked rules lapse after 100 attempts and
   * the strength checks after 150; at level 0 the strength checks never apply.
   */
  static final synchronized int chooseStyle(int level, int mask, boolean cautious, boolean blocked, int phase, int bias, Solitaire game)
    {
    int choice = -1;
    int target = offsets[level] + bias;
    int attempts = 0;
    int unusedA = 0;
    int unusedB = 0;
    int unusedC = 0;
    int high = highBounds[level];
    int low = lowBounds[level];
    // Before phase 4 the window is pulled three quarters of the way to the target: level 1 with
    // bias 0 gives target 0, high (12 * 3 + 0) >> 2 = 9 and low (-15 * 3) >> 2 = -12.
    if (phase < 4)
      {
      high = high * 3 + target >> 2;
      low = low * 3 + target >> 2;
      }
    // Phase 2 sets the shared flag, which stays set until resetStats.
    if (phase == 2)
      {
      aggressiveFlag = true;
      }
    while (choice < 0)
      {
      attempts++;
      int value = styleStrength(choice = 1 + game.randomInt(101), game);
      // Each draw may have its strength halved or raised by 10 for the checks below; the stored
      // average later uses the unmodified strength.
      if (game.randomInt(100) < 10)
        {
        value /= 2;
        }
      if (game.randomInt(100) < 10)
        {
        value += 10;
        }
      int penaltyAdd = 0;
      // Styles 88 to 102 carry a 5-point penalty in the chance and window checks. bitFor(choice -
      // 88) maps them to mask bits, and style 88 maps to 0, so mask never excludes it.
      if (isProStyle(choice))
        {
        penaltyAdd = 5;
        int found;
        if (((found = bitFor(choice - 88)) & mask) > 0)
          {
          choice = -1;
          }
        if (blocked && attempts < 100)
          {
          choice = -1;
          }
        }
      else if (cautious && attempts < 100)
        {
        choice = -1;
        }
      // Each check below can reset choice to -1; the later checks still run and test the same
      // strength.
      if (choice >= 0 && level > 0 && attempts < 150)
        {
        int chance = styleTable[choice][1];
        int dist;
        // Within 6 of the target the chance moves halfway to 80, so 40 becomes 60; more than 12
        // away, a style without the penalty has its chance cut to a third unless the shared flag
        // is set.
        if ((dist = Math.abs(value - target)) < 7)
          {
          chance = chance + 80 >> 1;
          }
        else if (dist > 12 && penaltyAdd == 0 && !aggressiveFlag)
          {
          chance /= 3;
          }
        if (game.randomInt(100) > chance - penaltyAdd)
          {
          choice = -1;
          }
        // A weak pick is rejected when the average already sits more than 7 below the target, and
        // always when it falls 10 below the window.
        if (value < low && runningAverage < target - 7)
          {
          choice = -1;
          }
        if (value < low - 10)
          {
          choice = -1;
          }
        // Strong picks are rejected when the average already runs high, when the shared flag is
        // set and they pass the window by more than 2 plus the penalty, in half of all cases above
        // the window, and always beyond 20 above it.
        if (value > high && runningAverage > target + 5 + (penaltyAdd >> 1))
          {
          choice = -1;
          }
        if (value > high + 2 + penaltyAdd && aggressiveFlag)
          {
          choice = -1;
          }
        if (value > high && game.randomInt(100) < 50)
          {
          choice = -1;
          }
        if (penaltyAdd == 0 && value > target && runningAverage > target && game.randomInt(100) < 80)
          {
          choice = -1;
          }
        if (value > high + 20)
          {
          choice = -1;
          }
        int avgNext;
        // avgNext is the average if this pick were kept: an average of 10 over 2 rounds with
        // strength 16 gives (20 + 16) / 3 = 12.
        int avgDist = Math.abs((avgNext = (runningAverage * roundCount + value) / (roundCount + 1)) - target);
        int runDist = Math.abs(runningAverage - target);
        // Rejection grows likelier as the projected distance, less 4 and the penalty, plus the
        // round count, outgrows a roll below 8 + phase; otherwise a pick that moves the average
        // further from the target risks rejection, with odds rising 4 points per unit of distance.
        int jitter = Math.abs(avgDist - 4 - penaltyAdd + roundCount);
        if (game.randomInt(8 + phase) < jitter)
          {
          choice = -1;
          }
        else if (roundCount == 0)
          {
          if (avgDist > 20 && game.randomInt(100 + attempts + penaltyAdd * 4) < 20 + avgDist)
            {
            choice = -1;
            }
          }
        else if (avgDist > runDist && game.randomInt(100 + attempts + penaltyAdd * 4) < 30 + avgDist * 4)
          {
          choice = -1;
          }
        // Keeping a pick above the window sets the shared flag, which tightens the upper checks
        // for later picks.
        if (choice > -1 && value > high)
          {
          aggressiveFlag = true;
          }
        }
      }
    // The average takes the unmodified strength in integer arithmetic, so it truncates on every
    // update.
    int value = styleStrength(choice, game);
    runningAverage = (runningAverage * roundCount + value) / (roundCount + 1);
    roundCount++;
    return choice;
    }

  /**
   * Base strength from styleTable[choice][0]; styles 68 and 94 gain 3 only when game is non-null
   * and its OPT_DOUBLE_BETS bit is clear.
   */
  private static synchronized int styleStrength(int choice, Solitaire game)
    {
    int value = styleTable[choice][0];
    if (game != null && (game.options & Solitaire.OPT_DOUBLE_BETS) == 0)
      {
      switch (choice)
        {
        case 68:
        case 94:
          value += 3;
        break;
        default:
        break;
        }
      }
    return value;
    }

  final String makeLabel(int index)
    {
    int unused = 0;
    String text;
    int clash;
    do
      {
      int row = index / 20;
      int col = index - row * 20;
      int letterIndex;
      char first = (char) ((letterIndex = row * 5 + randomBelow(4)) + 65);
      char second = (char) (col + 65);
      char third = ' ';
      if (randomBelow(100) > 20)
        {
        int pick;
        if ((pick = randomBelow(26)) > 12)
          {
          third = first;
          first = second;
          }
        else
          {
          third = second;
          }
        second = (char) (pick + 65);
        }
      text = new StringBuffer().append("").append(first).append(second).append(third).toString();
      clash = 0;
      // One fixed three-letter result is rejected, and the loop draws again.
      if (text.compareTo("FAG") == 0)
        {
        clash = 1;
        }
      }
    while (clash != 0);
    return text;
    }

  /**
   * Adds the mask bit of a style from 88 to 102 to flags for later chooseStyle calls; other
   * styles, and style 88 whose bit is 0, leave flags as they were.
   */
  static final int combineFlag(int choice, int flags)
    {
    if (!isProStyle(choice))
      {
      return flags;
      }
    return flags | bitFor(choice - 88);
    }

  static final boolean isProStyle(int choice)
    {
    if (choice >= 88 && choice <= 102)
      {
      return true;
      }
    return false;
    }

  /**
   * Gives 1 << (i - 1) for positive i and 0 for 0: i = 3 gives 4.
   */
  private static int bitFor(int i)
    {
    int bit;
    if (i == 0)
      {
      bit = 0;
      }
    else
      {
      bit = 1 << i - 1;
      }
    return bit;
    }

  /**
   * Rolls which of the style's optional flags stay on for this turn and sets the three base
   * bounds, then wipes every per-player statistic through resetCounters.
   */
  final void prepareTurn()
    {
    // A negative style skips all of this and keeps the previous bounds.
    if (style >= 0)
      {
      styleFlags = styleTable[style][3];
      int chance = styleTable[style][2];
      // A flag survives only when randomBelow(100) is at most chance, and some drops shrink chance
      // for the flags checked after them: chance 20 becomes 12 after 0x10 drops and then 10 after
      // flag 1 drops.
      if ((styleFlags & 4) > 0 && randomBelow(100) > chance)
        {
        styleFlags &= ~4;
        }
      if ((styleFlags & 0x10) > 0 && randomBelow(100) > chance)
        {
        styleFlags &= ~0x10;
        chance = chance * 5 >> 3;
        }
      if ((styleFlags & 1) > 0 && randomBelow(100) > chance)
        {
        styleFlags &= ~1;
        chance = chance * 7 >> 3;
        }
      if ((styleFlags & 2) > 0 && randomBelow(100) > chance)
        {
        styleFlags &= ~2;
        chance = chance * 7 >> 3;
        }
      if ((styleFlags & 0x20) > 0 && randomBelow(100) > chance)
        {
        styleFlags &= ~0x20;
        chance = chance * 2 >> 3;
        }
      if ((styleFlags & 0x40) > 0 && randomBelow(100) > chance)
        {
        styleFlags &= ~0x40;
        }
      // Starting bounds; without double bets the top bound falls to 875 and its jitter doubles to
      // 30.
      lowBound = 333;
      midBound = 666;
      highBound = 950;
      int spread = 30;
      int jitter = 15;
      if ((game.options & Solitaire.OPT_DOUBLE_BETS) == 0)
        {
        highBound = 875;
        jitter = 30;
        }
      // Flag 8 narrows the random shift to 15..29 and halves the jitter; flag 4 widens it to
      // 60..119 and doubles the jitter.
      if ((styleFlags & 8) != 0)
        {
        spread = 15;
        jitter >>= 1;
        }
      else if ((styleFlags & 4) != 0)
        {
        spread = 60;
        jitter <<= 1;
        }
      // Flag 1 raises each bound and flag 2 lowers it by spread plus up to spread - 1; with both
      // set, both moves apply.
      if ((styleFlags & 1) != 0)
        {
        lowBound += randomBelow(spread) + spread;
        midBound += randomBelow(spread) + spread;
        highBound += randomBelow(jitter) + jitter;
        }
      if ((styleFlags & 2) != 0)
        {
        lowBound -= randomBelow(spread) + spread;
        midBound -= randomBelow(spread) + spread;
        highBound -= randomBelow(jitter) + jitter;
        }
      }
    resetCounters();
    }

  /**
   * Copies the base bounds into the working limits, shifts them by the score when flag 0x10 is
   * set, clamps them, and sets midPoint halfway between the low and middle limits.
   */
  final void computeThresholds()
    {
    lowLimit = lowBound;
    midLimit = midBound;
    highLimit = highBound;
    int limit = 60;
    if ((styleFlags & 8) != 0)
      {
      limit = 30;
      }
    else if ((styleFlags & 4) != 0)
      {
      limit = 120;
      }
    if ((styleFlags & 0x10) != 0)
      {
      int shift;
      // shift is 20 per whole unit of score / (1 + unit): score 10 with unit 1 gives 20 * 5 = 100,
      // which is compressed past limit 60 to 60 + 20 = 80 and, being positive, cut to 80 >> 3 =
      // 10.
      if ((shift = 20 * (score / (1 + game.unit))) > limit)
        {
        shift = limit + (shift - limit >> 1);
        }
      if (shift < -limit)
        {
        shift = -limit + (shift + limit >> 1);
        }
      if (shift > 0)
        {
        shift >>= 3;
        }
      if (lossStreak > 5)
        {
        shift -= randomBelow(limit);
        }
      if (lossStreak > 9)
        {
        shift -= limit;
        }
      // Only a negative shift touches the low limit, at double weight; the middle limit takes the
      // full shift and the high one half of it.
      if (shift < 0)
        {
        lowLimit += shift * 2;
        }
      midLimit += shift;
      highLimit += shift >> 1;
      // A player with no loss streak gets random noise that raises the low limit and lowers the
      // middle and high ones.
      if (lossStreak == 0)
        {
        lowLimit += randomBelow(limit);
        midLimit -= randomBelow(limit);
        highLimit -= randomBelow(limit);
        }
      }
    // Clamping keeps low within 233..433, middle within 566..766 and high within 890..1010.
    if (lowLimit < 233)
      {
      lowLimit = 233;
      }
    if (lowLimit > 433)
      {
      lowLimit = 433;
      }
    if (midLimit < 566)
      {
      midLimit = 566;
      }
    if (midLimit > 766)
      {
      midLimit = 766;
      }
    if (highLimit < 890)
      {
      highLimit = 890;
      }
    if (highLimit > 1010)
      {
      highLimit = 1010;
      }
    if (lowLimit > midLimit - 50)
      {
      lowLimit = midLimit - 50;
      }
    if (highLimit < midLimit + 50)
      {
      highLimit = midLimit + 50;
      }
    // Low 333 and middle 666 give midPoint 499; maxBid and momentum also restart with each
    // threshold computation.
    midPoint = midLimit + lowLimit >> 1;
    maxBid = 650;
    momentum = 0;
    }

  /**
   * Moves midPoint a quarter of the way toward midLimit, or toward lowLimit when useLow is set,
   * once per step: 500 aimed at 666 goes to 541, then 572. A step count of zero or less does
   * nothing.
   */
  private void smoothMid(int steps, boolean useLow)
    {
    int limit = midLimit;
    if (useLow)
      {
      limit = lowLimit;
      }
    for (int step = 0; step < steps; step++)
      {
      midPoint = midPoint * 3 + limit >> 2;
      }
    }

  /**
   * Restarts the script and seeds mood from noise whose high-leaning share grows with the stage
   * and falls as more players take part.
   */
  final void startRound()
    {
    scriptStep = 0;
    scriptIndex = 0;
    int stage = game.stage - 2;
    // Stage 0 with two players gives skew 400; stage 4 with three gives 400 + 720 - 40 = 1080,
    // which weights the high-leaning term past full.
    mood = noisyScore(100, 400 + stage * stage * 45 - (game.activeCount - 2) * 40, 500);
    penalty = 0;
    repeatCount = 0;
    aggression = false;
    // evaluateHand reorders the array it gets, so it is handed a copy and hand stays as it is.
    copyHand(hand, scratch);
    evaluateHand(scratch, ownStats);
    // On the first stage each seat's estimate restarts at 64 and bonus at 0; later stages mark the
    // estimates for a stronger decay in updateOpponentMoods instead.
    if (stage == 0)
      {
      for (int p = 0; p < game.activeCount; p++)
        {
        moodArray[p] = 64;
        }
      bonus = 0;
      return;
      }
    dirty = true;
    }

  /**
   * Mixes two random shapes, the second taking weight / 1000 of the result. The first sums draws
   * below 500 - spread and 500 + spread and peaks near 500; the second blends a product of two
   * draws, which leans low, with 1000 minus such a product, which leans high, by skew / 1000. With
   * weight 500 and skew 400, half the score centres near 500 and the other half leans low at 60
   * percent.
   */
  private int noisyScore(int spread, int skew, int weight)
    {
    return ((randomBelow(500 - spread) + randomBelow(500 + spread)) * (1000 - weight) + (randomBelow(1000) * randomBelow(1000) / 1000 * (1000 - skew) + (1000 - randomBelow(1000) * randomBelow(1000) / 1000) * skew) / 1000 * weight) / 1000;
    }

  /**
   * Runs one script step per call and returns -1 while steps remain; after the last one it clamps
   * mood, picks a move kind from the limits and stores the code in lastCode, returning 1. action
   * carries the move bits tallyAction chooses from: a lone 4 returns at once with lastCode 4, and
   * lastCode 128 returns at once as well, both with lastAmount zeroed.
   */
  final int runScriptStep(int action)
    {
    int result = -1;
    int skip = 0;
    if (lastCode == 128)
      {
      skip = 1;
      }
    if (action == 4)
      {
      lastCode = 4;
      skip = 1;
      }
    if (skip != 0)
      {
      lastAmount = 0;
      return 1;
      }
    // Styles -1 and -2 play no script and only consume a queued code.
    if (style != -1 && style != -2)
      {
      if (scriptStep < moveScripts[style].length)
        {
        // Step numbers 1 to 53 map to planners or small state changes; any other number, such as
        // 99, does nothing but still uses up a call.
        switch (moveScripts[style][scriptStep])
          {
          case 1:
            playCautious();
          break;
          case 2:
            playBold();
          break;
          case 3:
            planAction(1);
          break;
          case 4:
            planAction(0);
          break;
          case 5:
            applyProfile(0);
          break;
          case 6:
            applyProfile(1);
          break;
          case 7:
            applyProfile(2);
          break;
          case 8:
            applyProfile(3);
          break;
          case 9:
            applyProfile(4);
          break;
          case 10:
            applyProfile(5);
          break;
          case 11:
            applyProfile(6);
          break;
          case 12:
            cycleTurns();
          break;
          // Step 13 decays and updates each opponent's estimate at the level held in offset, so
          // the offset step before it sets its strength: script {29, 13, 5} runs it at level 2
          // before profile 0.
          case 13:
            updateOpponentMoods(offset);
          break;
          case 14:
            planDefence();
          break;
          case 15:
            scoreThreats();
          break;
          case 16:
            planAggressiveBid();
          break;
          case 17:
            planTimidBid();
          break;
          case 18:
            planSafeBid();
          break;
          case 19:
            planCarefulBid();
          break;
          case 20:
            analyzeTable();
          break;
          case 21:
            playByStreet();
          break;
          // Steps 22 to 29 only set offset for the next step that takes a level; 25, 26 and 27
          // draw it at random within 1..3, -3..-1 and -2..2.
          case 22:
            offset = -3;
          break;
          case 23:
            offset = 3;
          break;
          case 24:
            offset = 0;
          break;
          case 25:
            offset = randomBelow(3) + 1;
          break;
          case 26:
            offset = -(randomBelow(3) + 1);
          break;
          case 27:
            offset = randomBelow(5) - 2;
          break;
          case 28:
            offset = 1;
          break;
          case 29:
            offset = 2;
          break;
          case 30:
            planRaise(offset);
          break;
          case 31:
            planSafeBidWith(offset);
          break;
          case 32:
            planCarefulBidWith(offset);
          break;
          case 33:
            planAggressiveBidWith(offset);
          break;
          // Steps 34 to 39 change the damping adjustMood applies; a negative total is floored at
          // zero after the step.
          case 34:
            penalty++;
          break;
          case 35:
            penalty += 3;
          break;
          case 36:
            penalty += 10;
          break;
          case 37:
            penalty--;
          break;
          case 38:
            penalty -= 3;
          break;
          case 39:
            penalty -= 10;
          break;
          case 40:
            clampMood(900, 808, 32);
          break;
          case 41:
            clampMood(616, 499, 24);
          break;
          case 42:
            planDouble();
          break;
          case 43:
            applyProfile(7);
          break;
          case 44:
            planPairs();
          break;
          case 45:
            planNudge(0);
          break;
          case 46:
            planNudge(1);
          break;
          case 47:
            planNudge(2);
          break;
          case 48:
            planRisky();
          break;
          case 49:
            planWaitTurn();
          break;
          case 50:
            scoreSeats();
          break;
          case 51:
            planHoldBack();
          break;
          case 52:
            applyProfile(9);
          break;
          case 53:
            applyProfile(8);
          break;
          default:
          break;
          }
        }
      if (penalty < 0)
        {
        penalty = 0;
        }
      scriptStep++;
      // After the last step, when bit 4 of game.allowedMoves is set, a mood between 51 and 407 is
      // pulled toward 408 at rate maxBid and midPoint resets; the optional nudges follow before
      // mood is clamped and mapped.
      if (scriptStep >= moveScripts[style].length)
        {
        if ((game.allowedMoves & 4) > 0 && mood < 408 && mood > 50)
          {
          adjustMood(408, maxBid);
          midPoint = midBound;
          }
        if ((styleFlags & 0x20) > 0)
          {
          penalty = 5;
          planNudge(0);
          }
        if ((styleFlags & 0x40) > 0)
          {
          penalty = 5;
          planNudge(1);
          }
        if (mood > 1000)
          {
          mood = 1000;
          }
        if (mood < 0)
          {
          mood = 0;
          }
        // Mood below lowLimit asks for kind 1, above highLimit for kind 4 and above midBound for
        // kind 3; in between, midPoint decides between kinds 3 and 2 when 0x10 is offered without
        // 1, and otherwise the kind is 2. Mood 700 with midBound 666 and highLimit 950 gives kind
        // 3.
        if (mood < lowLimit)
          {
          lastCode = tallyAction(1, action);
          }
        else if (mood > highLimit)
          {
          lastCode = tallyAction(4, action);
          }
        else if (mood > midBound)
          {
          lastCode = tallyAction(3, action);
          }
        else if ((action & 0x10) > 0 && (action & 1) == 0)
          {
          if (mood > midPoint)
            {
            lastCode = tallyAction(3, action);
            }
          else
            {
            lastCode = tallyAction(2, action);
            }
          }
        else
          {
          lastCode = tallyAction(2, action);
          }
        result = 1;
        }
      return result;
      }
    return consumeCode();
    }

  /**
   * Turns a move kind and the offered bits into one code and counts it: codes 1, 4, 16, 32 and 64
   * echo the chosen bit, 2 is counted as a fold, 8 as a call, and kind 4 returns 2048 when 0x10
   * and 0x40 are both offered. Kind 1 gives 2 unless the first round offers bit 1; kind 2 prefers
   * bit 1, then 4, before 8; kind 3 prefers 0x10, 0x20, then 1; kind 4 tries the double bits
   * first.
   */
  private int tallyAction(int kind, int flags)
    {
    int result = 0;
    actionCount++;
    // An offer of bit 4 alone always yields code 4, whatever kind was asked for.
    if (flags == 4)
      {
      result = 4;
      checkCount++;
      }
    else
      {
      switch (kind)
        {
        case 1:
          if (game.firstRound && (1 & flags) != 0)
            {
            bringInCount++;
            result = 1;
            break;
            }
          foldCount++;
          foldsByStreet[game.stage - 2]++;
          result = 2;
        break;
        case 2:
          if ((1 & flags) != 0)
            {
            bringInCount++;
            result = 1;
            break;
            }
          if ((4 & flags) != 0)
            {
            result = 4;
            checkCount++;
            break;
            }
          callCount++;
          result = 8;
        break;
        case 3:
          if ((0x10 & flags) != 0)
            {
            raiseCount++;
            result = 16;
            break;
            }
          if ((0x20 & flags) != 0)
            {
            raiseCount++;
            result = 32;
            break;
            }
          if ((1 & flags) != 0)
            {
            result = 1;
            break;
            }
          callCount++;
          result = 8;
        break;
        case 4:
          if ((0x10 & flags) != 0)
            {
            if ((0x40 & flags) != 0)
              {
              doubleCount++;
              result = 2048;
              break;
              }
            raiseCount++;
            result = 16;
            break;
            }
          if ((0x40 & flags) != 0)
            {
            doubleCount++;
            result = 64;
            break;
            }
          if ((0x20 & flags) != 0)
            {
            raiseCount++;
            result = 32;
            break;
            }
          if ((1 & flags) != 0)
            {
            result = 1;
            break;
            }
          callCount++;
          result = 8;
        break;
        default:
        break;
        }
      }
    return result;
    }

  /**
   * Zeroes the statistics other players read through this seat, plus score and lossStreak.
   */
  private void resetCounters()
    {
    handsPlayed = 0;
    bringInCount = 0;
    checkCount = 0;
    handsWon = 0;
    callCount = 0;
    foldCount = 0;
    raiseCount = 0;
    doubleCount = 0;
    actionCount = 0;
    handsNotFolded = 0;
    showdownsWon = 0;
    showdownsLost = 0;
    biggestPot = 0;
    peakChips = 0;
    score = 0;
    lossStreak = 0;
    for (int i = 0; i < 5; i++)
      {
      foldsByStreet[i] = 0;
      }
    for (int i = 0; i < 8; i++)
      {
      winsByHandType[i] = 0;
      lossesByHandType[i] = 0;
      }
    }

  /**
   * Moves mood toward target by rate thousandths after clamping rate to 10..990, with penalty
   * dividing the rate by 1 + penalty / 10. Mood 400, target 800 and rate 250 give 500; with
   * penalty 10 the rate becomes 125 and mood 450. Targets outside 0..1000 are allowed, so mood can
   * overshoot until runScriptStep clamps it.
   */
  private void adjustMood(int target, int rate)
    {
    if (rate < 10)
      {
      rate = 10;
      }
    if (rate > 990)
      {
      rate = 990;
      }
    if (penalty > 0)
      {
      rate = 10 * rate / (10 + penalty);
      }
    mood = mood * (1000 - rate) + target * rate;
    mood /= 1000;
    }

  /**
   * Pulls mood toward its own value rescaled from 0..1000 onto from..to: mood 600 with from 0 and
   * to 850 aims at 510. A to below 1000 pulls a positive mood down, and a from above 0 lifts low
   * moods.
   */
  private void blendMood(int from, int to, int rate)
    {
    adjustMood(from + mood * (to - from) / 1000, rate);
    }

  /**
   * Never aims below the current mood: a lower target is replaced by mood + target / 8, so mood
   * 700 with target 499 aims at 762.
   */
  private void capMood(int target, int rate)
    {
    if (target < mood)
      {
      target = mood + (target >> 3);
      }
    adjustMood(target, rate);
    }

  /**
   * Returns true when the leader looks ahead of this seat, and never while aggression is set. At
   * stage 6, when this seat is not in position 1, it compares the leader's stats with ownStats;
   * earlier it compares the leader's stats, packed by encodeHand, with the best hand chooseHand
   * kind 3 finds reachable from this hand.
   */
  private boolean shouldHold()
    {
    CardPlayer leader = game.seats[game.leaderIndex];
    if (!aggression)
      {
      if (game.stage == 6 && position > 1 && compareHands(leader.stats, ownStats) == 1)
        {
        return true;
        }
      if (game.stage < 6)
        {
        // bindGame and clearGame sit inside the holdCards and releaseCards pair, the nesting every
        // analysis block in this class follows.
        game.holdCards(hand);
        bindGame(hand, game);
        chooseHand(outHand, 3);
        clearGame();
        game.releaseCards(hand);
        int encoded;
        if ((encoded = encodeHand(leader.stats[0], leader.stats[1], leader.stats[2])) > outHand[0])
          {
          return true;
          }
        }
      }
    return false;
    }

  /**
   * Pulls mood toward 499, or toward 260 when shouldHold reports the leader ahead; a mood above
   * 950 moves only slightly and one below 303 at a moderate rate.
   */
  private void planHoldBack()
    {
    int target = 499;
    int rate = 450;
    if (mood > 950)
      {
      rate = 25;
      }
    else if (mood < 303)
      {
      rate = 275;
      }
    if (shouldHold())
      {
      target = 260;
      }
    adjustMood(target, rate);
    smoothMid(2, false);
    }

  /**
   * Once 10 hands are counted, builds a chip lead against each live opponent and pushes mood by
   * its square. One opponent with 100 against this seat's 300 gives lead = 20 - 15 + 40 * 200 /
   * 400 = 25 and a target of mood + 625 / 16 + 75 = mood + 114, at rate 950 - stage * 35.
   */
  private void scoreSeats()
    {
    if (handsPlayed < 10)
      {
      return;
      }
    int current = mood;
    int unused = 0;
    int lead = 20;
    for (int seatIdx = 0; seatIdx < game.seatCount; seatIdx++)
      {
      CardPlayer other;
      if ((other = game.seats[seatIdx]).lastCode != 2 && seatIdx != seat)
        {
        lead -= 15;
        int total;
        if ((total = chips + other.chips) > 0)
          {
          lead += 40 * (chips - other.chips) / total;
          }
        }
      }
    int sign = 1;
    if (lead < 0)
      {
      sign = -1;
      }
    int target;
    adjustMood((target = current + (sign * lead * lead >> 4)) + lead * 3, 950 - game.stage * 35);
    }

  /**
   * Counts live seats holding more than 9/8 of this seat's chips, a test this seat itself never
   * passes while it has chips: with 80 chips the bar is 90. No such seat lifts mood by 40 plus a
   * sixteenth of mood, more with over three players; each such seat lowers it by 25 on top of a
   * base of 40. An empty stack returns early with maxBid already at 2000.
   */
  private void planWaitTurn()
    {
    maxBid = 2000;
    int count = 0;
    if (chips == 0)
      {
      return;
      }
    for (int seatIdx = 0; seatIdx < game.seatCount; seatIdx++)
      {
      if (game.seats[seatIdx].lastCode != 2 && game.seats[seatIdx].chips > 9 * chips >> 3)
        {
        count++;
        }
      }
    int current = mood;
    int target;
    if (count == 0)
      {
      target = current + (40 + (mood >> 4));
      if (game.activeCount > 3 && mood > 333)
        {
        target += 50;
        }
      }
    else
      {
      target = current - (count * 25 + 40);
      smoothMid(2, false);
      }
    // A target over 950 keeps only half the excess, so 1010 becomes 980.
    if (target > 950)
      {
      target = 950 + (target - 950 >> 1);
      }
    adjustMood(target, 500 + game.stage * 120);
    }

  /**
   * Scores held ranks 10 to 13, index 13 counting aces, against how many of each rank the game
   * still counts: one rank-12 card with a game count of 1 adds 30 + 74 + 15 - 28 * 2 = 63 after
   * the opening cut of 70.
   */
  private void planRisky()
    {
    int current = mood;
    game.holdCards(hand);
    bindGame(hand, game);
    current = current - 70;
    for (int i = 10; i <= 13; i++)
      {
      if (rankCount[i] > 0)
        {
        current = current + (30 + (i - 10) * 37 + rankCount[i] * 15) - 28 * (4 - game.rankCounts[i] - rankCount[i]);
        }
      }
    clearGame();
    game.releaseCards(hand);
    adjustMood(current, 950 - (game.stage - 2) * 60);
    }

  /**
   * A random push whose size shrinks as hands and wins pile up: with fresh counters step is 275,
   * and nothing happens once handsPlayed + handsWon - showdownsLost reaches 50. nudge 0 pushes up,
   * 1 pushes down a quarter harder, 2 picks a direction at random; the step shrinks to a quarter
   * or an eighth as mood rises, and a result above 940 is capped at 1000 and lowered by up to
   * twice the original step.
   */
  private void planNudge(int nudge)
    {
    int step;
    if ((step = 275 * (50 - handsPlayed - handsWon + showdownsLost) / 50) > 0)
      {
      int cap = step * 2;
      int direction = 1;
      if (nudge == 1)
        {
        direction = -1;
        step = step * 5 >> 2;
        }
      if (nudge == 2 && randomBelow(100) > 50)
        {
        direction = -1;
        }
      int current;
      if ((current = mood) < 0)
        {
        current = 0;
        }
      // A low mood on stage 2 is first raised by a small random amount.
      if (current < 433)
        {
        if (game.stage == 2)
          {
          current += randomBelow((step >> 2) + 20);
          }
        }
      else if (current < 808)
        {
        step >>= 2;
        }
      else if (current < 950)
        {
        step >>= 3;
        }
      int target;
      if ((target = current + direction * (randomBelow(step + 1) + (step >> 1))) > 940)
        {
        if (target > 1000)
          {
          target = 1000;
          }
        target -= randomBelow(cap);
        }
      adjustMood(target, 950);
      }
    }

  /**
   * Adds bonuses for a three-card straight or flush start and for rank groups, each growing with
   * the group's own count [2] and extra count [1], then compares them plus a pot figure with 1000
   * + 50 per stage.
   */
  private void planPairs()
    {
    int unused = 0;
    int pairBonus = 0;
    game.holdCards(hand);
    bindGame(hand, game);
    if (ownStats[0] < 5 && findStraight(3, -1, outHand))
      {
      pairBonus = 0 + 19 * (1 + 6 * outHand[2] + 8 * outHand[1]);
      }
    if (ownStats[0] < 6 && findFlush(3, outHand))
      {
      pairBonus = pairBonus + 25 * (1 + 6 * outHand[2] + 8 * outHand[1]);
      }
    if (ownStats[0] < 8 && findRankGroup(0, 1, 2, 0, 13, outHand))
      {
      int runBonus = 18 * (1 + 6 * outHand[2] + 7 * outHand[1]);
      if (handTop(outHand[0]) == 8)
        {
        if (ownStats[0] < 4)
          {
          runBonus = runBonus * 70 >> 5;
          }
        }
      else if (handTop(outHand[0]) == 4 && ownStats[0] <= 2)
        {
        runBonus = runBonus * 30 >> 5;
        }
      pairBonus = pairBonus + runBonus;
      if (findTwoGroups(2, 2, 2, 2, 3, 0, 13, true, outHand))
        {
        int comboBonus;
        if (outHand[0] >= encodeHand(7, 0, 0))
          {
          comboBonus = 10 * (1 + 6 * outHand[2] + 10 * outHand[1]);
          }
        else
          {
          comboBonus = 24 * (1 + 6 * outHand[2] + 6 * outHand[1]);
          }
        if (ownStats[0] <= 2)
          {
          comboBonus = comboBonus * 40 >> 5;
          }
        pairBonus = pairBonus + comboBonus;
        }
      }
    // Division applies only to the second term: pot 100, three players, stage 3, bet 10 and
    // currentBet 10 give 25 * (100 + 90 / 50) = 2525, and with no bonus delta = (2525 - 1150) >> 2
    // = 343.
    int handValue = 25 * (game.pot + game.activeCount * (6 - game.stage) * game.bet / (game.currentBet + (7 - game.stage) * game.bet));
    int delta = handValue + pairBonus - (1000 + game.stage * 50) >> 2;
    int spare = 0;
    int rate;
    // Upward pulls get slower and downward ones faster as more players stay in.
    if (delta > 0)
      {
      rate = 80 - (game.activeCount - 1) * 12;
      }
    else
      {
      rate = 80 + (game.activeCount - 1) * 25;
      }
    int target;
    if ((target = delta + mood) > 950 && mood < 950)
      {
      target = target + mood >> 1;
      }
    adjustMood(target, rate);
    // A low pot figure halves maxBid; a high one raises it by 200.
    if (handValue < 200)
      {
      maxBid = maxBid >> 1;
      }
    else
      {
      maxBid = maxBid + 200;
      }
    clearGame();
    game.releaseCards(hand);
    // shouldHold runs after the cards are released and can follow the result with a strong pull
    // toward 250.
    if (shouldHold())
      {
      adjustMood(250, 900);
      }
    }

  /**
   * Random walk: the spread starts at 100 and doubles while randomBelow(100) stays under 20, up to
   * 1600, and mood aims at itself plus the difference of two draws within it, at a random rate of
   * 500 to 999.
   */
  private void planDouble()
    {
    int current = mood;
    int ceiling = 500 + randomBelow(500);
    int before = mood;
    int spread;
    for (spread = 100; randomBelow(100) < 20 && spread < 1000; spread *= 2)
      ;
    adjustMood(current + (randomBelow(spread) - randomBelow(spread)), ceiling);
    // A walk that takes mood from above 333 to below it is partly undone by a blend toward
    // 303..1000.
    if (before > 333 && mood < 333)
      {
      blendMood(303, 1000, 950);
      }
    // With fewer than 10 bets of chips and the leader ahead, mood is pulled hard toward 0.
    if (shouldHold() && chips < game.bet * 10)
      {
      adjustMood(0, 750);
      }
    }

  /**
   * Folds a mood above 1000 back by halving its excess over 980 until it fits, then, above
   * ceiling, aims at 1000 minus rate / 8 times the gap to 1000. Mood 950, ceiling 900 and rate 32
   * give 1000 - 200 = 800, which is under the ceiling and becomes 900 + ((800 - 900) >> 3) = 887;
   * that clears floor 808, and mood moves there at rate 990.
   */
  private void clampMood(int ceiling, int floor, int rate)
    {
    while (mood > 1000)
      {
      mood = 980 + (mood - 980 >> 1);
      }
    if (mood > ceiling)
      {
      int gap;
      int goal;
      if ((goal = 1000 - ((gap = 1000 - mood) * rate >> 3)) < ceiling)
        {
        int slack;
        goal = (slack = goal - ceiling >> 3) + ceiling;
        }
      if (goal < floor)
        {
        goal = floor;
        }
      adjustMood(goal, 990);
      }
    }

  /**
   * Rebuilds bonus from a sixteenth of its old value plus 120 and 20 per stage past 2, then takes
   * off a quarter of the estimate of each live opponent above 50 that sits earlier in position,
   * adds 150 for an earlier one below 0, and takes off an eighth of the estimate for every other
   * live opponent.
   */
  private void scoreThreats()
    {
    bonus >>= 4;
    bonus += 120 + (game.stage - 2) * 20;
    for (int seatIdx = 0; seatIdx < game.seatCount; seatIdx++)
      {
      if (seatIdx != seat && game.seats[seatIdx].lastCode != 2)
        {
        if (moodArray[seatIdx] > 50 && game.seats[seatIdx].position < position)
          {
          bonus = bonus - (moodArray[seatIdx] >> 2);
          }
        else if (moodArray[seatIdx] < 0 && game.seats[seatIdx].position < position)
          {
          bonus = bonus + 150;
          }
        else
          {
          bonus = bonus - (moodArray[seatIdx] >> 3);
          }
        }
      }
    }

  /**
   * Compares this seat's place among mode-3 scores with strengthTable's expected place: worse
   * pulls mood low, equal aims near 629, and better aims at 850 plus 75 per place. bias favours
   * early positions: three players, position 1, stage 0 give 50 * 2 * 1 / 2 = 50.
   */
  private void planSafeBid()
    {
    mode = 3;
    refreshOpponents();
    int rank = rankPosition(seat);
    int stage = game.stage - 2;
    int tier = game.activeCount - 2;
    int gap = strengthTable[tier][stage] - rank;
    int bias = 50 * (stage + 2) * (tier + 1 - position) / (tier + 1);
    // A light pull toward 666 comes before the branch.
    adjustMood(666, 70);
    int target;
    int rate;
    if (gap < 0)
      {
      target = 50 + bias;
      if (stage == 0)
        {
        target += 100;
        }
      rate = 100 + bidTable[tier][stage] + (bonus >> 2);
      }
    else if (gap == 0)
      {
      target = 629 + bias;
      rate = 300 + bidTable[tier][stage];
      }
    else
      {
      target = 850 + gap * 75;
      rate = 750 + (bidTable[tier][stage] >> 1) + bias;
      if (bonus != 0)
        {
        rate += bonus * 3;
        target += bonus;
        }
      }
    adjustMood(target, rate);
    }

  /**
   * Same scheme as planSafeBid with mode 4, levelTable and costTable. It first pulls mood toward
   * 499 plus up to 100 for early positions, and the last stage index adds 250 behind and 400
   * level, with index 3 adding 200 level.
   */
  private void planCarefulBid()
    {
    mode = 4;
    refreshOpponents();
    int rank = rankPosition(seat);
    int stage = game.stage - 2;
    int tier = game.activeCount - 2;
    int gap = levelTable[tier][stage] - rank;
    adjustMood(499 + 100 * (tier + 1 - position) / (tier + 1), 570);
    int target;
    int rate;
    if (gap < 0)
      {
      target = 250 - position * 70 + (bonus >> 2);
      rate = 100 + costTable[tier][stage] - (bonus >> 3);
      if (stage == 4)
        {
        target += 250;
        }
      }
    else if (gap == 0)
      {
      target = 808 - position * 70 + bonus;
      rate = 350 + costTable[tier][stage] + bonus * 3;
      if (stage == 4)
        {
        target += 400;
        }
      if (stage == 3)
        {
        target += 200;
        }
      }
    else
      {
      target = 1080 - position * 90;
      rate = 650 + (costTable[tier][stage] >> 1) + gap * 90 + bonus * 2;
      }
    adjustMood(target, rate);
    }

  /**
   * Mode 0 against tallyTable. Behind the expected place, the target falls 80 per missing place,
   * with a lift for position 1 when the player tier is below the stage index; otherwise it rises
   * with the gap, hand kind and ranks, and position 1 moves its rate halfway to 1000.
   */
  private void planAggressiveBid()
    {
    mode = 0;
    refreshOpponents();
    int rank = rankPosition(seat);
    int stage = game.stage - 2;
    int tier = game.activeCount - 2;
    int gap = tallyTable[tier][stage] - rank;
    int bias = 40 * (stage + 1) * (tier + 1 - position) / (tier + 1);
    int target;
    int rate;
    if (gap < 0)
      {
      target = 250 + bias + gap * 80;
      if (position == 1 && tier < stage)
        {
        target += (5 - stage) * 80;
        }
      rate = 470 + valueTable[tier][stage] - bonus;
      }
    else
      {
      int base;
      target = (base = 600 + gap * 80 + bias) + (ownStats[0] - 2) * 100;
      int value;
      int total;
      // Two players on stage index 0 with bonus 0 and ownStats {2, 8, 4} give rate 300 + 100 + 100
      // + 100 = 600, or 800 in position 1.
      rate = (total = (value = 300 + valueTable[tier][stage] + (3 * bonus >> 1)) + (ownStats[1] - 6) * 50) + ownStats[2] * 25;
      if (position == 1)
        {
        rate = rate + 1000 >> 1;
        smoothMid(2, true);
        }
      }
    adjustMood(target, rate);
    }

  /**
   * Mode 2. In first place it blends mood toward 333..666 and then pulls it toward 1100 at a rate
   * built from rawTable, bonus, position and hand; any other place aims at 300 less 100 per place
   * over the player tier, so place 2 of two aims at 100.
   */
  private void planTimidBid()
    {
    mode = 2;
    refreshOpponents();
    int rank = rankPosition(seat);
    int stage = game.stage - 2;
    int tier = game.activeCount - 2;
    if (rank == 1)
      {
      int weight = 400 + rawTable[tier][stage] + bonus * 2;
      blendMood(333, 666, weight);
      int spare = 0;
      int lead;
      int total;
      adjustMood(1100, (total = (lead = (weight >> 2) + 180 * (tier + 1 - position) / (tier + 1)) + (ownStats[0] - 3) * 80) + ownStats[1] * 10);
      return;
      }
    adjustMood(300 - 100 * rank / (tier + 1), 500 + rawTable[tier][stage] - bonus);
    smoothMid(2, false);
    }

  /**
   * Runs one planner from callOrder per call and steps scriptStep back so runScriptStep stays on
   * this step; after all six have run, the next call resets the cycle and lets the script move on,
   * so the step takes seven calls. costB sums to 9, which is taken off penalty at that reset.
   */
  private void cycleTurns()
    {
    if (scriptIndex == callOrder.length)
      {
      scriptIndex = 0;
      for (int i = 0; i < callOrder.length; i++)
        {
        penalty -= costB[i];
        }
      }
    else
      {
      scriptStep--;
      penalty += costA[scriptIndex];
      switch (callOrder[scriptIndex])
        {
        case 0:
          planAggressiveBid();
        break;
        case 1:
          planCarefulBid();
        break;
        case 2:
          planTimidBid();
        break;
        case 3:
          planSafeBid();
        break;
        case 4:
          planAction(1);
        break;
        default:
        break;
        }
      penalty -= costA[scriptIndex];
      penalty += costB[scriptIndex];
      scriptIndex++;
      }
    }

  /**
   * Selects a mode and a weight table, then scores every seat from its position, up to three
   * hand-plan groups scaled by scaleStrength's odds, its stats and a base hand, with this seat's
   * score scaled by stage and player count. This seat's lead over the best other score and its
   * count of seats ahead choose the target of the main pull, and a closing pull follows.
   */
  private void applyProfile(int profile)
    {
    maxBid = maxBid + 100;
    switch (profile)
      {
      case 0:
        mode = 4;
        weights = tableOne;
      break;
      case 1:
        mode = 0;
        weights = tableTwo;
      break;
      case 2:
        mode = 0;
        weights = tableThree;
        smoothMid(2, true);
      break;
      case 3:
        mode = 5;
        weights = tableFour;
      break;
      case 4:
        mode = 5;
        weights = tableFive;
      break;
      case 5:
        smoothMid(2, false);
        mode = 2;
        weights = tableSix;
        maxBid = maxBid * 3 >> 2;
      break;
      case 6:
        smoothMid(2, false);
        mode = 2;
        weights = tableSeven;
        maxBid = maxBid >> 1;
      break;
      case 7:
        smoothMid(3, true);
        mode = 2;
        weights = tableEight;
      break;
      case 8:
        smoothMid(1, false);
        mode = 5;
        weights = tableNine;
      break;
      case 9:
        smoothMid(1, false);
        mode = 0;
        weights = tableTen;
      break;
      // An unknown profile returns before touching mood, though maxBid has already grown by 100.
      default:
        return;
      }
    adjustMood(weights[21], weights[22]);
    refreshOpponents();
    int rank = rankPosition(seat);
    for (int seatIdx = 0; seatIdx < game.seatCount; seatIdx++)
      {
      CardPlayer other = game.seats[seatIdx];
      int isSelf = seatIdx == seat ? 1 : 0;
      if (other.lastCode != 2)
        {
        scoreArray[seatIdx] = other.position * weights[0];
        // handPlan[3] is how many candidates were found; each scored group uses one, and leftovers
        // add weights[8] each after compression, so 10 becomes 6 + 2 = 8.
        int remaining = other.handPlan[3];
        for (int part = 0; part < 3; part++)
          {
          int rankCard;
          int count;
          int delta;
          if (part == 0)
            {
            int top = handTop(rankCard = other.handPlan[0]);
            count = other.handPlan[6];
            // The main group's step count is rankWeights for its kind minus its own count; the two
            // runner-up groups take one step each.
            delta = rankWeights[top] - other.handPlan[2];
            }
          else if (part == 1)
            {
            rankCard = other.handPlan[4];
            count = 2;
            delta = 1;
            }
          else
            {
            rankCard = other.handPlan[5];
            count = 3;
            delta = 1;
            }
          if (rankCard > 0)
            {
            remaining--;
            int top = handTop(rankCard);
            int mid = handMid(rankCard);
            int low = handLow(rankCard);
            int stageA;
            int stageB;
            int stageC;
            // Ranks weigh in as top * w1 + top² * w2 + mid * w3 + low * w4, divided by 1 +
            // weights[8] / 1000 per part index so later groups count less.
            int combined = (stageC = (stageB = (stageA = top * weights[1] + top * top * weights[2]) + mid * weights[3]) + low * weights[4]) * 1000 / (1000 + weights[8] * part);
            int scale = scaleStrength(count, delta, game.deckSize + game.burnCount);
            if (isSelf == 0)
              {
              int factor = 2;
              if (game.stage == 6)
                {
                factor = 3;
                }
              // An opponent's odds scale up with its aggression estimate, three times as much on
              // stage 6, capped at 1.0 in the 14-bit fixed point.
              if ((scale = scale * (100 + factor * weights[5] * moodArray[seatIdx] / 400) / 100) > 16384)
                {
                scale = 16384;
                }
              }
            scoreArray[seatIdx] = scoreArray[seatIdx] + (combined * scale >> 14);
            scoreArray[seatIdx] = scoreArray[seatIdx] + weights[30] * moodArray[seatIdx] / 1000;
            }
          }
        if (remaining > 0)
          {
          if (remaining > 20)
            {
            remaining = 20 + (remaining - 20 >> 1);
            }
          if (remaining > 6)
            {
            remaining = 6 + (remaining - 6 >> 1);
            }
          scoreArray[seatIdx] = scoreArray[seatIdx] + weights[8] * remaining;
          }
        int statTop = other.stats[0];
        int statMid = other.stats[1];
        int statLow = other.stats[2];
        int partA;
        int partB;
        int partC;
        int statScore = (partC = (partB = (partA = statTop * weights[1] + statTop * statTop * weights[2]) + statMid * weights[3]) + statLow * weights[4]) * weights[6] / 1000;
        if (isSelf != 0)
          {
          statScore = statScore * (1100 - weights[7]) / 1000;
          }
        scoreArray[seatIdx] = scoreArray[seatIdx] + statScore;
        }
      else
        {
        scoreArray[seatIdx] = 0;
        }
      int baseTop;
      int baseMid;
      int baseLow;
      short baseWeight;
      if (isSelf != 0)
        {
        baseTop = ownStats[0];
        baseMid = ownStats[1];
        baseLow = ownStats[2];
        baseWeight = weights[7];
        }
      else
        {
        // Opponents get a fixed base hand of kind 3 with ranks 8 and 2 instead of their own stats.
        baseTop = 3;
        baseMid = 8;
        baseLow = 2;
        baseWeight = weights[9];
        }
      int baseA;
      int baseB;
      int baseScore = (baseB = (baseA = baseTop * weights[1] + baseTop * baseTop * weights[2]) + baseMid * weights[3]) + baseLow * weights[4];
      scoreArray[seatIdx] = scoreArray[seatIdx] + baseScore * baseWeight / 1000;
      if (isSelf != 0)
        {
        int selfScale = weights[23] + (weights[24] - 200) * (game.stage - 2) + (weights[25] - 200) * (game.activeCount - 2);
        scoreArray[seatIdx] = scoreArray[seatIdx] * selfScale / 1000;
        }
      }
    // ahead counts this seat plus each other scored seat above it, so 1 means nobody is ahead.
    int ahead = 1;
    int best = 0;
    for (int s = 0; s < game.seatCount; s++)
      {
      if (scoreArray[s] > 0 && s != seat)
        {
        if (scoreArray[s] > scoreArray[seat])
          {
          ahead++;
          }
        if (scoreArray[s] > best)
          {
          best = scoreArray[s];
          }
        }
      }
    int gapScore = scoreArray[seat] - best;
    int bonusRate = weights[10] + weights[11] * (game.stage - 2);
    int target;
    // First place by card ranking with nobody ahead uses weights[12], nobody ahead alone
    // weights[13], last place weights[17], and anything else a blend of both places with
    // weights[14] to [16], [27] and [29].
    if (rank == 1 && ahead == 1)
      {
      target = weights[12] + weights[26] * gapScore / 500;
      smoothMid(2, true);
      }
    else if (ahead == 1)
      {
      smoothMid(2, true);
      target = weights[13] + weights[26] * gapScore / 750;
      }
    else if (ahead == game.activeCount)
      {
      short sx;
      target = (sx = weights[17]) + weights[28] * gapScore / 500;
      }
    else
      {
      int spreadPart;
      int rankPart;
      int gapPart;
      target = (gapPart = (rankPart = (spreadPart = weights[14] + weights[15] * (game.activeCount - ahead) / game.activeCount) + weights[16] * (game.activeCount - rank) / game.activeCount) + weights[27] * gapScore / 500) - weights[29] * (ahead * 3 + rank);
      smoothMid(1, false);
      }
    adjustMood(target, bonusRate);
    short last = weights[18];
    adjustMood(weights[19] + weights[20] * scoreArray[seat] / 500, last);
    }

  /**
   * Multiplies fixed-point fractions count / total, taking one off both each step, with 16384 as
   * 1.0: count 3, steps 2, total 40 give 16384 * 3 / 40 = 1228, then 1228 * 840 >> 14 = 62. Zero
   * steps, or a count of zero, return 16384.
   */
  private static int scaleStrength(int count, int steps, int total)
    {
    int scale = 16384;
    for (int step = 0; step < steps && count > 0; step++)
      {
      scale = scale * (16384 * count / total) >> 14;
      count--;
      total--;
      }
    return scale;
    }

  /**
   * Decays each live opponent's estimate toward 64, then adds four times a delta picked by its
   * last code; a folded opponent is clipped to at most 0. level is clamped to 0..3 and scales the
   * double and raise deltas.
   */
  private void updateOpponentMoods(int level)
    {
    if (level < 0)
      {
      level = 0;
      }
    if (level > 3)
      {
      level = 3;
      }
    for (int seatIdx = 0; seatIdx < game.seatCount; seatIdx++)
      {
      if (seatIdx != seat)
        {
        CardPlayer other;
        if ((other = game.seats[seatIdx]).lastCode == 2)
          {
          if (moodArray[seatIdx] > 0)
            {
            moodArray[seatIdx] = 0;
            }
          }
        else
          {
          if (dirty)
            {
            // After startRound marks the round, level 1 or more halves the distance to 64 and
            // level 0 maps m to (m + 192) / 4, which also settles at 64; other calls move a
            // quarter of the way.
            if (level >= 1)
              {
              moodArray[seatIdx] = moodArray[seatIdx] + 64 >> 1;
              }
            else
              {
              moodArray[seatIdx] = moodArray[seatIdx] + 192 >> 2;
              }
            }
          else
            {
            moodArray[seatIdx] = moodArray[seatIdx] * 3 + 64 >> 2;
            }
          int delta;
          if (other.lastCode == 64)
            {
            // Two doubles in nine actions at level 2 give 100 * 2 / 10 = 20, then 75 + (600 - 25)
            // * 2 = 1225, capped at 250, so the estimate gains 1000.
            if ((delta = 75 + (100 * other.doubleCount / (1 + other.actionCount) * 30 - 25) * level) > 250)
              {
              delta = 250;
              }
            }
          else if (other.lastCode == 32)
            {
            if ((delta = 60 + (30 * other.raiseCount / (1 + other.callCount + other.bringInCount + other.checkCount) * 5 - 40) * level) > 250)
              {
              delta = 250;
              }
            }
          else if (other.lastCode == 4)
            {
            delta = -50;
            }
          else if (other.lastCode != 16 && other.lastCode != 1)
            {
            if (other.lastCode == 8)
              {
              delta = 20;
              }
            else
              {
              delta = 5 + moodArray[seatIdx] >> 5;
              }
            }
          else
            {
            delta = 40;
            }
          moodArray[seatIdx] = moodArray[seatIdx] + delta * 4;
          // Past 2000 only a sixteenth of the excess is kept, with 2500 as the ceiling.
          if (moodArray[seatIdx] > 2000)
            {
            moodArray[seatIdx] = 2000 + (moodArray[seatIdx] - 2000 >> 4);
            if (moodArray[seatIdx] > 2500)
              {
              moodArray[seatIdx] = 2500;
              }
            }
          }
        }
      }
    dirty = false;
    }

  /**
   * Starts by rescaling mood onto 0..850 and raising maxBid by 200. Each live opponent above 100 +
   * 180 per stage pushes mood toward 100, or toward -100 when it sits earlier in position; each
   * one below 69 counts as passive, and a negative one pulls toward 1000. When every other active
   * player is passive the pull aims at 900 plus 100 per place from position to activeCount.
   */
  private void planDefence()
    {
    blendMood(0, 850, 400);
    maxBid = maxBid + 200;
    int rate = 500 - (game.stage - 2) * 50;
    int threatened = 0;
    for (int seatIdx = 0; seatIdx < game.seatCount; seatIdx++)
      {
      if (game.seats[seatIdx].lastCode != 2 && seatIdx != seat)
        {
        if (moodArray[seatIdx] > 100 + game.stage * 180)
          {
          int push = 100;
          if (game.seats[seatIdx].position < position)
            {
            push = -100;
            }
          adjustMood(push, rate);
          }
        else if (moodArray[seatIdx] < 69)
          {
          threatened++;
          if (moodArray[seatIdx] < 0)
            {
            adjustMood(1000, 50);
            }
          }
        }
      }
    if (threatened == game.activeCount - 1)
      {
      adjustMood(900 + (game.activeCount - position) * 100, 900);
      }
    else
      {
      adjustMood(1000, threatened * 70);
      }
    // A hand kind above this seat's stats[0] adds a pull toward 1000 that grows by 70 per kind of
    // difference.
    if (ownStats[0] > stats[0])
      {
      int goal;
      adjustMood(1000, (goal = 30 + threatened * 30 + position * 30) + (ownStats[0] - stats[0]) * 70);
      }
    }

  /**
   * Counts reasons to play up (adjustA) and to push hard (adjustB) from position, hand kind
   * against the reference seat, flush chances and straight windows. Risk 0 is the low-risk line
   * with maxBid 200, and risk above 1 is treated as 1. On stage 6 facing the leader with a worse
   * hand it only blends mood down and returns.
   */
  private void planAction(int risk)
    {
    int adjustA = 0;
    int adjustB = 0;
    if (risk > 1)
      {
      risk = 1;
      }
    if (risk == 0)
      {
      maxBid = 200;
      }
    else
      {
      maxBid = 650;
      }
    if (game.stage == 2 && risk > 0)
      {
      adjustMood(0, 180);
      }
    if (risk == 0 && game.stage > 2)
      {
      adjustMood(1000, 50);
      }
    CardPlayer other = pickReference();
    if (game.stage == 6 && game.seats[game.leaderIndex] == other)
      {
      int base = 243 + (1 - risk) * 130;
      if (ownStats[0] < other.stats[0])
        {
        blendMood(0, base, 800);
        return;
        }
      if (ownStats[0] == other.stats[0] && ownStats[1] < other.stats[1])
        {
        blendMood(0, base, 600 + risk * 200);
        return;
        }
      }
    if (position < 2 && game.stage >= 4 && risk > 0)
      {
      adjustA--;
      }
    // With three players and risk 1, every position up to 4 qualifies from stage 3 on when this
    // hand kind is not above the reference's.
    if (position <= game.activeCount + risk && game.activeCount > 2 && game.stage > 1 + risk && ownStats[0] <= other.stats[0])
      {
      adjustA--;
      if (ownStats[1] < other.stats[1] - 1)
        {
        adjustA--;
        }
      }
    if (position == 1)
      {
      adjustA++;
      }
    if (ownStats[0] > 3)
      {
      adjustA++;
      }
    if (ownStats[0] > 3 && game.stage < 6 && risk > 0)
      {
      adjustA++;
      adjustB++;
      }
    if (ownStats[0] > 6)
      {
      adjustA += 2;
      adjustB++;
      }
    if (ownStats[0] > other.stats[0])
      {
      adjustA++;
      if (game.stage == 6)
        {
        adjustB++;
        }
      }
    if (ownStats[1] > other.stats[1] && (risk == 0 || game.stage < 4))
      {
      adjustA++;
      }
    if (ownStats[0] < 5)
      {
      countRanksSuits(hand, rankCount, suitCount);
      for (int suit = 0; suit < 4; suit++)
        {
        // A suit counts when at least three of it are held, the game still counts the missing
        // cards and enough stages remain for them.
        int need = 5 - suitCount[suit];
        if (suitCount[suit] > 2 && game.suitCounts[suit] >= need && 6 - game.stage >= need)
          {
          adjustA++;
          }
        }
      // Scans five-rank windows: run counts held ranks, streakRun the unbroken tail, and a rank
      // neither held nor counted by the game ends the window early. A qualifying window resumes
      // the scan at rank + 6.
      for (int start = 1; start < 13; start++)
        {
        int run = 0;
        int streakRun = 0;
        int rank;
        for (rank = start; rank < start + 5 && rank <= 13; rank++)
          {
          if (rankCount[rank] != 0)
            {
            run++;
            streakRun++;
            }
          else
            {
            streakRun = 0;
            }
          if (rankCount[rank] == 0 && game.rankCounts[rank] == 0)
            {
            break;
            }
          }
        if (rank >= start + 5 && run > 2 && 5 - run < 7 - game.stage && streakRun < 2)
          {
          adjustA++;
          if (run > 3)
            {
            adjustA += risk;
            }
          start = rank + 5;
          }
        }
      }
    // Each reason moves target a quarter of the way to 900: risk 1 with adjustA 2 goes 500, 600,
    // 675; risk 0 halves the result.
    int target = 300 + risk * 200;
    if (adjustA > 0)
      {
      for (int step = 0; step < adjustA; step++)
        {
        target = target * 3 + 900 >> 2;
        }
      if (risk == 0)
        {
        target >>= 1;
        smoothMid(2, false);
        }
      else
        {
        smoothMid(adjustA, true);
        }
      int spanBase;
      blendMood((spanBase = 283 + risk * 50 - (game.stage - 2) * 15) - game.activeCount * (25 - risk * 10), 1000, target);
      }
    if (adjustA < 0)
      {
      if (risk > 0)
        {
        target = 900;
        }
      blendMood(0, 808, target);
      smoothMid(3, false);
      }
    if (adjustB > 0)
      {
      adjustMood(1000, 200 + adjustB * 30 * (risk * 2 + 1));
      }
    }

  /**
   * Returns the game's leader, or, when this seat leads, the first seat in position 2, staying on
   * this seat if there is none.
   */
  private CardPlayer pickReference()
    {
    CardPlayer ref;
    if ((ref = game.seats[game.leaderIndex]) == this)
      {
      int i;
      for (i = 0; i < game.seatCount && game.seats[i].position != 2; i++)
        ;
      if (i < game.seatCount)
        {
        ref = game.seats[i];
        }
      }
    return ref;
    }

  /**
   * Adjusts mood for a passive line: a blend picked by the style flags, a pull by hand kind in
   * position 1, a lift from two-card straight or flush draws through capMood, and a final branch
   * comparing hand kind with the reference seat.
   */
  private void playCautious()
    {
    if (lastStage == game.stage)
      {
      repeatCount++;
      }
    else
      {
      repeatCount = 0;
      lastStage = game.stage;
      }
    if ((styleFlags & 1) != 0)
      {
      blendMood(0, 850, 400);
      }
    else if ((styleFlags & 2) != 0)
      {
      blendMood(100, 1000, 400);
      }
    else
      {
      adjustMood(499, 100);
      }
    int stageBonus = game.stage * 30;
    CardPlayer other = pickReference();
    if (position == 1)
      {
      int handKind;
      if ((handKind = ownStats[0]) < 2)
        {
        adjustMood(353, 300 + game.activeCount * 50 + stageBonus);
        penalty += 5;
        smoothMid(3, false);
        }
      else
        {
        adjustMood(1000, 600 + handKind * 20 - game.activeCount * 20);
        penalty += 5;
        smoothMid(3, true);
        }
      }
    game.holdCards(hand);
    bindGame(hand, game);
    int drawOuts = 0;
    int drawSize = 0;
    // drawSize is the longer draw; a longer flush keeps half the straight's outs, and a shorter
    // one adds half its own.
    if (findStraight(2, -1, outHand))
      {
      drawOuts = outHand[1];
      drawSize = outHand[2];
      }
    if (findFlush(2, outHand))
      {
      if (outHand[2] > drawSize)
        {
        int half;
        drawOuts = (half = drawOuts / 2) + outHand[1];
        drawSize = outHand[2];
        }
      else
        {
        drawOuts += outHand[1] / 2;
        }
      }
    clearGame();
    game.releaseCards(hand);
    // Three- or four-card draws with outs aim at 499 or 749 through capMood; late position lowers
    // the rate at random and sets aggression.
    if (drawSize >= 3 && drawSize < 5 && drawOuts > 0)
      {
      int limit = 600;
      if (position > 2)
        {
        limit = 600 - randomBelow(position * 50);
        aggression = true;
        }
      int spare = 0;
      int lift = 499 + (drawSize - 3) * 250;
      if (drawSize == 3 && game.stage == 2)
        {
        limit += 100;
        if (randomBelow(1000) > 500)
          {
          lift += 200;
          }
        aggression = true;
        }
      if (drawOuts > 7)
        {
        limit = limit + (70 + (drawOuts - 7) * 40);
        }
      if (drawOuts < 5 && drawSize < 4)
        {
        limit = limit >> 1;
        }
      capMood(lift, limit);
      }
    else if (drawSize == 2 && game.stage < 4 && drawOuts > 0)
      {
      capMood(333, 500);
      }
    else
      {
      drawSize = 0;
      }
    int spreadDelta;
    // spreadDelta compares hand kinds: two or more ahead with at least kind 4 aims at 808 plus 35
    // per extra kind and the stage bonus, one ahead at 766 moved by the rank gap, and even with no
    // worse rank near 449.
    if ((spreadDelta = ownStats[0] - other.stats[0]) > 1 && ownStats[0] > 3)
      {
      int target = 808 + ((spreadDelta - 1) * 35 + stageBonus);
      if (game.activeCount < 4)
        {
        target += 50;
        }
      smoothMid(2, true);
      capMood(target, 750);
      }
    else if (spreadDelta >= 1)
      {
      int rate = 600 + stageBonus;
      int target = 766 + (spreadDelta - 1) * 50;
      int gapRank;
      if ((gapRank = ownStats[1] - other.stats[1]) < -3)
        {
        gapRank = -3;
        }
      adjustMood(target + 15 * gapRank * (10 - game.stage), rate);
      }
    else if (spreadDelta == 0 && ownStats[1] >= other.stats[1])
      {
      int rate = 600 + stageBonus;
      int target = 449;
      if (ownStats[1] - other.stats[1] > 5)
        {
        target += 100;
        }
      if (game.activeCount > 3)
        {
        target -= 100;
        }
      if (game.activeCount > 5)
        {
        target -= 100;
        }
      if (position > 2)
        {
        target -= 50;
        }
      adjustMood(target, rate);
      }
    else if (game.stage >= 5 && spreadDelta <= 0 && drawSize < 4 && compareHands(other.stats, ownStats) == 1)
      {
      adjustMood(0, 600);
      }
    else if (game.stage == 2)
      {
      // The random range is 300 >> (repeatCount + 1), so it starts below 150 and halves on each
      // repeated call in one stage.
      int jitter = randomBelow(300 >> repeatCount + 1);
      int rate = 800;
      if (ownStats[2] > other.stats[2])
        {
        rate = 500;
        }
      if (game.activeCount < 4)
        {
        jitter += 100;
        }
      if (position > 3)
        {
        jitter -= 100;
        }
      if (ownStats[1] > 8)
        {
        jitter += 100;
        smoothMid(2, true);
        }
      if (ownStats[1] > 11)
        {
        jitter += 100;
        }
      adjustMood(jitter, rate);
      }
    else if (drawSize < 4)
      {
      int target = 150;
      if (game.activeCount > 3)
        {
        target -= 50;
        }
      if (game.activeCount > 5)
        {
        target -= 50;
        }
      if (position > 2)
        {
        target -= 50;
        }
      int rate;
      adjustMood(target, (rate = 400 + stageBonus * 2 - spreadDelta * 150) - (ownStats[1] - other.stats[1]) * 10);
      }
    else
      {
      adjustMood(500, 500);
      }
    }

  /**
   * Builds a limit and weight for one closing pull: draws found by findStraight and findFlush,
   * hand kind against gapMin and gapMax, ranks, position and stage each move them. A weak result
   * below 450 to 599 gets an extra push down, and a leader ahead on stage 5 or 6 pulls mood toward
   * 0.
   */
  private void playBold()
    {
    blendMood(0, 850, 800);
    adjustMood(499, 50);
    smoothMid(1, false);
    int handKind = ownStats[0];
    int drawKind = 0;
    int weight = 300 + (8 - game.activeCount) * 25;
    int limit = 166;
    int high = 0;
    if (handKind < 6)
      {
      game.holdCards(hand);
      bindGame(hand, game);
      if (findStraight(2, -1, outHand))
        {
        high = outHand[2];
        drawKind = 5;
        }
      if (findFlush(2, outHand))
        {
        if (outHand[2] > high)
          {
          high = outHand[2];
          }
        if (drawKind != 0)
          {
          weight += 100;
          }
        if (findStraight(2, flushSuit, outHand))
          {
          drawKind = 9;
          }
        else
          {
          drawKind = 6;
          }
        }
      clearGame();
      game.releaseCards(hand);
      }
    int spanA = 0;
    int spanB = ownStats[1];
    int gapMin = 2;
    int gapMax = 4;
    if (game.stage >= 4)
      {
      gapMin = 3;
      }
    if (game.stage > 4)
      {
      gapMax = 5;
      }
    int spareA = 0;
    // A draw with at most four cards: a four-card draw aims at 666, while on later stages a
    // shorter draw with no pair pulls mood toward 0 and halves the weight.
    if (drawKind > 0 && high <= 4)
      {
      if (high == 4)
        {
        limit = 666;
        spanA = 283;
        }
      else if (game.stage > 2 && high < 3 && handKind < 2)
        {
        adjustMood(0, 600);
        weight = weight >> 1;
        }
      else
        {
        limit = 549;
        weight = 600 + weight >> 1;
        spanA = 50;
        }
      weight -= (game.activeCount - 1) * 40;
      if (handKind > 1)
        {
        limit = limit + 50;
        weight = weight + 50;
        }
      }
    int floorLimit;
    if ((floorLimit = limit - 166 >> 2) < 0)
      {
      floorLimit = 0;
      }
    // gapMin and gapMax rise with the stage: a kind at or above gapMax aims above 1000 with span
    // 383, one at or above gapMin near 955.
    if (handKind >= gapMax)
      {
      limit = 1000 + floorLimit;
      if (position == 1)
        {
        limit += 100;
        }
      weight = (weight + 600 + spanB * 10 + (handKind - gapMax) * 50) >> 1;
      spanA = 383;
      smoothMid(2, true);
      }
    else if (handKind >= gapMin)
      {
      limit = 955 + floorLimit;
      weight = (weight + 450 + spanB * spanB + (handKind - gapMin) * 25) >> 1;
      spanA = 283;
      }
    else if (handKind == gapMin - 1 && spanB > 8)
      {
      limit = (549 + limit + floorLimit) >> 1;
      weight = weight + 800 >> 1;
      spanA = 283;
      }
    if (spanA == 0 && game.stage < 4 && spanB > 10 && position >= 2)
      {
      weight = weight + (50 + (game.rankCounts[spanB] * 10 + (spanB - 10) * 30));
      limit = 499;
      }
    if (handKind > 6)
      {
      weight += 100;
      limit += 250;
      }
    if (position == game.activeCount && game.activeCount > 2 && ownStats[0] < stats[0] + 1 && drawKind == 0)
      {
      weight >>= 1;
      limit -= 100;
      }
    if (position == 1)
      {
      limit = limit + 50 + game.stage * 10;
      smoothMid(4, false);
      }
    else if (position > 2)
      {
      limit -= 50;
      }
    if (game.stage == 2 && handKind == 4 && randomBelow(1000) > 600)
      {
      limit = 1000 + spanB * 10;
      weight = 900 + weight >> 1;
      }
    if (spanA > 0)
      {
      blendMood(spanA, 1000, weight);
      }
    else
      {
      blendMood(0, 716, 500);
      }
    adjustMood(limit, weight);
    // A mood still below a random 450 to 599 with a limit under 666 is pushed down: toward -300 on
    // stage 2, -150 on stage 4, else 200 lower.
    if (mood < 450 + randomBelow(150) && limit < 666)
      {
      int target;
      if (game.stage == 2)
        {
        target = -300;
        }
      else if (game.stage == 4)
        {
        target = -150;
        }
      else
        {
        target = mood - 200;
        }
      adjustMood(target, 150);
      }
    if (game.stage >= 5 && compareHands(game.seats[game.leaderIndex].stats, ownStats) == 1)
      {
      adjustMood(0, 400 + (game.stage - 5) * 100);
      }
    maxBid = maxBid >> 1;
    }

  /**
   * Runs the planner for stage index 0 to 4 with the cards held; maxBid ends as 200, 650 or 900.
   */
  private void playByStreet()
    {
    game.holdCards(hand);
    maxBid = 900;
    switch (game.stage - 2)
      {
      case 0:
        planThirdStreet();
        maxBid = 200;
      break;
      case 1:
        planFourthStreet();
        maxBid = 650;
      break;
      case 2:
        planFifthStreet();
      break;
      case 3:
        planSixthStreet();
      break;
      case 4:
        planSeventhStreet();
      break;
      default:
      break;
      }
    game.releaseCards(hand);
    }

  /**
   * Builds the table read the street planners use: own high card and kicker, whether the made hand
   * is hidden, the best own straight or flush draw, and per-opponent counts of higher cards,
   * draws, stack sizes and aggression. It also sets opponent, so it runs before playByStreet in
   * every script that uses both.
   */
  private void analyzeTable()
    {
    game.holdCards(hand);
    if (candidateA == null)
      {
      candidateA = new int[7];
      candidateC = new int[7];
      candidateB = new int[7];
      candidateB = new int[7];
      bestCandidate = new int[7];
      }
    int pairRank = ownStats[1];
    opponent = pickReference();
    bindGame(hand, game);
    fallbackHand(candidateA);
    highCardRank = handMid(candidateA[0]);
    clearGame();
    // Removing the made-hand ranks and scoring what is left gives the kicker rank.
    copyHand(hand, tmpHand);
    removeRanks(tmpHand, ownStats[0], ownStats[1], ownStats[2]);
    bindGame(tmpHand, game);
    fallbackHand(candidateA);
    kickerRank = handMid(candidateA[0]);
    handConcealed = true;
    for (int slot = 0; slot <= game.stage; slot++)
      {
      if (tmpHand[slot] <= -1 && (slot > 1 || slot == 6))
        {
        handConcealed = false;
        }
      }
    clearGame();
    bindGame(hand, game);
    clearArray(bestCandidate);
    int cap;
    if ((cap = game.stage + 1) > 5)
      {
      cap = 5;
      }
    // A flush draw is preferred; when it is shorter than stage + 1, capped at 5, a longer
    // three-card straight replaces it, and a straight draw on flushSuit replaces both.
    flushSuit = -1;
    if (!findFlush(2, bestCandidate))
      {
      findStraight(2, -1, bestCandidate);
      }
    else if (bestCandidate[2] < cap)
      {
      findStraight(3, -1, outHand);
      if (outHand[2] > bestCandidate[2])
        {
        for (int i = 0; i < outHand.length; i++)
          {
          bestCandidate[i] = outHand[i];
          }
        }
      }
    if (flushSuit >= 0 && findStraight(3, flushSuit, outHand))
      {
      for (int i = 0; i < outHand.length; i++)
        {
        bestCandidate[i] = outHand[i];
        }
      }
    if (findRankGroup(0, 2, 2, 0, 13, candidateB))
      {
      findTwoGroups(2, 2, 2, 2, 3, 0, 13, true, candidateA);
      }
    clearGame();
    winningCount = 0;
    higherCount = 0;
    avgAggression = 0;
    opponentsBelowKicker = 0;
    opponentsBefore = 0;
    drawingOpponents = 0;
    bestSeen = 0;
    maxCount = 0;
    stackEdge = 0;
    int opponents = 0;
    for (int idx = 0; idx < game.seatCount; idx++)
      {
      CardPlayer other;
      if (idx != seat && (other = game.seats[idx]).lastCode != 2)
        {
        opponents++;
        game.copyUpCards(tmpHand, idx);
        bindGame(tmpHand, game);
        // opponentsBefore counts seats acting before this one in seat order starting from
        // firstToAct, wrapping round the table.
        if (game.firstToAct < seat && idx < seat)
          {
          opponentsBefore++;
          }
        if (game.firstToAct > seat && (idx <= seat || idx >= game.firstToAct))
          {
          opponentsBefore++;
          }
        int rawScore;
        // 11 per raise, 3 per double, less 4 per fold, times 10 over hands + 1, cut to a fifth
        // under 10 hands: 3 raises and 2 folds in 9 hands give 250 / 10 = 25, then 5.
        int aggressionScore = (rawScore = other.raiseCount * 11 + other.doubleCount * 3 - other.foldCount * 4) * 10 / (other.handsPlayed + 1);
        if (other.handsPlayed < 10)
          {
          aggressionScore /= 5;
          }
        avgAggression += aggressionScore;
        fallbackHand(candidateC);
        int otherTop = handMid(candidateC[0]);
        if (other.lastCode != 0)
          {
          if (other.stats[1] >= pairRank)
            {
            higherCount++;
            }
          if (otherTop >= pairRank)
            {
            winningCount++;
            }
          }
        if (kickerRank > otherTop)
          {
          opponentsBelowKicker++;
          }
        int depth;
        if ((depth = game.stage - 1) > 3)
          {
          depth = 3;
          }
        findStraight(depth, -1, outHand);
        if (findFlush(depth, candidateC) || outHand[2] > 0)
          {
          if (outHand[2] > candidateC[2])
            {
            for (int i = 0; i < outHand.length; i++)
              {
              candidateC[i] = outHand[i];
              }
            }
          drawingOpponents++;
          int runTop;
          if ((runTop = handMid(candidateC[0])) > bestSeen)
            {
            bestSeen = runTop;
            }
          if (candidateC[2] > maxCount)
            {
            maxCount = candidateC[2];
            }
          }
        // stackEdge counts opponents under 3/16 of this stack and subtracts those above 5/4 of it.
        if (other.chips < 3 * chips >> 4)
          {
          stackEdge++;
          }
        else if (other.chips > 5 * chips >> 2)
          {
          stackEdge--;
          }
        clearGame();
        }
      }
    avgAggression /= opponents;
    overcardCount = 0;
    // overcardCount counts own cards up to the current stage that no live opponent's slots 2 to 5
    // match or beat.
    for (int slot = 0; slot <= game.stage; slot++)
      {
      int rank = rankValue(hand[slot]);
      int beaten = 0;
      for (int idx = 0; idx < game.seatCount; idx++)
        {
        CardPlayer other = game.seats[idx];
        game.copyUpCards(tmpHand, idx);
        if (idx != seat && other.lastCode != 2)
          {
          for (int card = 2; card < 6; card++)
            {
            if (rankValue(tmpHand[card]) >= rank)
              {
              beaten++;
              }
            }
          }
        }
      if (beaten == 0)
        {
        overcardCount++;
        }
      }
    game.releaseCards(hand);
    }

  /**
   * Sets a target for stage index 0 by what the hand holds: three of a kind, a high pair, a lower
   * pair, or a three-card straight flush, flush or straight start. Everything else, and weak
   * draws, go through a fallback built from high card, overcards, position and stack edge and
   * blended with any earlier target.
   */
  private void planThirdStreet()
    {
    int target = 150;
    int rate = 800;
    int fallback = 0;
    bindGame(hand, game);
    if (ownStats[0] == 4)
      {
      rate = 850;
      if (game.currentBet > game.bet)
        {
        target = 1000;
        }
      else if (ownStats[1] >= 9)
        {
        target = 499;
        }
      else
        {
        target = 686 + (tempo >> 3);
        }
      if (avgAggression < -10)
        {
        target -= 100;
        }
      if (avgAggression > 10)
        {
        target += 150;
        }
      }
    else if (ownStats[0] == 2 && ownStats[1] >= 9)
      {
      rate = 750;
      if (winningCount == 0)
        {
        target = 1000;
        }
      else
        {
        // Two opponents with a matching or higher top card give 808 - 160 - 100 = 548.
        target = 808 - 80 * winningCount - 100;
        if (game.unit > 4)
          {
          target = target + 808 >> 1;
          }
        }
      if (bestCandidate[0] > 0)
        {
        target += 70;
        }
      if (tempo > 0)
        {
        target = target + 1000 >> 1;
        }
      }
    else if (ownStats[0] == 2)
      {
      rate = 850;
      int base;
      int withTop;
      int withPlayers;
      // Pair of 5s, kicker 10, three players and one opponent below the kicker give 283 + 100 +
      // 100 - 60 + 80 = 503.
      target = (withPlayers = (withTop = (base = 283 + ownStats[1] * 20) + kickerRank * kickerRank) - game.activeCount * 20) + opponentsBelowKicker * 80;
      if (handConcealed)
        {
        target += 80 + randomBelow(60 + (tempo >> 2));
        }
      else if (opponentsBelowKicker < game.activeCount - 3 && kickerRank < 11)
        {
        target -= 90;
        }
      int kicker;
      if ((kicker = candidateB[1]) == 0 && bestCandidate[0] == 0 && position != 1)
        {
        target -= 250;
        }
      else if (candidateB[0] < encodeHand(8, 0, 0))
        {
        target -= 160;
        }
      if (game.unit > 9 && randomBelow(100) > 80)
        {
        int boost = 200 + opponentsBelowKicker * 200;
        if (target + boost > 666)
          {
          target += boost;
          }
        }
      if (bestCandidate[0] > 0 && bestCandidate[2] >= 2)
        {
        if (randomBelow(100) > 50)
          {
          target += 450;
          }
        else
          {
          target += 100;
          }
        }
      }
    else if (bestCandidate[0] >= encodeHand(9, 0, 0) && bestCandidate[2] == 3)
      {
      int base = 499;
      if (opponentsBelowKicker < 2)
        {
        base = 299;
        }
      int withRank;
      target = (withRank = base + highCardRank * 15) + overcardCount * 50;
      }
    else if (bestCandidate[0] >= encodeHand(6, 0, 0) && bestCandidate[2] == 3)
      {
      rate = 850;
      int outs;
      if ((outs = bestCandidate[6]) < 7 && overcardCount == 0)
        {
        target = 90 + outs * 40 + highCardRank * highCardRank;
        fallback = 1;
        }
      else if (outs >= 10 && highCardRank > 7 && game.currentBet <= game.bet * 2)
        {
        target = 419 + highCardRank * 20 + overcardCount * 80;
        }
      else
        {
        target = 253 + highCardRank * 10 + overcardCount * 50 - opponentsBefore * 20;
        if (game.currentBet >= game.bet * 2 && overcardCount == 0)
          {
          target -= 150;
          }
        else if (rankValue(hand[2]) == highCardRank && game.currentBet < game.bet * 2 && randomBelow(100) < 50)
          {
          target += 333;
          aggression = true;
          }
        }
      }
    else if (bestCandidate[0] >= encodeHand(5, 0, 0) && bestCandidate[2] == 3)
      {
      int outs = bestCandidate[6];
      if (highCardRank < 8)
        {
        target = 100 + outs * outs * 2;
        fallback = 1;
        }
      else
        {
        rate = 880;
        target = 233 + highCardRank * highCardRank + overcardCount * 50 - opponentsBefore * 30;
        if (outs >= 9)
          {
          target += 110;
          }
        else if (outs < 5)
          {
          target = 0;
          }
        else if (outs < 7)
          {
          target -= 70;
          }
        if (game.currentBet >= game.bet * 2 && overcardCount < 2)
          {
          target -= 160 - opponentsBefore * 25;
          }
        int run;
        if ((run = longestRun()) < 3)
          {
          if (outs < 6)
            {
            target = 0;
            }
          else
            {
            target -= 70;
            }
          }
        if (highCardRank > 14 - run)
          {
          if (overcardCount == 0)
            {
            target = 0;
            }
          else
            {
            target -= 90;
            }
          }
        if (target < 393)
          {
          fallback = 1;
          }
        }
      }
    else
      {
      fallback = 1;
      }
    // The fallback blends its estimate with the earlier target, leaning 7/8 toward the earlier
    // value when the estimate is lower and 13/16 toward the estimate when it is higher.
    if (fallback != 0)
      {
      int previous = target;
      rate = 920;
      int base;
      int withSolo;
      int withPlayers;
      int estimate = (withPlayers = (withSolo = (base = 155 + highCardRank * (highCardRank - 4) + ownStats[2] * 7) + overcardCount * 55) - game.activeCount * 11) + stackEdge * 7;
      if (position == 1)
        {
        estimate += 30;
        }
      int rank2 = rankValue(hand[2]);
      if (ownStats[3] == rank2)
        {
        estimate += 40;
        }
      else if (ownStats[1] == rank2)
        {
        estimate -= 70;
        }
      if (game.currentBet < game.bet * 2)
        {
        if (bestCandidate[0] >= encodeHand(6, 0, 0) && bestCandidate[6] >= 7 && highCardRank > 8 && overcardCount > 0)
          {
          estimate += 65;
          }
        if (bestCandidate[0] >= encodeHand(5, 9, 0))
          {
          estimate += 25;
          }
        }
      if (estimate < previous)
        {
        target = estimate + 7 * previous >> 3;
        }
      else
        {
        target = 13 * estimate + 3 * previous >> 4;
        }
      if (tempo > 100 && randomBelow(100) < 5)
        {
        target += tempo;
        tempo >>= 4;
        }
      }
    // Unraised, with fewer than four players, late in order and a third card above rank 6, the
    // target is replaced by 808 in 84 calls out of 100.
    if (game.currentBet <= game.bet && game.activeCount < 4 && opponentsBefore > game.activeCount - 2 && rankValue(hand[2]) > 6 && randomBelow(100) > 15)
      {
      target = 808;
      }
    adjustMood(target, rate);
    clearGame();
    tempo >>= 1;
    }

  /**
   * Scores a draw for the later planners, with depth = level - 4. Four-card draws start near 499
   * plus outs, others from overcards and pair rank, and a raised pot adds player-count and pot
   * terms. The draw's outs plus own cards then scale it, a raised pot against a strong reference
   * hand or a better drawing opponent zeroes it, and anything below 50 becomes -70.
   */
  private int estimateRisk(int level)
    {
    int result = 0;
    int depth = level - 4;
    int spareA = 0;
    int risk;
    if (bestCandidate[2] == 4)
      {
      risk = 499 + bestCandidate[1] * (25 - depth * 5);
      if (game.currentBet <= game.bet * 2 && opponentsBefore >= game.activeCount / 2)
        {
        risk = 900 + depth * 70;
        }
      if (randomBelow(100) > 70)
        {
        risk = risk + 1100 >> 1;
        }
      }
    else
      {
      int base;
      risk = (base = 233 + overcardCount * 70 - depth * 50) + ownStats[1] * 3;
      if (opponentsBelowKicker > 0)
        {
        risk = risk + 100;
        }
      if (game.currentBet > game.bet)
        {
        int lowered;
        int withPlayers;
        risk = (withPlayers = (lowered = risk - 290) + game.activeCount * game.activeCount * (6 - depth)) + game.pot / game.unit;
        }
      }
    int total = bestCandidate[6] + bestCandidate[2];
    if (bestCandidate[0] >= encodeHand(6, 0, 0))
      {
      int remaining;
      if ((remaining = total - depth) > 11)
        {
        risk = risk + 150;
        }
      else if (remaining < 5)
        {
        risk >>= 1;
        }
      else if (remaining < 9)
        {
        risk -= 30;
        }
      }
    else
      {
      if (total > 13)
        {
        risk = risk + 160;
        }
      else if (total < 6)
        {
        risk = 0;
        }
      else if (total < 10)
        {
        risk = risk - 50;
        }
      int run;
      if ((run = longestRun()) < 3)
        {
        risk = risk - 80;
        }
      if (run < 2)
        {
        risk = risk - 50;
        }
      }
    if (bestCandidate[0] >= encodeHand(9, 0, 0))
      {
      risk = risk + 100;
      }
    if (game.currentBet > game.bet)
      {
      if (drawingOpponents > 0 && ownStats[1] < bestSeen)
        {
        risk = 0;
        }
      if (opponent.stats[0] >= 4)
        {
        risk = 0;
        }
      }
    else if (risk < 850 && risk > 666 && game.activeCount < 4)
      {
      risk = risk + 499 >> 1;
      }
    if (risk < 50)
      {
      risk = -70;
      }
    return risk;
    }

  /**
   * Acts only when bit 4 of allowedMoves is set: an early-position target between the middle band
   * and 666 jumps to 808, and a strong one with nothing put in and most players yet to act drops
   * to 499 in 9 calls out of 100.
   */
  private int adjustForSafety(int target)
    {
    if ((game.allowedMoves & 4) > 0)
      {
      if (position <= 2 && target < 666 && target > 333 + 50 * (game.activeCount - 2))
        {
        target = 808;
        }
      else if (target > 666 && target < 950 && roundBet == 0 && opponentsBefore < game.activeCount / 2 && randomBelow(100) > 90)
        {
        target = 499;
        }
      }
    return target;
    }

  /**
   * Targets for stage index 1 by hand kind: straights and above, three of a kind, two pair, a
   * pair, or a draw scored by estimateRisk; adjustForSafety and a short-handed roll can then move
   * the result.
   */
  private void planFourthStreet()
    {
    int target = 200;
    int rate = 870;
    if (game.stage == 4)
      {
      target = 0;
      rate = 900;
      }
    bindGame(hand, game);
    int estimate = -1;
    if (bestCandidate[0] > 0 && bestCandidate[2] > 2)
      {
      estimate = estimateRisk(game.stage + 1);
      }
    if (ownStats[0] >= 5)
      {
      target = 499;
      if (game.activeCount > 2 && game.activeCount < 6)
        {
        target = 499 + randomBelow(601);
        }
      }
    else if (ownStats[0] == 4)
      {
      target = 499 + randomBelow(200);
      // The rate becomes (3000 + 870) >> 2 = 967.
      rate = 3000 + rate >> 2;
      if (overcardCount > 1)
        {
        target += 300;
        }
      if (position == 1 && rankValue(hand[3]) < 9)
        {
        target += 500;
        }
      if (opponentsBefore <= 1 && lastCode == 0)
        {
        target = 1000;
        }
      else if (drawingOpponents > 0)
        {
        target += 100 + drawingOpponents * 80;
        }
      if (game.currentBet > game.bet)
        {
        if (opponent.stats[0] == 2 && opponent.stats[1] > ownStats[1] && opponent.lastCode >= 16)
          {
          target = 333;
          rate = 650;
          }
        }
      else if (position > 2)
        {
        target -= position * 40;
        }
      }
    else if (ownStats[0] == 3)
      {
      rate = 900;
      int base;
      int withSolo;
      target = (withSolo = (base = 233 + ownStats[1] * 9 + ownStats[2] * 5) + 60 * overcardCount) - position * 25;
      if (ownStats[1] >= 0)
        {
        target += (game.rankCounts[ownStats[1]] - 1) * 100;
        }
      if (ownStats[2] >= 0)
        {
        target += (game.rankCounts[ownStats[2]] - 1) * 85;
        }
      if (target > 433 && position != 1 && randomBelow(100) > 90)
        {
        target = 975;
        }
      }
    else if (ownStats[0] == 2)
      {
      rate = 850;
      int base;
      // 808 plus 80 per overcard, less 50 per place of position below 6, plus 15 per pair rank
      // above 6.
      target = (base = 808 + 80 * overcardCount - (6 - position) * 50) + (ownStats[1] - 6) * 15;
      if (game.currentBet > game.bet)
        {
        target = target + 499 >> 1;
        }
      if (handConcealed)
        {
        target += 120;
        }
      if (opponent.stats[0] == 2 && opponent.stats[1] > ownStats[1])
        {
        target = target * 5 >> 4;
        if (kickerRank > opponent.stats[1])
          {
          target += 50;
          }
        if (candidateB[0] == 8)
          {
          target += 50;
          }
        if (game.rankCounts[kickerRank] > 2)
          {
          target += 50;
          }
        if (game.rankCounts[opponent.stats[1]] < 2)
          {
          target += 50;
          }
        }
      if (ownStats[1] < 8)
        {
        int blended;
        if (opponent.stats[0] < 2)
          {
          blended = target + 260 >> 1;
          }
        else
          {
          // Against a paired reference this lands near (target + 1841) / 8, well below the
          // unpaired (target + 260) / 2.
          blended = target + 1841 >> 3;
          }
        target = blended + ownStats[1] * 5;
        }
      if (bestCandidate[0] > 0 && estimate > 0)
        {
        target += 80 + (estimate >> 3);
        }
      }
    else if (bestCandidate[0] >= encodeHand(5, 0, 0) && bestCandidate[2] > 2)
      {
      rate = 875;
      target = estimate;
      }
    int adjusted = adjustForSafety(target);
    if (game.activeCount < 4 && adjusted > 499 && game.stage == 3 && randomBelow(100) > 70)
      {
      adjusted = 1000;
      }
    adjustMood(adjusted, rate);
    clearGame();
    }

  /**
   * Targets for stage index 2: four of a kind and full houses near 499 with random jumps to 1100,
   * other kinds from 5 up near 1000, three of a kind by how the reference seat looks, two pair and
   * one pair by ranks, overcards and live counts, and long draws by estimateRisk.
   */
  private void planFifthStreet()
    {
    int target = 0;
    int rate = 900;
    holdFlag = false;
    bindGame(hand, game);
    int estimate = -1;
    if (bestCandidate[0] > 0 && bestCandidate[2] > 2)
      {
      estimate = estimateRisk(5);
      }
    if (ownStats[0] == 8 || ownStats[0] == 7)
      {
      rate = 950;
      target = 499;
      if (opponentsBefore == 0 && lastCode == 0)
        {
        target = 808;
        }
      // With three players this passes for values 68 to 99, 32 calls out of 100.
      if (randomBelow(100) > 91 - game.activeCount * 8)
        {
        target = 1100;
        }
      }
    else if (ownStats[0] >= 5)
      {
      target = 1100 - randomBelow(200);
      }
    else if (ownStats[0] == 4)
      {
      target = 499 + game.activeCount * 100;
      if (opponent.stats[0] == 4 && opponent.stats[1] > ownStats[1])
        {
        if (randomBelow(100) > 70)
          {
          target = 1100;
          aggression = true;
          }
        else
          {
          target = 0;
          }
        }
      else if (drawingOpponents > 0)
        {
        target = 900;
        }
      if (opponent.stats[0] == 2 && (opponent.stats[1] > ownStats[1] || rankValue(opponent.hand[2]) > ownStats[1]))
        {
        target = 1100;
        if (candidateB[0] <= 8 && candidateA[0] <= 7)
          {
          target = 333;
          }
        }
      }
    else if (ownStats[0] == 3)
      {
      rate = 850;
      int base = 203 + ownStats[1] * 12 + ownStats[2] * 6;
      if (ownStats[1] >= 0 && game.rankCounts[ownStats[1]] == 2)
        {
        base += 60;
        }
      if (ownStats[2] >= 0 && game.rankCounts[ownStats[2]] == 2)
        {
        base += 50;
        }
      int withSolo;
      target = (withSolo = base + 100 * overcardCount) + 70 * ((game.activeCount >> 1) - position) / game.activeCount;
      if (opponent.stats[0] < 2)
        {
        target += 200;
        if (ownStats[1] > opponent.stats[1] && game.rankCounts[ownStats[1]] == 2)
          {
          target += 100;
          }
        }
      if (bestCandidate[0] > 0 && estimate > 0)
        {
        target += 70 + (estimate >> 3);
        }
      if (target > 433 && position != 1)
        {
        if (game.currentBet > game.bet && opponentsBefore > 2)
          {
          target -= 50 + opponentsBefore * 50;
          }
        else if (randomBelow(100) > 45)
          {
          target = 1100;
          }
        }
      if (opponent.stats[0] == 2 && opponent.lastCode >= 16)
        {
        if (opponent.stats[1] < ownStats[1] && game.rankCounts[ownStats[1]] + game.rankCounts[ownStats[2]] >= 3)
          {
          target = 950;
          }
        else
          {
          target >>= 1;
          }
        }
      }
    else if (ownStats[0] == 2)
      {
      rate = 900;
      target = 273 + ownStats[1] * ownStats[1];
      if (position == 1)
        {
        target += 70;
        }
      if (game.activeCount >= 3)
        {
        target -= (game.activeCount - 2) * 30;
        }
      if (bestCandidate[0] > 0 && estimate > 0)
        {
        target += 70 + (estimate >> 4);
        }
      if (overcardCount > 0 && game.rankCounts[ownStats[1]] == 2 && ownStats[0] >= opponent.stats[0] && ownStats[1] > opponent.stats[1] && ownStats[1] > opponent.stats[2])
        {
        target += overcardCount * 60;
        if (ownStats[2] > 0 && game.rankCounts[ownStats[2]] >= 2 && ownStats[2] > opponent.stats[1])
          {
          target += 90;
          }
        if (ownStats[3] > 0 && game.rankCounts[ownStats[3]] >= 2 && ownStats[3] > opponent.stats[1])
          {
          target += 60;
          }
        }
      else if (ownStats[0] > opponent.stats[0] && game.currentBet <= game.bet * 2 && game.rankCounts[ownStats[1]] == 2)
        {
        target += 100 + overcardCount * 100;
        }
      }
    else if (bestCandidate[0] >= encodeHand(5, 0, 0) && bestCandidate[2] > 3)
      {
      rate = 950;
      target = estimate;
      }
    adjustMood(adjustForSafety(target), rate);
    clearGame();
    }

  /**
   * First blends toward 333..1000, then aims by comparing the hand with the reference seat; a
   * final target between 334 and 665 sets holdFlag for planAggressiveBidWith.
   */
  private void planSixthStreet()
    {
    blendMood(333, 1000, 900);
    int target = 499;
    int estimate = -1;
    if (bestCandidate[0] > 0 && bestCandidate[2] > 3)
      {
      estimate = estimateRisk(5);
      }
    bindGame(hand, game);
    if (ownStats[0] >= opponent.stats[0] && (ownStats[0] != opponent.stats[0] || ownStats[1] >= opponent.stats[1]))
      {
      if (ownStats[0] >= 7)
        {
        target = 499 + randomBelow(499);
        if (ownStats[1] > opponent.stats[1])
          {
          // (target + 3000) >> 2 moves target three quarters of the way to 1000.
          target = target + 3000 >> 2;
          }
        if (ownStats[0] > opponent.stats[0] + 1)
          {
          target = target + 3000 >> 2;
          }
        }
      else if (ownStats[0] < 4 && (ownStats[0] != 3 || ownStats[1] <= 9 || position != 1))
        {
        if (opponent.stats[0] >= 2 && opponent.stats[1] > ownStats[1] && game.rankCounts[opponent.stats[1]] > 0)
          {
          target = 373 - 50 * opponent.roundBet / game.bet;
          }
        if (opponent.stats[0] <= 3 && drawingOpponents > 0)
          {
          if (target > 333)
            {
            target = target + 999 >> 2;
            }
          int jittered;
          int withRuns;
          target = (withRuns = (jittered = target - (randomBelow(30) - 20)) - (maxCount - 3) * 25) - (drawingOpponents - 1) * 15;
          if (game.currentBet >= game.bet * 2)
            {
            target -= 70;
            }
          }
        }
      else
        {
        target = 499;
        if (ownStats[0] > opponent.stats[0])
          {
          target = 499 + (ownStats[0] - opponent.stats[0]) * 40;
          }
        if (ownStats[1] > opponent.stats[1])
          {
          target = target + 150;
          }
        if (ownStats[2] > opponent.stats[2])
          {
          target = target + 100;
          }
        if (position == 1 && game.activeCount > 2)
          {
          target = target + 100;
          }
        if (avgAggression < -10 && game.currentBet > game.bet * 2 && (ownStats[0] < 5 || drawingOpponents > 1 && bestSeen >= ownStats[1]))
          {
          target = target - 300;
          }
        if (holdFlag && opponent.stats[0] <= 2 && ownStats[0] >= 4)
          {
          target = target + 3500 >> 2;
          }
        else if (target > 666 && !holdFlag && game.currentBet <= game.bet && randomBelow(100) > 75)
          {
          // (target + 1968) >> 2 leaves a quarter of the target plus 492.
          target = target + 1998 - 30 >> 2;
          }
        }
      }
    else
      {
      target = 83;
      if ((ownStats[0] == 4 || ownStats[0] == 3) && game.rankCounts[ownStats[1]] > 0 && game.rankCounts[ownStats[2]] > 0 && overcardCount > 0)
        {
        target = 283;
        }
      if (game.pot > game.bet * 20 && randomBelow(100) > 50)
        {
        target = target + 400;
        aggression = true;
        }
      }
    if (bestCandidate[0] >= encodeHand(5, 0, 0) && bestCandidate[2] == 4)
      {
      if (estimate > target)
        {
        target = estimate * 15 + target * 2 >> 4;
        }
      else
        {
        target = estimate + target * 16 >> 4;
        }
      if (game.pot > game.bet * 25 && randomBelow(100) > 40)
        {
        target = target + 600;
        aggression = true;
        }
      }
    int adjusted = adjustForSafety(target);
    holdFlag = false;
    if (adjusted > 333 && adjusted < 666)
      {
      holdFlag = true;
      }
    adjustMood(adjusted, 900);
    clearGame();
    }

  /**
   * Final-stage target: level or better against the reference aims from 499 up to 1000 by margin
   * and bet size, at least 808 when bit 4 is offered; behind it aims at 133, or 323 in a large
   * pot, with a random lift in 19 calls out of 100 that sets aggression.
   */
  private void planSeventhStreet()
    {
    blendMood(333, 1000, 800);
    int target = 499;
    bindGame(hand, game);
    if (ownStats[0] >= opponent.stats[0] && (ownStats[0] != opponent.stats[0] || ownStats[1] >= opponent.stats[1]))
      {
      if (position == 1 && opponentsBefore == 0 && lastCode == 0 && game.activeCount > 2)
        {
        target = 499 + randomBelow(599);
        }
      else if (ownStats[0] > 4 && ownStats[0] > opponent.stats[0])
        {
        target = 808;
        if (ownStats[1] >= opponent.stats[1] && game.currentBet <= game.bet * 2)
          {
          target = 1000;
          }
        }
      else if (ownStats[0] >= 4)
        {
        target = 666 - position * 6 + 30;
        }
      if ((game.allowedMoves & 4) > 0 && target < 808)
        {
        target = 808;
        }
      }
    else
      {
      target = 133;
      if (game.pot > game.bet * 45)
        {
        target = 323;
        }
      if (randomBelow(100) > 80 && game.currentBet <= game.bet * 2)
        {
        target = target + randomBelow(867);
        aggression = true;
        }
      }
    adjustMood(target, 900);
    clearGame();
    }

  /**
   * Applies tempo, then corrections: a high mood after a bet may fall toward 413, a large score
   * pulls toward 1000 or 0, a big hand loss and a short stack pull down, and a weak stage-2 hand
   * is steered by pot size. level is clamped to -3..3.
   */
  private void planRaise(int level)
    {
    if (level > 3)
      {
      level = 3;
      }
    if (level < -3)
      {
      level = -3;
      }
    int unused = 0;
    int high;
    // rateBase is 600 + 100 * |level|.
    int rateBase = high = 600 + level * 100;
    if (level < 0)
      {
      rateBase = 600 - level * 100;
      }
    // tempo / (5 + level): level -3 divides by 2, level 3 by 8.
    int target = mood + tempo / (5 + level);
    adjustMood(target, 700);
    game.holdCards(hand);
    bindGame(hand, game);
    // With bit 4 offered and mood from 201 to 332, a reachable hand better than the current one
    // lifts the target to 600 plus its ratio, and the target also sets maxBid.
    if ((game.allowedMoves & 4) > 0 && mood < 333 && mood > 200)
      {
      target = 100;
      chooseHand(outHand, 0);
      int ownCode = encodeHand(ownStats[0], ownStats[1], ownStats[2]);
      if (outHand[0] > ownCode)
        {
        target = 600 + 100 * ownCode / outHand[0];
        }
      if (target > 200)
        {
        smoothMid(5, false);
        }
      maxBid = target + level * 80;
      }
    clearGame();
    game.releaseCards(hand);
    if (level < 0)
      {
      smoothMid(-level, true);
      }
    if (roundBet > game.bet && mood > 666)
      {
      int spare = 50 - level * 5;
      if (chips < game.bet * 20)
        {
        spare += 20;
        }
      if (game.activeCount > 3)
        {
        spare += 15;
        }
      if (roundBet >= game.bet * 3)
        {
        spare += 20;
        }
      if (randomBelow(100) < spare)
        {
        target = 413;
        adjustMood(413, rateBase);
        }
      }
    if (score > 30 || score < -30)
      {
      // Score 60 at level 0 gives rate 10 + 20 * 60 * 7 / 180 = 56; a negative score gives a
      // negative rate, which adjustMood raises to 10.
      int spare = 10 + 20 * score * (7 - level) / 180;
      if (score > 0)
        {
        target = 1000;
        }
      else
        {
        target = 0;
        }
      adjustMood(target, spare);
      }
    int spareTwo;
    if ((spareTwo = -handNet) > game.unit * (3 + game.stage) && mood > 200 && mood < 333)
      {
      target = 353 + 25 * spareTwo / game.unit;
      adjustMood(target, 150 - level * 40);
      }
    if (chips < game.bet * 30 && chips > game.unit * (8 + level * 2))
      {
      adjustMood(0, 50 - level * 10);
      smoothMid(5, false);
      }
    if (game.stage == 2 && ownStats[0] < 2 && mood > 333 && mood < 666)
      {
      if (game.pot > game.bet * 7)
        {
        target = 0;
        }
      else if (game.pot > game.bet * 4 || game.activeCount > 2)
        {
        if (roundBet == 0)
          {
          target = 1000;
          }
        else
          {
          target = 0;
          }
        }
      adjustMood(target, 120 + level * 75);
      }
    }

  /**
   * Gives each live seat a strength from its stats, round bet and hand net, adjusted by skill and
   * tightness from its counters once it has played over 12 + 2 * level hands, then by its last
   * code. This seat's place among them and its summed margin over the others move mood.
   */
  private void planSafeBidWith(int level)
    {
    if (level > 3)
      {
      level = 3;
      }
    if (level < -3)
      {
      level = -3;
      }
    for (int seatIdx = 0; seatIdx < game.seatCount; seatIdx++)
      {
      rankBest[seatIdx] = -1;
      CardPlayer other;
      if ((other = game.seats[seatIdx]).lastCode != 2)
        {
        int skill = 0;
        int tightness = 0;
        if (other.handsPlayed > 12 + level * 2 && seatIdx != seat)
          {
          int callRate;
          skill = (callRate = 800 * other.doubleCount / other.handsPlayed - 10) + (15 * other.raiseCount / other.handsPlayed - 10);
          int foldRate;
          tightness = (foldRate = 10 - 36 * other.handsNotFolded / other.handsPlayed) + (22 * other.foldCount / other.handsPlayed - 10);
          }
        if (level > 0)
          {
          skill >>= 1;
          }
        if (skill > 9)
          {
          skill = 9;
          }
        if (skill < -9)
          {
          skill = -9;
          }
        if (level > 1)
          {
          tightness >>= 1;
          }
        if (tightness > 9)
          {
          tightness = 9;
          }
        if (tightness < -9)
          {
          tightness = -9;
          }
        int factor = 11 + game.stage;
        int[] handStats;
        if (seatIdx == seat)
          {
          factor += 5;
          handStats = this.ownStats;
          rankBest[seatIdx] -= 90;
          }
        else
          {
          handStats = other.stats;
          }
        // Kind weighs 18 * factor, first rank factor and second rank 8, with factor 11 + stage
        // plus 5 for this seat.
        rankBest[seatIdx] += handStats[0] * factor * 18 + handStats[1] * factor + handStats[2] * 8;
        rankBest[seatIdx] += (30 + (skill >> 1)) * other.roundBet / game.unit;
        rankBest[seatIdx] -= (18 + tightness) * other.handNet / game.unit;
        if (other.lastCode == 64)
          {
          rankBest[seatIdx] = (47 + skill * 2) * (rankBest[seatIdx] + 200) >> 4;
          }
        else if (other.lastCode == 32)
          {
          rankBest[seatIdx] = (35 - skill * 2 + tightness * 4) * (rankBest[seatIdx] + 50) >> 4;
          }
        else if (other.lastCode == 4 || other.lastCode == 1)
          {
          rankBest[seatIdx] = (7 - (skill >> 2) + tightness) * rankBest[seatIdx] >> 4;
          }
        }
      }
    // margin sums this seat's lead over every live seat, itself included at zero.
    int place = 1;
    int margin = 0;
    for (int seatIdx = 0; seatIdx < game.seatCount; seatIdx++)
      {
      if (rankBest[seatIdx] > -1)
        {
        if (rankBest[seatIdx] > rankBest[seat])
          {
          place++;
          }
        margin += rankBest[seat] - rankBest[seatIdx];
        }
      }
    int rate = 310 + level * 80;
    int target = mood + (margin >> 3);
    if (place > position)
      {
      target -= 70;
      }
    if (place == 1)
      {
      target += 80;
      smoothMid(3, true);
      }
    else if (place == game.activeCount)
      {
      target -= 90;
      smoothMid(2, false);
      }
    adjustMood(target, rate);
    }

  /**
   * Walks the other seats backwards from seat - 1 round the table, rebuilding total at each from
   * base: raises, doubles, strong scores and big stacks lower it, checks and weak opponents raise
   * it. The average over active opponents, plus score, card, pot and aggressor corrections, shifts
   * mood.
   */
  private void planCarefulBidWith(int level)
    {
    if (level > 3)
      {
      level = 3;
      }
    if (level < -3)
      {
      level = -3;
      }
    int seen = 0;
    int yetToAct = 0;
    int total = 0;
    int crowd = game.activeCount / 3;
    game.holdCards(hand);
    int unusedA = 0;
    int unusedB = 0;
    int unusedC = 0;
    int aggressors = 0;
    int idx;
    if ((idx = seat - 1) < 0)
      {
      idx = game.seatCount - 1;
      }
    while (idx != seat)
      {
      CardPlayer other;
      if ((other = game.seats[idx]).lastCode != 2)
        {
        seen++;
        // Weight falls with each seat seen: at level 0 it runs 100, 96, 92.
        int weight = 100 - (seen - 1) * (4 - level);
        int pressure = 65 + 6 * (3 - level) - seen * 3;
        // base carries the total so far plus a quarter of pressure, so each branch below rebuilds
        // total from everything counted.
        int base = total + (pressure >> 2);
        game.copyUpCards(tmpHand, seat);
        bindGame(tmpHand, game);
        int drawSize = 0;
        int bothDraws = 0;
        if (findFlush(2, outHand))
          {
          drawSize = outHand[2];
          }
        if (findStraight(2, -1, outHand))
          {
          bothDraws = drawSize > 0 ? 1 : 0;
          if (outHand[2] > drawSize)
            {
            drawSize = outHand[2];
            }
          }
        clearGame();
        int weakHand;
        if (game.stage == 2)
          {
          weakHand = other.stats[1] < 4 ? 1 : 0;
          }
        else
          {
          int weakLow;
          if (game.stage <= 4)
            {
            weakLow = other.stats[0] < 2 ? 1 : 0;
            }
          else
            {
            weakLow = other.stats[0] < 3 ? 1 : 0;
            }
          weakHand = weakLow | (other.stats[1] < 7 && other.stats[2] < 7 ? 1 : 0);
          }
        int drawBonus = 0;
        if (drawSize > 2)
          {
          drawBonus = 0 + (weight * (2 + crowd) + (drawSize - 2) * 40);
          if (bothDraws != 0)
            {
            drawBonus -= weight * 3;
            }
          }
        if (weakHand != 0)
          {
          drawBonus += weight * (1 + crowd);
          }
        if (other.lastCode == 64)
          {
          aggressors++;
          if (other.position >= game.activeCount - 1 && randomBelow(100) > 90 - level * 4 && drawSize < 3)
            {
            total = base + (pressure * 2 - (drawBonus >> 1));
            }
          else
            {
            total = base - (weight * (1 + crowd) + drawBonus);
            if (game.stage <= 4 && level < 0)
              {
              total -= pressure * 2;
              }
            if (weakHand != 0)
              {
              total -= weight;
              }
            if (other.position > game.activeCount >> 1)
              {
              total -= weight >> 1;
              }
            }
          }
        else if (other.lastCode == 32)
          {
          aggressors++;
          total = base - (weight + (13 * drawBonus >> 4));
          if (game.stage == 2)
            {
            total -= 100 + weight;
            if (other.position < position)
              {
              total -= weight + (position - other.position) * 15;
              }
            }
          }
        else if (other.lastCode == 16)
          {
          aggressors++;
          total = base - ((weight >> 1) + (5 * drawBonus >> 4));
          }
        else if (other.lastCode == 1)
          {
          total = base + (weight >> 1);
          }
        else if (other.lastCode == 4)
          {
          total = base + ((weight >> 1) + 20);
          }
        else if (other.lastCode == 0)
          {
          yetToAct++;
          if (game.stage == 2)
            {
            int rank = rankValue(other.hand[2]);
            int adjusted = base - (rank - 7) * 7;
            if (rank >= rankValue(hand[2]))
              {
              total = adjusted - 10 * (level + 1);
              }
            else
              {
              total = adjusted + 5 * (level + 1);
              }
            int unseenCount;
            if ((unseenCount = game.rankCounts[rank]) == 0)
              {
              total += (5 + level) * 3;
              }
            if (unseenCount == 3)
              {
              total -= (5 + level) * 5;
              }
            }
          else
            {
            int adjusted;
            total = (adjusted = base + (other.position - position) * 30) - (7 * drawBonus >> 5);
            }
          }
        else
          {
          int adjusted;
          total = (adjusted = base - level * 6) - (3 * drawBonus >> 5);
          }
        if (other.roundBet > game.unit * 3 && chips < game.unit * 40)
          {
          total -= pressure * 4;
          }
        if (other.score > game.unit * 12)
          {
          total -= weight;
          }
        if (other.score > game.unit * 7)
          {
          total -= (weight >> 1) + 10;
          }
        if (other.score < -game.unit * 7)
          {
          total += weight + 10;
          }
        if (other.chips * 3 > chips * 4)
          {
          total -= (pressure >> 1) + 10;
          }
        if (other.chips * 2 < chips)
          {
          total += (pressure >> 1) + 10;
          }
        if (other.roundBet > game.bet * (8 + level))
          {
          total -= pressure >> 2;
          }
        }
      if (--idx < 0)
        {
        idx = game.seatCount - 1;
        }
      }
    int divisor;
    if ((divisor = game.activeCount - 1) < 1)
      {
      divisor = 1;
      }
    // Averaged over the active opponents, with a divisor of at least one.
    int shift = total / divisor;
    if (chips < game.unit * 10 && mood > 433 && randomBelow(100) > 55)
      {
      shift = (shift >> 3) + 600;
      }
    if (score > game.unit * 8)
      {
      shift += 25;
      }
    else if (score < -game.unit * 8)
      {
      shift -= 25;
      }
    if (rankValue(hand[0]) < 11 && rankValue(hand[1]) < 11)
      {
      shift -= 20;
      }
    else
      {
      shift += 20;
      }
    if (ownStats[0] < 7 && game.stage < 6)
      {
      if (game.currentBet * (9 + game.stage) > game.pot)
        {
        shift -= 55;
        }
      else if (game.currentBet * (12 + game.stage) < game.pot)
        {
        shift += 75;
        }
      }
    if (aggressors > game.activeCount >> 1)
      {
      shift -= 35;
      }
    if (aggressors == 0)
      {
      shift += 25;
      }
    int rate;
    if ((rate = 260 + level * 35) < 200)
      {
      rate = 200 + (rate - 200) >> 1;
      }
    int target;
    if ((target = mood + shift) > mood - 100)
      {
      smoothMid(4 + level >> 1, true);
      }
    else
      {
      smoothMid(4 - level >> 1, false);
      }
    // An unopened stage-2 spot with few players left to act turns the target into 1000 plus a
    // sixteenth of itself.
    if (game.stage == 2 && yetToAct < 2 && lastCode == 0 && mood < 403 && target < 533 && aggressors == 0 && randomBelow(100) < 80 - level * 10)
      {
      target = target + 16000 >> 4;
      rate = rate + 850 + level * 30 >> 1;
      }
    adjustMood(target, rate);
    game.releaseCards(hand);
    }

  /**
   * Reads the seats before this one, then lets several random lines override current: a stage-2
   * steal, a jump when own stats match stats, a high-card push, a draw push, a hold, and a bluff
   * mode that lasts over several calls. Each jump sets boost to half its size, which feeds
   * momentum when mood actually rises by more than 40.
   */
  private void planAggressiveBidWith(int level)
    {
    if (level > 3)
      {
      level = 3;
      }
    if (level < -3)
      {
      level = -3;
      }
    int current = mood;
    int rate = 200;
    if (level > 0)
      {
      rate = 200 + level * 50;
      }
    if (level < 0)
      {
      rate = rate - level * 50;
      }
    int yetToAct = 0;
    int pressure = 0;
    int covered = 0;
    int actedBefore = 0;
    int lateRaise = 0;
    int boost = 0;
    // pressure counts having put chips in, a large pot, each raise or double before this seat, and
    // doubles from seats that double less than once per 40 hands.
    if (roundBet > 0)
      {
      pressure++;
      }
    if (game.pot > game.unit * (30 * (game.stage - 1)))
      {
      pressure++;
      }
    int idx;
    if ((idx = seat - 1) < 0)
      {
      idx = game.seatCount - 1;
      }
    while (idx != seat)
      {
      if (game.seats[idx].lastCode != 2)
        {
        if (game.firstToAct < seat && idx < seat)
          {
          actedBefore++;
          }
        if (game.firstToAct > seat && (idx <= seat || idx >= game.firstToAct))
          {
          actedBefore++;
          }
        }
      if (game.seats[idx].lastCode >= 32)
        {
        pressure++;
        if (idx > game.firstToAct - 3)
          {
          lateRaise = 1;
          }
        if (idx - game.seatCount > game.firstToAct - 3)
          {
          lateRaise = 1;
          }
        if (game.seats[idx].lastCode == 64)
          {
          pressure++;
          int callWeight;
          if ((callWeight = 40 * game.seats[idx].doubleCount) < game.seats[idx].handsPlayed)
            {
            pressure++;
            }
          }
        }
      if (game.seats[idx].lastCode == 4)
        {
        covered++;
        }
      if (game.seats[idx].lastCode == 0)
        {
        yetToAct++;
        }
      if (--idx < 0)
        {
        idx = game.seatCount - 1;
        }
      }
    game.holdCards(hand);
    game.copyUpCards(tmpHand, seat);
    bindGame(tmpHand, game);
    int drawSize = 0;
    int bothDraws = 0;
    if (findFlush(2, outHand))
      {
      drawSize = outHand[2];
      }
    if (findStraight(2, -1, outHand))
      {
      bothDraws = drawSize > 0 ? 1 : 0;
      if (outHand[2] > drawSize)
        {
        drawSize = outHand[2];
        }
      }
    clearGame();
    game.releaseCards(hand);
    game.holdCards(hand);
    bindGame(hand, game);
    if (game.stage == 2 && actedBefore >= game.activeCount - 3)
      {
      int unusedA = 0;
      int steal;
      int stealTarget;
      if (level >= 0)
        {
        int lowMood;
        int canSteal = (lowMood = mood < 499 ? 1 : 0) & (lastCode == 0 ? 1 : 0);
        int chanceA;
        int chanceB;
        int chance;
        if ((chance = (chanceB = (chanceA = 90 - yetToAct * (18 + level * 5)) + game.activeCount * (1 + level)) - pressure * 40) > 90)
          {
          chance = 90;
          }
        if (yetToAct >= 3)
          {
          chance = chance >> 3;
          }
        int attempt = canSteal & (randomBelow(100) < chance ? 1 : 0);
        int rank;
        if ((rank = rankValue(hand[2])) < 10)
          {
          attempt &= randomBelow(100) > 40 - rank * 4 ? 1 : 0;
          }
        steal = attempt & (ownStats[0] < 4 ? 1 : 0);
        stealTarget = 3000;
        }
      else
        {
        int lowMood;
        steal = (lowMood = mood < 433 ? 1 : 0) & (randomBelow(100) > 25 + (roundBet >> 3) + pressure * 10 ? 1 : 0);
        stealTarget = 2500 + randomBelow(1000);
        }
      if (steal != 0)
        {
        // A steal aims at (current + target) / 4, so 400 with 3000 gives 850, and rate (200 +
        // 2700) >> 2 = 725.
        current = current + stealTarget >> 2;
        rate = rate + 2700 >> 2;
        }
      }
    if (ownStats[0] == stats[0] && ownStats[1] == stats[1] && mood < 499 && roundBet == 0)
      {
      int odds = 70 + pressure * 7 + (game.activeCount - 2) * 2 + level * 4;
      if (ownStats[0] < 2)
        {
        odds = odds + 100 >> 1;
        }
      if (randomBelow(100) > odds)
        {
        current = 970 - level * 30 + pressure * 15;
        rate = rate + 2700 >> 2;
        boost = current - mood >> 1;
        }
      }
    if (roundBet == 0 && rankValue(hand[game.stage]) > 11 && mood < 433 && ownStats[1] < 10)
      {
      int odds;
      int threshold = (odds = 20 + pressure * (level * 2 + 14) + (game.activeCount - 2) * level * 3) + (3 - game.rankCounts[0]) * 10;
      if (randomBelow(100) > threshold)
        {
        current = 930 - pressure * 6 * level;
        rate = 700 + level * 70;
        boost = current - mood >> 1;
        }
      smoothMid(2, true);
      }
    if (drawSize > 2 && ownStats[0] < 5 && stallCount > 10 && mood < 666)
      {
      int odds = 53 + pressure * 17 - (drawSize - 3) * 20;
      if (mood > 433)
        {
        odds += 25;
        }
      if (bothDraws != 0)
        {
        odds += 15;
        }
      if (game.currentBet >= game.bet * 3)
        {
        odds += 10;
        }
      if (covered > 0)
        {
        odds -= covered * 20;
        }
      int threshold = odds + position * 4;
      if (ownStats[0] > 2 || ownStats[1] > 9)
        {
        threshold -= 5;
        }
      if (randomBelow(100) > threshold)
        {
        current = 980 - pressure * 15 * level;
        rate = 750 + level * 50;
        boost = current - mood >> 1;
        }
      smoothMid(5, true);
      }
    if (roundBet == 0)
      {
      holdFlag = false;
      holdTimer = 10;
      }
    if (holdFlag && mood > 293)
      {
      current = 808;
      rate = 850 + level * 20;
      boost = 808 - mood >> 3;
      bluffCount++;
      smoothMid(10, false);
      }
    if ((game.allowedMoves & 4) > 0 && mood == current && mood > 666 && mood < 950)
      {
      int odds = 15 + level * 2 + position * 2 - actedBefore * 2;
      if (randomBelow(100) < odds)
        {
        current = 499;
        rate = 850 + level * 20;
        holdFlag = true;
        }
      }
    if (holdTimer > 0)
      {
      holdTimer--;
      }
    if (roundBet == 0 && game.stage == 2)
      {
      bluffMode = false;
      }
    if (bluffMode)
      {
      int odds;
      int threshold;
      // Bluff mode ends when randomBelow(1000) exceeds threshold, 49 calls in 1000 at 950.
      if ((odds = 150 + game.pot / game.unit + game.stage * 80) > 950)
        {
        threshold = 950;
        }
      else
        {
        threshold = 950 + odds >> 1;
        }
      if (randomBelow(1000) > threshold)
        {
        bluffMode = false;
        cooldown = 30;
        }
      }
    else if (cooldown == 0 && mood == current && mood < 233 && position > 1)
      {
      int odds = 4 + game.activeCount * 3 - level * 2;
      if (randomBelow(200) < odds)
        {
        bluffMode = true;
        }
      }
    if (bluffMode)
      {
      current = 808;
      rate = 650 + level * 20;
      waitTotal++;
      smoothMid(2, true);
      }
    if (cooldown > 0)
      {
      cooldown--;
      }
    if (lateRaise != 0 && level > 0 && yetToAct < 2 && game.stage == 2 && pressure > 0 && mood < 333 && current == mood)
      {
      current += 10 + randomBelow(60) - yetToAct * 5;
      rate = 770 + level * 60;
      }
    // With no override, momentum is added to the target, and above 10 it forces a rate of at least
    // 500.
    if (current == mood)
      {
      current += momentum;
      if (momentum > 10 && rate < 500)
        {
        rate = 500;
        }
      }
    momentum = momentum * 3 >> 3;
    // aggression records whether anything changed the target; shouldHold returns false while it is
    // set.
    aggression = current != mood;
    int previous = mood;
    adjustMood(current, rate);
    if (bluffMode && mood < 666)
      {
      bluffMode = false;
      }
    if (mood > previous + 40)
      {
      stallCount = 0;
      if (boost > 0)
        {
        momentum = (momentum >> 2) + boost;
        }
      }
    else
      {
      stallCount++;
      }
    clearGame();
    game.releaseCards(hand);
    }

  /**
   * Binds slots and game for the find helpers, counting non-empty slots in handSize and filling
   * rankCount and suitCount; clearGame undoes it after use.
   */
  private void bindGame(int[] slots, Solitaire game)
    {
    this.activeGame = game;
    this.handSlots = slots;
    handSize = 0;
    for (int i = 0; i < 7; i++)
      {
      if (this.handSlots[i] > -1)
        {
        handSize++;
        }
      }
    countRanksSuits(this.handSlots, rankCount, suitCount);
    }

  /**
   * Scans six-rank windows start..start + 5, capped at 13, and keeps the streak of held ranks
   * ending at each window's top; the longest is returned. Held ranks 5, 6, 7 and 9 give 3.
   */
  private int longestRun()
    {
    int best = 0;
    for (int start = 1; start < 13; start++)
      {
      int run = 0;
      int end;
      if ((end = start + 5) > 13)
        {
        end = 13;
        }
      for (int rank = start; rank <= end; rank++)
        {
        if (rankCount[rank] > 0)
          {
          run++;
          }
        else
          {
          run = 0;
          }
        }
      if (run > best)
        {
        best = run;
        }
      }
    return best;
    }

  private void clearGame()
    {
    activeGame = null;
    handSlots = null;
    handSize = 0;
    }

  /**
   * Zeroes the first seven entries.
   */
  private static void clearArray(int[] cards)
    {
    for (int i = 0; i < 7; i++)
      {
      cards[i] = 0;
      }
    }

  private void copyFromBest(int[] cards)
    {
    for (int i = 0; i < 7; i++)
      {
      cards[i] = bestOf[i];
      }
    }

  /**
   * Merges a find result into bestOf: a higher [0] takes over all seven entries, keeps the summed
   * tallies and moves the old best into [4] and the old [4] into [5]; a lower result competes only
   * for the runner-up slots. Its own alternatives [4] and [5] also compete, after codes below a
   * kind-1 code or already present are dropped.
   */
  private void keepBest(int[] cards)
    {
    int altFirst = cards[4];
    int altSecond = cards[5];
    if (altFirst < encodeHand(1, 0, 0))
      {
      altFirst = 0;
      }
    if (altSecond < encodeHand(1, 0, 0))
      {
      altSecond = 0;
      }
    if (altFirst == bestOf[4] || altFirst == bestOf[5])
      {
      altFirst = 0;
      }
    if (altSecond == bestOf[4] || altSecond == bestOf[5])
      {
      altSecond = 0;
      }
    if (cards[0] > bestOf[0])
      {
      int oldTally = bestOf[3];
      int oldBest = bestOf[0];
      int oldAlt = bestOf[4];
      for (int i = 0; i < 7; i++)
        {
        bestOf[i] = cards[i];
        }
      bestOf[3] += oldTally;
      bestOf[4] = oldBest;
      bestOf[5] = oldAlt;
      }
    else if (cards[0] > bestOf[4])
      {
      bestOf[3] += cards[3];
      bestOf[5] = bestOf[4];
      bestOf[4] = cards[0];
      }
    else if (cards[0] > bestOf[5])
      {
      bestOf[3] += cards[3];
      bestOf[5] = cards[0];
      }
    if (altFirst > bestOf[4])
      {
      bestOf[5] = bestOf[4];
      bestOf[4] = altFirst;
      }
    else if (altFirst > bestOf[5])
      {
      bestOf[5] = altFirst;
      }
    if (altSecond > bestOf[5])
      {
      bestOf[5] = altSecond;
      }
    }

  /**
   * Records the weaker codes a group implies: a four-of-a-kind code yields the three-of-a-kind
   * code of its rank, and that in turn yields the pair code, so 80900 adds 40900 and then 20900,
   * each counted in bestOf[3].
   */
  private void addRankBonus(int card)
    {
    if (handTop(card) == 8)
      {
      if ((card = encodeHand(4, 0, 0) + card - encodeHand(8, 0, 0)) > bestOf[4])
        {
        bestOf[4] = card;
        }
      else if (card > bestOf[5])
        {
        bestOf[5] = card;
        }
      bestOf[3]++;
      }
    if (handTop(card) == 4)
      {
      int bonusCard;
      if ((bonusCard = encodeHand(2, 0, 0) + card - encodeHand(4, 0, 0)) > bestOf[4])
        {
        bestOf[4] = bonusCard;
        }
      else if (bonusCard > bestOf[5])
        {
        bestOf[5] = bonusCard;
        }
      bestOf[3]++;
      }
    }

  /**
   * Collects straight, flush, rank-group and two-group candidates into bestOf and copies the best
   * into cards, falling back to a high-card code. kind sets how few own cards a candidate may
   * start from and how many missing cards it may need: kind 3 is the loosest and kind 2 the
   * strictest.
   */
  private void chooseHand(int[] cards, int kind)
    {
    int matches = 0;
    int minCount = 3;
    int runMin = 1;
    int comboPairs = 2;
    int matchedMin = 2;
    int maxNeed = 1;
    if (kind == 1)
      {
      minCount = 2;
      runMin = 1;
      comboPairs = 2;
      matchedMin = 2;
      maxNeed = 3;
      }
    if (kind == 2)
      {
      minCount = 4;
      runMin = 2;
      comboPairs = 3;
      matchedMin = 2;
      maxNeed = 1;
      }
    if (kind == 3)
      {
      minCount = 2;
      runMin = 1;
      comboPairs = 2;
      matchedMin = 1;
      maxNeed = 4;
      }
    clearArray(bestOf);
    if (findStraight(minCount, -1, cards))
      {
      int firstAlt = cards[4];
      int secondAlt = cards[5];
      keepBest(cards);
      // When more than two cards of the straight share a suit, a straight on that suit replaces
      // what was kept.
      if (firstAlt > 2 && findStraight(3, secondAlt, cards))
        {
        clearArray(bestOf);
        keepBest(cards);
        }
      matches = 1;
      }
    if (findFlush(minCount, cards))
      {
      keepBest(cards);
      matches = 1;
      }
    int need = runMin;
    // Once a draw was found, rank groups need at least matchedMin own cards.
    if (matches != 0 && need < matchedMin)
      {
      need = matchedMin;
      }
    if (findRankGroup(0, need, maxNeed, 0, 13, cards))
      {
      keepBest(cards);
      addRankBonus(cards[0]);
      if (findTwoGroups(2, comboPairs, need, maxNeed, maxNeed + 1, 0, 13, true, cards))
        {
        keepBest(cards);
        }
      }
    copyFromBest(cards);
    if (cards[0] == 0)
      {
      fallbackHand(cards);
      }
    }

  /**
   * Like chooseHand, but kind is the number of missing cards allowed, one more when paired is
   * false; draws count only when they hold at least 5 - need cards, and when both a flush and a
   * straight qualify a straight flush is also tried.
   */
  private void chooseHandPaired(int[] cards, int kind, boolean paired)
    {
    int matches = 0;
    int need = kind;
    if (!paired)
      {
      need++;
      }
    clearArray(bestOf);
    if (findFlush(2, cards) && cards[2] >= 5 - need)
      {
      keepBest(cards);
      matches++;
      }
    if (findStraight(2, -1, cards) && cards[2] >= 5 - need)
      {
      keepBest(cards);
      matches++;
      }
    if (matches == 2)
      {
      findStraightFlush(2, cards);
      if (cards[2] >= 5 - need)
        {
        keepBest(cards);
        }
      }
    if (findRankGroup(0, 1, kind, 0, 13, cards))
      {
      keepBest(cards);
      addRankBonus(cards[0]);
      if (findTwoGroups(2, 2, 1, kind, kind, 0, 13, false, cards))
        {
        if (cards[0] >= encodeHand(7, 0, 0) && cards[2] >= 5 - kind)
          {
          keepBest(cards);
          }
        else if (cards[2] >= 4 - kind)
          {
          keepBest(cards);
          }
        }
      }
    copyFromBest(cards);
    if (cards[0] == 0)
      {
      fallbackHand(cards);
      }
    }

  /**
   * Writes a kind-1 code from the two highest ranks present, the ace counting at index 13, so ace
   * and king give 11312.
   */
  private void fallbackHand(int[] cards)
    {
    int high = 0;
    int low = 0;
    for (int rank = 0; rank <= 13; rank++)
      {
      if (rankCount[rank] > 0)
        {
        low = high;
        high = rank;
        }
      }
    cards[0] = encodeHand(1, high, low);
    cards[2] = 1;
    cards[1] = 1;
    cards[5] = 0;
    cards[4] = 0;
    cards[6] = 0;
    }

  /**
   * Scans ranks from high to low for groups this hand can still complete, and reports the best in
   * [0] with its own count, extra and game count. Returns true when any rank qualified.
   */
  private boolean findRankGroup(int groupSize, int minCount, int maxNeed, int lowRank, int highRank, int[] cards)
    {
    clearArray(cards);
    if (highRank > 13)
      {
      highRank = 13;
      }
    if (lowRank < 1)
      {
      lowRank = 1;
      }
    for (int rank = highRank; rank >= lowRank; rank--)
      {
      if (rankCount[rank] >= minCount)
        {
        int total = rankCount[rank] + activeGame.rankCounts[rank];
        int code = 0;
        int extra = 0;
        // A rank qualifies as four of a kind when own and game counts reach 4 and the missing
        // cards fit both the free slots and maxNeed; failing that as three of a kind, then as a
        // pair, each only when groupSize is small enough. Two own 9s with four cards held and a
        // game count of 1 give 40900 with extra 1.
        if (total > 3 && 4 - rankCount[rank] <= 7 - handSize && 4 - rankCount[rank] <= maxNeed)
          {
          code = encodeHand(8, rank, 0);
          if (rankCount[rank] < 4)
            {
            extra = 1;
            }
          }
        else if (total > 2 && groupSize < 4 && 3 - rankCount[rank] <= 7 - handSize && 3 - rankCount[rank] <= maxNeed)
          {
          code = encodeHand(4, rank, 0);
          if (activeGame.rankCounts[rank] == 3)
            {
            extra = 3;
            }
          else if (activeGame.rankCounts[rank] == 2)
            {
            extra = rankCount[rank];
            }
          else if (activeGame.rankCounts[rank] == 1 && rankCount[rank] < 3)
            {
            extra = 1;
            }
          }
        else if (total > 1 && groupSize < 3 && 2 - rankCount[rank] <= 7 - handSize && 2 - rankCount[rank] <= maxNeed)
          {
          code = encodeHand(2, rank, 0);
          if (rankCount[rank] < 2)
            {
            extra = activeGame.rankCounts[rank];
            }
          }
        if (code != 0)
          {
          int count;
          // The main slot goes to the rank with more own cards, ties to the higher code; the
          // others fill the runner-up slots [4] and [5].
          if ((count = rankCount[rank]) <= cards[2] && (count != cards[2] || code <= cards[0]))
            {
            if (code > cards[4])
              {
              cards[5] = cards[4];
              cards[4] = code;
              }
            else if (code > cards[5])
              {
              cards[5] = code;
              }
            }
          else
            {
            cards[5] = cards[4];
            cards[4] = cards[0];
            cards[0] = code;
            cards[2] = count;
            cards[1] = extra;
            cards[6] = activeGame.rankCounts[rank];
            }
          cards[3]++;
          }
        }
      }
    if (cards[0] != 0)
      {
      return true;
      }
    return false;
    }

  /**
   * Combines the best rank group with a second one on another rank into a two-pair (kind 3) or
   * full-house (kind 7) code. It needs a runner-up above a pair code and at least minPairs own
   * cards, then searches above the first rank, then below; with paired set a larger second group
   * moves to the front. A combination missing more cards than the free slots or maxNeedB fails,
   * except that a full house one card short may drop to two pair.
   */
  private boolean findTwoGroups(int groupSize, int minPairs, int minCount, int maxNeed, int maxNeedB, int floor, int ceiling, boolean paired, int[] cards)
    {
    clearArray(cards);
    if (findRankGroup(groupSize, 1, maxNeed, floor, ceiling, scratchHand) && scratchHand[4] > encodeHand(2, 0, 0) && scratchHand[2] >= minPairs)
      {
      for (int i = 0; i < 7; i++)
        {
        cards[i] = scratchHand[i];
        }
      int firstRank = handMid(cards[0]);
      boolean found;
      if (!(found = findRankGroup(2, minCount, maxNeed, firstRank + 1, 13, scratchHand)))
        {
        found = findRankGroup(2, minCount, maxNeed, 1, firstRank - 1, scratchHand);
        }
      if (found)
        {
        if (paired && handTop(scratchHand[0]) >= 4 && handTop(cards[0]) < 4)
          {
          int savedCode = cards[0];
          int savedCount = cards[2];
          int savedExtra = cards[1];
          int savedTally = cards[3];
          int savedAlt = cards[4];
          int savedSeen = cards[6];
          for (int i = 0; i < 7; i++)
            {
            cards[i] = scratchHand[i];
            scratchHand[i] = 0;
            }
          scratchHand[0] = savedCode;
          scratchHand[2] = savedCount;
          scratchHand[1] = savedExtra;
          scratchHand[3] = savedTally;
          scratchHand[4] = savedAlt;
          scratchHand[6] = savedSeen;
          firstRank = handMid(cards[0]);
          }
        int kind;
        int need;
        if (handTop(cards[0]) >= 4)
          {
          kind = 7;
          need = 3 - cards[2];
          }
        else
          {
          kind = 3;
          need = 2 - cards[2];
          }
        int secondRank = handMid(scratchHand[0]);
        int missing;
        if ((missing = need + (2 - scratchHand[2])) - 1 == 7 - handSize && kind == 7 && groupSize < 3)
          {
          kind = 3;
          cards[1]++;
          cards[3]++;
          }
        else if (missing > 7 - handSize)
          {
          clearArray(cards);
          return false;
          }
        if (missing > maxNeedB)
          {
          if (missing - 1 != maxNeed || kind != 7 || groupSize >= 3)
            {
            clearArray(cards);
            return false;
            }
          kind = 3;
          cards[1]++;
          cards[3]++;
          }
        int code;
        if (paired && kind == 3 && secondRank > firstRank)
          {
          code = encodeHand(kind, secondRank, firstRank);
          }
        else
          {
          code = encodeHand(kind, firstRank, secondRank);
          }
        int seen;
        // seen adds both counts when more than two cards are missing, otherwise keeps the larger
        // plus one if the other is non-zero.
        if (missing > 2)
          {
          seen = scratchHand[6] + cards[6];
          }
        else if (scratchHand[6] > cards[6])
          {
          seen = scratchHand[6];
          if (cards[6] > 0)
            {
            seen++;
            }
          }
        else
          {
          seen = cards[6];
          if (scratchHand[6] > 0)
            {
            seen++;
            }
          }
        cards[6] = seen;
        // extra is the rounded-up mean of both groups' extras, 1 when both are 1, and 0 when
        // nothing is missing.
        int extra = (cards[1] + scratchHand[1] + 1) / 2;
        if (cards[1] == 1 && scratchHand[1] == 1)
          {
          extra = 1;
          }
        if (missing == 0)
          {
          extra = 0;
          }
        cards[0] = code;
        cards[2] += scratchHand[2];
        cards[1] = extra;
        }
      }
    if (cards[0] != 0)
      {
      return true;
      }
    return false;
    }

  /**
   * Runs findStraight on each suit with enough cards and keeps the longest, then highest, result,
   * summing the tallies of every suit found.
   */
  private boolean findStraightFlush(int minCount, int[] cards)
    {
    clearArray(cards);
    int found = 0;
    for (int suit = 0; suit < 4; suit++)
      {
      if (suitCount[suit] >= minCount && findStraight(minCount, suit, scratchHand))
        {
        if (found != 0 && scratchHand[2] <= cards[2] && (scratchHand[2] != cards[2] || scratchHand[0] <= cards[0]))
          {
          cards[3] += scratchHand[3];
          }
        else
          {
          int tally = cards[3];
          for (int i = 0; i < 7; i++)
            {
            cards[i] = scratchHand[i];
            }
          cards[3] += tally;
          }
        found++;
        }
      }
    if (cards[0] != 0)
      {
      return true;
      }
    return false;
    }

  /**
   * Tests five-rank windows, from the highest held rank plus 5 - groupSize down to rank 4, that
   * the hand can still complete: a missing rank must still be counted by the game, or for a suited
   * search its card must be in the game's deckSlot array. A window with at least groupSize own
   * cards whose missing cards fit the free slots is recorded as kind 5, or 9 when suited, keeping
   * the longest; the scan stops after five qualifying windows.
   */
  private boolean findStraight(int groupSize, int wantedSuit, int[] cards)
    {
    copyHand(handSlots, sortBuffer);
    sortDesc(sortBuffer, 0, 7);
    clearArray(cards);
    if (groupSize < 2)
      {
      groupSize = 2;
      }
    int top;
    for (top = 13; rankCount[top] == 0 && top > 0; top--)
      ;
    if (top == 0)
      {
      return false;
      }
    int bottom;
    if ((bottom = top + (5 - groupSize)) > 13)
      {
      bottom = 13;
      }
    for (int start = bottom; start >= 4; start--)
      {
      int idx = 0;
      int rankAt = start;
      boolean ok = true;
      int runCount = 0;
      int gapExtra = 0;
      int suitedCount = 0;
      int gapSeen = 0;
      int suitKind = -1;
      if (wantedSuit >= 0)
        {
        for (; idx < 7 && sortBuffer[idx] > -1 && suitOf(sortBuffer[idx]) != wantedSuit; idx++)
          ;
        }
      for (; idx < 7 && sortBuffer[idx] > -1 && rankValue(sortBuffer[idx]) > rankAt; idx++)
        ;
      while (rankAt >= start - 4 && ok)
        {
        if (idx > 6)
          {
          ok = false;
          break;
          }
        int rank = rankOfCard(sortBuffer[idx]);
        int suit = suitOf(sortBuffer[idx]);
        // An ace, read as rank 0, stands for rank 13 at the top of a window.
        if (rank == 0 && rankAt == 13)
          {
          rank = 13;
          }
        if (rank == rankAt && (suit == wantedSuit || wantedSuit < 0))
          {
          ok = true;
          if (wantedSuit > -1)
            {
            suitKind = wantedSuit;
            }
          else if (suitKind < 0)
            {
            suitKind = suit;
            for (int s = 0; s < 4; s++)
              {
              if (suitCount[s] > suitCount[suitKind])
                {
                suitKind = s;
                }
              }
            }
          if (suit == suitKind)
            {
            suitedCount++;
            }
          runCount++;
          idx++;
          for (; idx < 7 && rankOfCard(sortBuffer[idx]) == rankAt; idx++)
            {
            int nextSuit;
            if ((nextSuit = suitOf(sortBuffer[idx])) == suitKind)
              {
              suitedCount++;
              }
            }
          }
        else if (wantedSuit >= 0)
          {
          int needed;
          ok = containsCard(needed = makeCard(wantedSuit, rankAt), activeGame.deckSlot);
          gapExtra = 1;
          gapSeen++;
          }
        else
          {
          ok = activeGame.rankCounts[rankAt] > 0;
          gapExtra = gapExtra + activeGame.rankCounts[rankAt];
          gapSeen = gapSeen + activeGame.rankCounts[rankAt];
          }
        if (ok)
          {
          rankAt--;
          }
        // In an unsuited search before any card has matched, a miss moves to the next card and
        // keeps trying.
        if (!ok && suitKind < 0)
          {
          idx++;
          ok = true;
          }
        }
      if (ok && runCount >= groupSize && 5 - runCount <= 7 - handSize)
        {
        int suitedNeed;
        if ((suitedNeed = groupSize - 1) < 2)
          {
          suitedNeed = groupSize;
          }
        if (cards[0] == 0 || runCount > cards[2])
          {
          int handKind = 5;
          if (wantedSuit >= 0)
            {
            handKind = 9;
            }
          cards[0] = encodeHand(handKind, start, 0);
          cards[2] = runCount;
          cards[1] = (cards[1] >> 1) + gapExtra;
          if (cards[6] > 0)
            {
            int carried;
            // A carried count above 4 becomes carried >> 2, since the addition comes before the
            // shift: 8 becomes 2.
            if ((carried = cards[6]) > 4)
              {
              carried = 4 + (carried - 4) >> 2;
              }
            gapSeen += carried;
            }
          cards[6] = gapSeen;
          // [4] and [5] hold the suited count and suit when enough of the run shares a suit.
          if (suitedCount >= suitedNeed)
            {
            cards[4] = suitedCount;
            cards[5] = suitKind;
            }
          }
        cards[3]++;
        }
      if (cards[3] > 4)
        {
        break;
        }
      }
    if (cards[0] != 0)
      {
      return true;
      }
    return false;
    }

  /**
   * Accepts a suit with at least minCount own cards when own plus game counts reach five and the
   * missing cards fit the free slots, keeping the suit with most own cards, ties to the higher top
   * rank, and recording it in flushSuit. [1] is the game count less the cards still needed, so
   * three own cards and a game count of 6 give 4; [6] is the game count, and both are 0 for a made
   * flush.
   */
  private boolean findFlush(int minCount, int[] cards)
    {
    clearArray(cards);
    flushSuit = -1;
    if (minCount < 2)
      {
      minCount = 2;
      }
    for (int suit = 0; suit < 4; suit++)
      {
      if (suitCount[suit] >= minCount && suitCount[suit] + activeGame.suitCounts[suit] >= 5 && 5 - suitCount[suit] <= 7 - handSize)
        {
        int high = 0;
        for (int i = 0; i < 7; i++)
          {
          int rank;
          if (handSlots[i] != -1 && suitOf(handSlots[i]) == suit && (rank = rankValue(handSlots[i])) > high)
            {
            high = rank;
            }
          }
        int code = encodeHand(6, high, 0);
        if (cards[0] == 0 || cards[2] < suitCount[suit] || cards[2] == suitCount[suit] && code > cards[0])
          {
          cards[0] = code;
          cards[2] = suitCount[suit];
          cards[1] = activeGame.suitCounts[suit];
          cards[6] = activeGame.suitCounts[suit];
          if (cards[2] == 5)
            {
            cards[1] = 0;
            cards[6] = 0;
            }
          else
            {
            cards[1] -= 5 - suitCount[suit];
            }
          flushSuit = suit;
          }
        cards[3]++;
        }
      }
    if (cards[0] != 0)
      {
      return true;
      }
    return false;
    }

  // Blanks out the cards whose ranks already make up the given hand kind.
  private static void removeRanks(int[] cards, int kind, int first, int second)
    {
    if (kind != 6 && kind != 5)
      {
      // Only full houses and two pair clear the second rank as well; straights and flushes leave
      // the cards untouched.
      if (kind != 7 && kind != 3)
        {
        second = -99;
        }
      for (int i = 0; i < 7; i++)
        {
        int rank;
        if ((rank = rankValue(cards[i])) > 0 && (rank == first || rank == second))
          {
          cards[i] = -1;
          }
        }
      }
    }

  /**
   * One plus the number of seats with a higher ranking, so ties share a place.
   */
  private int rankPosition(int seatIdx)
    {
    int place = 1;
    for (int s = 0; s < game.seatCount; s++)
      {
      if (rankings[s] > rankings[seatIdx])
        {
        place++;
        }
      }
    return place;
    }

  /**
   * Scores every live seat with scoreHandPlan in the current mode, using this seat's full hand for
   * itself and up cards for the others, and copies the helper result into each seat's handPlan.
   */
  private void refreshOpponents()
    {
    game.holdCards(hand);
    for (int i = 0; i < game.seatCount; i++)
      {
      if (game.seats[i].lastCode != 2)
        {
        boolean self = false;
        if (game.seats[i] == this)
          {
          copyHand(hand, tmpHand);
          self = true;
          }
        else
          {
          game.copyUpCards(tmpHand, i);
          }
        rankings[i] = scoreHandPlan(tmpHand, self);
        for (int j = 0; j < 7; j++)
          {
          game.seats[i].handPlan[j] = outHand[j];
          }
        }
      else
        {
        rankings[i] = -1;
        }
      }
    game.releaseCards(hand);
    }

  private int scoreHandPlan(int[] cards, boolean self)
    {
    bindGame(cards, game);
    switch (mode)
      {
      case 0:
        chooseHand(outHand, 0);
      break;
      case 1:
        chooseHand(outHand, 1);
      break;
      case 2:
        chooseHand(outHand, 2);
      break;
      case 3:
        chooseHandPaired(outHand, 1, self);
      break;
      case 4:
        chooseHandPaired(outHand, 2, self);
      break;
      case 5:
        {
        // Mode 5 allows this seat one missing card and others two.
        int kind = 2;
        if (self)
          {
          kind = 1;
          }
        chooseHandPaired(outHand, kind, self);
        break;
        }
      default:
        outHand[0] = 0;
      break;
      }
    clearGame();
    return outHand[0];
    }

  // Cards are numbered suit * 13 + rank, rank 0 being the ace.
  static int rankOfCard(int card)
    {
    if (card == -1)
      {
      return -1;
      }
    return card % 13;
    }

  // Like rankOfCard, but the ace counts high as 13.
  private static int rankValue(int card)
    {
    if (card == -1)
      {
      return -1;
      }
    int value;
    if ((value = card % 13) == 0)
      {
      value = 13;
      }
    return value;
    }

  /**
   * Suits 0 to 3 from card / 13; -1 stays -1.
   */
  static int suitOf(int card)
    {
    if (card == -1)
      {
      return -1;
      }
    return card / 13;
    }

  /**
   * Inverse of rankValue: rank 13 is stored as the ace's 0, so suit 2 rank 13 is card 26.
   */
  private static int makeCard(int suit, int rank)
    {
    if (rank == 13)
      {
      rank = 0;
      }
    return suit * 13 + rank;
    }

  /**
   * Counts every non-negative card in the whole array; index 13 copies the ace count so both ends
   * of a run can use it.
   */
  static final void countRanksSuits(int[] cards, int[] rankOut, int[] suitOut)
    {
    for (int i = 0; i < 14; i++)
      {
      rankOut[i] = 0;
      }
    for (int i = 0; i < 4; i++)
      {
      suitOut[i] = 0;
      }
    for (int i = 0; i < cards.length; i++)
      {
      if (cards[i] > -1)
        {
        rankOut[rankOfCard(cards[i])]++;
        suitOut[suitOf(cards[i])]++;
        }
      }
    rankOut[13] = rankOut[0];
    }

  /**
   * Fills rankCount and suitCount and finds the most frequent rank and suit. Among equal counts
   * the later rank wins, except that an ace at index 0 keeps the place, so paired aces and kings
   * leave topRank 0; distinctPairs counts ranks with two or more cards, and topSuit is the
   * highest-index suit among the most common.
   */
  private void tallyHand(int[] cards)
    {
    countRanksSuits(cards, rankCount, suitCount);
    maxRankCount = 0;
    topRank = -1;
    distinctPairs = 0;
    for (int i = 0; i < 13; i++)
      {
      if (rankCount[i] > 1)
        {
        distinctPairs++;
        }
      if (rankCount[i] >= maxRankCount && rankCount[i] > 0 && (topRank != 0 || rankCount[i] > maxRankCount))
        {
        topRank = i;
        maxRankCount = rankCount[i];
        }
      }
    maxSuitCount = 0;
    topSuit = -1;
    for (int i = 0; i < 4; i++)
      {
      if (suitCount[i] >= maxSuitCount && suitCount[i] > 0)
        {
        maxSuitCount = suitCount[i];
        topSuit = i;
        }
      }
    }

  // plays[0] gets the hand kind (9 straight flush down to 1 high card), the rest the deciding ranks.
  final void evaluateHand(int[] cards, int[] plays)
    {
    tallyHand(cards);
    plays[0] = 0;
    for (int i = 1; i < 6; i++)
      {
      plays[i] = -1;
      }
    // Tries kinds from 9 down and stops at the first that sets plays[0]; cards is sorted and
    // rearranged along the way so the deciding cards come first, and unused entries keep -1.
    for (int kind = 9; kind > 0 && plays[0] == 0; kind--)
      {
      switch (kind)
        {
        case 1:
          {
          sortDesc(cards, 0, 7);
          moveRun(cards, topRank, 0);
          plays[0] = 1;
          for (int i = 0; i < 5; i++)
            {
            plays[i + 1] = rankValue(cards[i]);
            }
          int last = 0;
          int count = 0;
          for (int i = 0; i < 7; i++)
            {
            if (cards[i] > -1)
              {
              last = i;
              count++;
              }
            }
          // With a single card, plays[2] holds its suit instead of a rank.
          if (count == 1)
            {
            plays[2] = suitOf(cards[last]);
            }
          break;
          }
        case 2:
          if (distinctPairs == 1)
            {
            sortDesc(cards, 0, 7);
            moveRun(cards, topRank, 0);
            plays[0] = 2;
            plays[1] = rankValue(cards[0]);
            plays[2] = rankValue(cards[2]);
            plays[3] = rankValue(cards[3]);
            plays[4] = rankValue(cards[4]);
            }
        break;
        case 3:
          if (distinctPairs > 1)
            {
            sortDesc(cards, 0, 7);
            moveRun(cards, topRank, 0);
            int start = topRank - 1;
            if (topRank == 0)
              {
              start = 12;
              }
            for (int rank = start; rank >= 1; rank--)
              {
              if (rankCount[rank] == 2)
                {
                moveRun(cards, rank, 2);
                plays[0] = 3;
                plays[1] = rankValue(cards[0]);
                plays[2] = rankValue(cards[2]);
                plays[3] = rankValue(cards[4]);
                break;
                }
              }
            }
        break;
        case 4:
          if (maxRankCount >= 3)
            {
            sortDesc(cards, 0, 7);
            moveRun(cards, topRank, 0);
            plays[0] = 4;
            plays[1] = rankValue(cards[0]);
            plays[2] = rankValue(cards[3]);
            plays[3] = rankValue(cards[4]);
            }
        break;
        case 5:
          {
          sortDesc(cards, 0, 7);
          // Cards repeating the rank before them are rotated to the end so the run check sees
          // distinct ranks.
          for (int i = 1; i < 7; i++)
            {
            if (rankValue(cards[i - 1]) == rankValue(cards[i]))
              {
              shiftLeft(cards, i);
              }
            }
          int pos = 0;
          while (true)
            {
            if (pos >= 3)
              {
              break;
              }
            if (isStraightRun(cards, pos, 5, -1))
              {
              plays[0] = 5;
              for (int i = 0; i < pos; i++)
                {
                shiftLeft(cards, 0);
                }
              plays[1] = rankValue(cards[0]);
              break;
              }
            pos++;
            }
          break;
          }
        case 6:
          if (maxSuitCount >= 5)
            {
            sortBySuit(cards, 7);
            int pos = 0;
            while (pos < 3)
              {
              if (suitOf(cards[pos]) != topSuit)
                {
                pos++;
                continue;
                }
              for (int i = 0; i < pos; i++)
                {
                shiftLeft(cards, 0);
                }
              plays[0] = 6;
              for (int i = 0; i < 5; i++)
                {
                plays[i + 1] = rankValue(cards[i]);
                }
              break;
              }
            if (cards[5] < 0)
              {
              cards[5] = cards[6];
              cards[6] = -1;
              }
            }
        break;
        case 7:
          if (maxRankCount >= 3)
            {
            sortDesc(cards, 0, 7);
            moveRun(cards, topRank, 0);
            int start = 13;
            if (topRank == 0)
              {
              start = 12;
              }
            for (int rank = start; rank >= 1; rank--)
              {
              if (rankCount[rank] >= 2 && rank != topRank)
                {
                if (rank == 13)
                  {
                  rank = 0;
                  }
                moveRun(cards, rank, 3);
                plays[0] = 7;
                plays[1] = rankValue(cards[0]);
                plays[2] = rankValue(cards[3]);
                break;
                }
              }
            }
        break;
        case 8:
          if (maxRankCount >= 4)
            {
            sortDesc(cards, 0, 7);
            moveRun(cards, topRank, 0);
            plays[0] = 8;
            plays[1] = rankValue(cards[0]);
            plays[2] = rankValue(cards[4]);
            }
        break;
        case 9:
          if (maxSuitCount >= 5)
            {
            sortBySuit(cards, 7);
            for (int pos = 0; pos < 3; pos++)
              {
              if (isStraightRun(cards, pos, 5, topSuit))
                {
                plays[0] = 9;
                plays[1] = rankValue(cards[pos]);
                for (int i = 0; i < pos; i++)
                  {
                  shiftLeft(cards, 0);
                  }
                break;
                }
              }
            }
        break;
        default:
        break;
        }
      }
    }

  /**
   * Copies the first seven slots only.
   */
  static final void copyHand(int[] cards, int[] target)
    {
    for (int i = 0; i < 7; i++)
      {
      target[i] = cards[i];
      }
    }

  private static boolean containsCard(int card, int[] cards)
    {
    for (int i = 0; i < cards.length; i++)
      {
      if (cards[i] == card)
        {
        return true;
        }
      }
    return false;
    }

  /**
   * Moves the block of adjacent cards of one rank to index target, shifting the cards in between
   * right by the block size; cards must be sorted so the block is contiguous. Uses sortBuffer as
   * temporary space.
   */
  private void moveRun(int[] cards, int rank, int target)
    {
    int start = -1;
    for (int i = 0; i < 7; i++)
      {
      if (rankValue(cards[i]) == rank)
        {
        start = i;
        break;
        }
      }
    if (start < 0)
      {
      return;
      }
    int from = start;
    int count = 0;
    while (from < 7 && rankValue(cards[from]) == rank)
      {
      sortBuffer[count++] = cards[from++];
      }
    for (int j = start - 1; j >= target; j--)
      {
      cards[j + count] = cards[j];
      }
    for (int j = 0; j < count; j++)
      {
      cards[target + j] = sortBuffer[j];
      }
    }

  /**
   * Rotates cards[index] to slot 6, moving the later cards one place left.
   */
  private static void shiftLeft(int[] cards, int index)
    {
    int first = cards[index];
    for (int j = index; j < 6; j++)
      {
      cards[j] = cards[j + 1];
      }
    cards[6] = first;
    }

  /**
   * Checks that cards[index] to cards[index + length - 1] fall by one rank each, testing the suit
   * only at the two ends of the window when suit is not -1. A four-card run starting after a card
   * of rank value 4 that does not follow rank value 5 is completed by an ace at or before index,
   * which moves to the window's end so it plays low.
   */
  private static boolean isStraightRun(int[] cards, int index, int length, int suit)
    {
    int end;
    if ((end = index + length) > 7)
      {
      return false;
      }
    if (rankValue(cards[index + 1]) == 4 && rankValue(cards[index]) != 5 && length == 5 && isStraightRun(cards, index + 1, length - 1, suit))
      {
      int pos = -1;
      for (int j = index; j >= 0; j--)
        {
        if (rankOfCard(cards[j]) == 0)
          {
          if (suit > -1 && suit == suitOf(cards[j]))
            {
            pos = j;
            break;
            }
          if (suit == -1)
            {
            pos = j;
            break;
            }
          }
        }
      if (pos >= 0)
        {
        int ace = cards[pos];
        for (int k = pos; k < end - 1; k++)
          {
          cards[k] = cards[k + 1];
          }
        cards[end - 1] = ace;
        return true;
        }
      }
    if (suit > -1 && (suitOf(cards[index]) != suit || suitOf(cards[end - 1]) != suit))
      {
      return false;
      }
    // wrap lets rank 1 be followed by an ace, read as 0.
    int wrap = 0;
    for (int j = index; j < end - 1; j++)
      {
      int r0 = rankValue(cards[j]);
      int r1 = rankValue(cards[j + 1]);
      if (r0 == 1 && r1 == 13)
        {
        r1 = 0;
        wrap = 1;
        }
      else if (wrap != 0 && r0 == 13)
        {
        r0 = 0;
        }
      if (r0 != 1 + r1)
        {
        return false;
        }
      }
    return true;
    }

  /**
   * Bubble sort by rankValue, high first; empty slots, valued -1, sink to the end.
   */
  private static void sortDesc(int[] cards, int from, int to)
    {
    int swapped;
    do
      {
      swapped = 0;
      for (int j = from; j < to - 1; j++)
        {
        if (rankValue(cards[j]) < rankValue(cards[j + 1]))
          {
          int tmp = cards[j];
          cards[j] = cards[j + 1];
          cards[j + 1] = tmp;
          swapped = 1;
          }
        }
      }
    while (swapped != 0);
    }

  /**
   * Higher suits first and ranks high to low within a suit; empty slots sort last.
   */
  private static void sortBySuit(int[] cards, int count)
    {
    int swapped;
    do
      {
      swapped = 0;
      for (int j = 0; j < count - 1; j++)
        {
        int s1 = suitOf(cards[j]);
        int s2 = suitOf(cards[j + 1]);
        if (s1 < s2 || s1 == s2 && rankValue(cards[j]) < rankValue(cards[j + 1]))
          {
          int tmp = cards[j];
          cards[j] = cards[j + 1];
          cards[j + 1] = tmp;
          swapped = 1;
          }
        }
      }
    while (swapped != 0);
    }

  /**
   * Compares six entries in order and returns 1, -1 or 0 at the first difference, so the hand kind
   * decides before any rank.
   */
  static final int compareHands(int[] cards, int[] other)
    {
    for (int i = 0; i < 6; i++)
      {
      if (cards[i] > other[i])
        {
        return 1;
        }
      if (cards[i] < other[i])
        {
        return -1;
        }
      }
    return 0;
    }

  // Packs a hand kind and two ranks into one comparable number.
  private static int encodeHand(int kind, int first, int second)
    {
    // Kind 4 with ranks 9 and 0 gives 40900; both ranks must stay below 100 to decode.
    int code;
    return code = kind * 10000 + first * 100 + second;
    }

  /**
   * Kind from a code: 40900 gives 4.
   */
  private static int handTop(int code)
    {
    return code / 10000;
    }

  /**
   * First rank from a code: 40900 gives 9.
   */
  private static int handMid(int code)
    {
    return (code - 10000 * (code / 10000)) / 100;
    }

  /**
   * Second rank from a code: 11312 gives 12.
   */
  private static int handLow(int code)
    {
    return code % 100;
    }
  }
