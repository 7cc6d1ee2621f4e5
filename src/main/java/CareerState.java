/*
 * The career (unlocked fighters, high scores) and the state of the match being played.
 */

public class CareerState {
	public static byte[][][] keyboardLayout = {
		{{113,2,0,0,119,68,0,0,101,44,0,0,114,13,0,0,116,35,0,0,121,3,0,0,117,46,0,0,105,1,0,0,111,67,0,0,112,78,0,0},
		{97,0,0,0,115,24,0,0,100,33,0,0,102,55,0,0,103,66,0,0,104,77,0,0,106,12,0,0,107,23,0,0,108,34,0,0},
		{3,64,1,0,122,14,0,0,120,79,0,0,99,22,0,0,118,57,0,0,98,11,0,0,110,56,0,0,109,45,0,0}},

		{{81,27,0,0,87,6,0,0,69,69,0,0,82,38,0,0,84,60,0,0,89,28,0,0,85,71,0,0,73,26,0,0,79,5,0,0,80,16,0,0},
		{65,25,0,0,83,49,0,0,68,58,0,0,70,80,0,0,71,4,0,0,72,15,0,0,74,37,0,0,75,48,0,0,76,59,0,0},
		{4,75,1,0,90,39,0,0,88,17,0,0,67,47,0,0,86,82,0,0,66,36,0,0,78,81,0,0,77,70,0,0}},

		{{49,61,0,0,50,72,0,0,51,83,0,0,52,7,0,0,53,18,0,0,54,29,0,0,55,40,0,0,56,51,0,0,57,62,0,0,48,50,0,0},
		{33,9,0,0,64,20,0,0,36,42,0,0,38,31,0,0,42,53,0,0,40,19,0,0,41,30,0,0,45,41,0,0,59,84,0,0,58,8,0,0},
		{39,52,0,0,44,63,0,0,46,74,0,0,47,73,0,0,63,85,0,0,1,21,2,0}},

		{{3,64,1,0,97,0,20,2,98,11,21,2,99,22,22,2,100,33,32,3,101,44,31,3,102,55,30,3},
		{103,66,10,4,104,77,11,4,105,1,12,4,106,12,20,5,107,23,21,5,108,34,22,5,109,45,32,6,110,56,31,6,111,67,30,6},
		{112,78,10,7,113,2,11,7,114,13,12,7,115,24,13,7,116,35,20,8,117,46,21,8,118,57,22,8,119,68,33,9,120,79,32,9,121,3,31,9,122,14,30,9}},

		{{4,75,1,10,65,25,20,2,66,36,21,2,67,47,22,2,68,58,32,3,69,69,31,3,70,80,30,3},
		{71,4,10,4,72,15,11,4,73,26,12,4,74,37,20,5,75,48,21,5,76,59,22,5,77,70,32,6,78,81,31,6,79,5,30,6},
		{80,16,10,7,81,27,11,7,82,38,12,7,83,49,13,7,84,60,20,8,85,71,21,8,86,82,22,8,87,6,33,9,88,17,32,9,89,28,31,9,90,39,30,9}},

		{{49,61,11,1,50,72,21,2,51,83,31,3},
		{52,7,11,4,53,18,21,5,54,29,31,6},
		{55,40,11,7,56,51,21,8,57,62,31,9},
		{48,50,21,0,1,21,2,11}}
	};

	public static boolean careerLoaded;
	public static String playerName = "Player";
	public static int playerId;
	public static int rank;
	public static int gameMode;
	public static boolean quickMatch;
	public static boolean menuActive;

	// 0..6
	public static boolean[] unlockedFighters = new boolean[] {true,false,false,true,false,false,false};
	public static int[] highScores;
	public static int bestCombo;
	public static boolean soundOn;
	public static boolean fightFrozen;
	public static boolean vibrateOn;
	public static boolean tutorialDone;
	public static boolean scoreSaved;
	public static boolean gameOver = false;
	public static boolean paused = false;
	public static int lives;
	public static int level;
	public static int bonusRound;
	public static int lastUnlock = -1;
	public static int selectedIndex = 0;
	public static boolean hasWon = false;

