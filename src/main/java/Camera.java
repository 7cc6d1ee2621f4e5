import javax.microedition.lcdui.Graphics;

/*
 * The fight: CareerState's player fighter against its opponent, the computer, in the ring of its track,
 * until a knock-out. Keys: fire light attack, up medium attack, right super attack (energy 100 or more),
 * down held guard, a soft key pauses.
 */
public final class Camera {
    /**
     * Health runs from this down; the gauges draw it as a share of this, so it must not be 0.
     */
    static final int FULL_HEALTH = 100;
    static final int START_X = 25600;     // each fighter's distance from the middle, 8.8 fixed point
    static final int REACH = 38400;       // the distance an attack reaches, as the AI's
    static final int KO_TIME = 3000;      // ms from the knock-out to the results

    public static int offsetX;            // the scroll, in the fighters' 8.8 fixed point
    private static int[] ringColors = {0x203050, 0x502020, 0x205030, 0x404070, 0x603050, 0x306060, 0x303030,
            0x505020, 0x204060, 0x402060};

    public boolean finished;
    private Aircraft player;
    private Aircraft opponent;
    private long finishedAt;

    static void reset() {
        offsetX = 0;
        Particle.clearAll();
    }

    void prepare() {
        reset();
    }

    void start() {
        player = new Aircraft(CareerState.playerFighter);
        opponent = new Aircraft(CareerState.opponentFighter);
        player.opponent = opponent;
        opponent.opponent = player;
        player.load();
        opponent.load();
        player.facingRight = true;  // on the left, moving and pushing to the right
        opponent.mirrored = true;
        player.x = -START_X;
        opponent.x = START_X;
        player.health = FULL_HEALTH;
        opponent.health = FULL_HEALTH;
        opponent.resetCooldown();
        // The last round's score goes into the total, and this round's score starts from 0.
        CareerState.commitRound();
        CareerState.hasWon = false;
        CareerState.showStats = false;
        finished = false;
        Sound.play(CareerState.ring, true);
    }

    void update() {
        if (!Resources.hasSprite(95)) {  // the loading cleared the sprites: the particles' and the pause menu's
            Resources.loadGroup(4);
            Resources.loadGroup(GameMenu.primaryGroup);
        }
        // Health is read before the fighters update, so the drop measured below is only this
        // frame's damage.
        int opponentHealth = opponent.health;
        int playerHealth = player.health;
        if (!finished) {
            // Returns before anything moves, so the frame that opens the pause menu doesn't
            // advance the fight.
            if ((GameScreen.pressedKeys & 0x600) != 0) {
                GameScreen.setGameState(11);
                return;
            }
            control();
            opponent.think(player);
        } else if (Platform.now() - finishedAt > KO_TIME) {
            GameScreen.setGameState(4);
        }
        player.update();
        opponent.update();
        Particle.updateAll();
        if (opponent.health < opponentHealth) {
            CareerState.advanceCombo();
            // This is 1000 points per health point the opponent lost: a 12 point hit gives 12000.
            CareerState.addPoints((opponentHealth - opponent.health) * 1000);
        }
        if (player.health < playerHealth) {
            CareerState.addPenalty(playerHealth - player.health);
        }
        // The scroll is the midpoint of the fighters: at the start -25600 and 25600 give 0.
        offsetX = (player.x + opponent.x) / 2;
    }

    // the player's keys, acting as the AI's attacks do
    private void control() {
        // Guarding holds only while no attack runs, and a guarding player can't start one.
        player.guarding = (GameScreen.keys & 0x100008) != 0 && player.attackTime == 0;
        // A new attack is refused while another runs, after a knock-out, during animations 7 to 9,
        // or at REACH or more.
        if (player.guarding || player.attackTime > 0 || player.health <= 0 || player.anim == 7 || player.anim == 8
                || player.anim == 9 || Math.abs(opponent.x - player.x) >= REACH) {
            return;
        }
        int pressed = GameScreen.pressedKeys;
        // The super attack is checked first and spends 100 energy: 120 leaves 20.
        if ((pressed & 0x40002) != 0 && player.energy >= 100) {
            attack(2, 15);
            player.energy -= 100;
        } else if ((pressed & 0x4004) != 0) {
            attack(1, 2 + GameScreen.randomUpTo(2));
        } else if ((pressed & 0x20010) != 0) {
            attack(0, 1);
        }
    }

    private void attack(int type, int animation) {
        player.tickBoost();
        player.playAnimation(animation);
        player.attackTime = 1;
        player.attackType = type;
        player.hitsLeft = Aircraft.hitCount(player.kind, type);
        player.hitFrame = Aircraft.hitFrameFor(player.kind, type, player.hitsLeft);
        int damage = Aircraft.attackDamage(type, player.kind, GameScreen.randomUpTo(8) - 4);
        // Damage is fixed when the attack starts, after the player's boost and the opponent's
        // absorption, and is kept on both fighters.
        player.damage = opponent.lastDamage = opponent.absorbDamage(player.amplifyDamage(damage));
        player.attackLanded = false;
    }

    // the knock-out: the first one ends the fight
    void onAircraftDestroyed(Aircraft winner, Aircraft loser) {
        // A second knock-out in the same fight changes neither the winner nor the time.
        if (finished) {
            return;
        }
        finished = true;
        finishedAt = Platform.now();
        CareerState.hasWon = winner == player;
        CareerState.showStats = true;
    }

    void draw(Graphics g) {
        int width = GameScreen.screenWidth;
        int height = GameScreen.screenHeight;
        int floor = GameScreen.groundY + 128;  // the feet of a fighter's 256 high frame
        // The ring number wraps round the ten colours, so any ring has one.
        g.setColor(ringColors[CareerState.ring % ringColors.length]);
        g.fillRect(0, 0, width, floor);
        g.setColor(0x5A4030);
        g.fillRect(0, floor, width, height - floor);
        player.draw(g);
        opponent.draw(g);
        Particle.drawAll(g);
        drawGauges(g, player, 4, 0);
        drawGauges(g, opponent, width / 2 + 4, 8);
    }

    // name, health (0..100) and energy (0..200)
    private static void drawGauges(Graphics g, Aircraft fighter, int x, int anchor) {
        int width = GameScreen.screenWidth / 2 - 8;
        BitmapFont font = Resources.fonts[2];
        // With anchor 0 the name starts at x; any other anchor puts it at the gauge's right end.
        font.drawText(g, Platform.getString(73 + fighter.kind), anchor == 0 ? x : x + width, 4, anchor);
        int y = 6 + font.getLineHeight();
        g.setColor(0x400000);
        g.fillRect(x, y, width, 8);
        g.setColor(0xE02020);
        // Health below 0 draws an empty bar: 50 of 100 on a 112 wide bar fills 56.
        g.fillRect(x, y, width * Math.max(0, fighter.health) / FULL_HEALTH, 8);
        g.setColor(0x202040);
        g.fillRect(x, y + 10, width, 4);
        g.setColor(0x40A0FF);
        // Energy above 200 draws a full bar.
        g.fillRect(x, y + 10, width * Math.min(fighter.energy, 200) / 200, 4);
    }
}
