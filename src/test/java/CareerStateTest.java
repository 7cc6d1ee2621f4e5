/*
 * Checks CareerState's career rules: the order of opponents in a tournament, which wins unlock
 * fighters, the ordered high score table and a round's score. CareerState's state is static, so
 * each test starts from a career reset and mode 0, which keeps one test's changes out of the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CareerStateTest {
    @Before
    public void newCareer() {
        CareerState.resetCareer();
        CareerState.setMode(0, false);
    }

    @Test
    public void everyTournamentMeetsOthersOnceThenFighterSix() {
        for (int player = 0; player < 7; player++) {
            CareerState.playerFighter = player;
            int races = CareerState.tournamentLength();
            // Every opponent but the last must be new and not the player, and the last is always
            // fighter 6, even for fighter 6 itself.
            assertEquals(player == 6 ? 7 : 6, races);
            boolean[] met = new boolean[7];
            for (int race = 0; race < races - 1; race++) {
                // fightsWon picks the ring, so setting it steps through the tournament without
                // fighting.
                CareerState.fightsWon = race;
                int opponent = CareerState.opponentOfRing(CareerState.currentRing());
                assertNotEquals(player, opponent);
                assertFalse(met[opponent]);
                met[opponent] = true;
            }
            CareerState.fightsWon = races - 1;
            assertEquals(6, CareerState.opponentOfRing(CareerState.currentRing()));
        }
    }

    @Test
    public void winningATournamentUnlocksItsFighterOnceAndAllFourUnlockFighterSix() {
        CareerState.playerFighter = 0;
        assertTrue(CareerState.checkAchievement());
        assertTrue(CareerState.unlockedFighters[4]);
        assertEquals(4, CareerState.fighterOfUnlock(CareerState.lastUnlock));
        // Fighter 4 is already unlocked, so a second win unlocks nothing.
        assertFalse(CareerState.checkAchievement());

        CareerState.playerFighter = 2;  // no fighter of its own to unlock
        assertFalse(CareerState.checkAchievement());

        // With 1, 2, 4 and 5 all unlocked, the next check unlocks fighter 6.
        CareerState.unlockedFighters[1] = CareerState.unlockedFighters[2] = CareerState.unlockedFighters[5] = true;
        assertTrue(CareerState.checkAchievement());
        assertTrue(CareerState.unlockedFighters[6]);
    }

    @Test
    public void aHighScoreTakesItsPlaceAndDropsTheLowest() {
        CareerState.combo = 250;  // 250 x 1000
        assertEquals(1, CareerState.insertHighScore());
        // 250000 ranks above only the lowest entry, which is dropped, so it takes index 1 and the
        // table stays ascending.
        assertArrayEquals(new int[] {200000, 250000, 300000, 400000, 500000, 600000, 700000, 800000, 900000, 1000000},
                CareerState.highScores);

        CareerState.combo = 2000;
        assertEquals(9, CareerState.insertHighScore());
        assertEquals(2000000, CareerState.highScores[9]);
        assertEquals(1000000, CareerState.highScores[8]);

        CareerState.combo = 50;
        // 50000 is below the lowest entry, so it is refused with -1 and the table is unchanged.
        assertEquals(-1, CareerState.insertHighScore());
        assertEquals(250000, CareerState.highScores[0]);
    }

    @Test
    public void theRoundScoreAddsHitsStreakAndDamageDealtLessDamageTaken() {
        CareerState.advanceCombo();
        CareerState.advanceCombo();
        CareerState.addPenalty(10);
        CareerState.advanceCombo();
        CareerState.addPoints(30 * 1000);
        assertEquals(3, CareerState.combo);
        // The penalty ends the streak of two, so the third hit starts a new one.
        assertEquals(2, CareerState.bestStreak);
        // 3 hits x 1000 + best streak 2 x 10000 - 10 taken x 999 + 30 dealt x 1999 = 72980.
        assertEquals(3 * 1000 + 2 * 10000 - 10 * 999 + 30 * 1999, CareerState.computeRoundScore());
        CareerState.commitRound();
        // commitRound moves the round's score into the total and starts the round again at zero.
        assertEquals(0, CareerState.computeRoundScore());
        assertEquals(3 * 1000 + 2 * 10000 - 10 * 999 + 30 * 1999, CareerState.computeTotalScore());
    }
}
