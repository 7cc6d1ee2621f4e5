/*
 * Plays a whole tournament as fighter 0 on easy, forcing each fight's result through knockOut(),
 * which rigs health and cooldown and then fights or waits until the results show. The second fight
 * is lost once and retried against the same opponent. Afterwards the total score must sit at its
 * new rank in highScores, and fighter 4 must be unlocked. After a quit and a restart on the same
 * home directory, the unlocks and the score must still be there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class TournamentTest {
    // ends the running fight soon: the opponent is left a couple of hits, or the player one
    static void knockOut(boolean playerWins) throws Exception {
        Class<?> aircraft = Emulator.game("Aircraft");
        Object loser = FightTest.fighter(playerWins ? "opponent" : "player");
        // A win leaves the opponent 20 health and a cooldown of 999999. A loss leaves the player 1
        // health and the opponent a cooldown of 0.
        Emulator.set(aircraft, loser, "health", playerWins ? 20 : 1);
        Emulator.set(aircraft, FightTest.fighter("opponent"), "cooldown", playerWins ? 999999 : 0);
        FightTest.waitInReach();
        // When the player is to lose, no key is pressed and the loop only waits.
        while (!(Boolean) Emulator.get("CareerState", "showStats")) {
            if (playerWins) {
                Emulator.key(Emulator.FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        Emulator.waitMenu(33);
    }

    @Test
    public void tournamentGoesThroughThePatternWithARetryThenRanksUnlocksAndKeepsTheCareer() throws Exception {
        String home = Files.createTempDirectory("boxal").toString();
        Emulator.start(home);
        Emulator.toMainMenu();
        Emulator.key(Emulator.FIRE);
        Emulator.waitMenu(2);
        Emulator.key(Emulator.FIRE);  // tournament
        Emulator.waitMenu(3);
        Emulator.key(Emulator.FIRE);  // elPulpo, fighter 0
        Emulator.waitMenu(4);
        Emulator.key(Emulator.FIRE);  // easy

        int[] opponents = {2, 3, 5, 4, 1, 6};  // elPulpo's pattern, then fighter 6
        // Each fight must pit fighter 0 against the next kind in opponents.
        for (int race = 0; race < opponents.length; race++) {
            Emulator.waitState(10);
            assertEquals(0, FightTest.number(FightTest.fighter("player"), "kind"));
            assertEquals(opponents[race], FightTest.number(FightTest.fighter("opponent"), "kind"));
            if (race == 1) {
                knockOut(false);
                Emulator.key(Emulator.LEFT_SOFT);  // try again?
                Thread.sleep(500);
                Emulator.key(Emulator.LEFT_SOFT);  // yes
                Emulator.waitState(10);
                assertEquals(opponents[race], FightTest.number(FightTest.fighter("opponent"), "kind"));
            }
            knockOut(true);
            // After the last fight there is no next fight, so the key is pressed only after the
            // earlier ones.
            if (race < opponents.length - 1) {
                Emulator.key(Emulator.LEFT_SOFT);  // next fight
            }
        }
        int score = ((Number) Emulator.call("CareerState", "computeTotalScore")).intValue();
        int rank = Emulator.getInt("GameMenu", "newScoreIndex");
        assertTrue(rank >= 0);
        assertEquals(score, ((int[]) Emulator.get("CareerState", "highScores"))[rank]);
        assertTrue(((boolean[]) Emulator.get("CareerState", "unlockedFighters"))[4]);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitMenu(28);  // the ending
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitMenu(7);   // the ranking, with the new score
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitMenu(3);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitMenu(1);
        Emulator.quit();

        Emulator.start(home);
        Emulator.toMainMenu();
        boolean[] unlocked = (boolean[]) Emulator.get("CareerState", "unlockedFighters");
        // Only fighters 0, 3 and 4 stay unlocked across the restart.
        assertTrue(unlocked[0] && unlocked[3] && unlocked[4]);
        assertFalse(unlocked[1] || unlocked[2] || unlocked[5] || unlocked[6]);
        assertEquals(score, ((int[]) Emulator.get("CareerState", "highScores"))[rank]);
    }
}