	public static int hits = 0;
	public static int misses = 0;
	public static int tries = 0;
	public static int doubles = 0;
	public static int triples = 0;
	public static int quads = 0;
	public static int kills = 0;
	public static int maxItems = 256;
	public static int maxStreak = 5;
	public static boolean isHard = false;

	public static int combo;
	public static int streak;
	public static int bestStreak;
	public static int penalty;
	public static int multiplier;
	public static int bonusCount;
	public static int bigBonus;
	public static int pointsTotal;
	public static int roundTotal;
	public static int roundA;
	public static int roundB;
	public static int roundC;
	public static boolean tournament;
	public static int fightsWon;
	public static int difficulty;
	public static int ring;
	public static int playerFighter;
	public static int opponentFighter;
	public static int[] patternA = {0,1,4,5,3};
	public static int[] patternB = {0,1,4,6,5};
	public static int[] patternC = {5,4,3,1,6};
	public static int[] patternD = {5,1,6,0,3};
	public static int[] patternE = {3,1,0,4,6};
	public static int[] patternF = {5,0,4,3,6};
	public static int[] patternG = {0,1,4,6,5,3};
	public static int hitCounter;
	public static int deltaTime;	// ms of the last frame
	public static boolean showStats;	// the results are shown when the menu opens
	public static int levelLength;
	public static int aimAngle;
	public static int score;
	public static int streakCounter;

	/**
	 * Stores the identity, then puts fighters and high scores back to their defaults before
	 * marking the career as loaded, so any earlier progress in memory is dropped.
	 */
	public static void start(String name, int id) {
		playerName = name;
		playerId = id;
		resetCareer();
		careerLoaded = true;
	}

	/**
	 * Clears every slot and then unlocks indices 0 and 3, matching the initial array. It also
	 * replaces highScores with ten ascending defaults, lowest first, which insertHighScore relies
	 * on.
	 */
	public static void resetCareer() {
		for (int i = 0; i < unlockedFighters.length; i++) {
			unlockedFighters[i] = false;
		}
		unlockedFighters[0] = true;
		unlockedFighters[3] = true;
		highScores = new int[] { 100000, 200000, 300000, 400000, 500000, 600000, 700000, 800000, 900000, 1000000 };
	}

	/**
	 * When no career is loaded only the flag is written. Otherwise the name, id, fighter flags,
	 * scores and a trailing constant follow, in the same order loadCareer reads the first five
	 * back.
	 */
	public static void saveCareer() {
		StreamReader out = new StreamReader(1,1);
		out.writeBoolean(careerLoaded);
		if (careerLoaded) {
			out.writeString(playerName);
			out.writeInt(playerId);
			out.writeBooleans(unlockedFighters, 0, unlockedFighters.length);
			out.writeInts( highScores, 0, highScores.length);
			out.writeInt(12112010);
		}
		out.commit();
	}

	/**
	 * The flag is cleared first so a missing record leaves careerLoaded false. In that case
	 * unlockedFighters and highScores keep whatever values they already had.
	 */
	public static void loadCareer() {
		careerLoaded = false;
		byte[] bytes = Platform.readRecord(1);
		if (bytes == null) {
			return;
		}
		StreamReader in = new StreamReader(bytes);
		careerLoaded = in.readBoolean();
		if (careerLoaded) {
			playerName = in.readString();
			playerId = in.readInt();
			in.readBooleans( unlockedFighters, 0, unlockedFighters.length);
			// A fresh ten-slot array is allocated, so a stored list of a different length would be
			// read into ten slots only.
			highScores = new int[10];
			in.readInts( highScores, 0, highScores.length);
		}
	}

	/**
	 * Maps unlock ids 30 to 34 to fighter indices; for example 33 gives 2. Any other id gives -1,
	 * which setUnlocked and isUnlocked treat as no fighter.
	 */
	public static int fighterOfUnlock(int unlockId) {
		int idx = -1;
		if (unlockId == 30) {
			idx = 6;
		} else if (unlockId == 31) {
			idx = 1;
		} else if (unlockId == 33) {
			idx = 2;
		} else if (unlockId == 32) {
			idx = 5;
		} else if (unlockId == 34) {
			idx = 4;
		}
		return idx;
	}

