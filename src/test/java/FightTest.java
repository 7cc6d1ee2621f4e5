/*
 * End-to-end fight tests that drive the running game only through key presses and reflective field
 * reads. fighter(), field() and number() chain from GameScreen's stage to one Aircraft and then to
 * one of its fields. quickMatch() and waitInReach() take a fresh game from the main menu to two
 * fighters close enough to hit. One test fights to a knock-out and checks the results; the other
 * checks the super attack's energy rule and the pause menu's resume and restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class FightTest {
    /**
     * Reads GameScreen's static stage, then the stage's field named which, such as player or
     * opponent.
     */
    static Object fighter(String which) throws Exception {
        return Emulator.get(Emulator.game("Camera"), Emulator.get("GameScreen", "stage"), which);
    }

    static Object field(Object fighter, String name) throws Exception {
        return Emulator.get(Emulator.game("Aircraft"), fighter, name);
    }

    /**
     * Going through Number lets the field be any numeric type.
     */
    static int number(Object fighter, String name) throws Exception {
        return ((Number) field(fighter, name)).intValue();
    }

    // from the main menu: play, quick match, easy, then the versus screen until the fight runs
    static void quickMatch() throws Exception {
        Emulator.key(Emulator.FIRE);
        Emulator.waitMenu(2);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitMenu(4);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(10);
    }

    /**
     * Polls every 50 ms, with no time limit, until the fighters' x values are less than 38400
     * apart.
     */
    static void waitInReach() throws Exception {
        while (Math.abs(number(fighter("player"), "x") - number(fighter("opponent"), "x")) >= 38400) {
            Thread.sleep(50);
        }
    }

    @Test
    public void quickMatchFightsToAKnockOutAndShowsItsResults() throws Exception {
        Emulator.start(Files.createTempDirectory("boxal").toString());
        Emulator.toMainMenu();
        quickMatch();
        Object player = fighter("player");
        Object opponent = fighter("opponent");
        assertTrue((Boolean) field(player, "loaded"));
        assertTrue((Boolean) field(opponent, "loaded"));
        assertEquals(Emulator.getInt("CareerState", "playerFighter"), number(player, "kind"));
        assertEquals(Emulator.getInt("CareerState", "opponentFighter"), number(opponent, "kind"));

        waitInReach();
        int hits = 0;
        // Presses fire until showStats turns true; at 200 presses the test fails instead of
        // looping on.
        while (!(Boolean) Emulator.get("CareerState", "showStats")) {
            Emulator.key(Emulator.FIRE);
            hits++;
            assertTrue("no knock-out after " + hits + " presses", hits < 200);
        }
        Emulator.waitMenu(33);
        int opponentHealth = number(opponent, "health");
        // The winner is decided from the player's health. The points must equal the opponent's
        // lost health, for example 100 when it ends at 0.
        boolean won = number(player, "health") > 0;
        assertEquals(won, Emulator.get("CareerState", "hasWon"));
        assertTrue(Emulator.getInt("CareerState", "combo") > 0);
        assertEquals(100 - opponentHealth, ((Number) Emulator.call("CareerState", "pointsInThousands")).intValue());
    }

    @Test
    public void superAttackNeedsAndTakesEnergyAndThePauseMenuResumesAndRestarts() throws Exception {
        Emulator.start(Files.createTempDirectory("boxal").toString());
        Emulator.toMainMenu();
        quickMatch();
        Object player = fighter("player");
        Class<?> aircraft = Emulator.game("Aircraft");
        waitInReach();
        // At 99 energy the RIGHT key starts no attack. At 120 it starts type 2 and leaves 20, so
        // the super attack needs 100 and costs 100.
        Emulator.set(aircraft, player, "energy", 99);
        Emulator.key(Emulator.RIGHT);
        assertEquals(0, number(player, "attackTime"));
        Emulator.set(aircraft, player, "energy", 120);
        Emulator.key(Emulator.RIGHT);
        assertEquals(2, number(player, "attackType"));
        assertEquals(20, number(player, "energy"));

        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitState(11);
        assertEquals(8, Emulator.getInt("GameMenu", "menuState"));
        Thread.sleep(500);
        Emulator.key(Emulator.FIRE);  // resume
        Emulator.waitState(10);
        // The same player object after resuming shows the fight went on. After the restart, a new
        // object at full health shows the fight was rebuilt.
        assertEquals(player, fighter("player"));

        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitState(11);
        Thread.sleep(500);
        for (int i = 0; i < 3; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);  // restart
        Emulator.waitState(10);
        assertNotSame(player, fighter("player"));
        assertEquals(100, number(fighter("player"), "health"));
        assertEquals(100, number(fighter("opponent"), "health"));
    }
}
