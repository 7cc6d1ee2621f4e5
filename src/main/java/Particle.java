/*
 * Keeps up to 128 short-lived sprite effects in a static pool. Each constructor call sets up a
 * particle by type and registers it. updateAll advances every stored particle by the inherited
 * deltaTime and frees the slots of those whose alpha has run out, and drawAll renders what remains
 * from one sprite sheet. A particle with a parent is drawn relative to that aircraft's position.
 */
import javax.microedition.lcdui.Graphics;

public final class Particle extends CareerState {

    /**
     * Counts the slots that were occupied at the start of the last updateAll, including particles
     * that died during that call.
     */
    public static int activeCount = 0;
    public boolean flipped;
    private static Particle[] particles = new Particle[128];

    public static void clearAll() {
        for (int i = 0; i < 128; i++) particles[i] = null;
    }

    /**
     * Takes the first free slot. When all 128 are taken it returns false, and the constructor
     * ignores that, so the particle is never stepped or drawn.
     */
    private static boolean register(Particle p) {
        for (int i = 0; i < 128; i++) {
            if (particles[i] == null) {
                particles[i] = p;
                return true;
            }
        }
        return false;
    }

    public static void updateAll() {
        activeCount = 0;
        for (int i = 0; i < 128; i++) {
            if (particles[i] != null) {
                activeCount++;
                particles[i].step();
                if (!particles[i].alive) particles[i] = null;
            }
        }
    }

    public static void drawAll(Graphics g) {
        for (int i = 0; i < 128; i++) {
            if (particles[i] != null) particles[i].drawSelf(g);
        }
    }

    private Aircraft parent;
    private int fixedX, fixedY;
    private int velX, velY;
    private int age;
    private int frame;
    private int frameTime;
    private int type;
    private int phase;
    private int gravity;
    private int alpha;
    private int scale;
    private boolean alive;
    private boolean bounces;

    public Particle(int particleType, Aircraft parent, int worldX, int worldY, int velX, int velY) {
        this.type   = particleType;
        this.parent = parent;
        // Positions and velocities carry 8 fractional bits; for example, world x 40 becomes 10240.
        this.fixedX = worldX << 8;
        this.fixedY = worldY << 8;
        this.velX   = velX << 8;
        this.velY   = velY << 8;
        this.age    = 0;
        this.alive  = true;

        this.frameTime = GameScreen.randomUpTo(6);
        this.phase  = 10 + GameScreen.randomUpTo(28);
        this.gravity = 0;
        this.bounces = true;
        this.flipped = false;

        switch (type) {
            case 0:  gravity = 100; break;
        }

        switch (type) {
            case 6:
            case 5:
            case 9:
            case 8:
                bounces = false;
                break;
        }

        switch (type) {
            case 7:
                phase = 16;
                break;
        }

        register(this);
    }

    private void step() {
        // Velocity applies per 1024 units of deltaTime: velX 2 (stored as 512) with deltaTime 64
        // moves 512 * 64 >> 10 = 32, an eighth of a pixel.
        fixedX += (velX * deltaTime) >> 10;
        fixedY += (velY * deltaTime) >> 10;
        velY   += (gravity * deltaTime) >> 10;

        // ground bounce
        if (bounces && fixedY > 5120 * 4) {
            fixedY = 20480;
            velY   = -velY * 50 / 100;
        }

        age += deltaTime;
        scale = 256 + (age >> 2);

        // Alpha sets the lifetime, since the particle dies once alpha reaches 0. Type 7 lasts 256
        // units of age, types 11 and up stay opaque until 1500 and are gone by 2756, types 8 and 9
        // vanish at once after 2000, and all others fade over 768.
        if (type == 7) {
            alpha = 256 - age;
        } else if (type >= 11) {
            alpha = 256;
            if (age > 1500) alpha = 256 - (age - 1500);
            phase   = 26;
            gravity = 61440;
        } else if (type == 9 || type == 8) {
            alpha = 256;
            if (age > 2000) alpha = 0;
            phase = 26;
        } else {
            alpha = 256 - (age / 3);
        }

        // cycle through animation frames
        frameTime += deltaTime * 5;
        int frameCount = getFrameCount();
        if (frameTime >= (frameCount << 10)) {
            frameTime -= frameCount << 10;
        }
        frame = frameTime >> 10;

        if (alpha <= 0) alive = false;
    }