	/**
	 * Returns true only when the flag actually flips. lastUnlock is still updated when a fighter
	 * that is already unlocked is set to true again, and unknown ids change nothing.
	 */
	public static boolean setUnlocked(int unlockId, boolean state) {
		boolean changed = false;
		int idx = fighterOfUnlock(unlockId);
		if (idx >= 0) {
			if (unlockedFighters[idx] != state) {
				changed = true;
			}
			unlockedFighters[idx] = state;
			if (state) {
				lastUnlock = unlockId;
			}
		}
		return changed;
	}

	public static boolean isUnlocked(int unlockId) {
		int idx = fighterOfUnlock(unlockId);
		if (idx >= 0) {
			return unlockedFighters[idx];
		}
		return false;
	}

	/**
	 * In restricted mode only unlocked fighters can be drawn. Otherwise the draw covers all seven
	 * indices.
	 */
	public static int randomFighter() {
		if (Settings.restricted) {
			return randomUnlockedFighter();
		}
		return GameScreen.randomUpTo(unlockedFighters.length);
	}

	public static int randomRing() {
		if (Settings.restricted) {
			return 0;
		}
		return ringOf(randomFighter());
	}

	/**
	 * Counts the unlocked fighters, draws a position among them and walks the array again to the
	 * pick-th unlocked one. For example, with only 0 and 3 unlocked, count is 2; a pick of 1 skips
	 * 0 and returns 3.
	 */
	public static int randomUnlockedFighter() {
		int count = 0;
		for (int i = 0; i < unlockedFighters.length; i++) {
			if (unlockedFighters[i]) {
				count++;
			}
		}
		int pick = GameScreen.randomUpTo(count);
		for (int i = 0; i < unlockedFighters.length; i++) {
			if (unlockedFighters[i]) {
				if (pick-- == 0) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Mode 0 starts a fresh tournament, or a single fight when quick is true: it clears wins,
	 * counters and all round totals and reopens the menu. Modes 1 and 2 only fix the ring, and any
	 * other mode just stores the values.
	 */
	public static void setMode(int mode, boolean quick) {
		gameMode = mode;
		quickMatch = quick;
		menuActive = false;
		switch (gameMode) {
			case 0:
				tournament = !quickMatch;
				fightsWon = 0;
				menuActive = true;
				resetCounters();
				resetRound();
				break;
			case 1:
				ring = 9;
				break;
			case 2:
				ring = 8;
				break;
		}
	}

	/**
	 * Looks up playerFighter as a position in the A to G pattern list and adds one. That gives 6,
	 * or 7 at position 6, where patternG has six entries.
	 */
	public static int tournamentLength() {
		int[] lengths = new int[]{
			patternA.length, patternB.length, patternC.length,
			patternD.length, patternE.length, patternF.length, patternG.length
		};
		return lengths[playerFighter] + 1;
	}

	/**
	 * Picks the ring for the next fight from the player's pattern, indexed by wins so far. For
	 * example, fighter 0 after 2 wins gets patternA[2] = 4. After 5 wins, or 6 for fighter 6, the
	 * ring is always 2, which keeps the index inside the arrays.
	 */
	public static int currentRing() {
		if (fightsWon >= 6) {
			return 2;
		}
		if (playerFighter == 6) {
			return patternG[fightsWon];
		}
		if (fightsWon >= 5) {
			return 2;
		}
		if (playerFighter == 0) return patternA[fightsWon];
		if (playerFighter == 1) return patternB[fightsWon];
		if (playerFighter == 2) return patternC[fightsWon];
		if (playerFighter == 5) return patternD[fightsWon];
		if (playerFighter == 4) return patternE[fightsWon];
		if (playerFighter == 3) return patternF[fightsWon];
		if (playerFighter == 6) return patternG[fightsWon];
		return 0;
	}

	/**
	 * opponentOfRing and ringOf are inverse mappings over 0 to 6; for example ringOf(2) is 0 and
	 * opponentOfRing(0) is 2. Values outside that range map to 0.
	 */
	public static int opponentOfRing(int value) {
		if (value == 0) return 2;
		if (value == 1) return 3;
		if (value == 2) return 6;
		if (value == 3) return 1;
		if (value == 4) return 5;
		if (value == 5) return 4;
		if (value == 6) return 0;
		return 0;
	}

	public static int ringOf(int value) {
		if (value == 2) return 0;
		if (value == 3) return 1;
		if (value == 6) return 2;
		if (value == 1) return 3;
		if (value == 5) return 4;
		if (value == 4) return 5;
		if (value == 0) return 6;
		return 0;
	}

	/**
	 * Returns its input for 0 to 6, because the two mappings cancel. Any other value becomes 0 in
	 * ringOf and then 2.
	 */
	public static int remapIndex(int value) {
		return opponentOfRing(ringOf(value));
	}

	/**
	 * Once ids 31 to 34 are all unlocked, id 30 is granted. Otherwise the player's fighter decides
	 * the reward, such as fighter 0 giving id 34. The career is saved only when a flag really
	 * changed.
	 */
	public static boolean checkAchievement() {
		boolean unlocked = false;
		if (isUnlocked(31) && isUnlocked(32)
				&& isUnlocked(34) && isUnlocked(33)) {
			unlocked = setUnlocked(30, true);
		} else if (playerFighter == 0) {
			unlocked = setUnlocked(34, true);
		} else if (playerFighter == 4) {
			unlocked = setUnlocked(32, true);
		} else if (playerFighter == 3) {
			unlocked = setUnlocked(31, true);
		} else if (playerFighter == 1) {
			unlocked = setUnlocked(33, true);
		}
		if (unlocked) {
			saveCareer();
		}
		return unlocked;
	}

	public static void resetCounters() {
		streakCounter = 0;
		hitCounter = 0;
	}

	public static void incrementStreakCounter() {
		streakCounter++;
	}

	public static void incrementHitCounter() {
		hitCounter++;
	}

	public static void advanceCombo() {
		combo++;
		streak++;
		if (bestStreak < streak) {
			bestStreak = streak;
		}
	}

	/**
	 * Unlike advanceCombo, this leaves streak and bestStreak untouched.
	 */
	public static void incrementCombo() {
		combo++;
	}

	/**
	 * Breaks the current streak, but bestStreak keeps its peak for scoring.
	 */
	public static void addPenalty(int value) {
		streak = 0;
		penalty += value;
	}

	public static void incrementBonusCount() {
		bonusCount++;
	}

	public static void addPoints(int value) {
		pointsTotal += value;
	}

	/**
	 * Uses integer division, so 4500 points count as 4.
	 */
	public static int pointsInThousands() {
		return pointsTotal / 1000;
	}

	/**
	 * Weighted sum of the round's counters. For example, combo 3, bestStreak 2, penalty 1 and 4500
	 * points give 3000 + 20000 - 999 + 4 * 1999 = 29997.
	 */
	public static int computeRoundScore() {
		return combo * 1000 + bestStreak * 10000 - penalty * 999
			+ multiplier * 50000 + bonusCount * 100000
			+ bigBonus * 200000 + pointsInThousands() * 1999;
	}

	public static int computeTotalScore() {
		return roundTotal + computeRoundScore();
	}

	/**
	 * Banks the round's score into roundTotal, then clears the per-round counters. resetRound also
	 * clears roundTotal itself.
	 */
	public static void commitRound() {
		roundTotal += computeRoundScore();
		pointsTotal = 0;
		bigBonus = 0;
		bonusCount = 0;
		multiplier = 0;
		penalty = 0;
		bestStreak = 0;
		streak = 0;
		combo = 0;
	}

	public static void resetRound() {
		roundTotal = 0;
		pointsTotal = 0;
		bigBonus = 0;
		bonusCount = 0;
		multiplier = 0;
		penalty = 0;
		bestStreak = 0;
		streak = 0;
		combo = 0;
	}

	/**
	 * Expects highScores in ascending order. Each entry below the score is shifted down one slot,
	 * dropping the lowest, and the score lands in the last such slot. For example, 350000 over the
	 * defaults gives 200000, 300000, 350000, 400000 and so on, and returns 2. The result is -1
	 * when the score does not beat the lowest entry.
	 */
	public static int insertHighScore() {
		int score = computeTotalScore();
		int found = -1;
		int i = 0;
		while (score > highScores[i]) {
			found = i;
			if (i + 1 >= highScores.length) {
				break;
			}
			highScores[i] = highScores[i + 1];
			i++;
		}
		if (found >= 0) {
			highScores[found] = score;
		}
		return found;
	}
}
