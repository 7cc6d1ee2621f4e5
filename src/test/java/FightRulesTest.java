/*
 * Unit checks of the fight rules on two Aircraft built directly: each test sets up one attack
 * through hit(), lets a single update() apply it, and reads health, energy and guarding back. A
 * last test bounces one Particle off the ground.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class FightRulesTest {
    private Aircraft attacker;
    private Aircraft target;

    @Before
    public void twoFighters() throws Exception {
        // GameScreen's static random is replaced by reflection with a Random seeded with 1, so any
        // outcome drawn from it repeats on every run.
        Field random = GameScreen.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random(1));
        CareerState.setMode(0, true);
        CareerState.deltaTime = 40;
        attacker = new Aircraft(0);
        target = new Aircraft(1);
        attacker.opponent = target;
        target.opponent = attacker;
        attacker.health = target.health = 100;
    }

    // an attack of type whose one hit lands on this frame
    private void hit(int type, int damage) {
        // With attackTime, hitsLeft and hitFrame all 1 and attackLanded cleared, the single
        // update() below lands exactly one hit of the given damage.
        attacker.attackTime = 1;
        attacker.attackType = type;
        attacker.hitsLeft = 1;
        attacker.hitFrame = 1;
        attacker.damage = damage;
        attacker.attackLanded = false;
        attacker.update();
    }

    @Test
    public void aHitTakesItsDamageAndGivesTheAttackerEnergy() {
        hit(0, 20);
        assertEquals(80, target.health);
        assertEquals(8, attacker.energy);  // elPulpo's gain for a light or medium hit
        hit(2, 20);
        assertEquals(60, target.health);
        assertEquals(8, attacker.energy);  // a super attack gives none
    }

    @Test
    public void guardingCutsLightHitsToATenthAndSuperHitsToSevenTenthsThenDrops() {
        target.guarding = true;
        hit(1, 20);
        // Guarded, the 20 light damage becomes 2, so 100 - 2 = 98. The guarded super hit then
        // takes 20 * 7 / 10 = 14, for 84.
        assertEquals(98, target.health);
        assertFalse(target.guarding);
        target.guarding = true;
        hit(2, 20);
        assertEquals(84, target.health);
    }

    @Test
    public void aSparkBouncesOffTheGroundSlowerThanItFell() throws Exception {
        Particle.clearAll();
        Particle spark = new Particle(0, null, 0, 70, 0, 300);  // falling, 10 px above the ground
        // One updateAll() must turn the fall into a rise: velY flips negative, and its size stays
        // below 300 << 8 = 76800.
        Particle.updateAll();
        int rising = -(Integer) Emulator.get(Particle.class, spark, "velY");
        assertTrue(rising > 0 && rising < 300 << 8);
    }
}