    // how many animation frames this particle cycles through
    private int getFrameCount() {
        if (type == 0) return 6;
        if (type == 4) return 3;
        if (type == 7) return 4;
        // 99 keeps type 3 from wrapping before frame 2, which getFrameIndex maps to 36 and
        // drawSelf treats as the end.
        if (type == 3) return 99;
        if (type == 8) return 3;
        if (type == 9) return 3;
        if (type == 10) return 3;
        return 1;
    }

    // map particle type + frame to sprite animation index
    private int getFrameIndex() {
        // Gives 0 for any type not listed. Single-frame types always read frame 0 because their
        // frame time wraps below 1024.
        int idx = 0;

        if (type == 0) {
            idx = 16 + frame;
        } else if (type == 1) {
            idx = 22 + (frame % 2);
        } else if (type == 2) {
            idx = 13;
        } else if (type == 4) {
            idx = 5 + frame;
        } else if (type == 7) {
            idx = 8 + frame;
        } else if (type == 3) {
            idx = (frame < 2) ? 14 + frame : 36;
        } else if (type == 10) {
            idx = 30 + frame;
        } else if (type == 5) {
            idx = 0;
        } else if (type == 6) {
            idx = 1;
        } else if (type == 8) {
            idx = 24 + frame;
        } else if (type == 9) {
            idx = 27 + frame;
        } else if (type == 11) {
            idx = 32;
        } else if (type == 12) {
            idx = 33;
        } else if (type == 13) {
            idx = 34;
        } else if (type == 14) {
            idx = 35;
        } else if (type == 15) {
            idx = 43;
        } else if (type == 16) {
            idx = 51;
        } else if (type == 17) {
            idx = 40;
        } else if (type == 18) {
            idx = 41;
        } else if (type == 19) {
            idx = 42;
        } else if (type == 20) {
            idx = 44;
        } else if (type == 21) {
            idx = 45;
        } else if (type == 22) {
            idx = 46;
        } else if (type == 23) {
            idx = 48;
        } else if (type == 24) {
            idx = 49;
        } else if (type == 25) {
            idx = 50;
        } else if (type == 26) {
            idx = 52;
        } else if (type == 27) {
            idx = 53;
        } else if (type == 28) {
            idx = 54;
        } else if (type == 29) {
            idx = 56;
        } else if (type == 30) {
            idx = 57;
        } else if (type == 31) {
            idx = 58;
        } else if (type == 32) {
            idx = 60;
        } else if (type == 33) {
            idx = 61;
        } else if (type == 34) {
            idx = 62;
        }

        return idx;
    }

    private void drawSelf(Graphics g) {
        if (!Resources.hasSprite(95)) return;

        // Only x is shifted by the camera. The >> 8 comes after the subtraction, so Camera.offsetX
        // is in the same fixed-point scale.
        int screenX = (fixedX - Camera.offsetX) >> 8;
        int screenY = fixedY >> 8;

        if (parent != null) {
            screenX += parent.x >> 8;
            screenY += parent.y >> 8;
        }

        screenX += GameScreen.centerX;
        screenY += GameScreen.centerY;

        int frameIdx = getFrameIndex();
        // Index 36 is the end marker for type 3: the particle is flagged dead without drawing, and
        // its slot is freed on the next updateAll.
        if (frameIdx == 36) {
            alive = false;
            return;
        }

        // drawing flags; 515 is used for flipped particles
        int flipFlags  = 3;
        if (flipped) flipFlags = 515;

        g.setColor(((alpha & 255) << 24) | 16777215);
        Resources.sprites[95].drawFrame(g, screenX, screenY, frameIdx, flipFlags);
    }
}
