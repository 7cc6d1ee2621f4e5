/*
 * Loads one fighter's packed sprite data, decodes its run-length frames into ARGB pixels, draws
 * them relative to the camera, and runs a computer-controlled fighter's attacks, hit resolution
 * and movement against a linked opponent. load parses the header, palettes and animation tables,
 * then starts animation 10. From then on, update advances frame timing, resolves pending hits and
 * applies physics once per tick, and draw decodes the current frame only when its code changes.
 * think picks attacks after a millisecond cooldown and sets attackTime, hitFrame and damage, which
 * update later consumes. Much shared state lives in static CareerState fields such as deltaTime,
 * difficulty, gameMode and score.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Aircraft extends CareerState {
   /**
    * Index 0 to 6 that picks the resource name, size and id in load, and the per-kind rows of
    * loopFrame, energyGain and the particle choices.
    */
   public int kind;
   /**
    * The other fighter. update reads its health and boostTime and applies each landed hit to it,
    * so it must be set before the first update.
    */
   public Aircraft opponent;
   /**
    * Sign of the walking direction and of the horizontal knockback that a final hit gives the
    * opponent.
    */
   public boolean facingRight;
   private boolean loaded = false;
   /**
    * When true, decodeFrame writes each decoded row reversed into a separate array, so the shared
    * pixels buffer itself stays unflipped.
    */
   public boolean mirrored;
   /**
    * Index into animFrames of the running sequence. update compares it with 5, 7, 13, 15, 17 and
    * the chosen idle animation to decide transitions.
    */
   public int anim;
   /**
    * The 16-bit frame codes of the current animation. Each code packs a palette index and a
    * frame-data index, which decodeFrame splits.
    */
   private short[] frameSeq;
   private int frameCount;
   /**
    * Decoded frame as an Image, used only when Settings.useRgbDrawing is off. It is dropped before
    * each rebuild.
    */
   private Image imgFrame;
   /**
    * Decode buffer of frameArea ARGB ints, reused for every frame. Skip runs without the clear bit
    * leave the previous frame's pixels in place.
    */
   private int[] pixels;
   /**
    * Array handed to drawRGB. It is either pixels itself or a freshly mirrored copy.
    */
   private int[] rgbPixels;
   private int frameWidth;
   private int frameHeight;
   private int frameArea;
   private int paletteCount;
   private int animCount;
   private int frameDataCount;
   private int[] paletteTable;
   private int[] animTable;
   /**
    * Byte offset into data where each frame's run-length stream starts, indexed by the low 12 bits
    * of a frame code.
    */
   private int[] frameOffsets;
   /**
    * One 256-entry table per palette, holding 0xRRGGBB values without alpha. decodeFrame ORs the
    * alpha in.
    */
   private int[][] palettes;
   private short[][] animFrames;
   private int[] animLengths;
   /**
    * The whole resource for this kind. It is kept after load because decodeFrame reads frame
    * streams from it.
    */
   private byte[] data;
   /**
    * Bounces since the fighter last came to rest. update allows at most 3 before it stops vertical
    * motion.
    */
   private byte bounceCount;
   /**
    * Frame-advance accumulator in thousandths of a frame. Each full 1000 moves frame on by one.
    */
   public int frameTime;
   public int frame;
   /**
    * Cache keys for decodeFrame. startAnimation sets both to -1 so the next draw decodes again.
    */
   private int decodedFrame;
   private int decodedCode;
   private int readPos;
   private boolean spawnFlipped;
   private boolean blinkOn;
   /**
    * Positions in fixed point with 8 fractional bits, so x >> 8 gives pixels. y is 0 on the ground
    * and negative in the air.
    */
   public int x;
   public int y;
   /**
    * Velocities in the same units per second. update scales them by deltaTime / 1000, with
    * deltaTime in milliseconds.
    */
   public int vx;
   public int vy;
   public int health;
   /**
    * Meter capped at 200. Landed light and medium hits fill it, and superAttack spends 100 of it.
    */
   public int energy;
   public int reserve;
   /**
    * Millisecond countdowns. At 200 and 40 ms they pace power particles and smoke.
    */
   public int effectTimer;
   public int smokeTimer;
   /**
    * Counts down by one per tickBoost call, and Sound 32 plays when it reaches zero. Any positive
    * value multiplies the AI cooldown in adjustCooldown.
    */
   public int boostTime;
   /**
    * Counts down one step in tickSpecial, which update calls on the defender each time a hit
    * lands. While positive, it enables per-kind effects in absorbDamage, amplifyDamage and
    * reflectsDamage.
    */
   public int specialTime;
   /**
    * 0 means no attack is pending. The attack methods set it to 1, and update then adds elapsed
    * milliseconds until the final hit resets it to 0.
    */
   public int attackTime;
   /**
    * Milliseconds since this fighter was last struck, starting from 1. It drives blinking for 450
    * ms and is cleared after 800 ms.
    */
   public int hitTime;
   public int sinceHit;
   public boolean guarding;
   public boolean opponentBoosted;
   /**
    * Previous tick's opponentBoosted, kept so update can spawn particles only on the tick boosting
    * starts or ends.
    */
   public boolean wasOpponentBoosted;
   public boolean attackLanded;
   /**
    * 0 after lightAttack, 1 after mediumAttack, 2 after superAttack. The damage, hit and effect
    * tables also accept 3.
    */
   public int attackType;
   public int hitsLeft;
   /**
    * Animation frame, timed at 24 per second from attack start, at which the next hit lands. After
    * the final hit it is set to 9999999 so no later hit triggers.
    */
   public int hitFrame;
   public int effectFrame;
   /**
    * Damage rolled when the attack starts, already passed through the target's absorbDamage.
    * lastDamage is the amount shown or applied on the receiving side.
    */
   public int damage;
   public int lastDamage;
   /**
    * Milliseconds think must wait before it may choose another action. It is refilled by
    * resetCooldown.
    */
   private int cooldown = 8;
   private boolean pendingReset = false;
   /**
    * Packed-resource id per kind, used when file resources are off.
    */
   private static int[] resourceIds = new int[]{228, 229, 230, 231, 232, 233, 234};
   /**
    * Light-attack damage per character, indexed by level 0 to 4 after attackDamage clamps it.
    * Attack 1 reuses these rows at one and a half times.
    */
   private static int[] lightDamage0 = new int[]{15, 12, 9, 6, 3};
   private static int[] lightDamage1 = new int[]{15, 12, 9, 6, 3};
   private static int[] lightDamage2 = new int[]{8, 6, 5, 3, 2};
   private static int[] lightDamage5 = new int[]{10, 8, 6, 4, 2};
   private static int[] lightDamage4 = new int[]{10, 8, 6, 4, 2};
   private static int[] lightDamage3 = new int[]{8, 6, 5, 3, 2};
   private static int[] lightDamage6 = new int[]{15, 12, 9, 6, 3};
   /**
    * Damage for attack type 2 per character and level.
    */
   private static int[] heavyDamage0 = new int[]{30, 26, 22, 18, 14};
   private static int[] heavyDamage1 = new int[]{30, 26, 22, 18, 14};
   private static int[] heavyDamage2 = new int[]{15, 12, 9, 6, 3};
   private static int[] heavyDamage5 = new int[]{20, 18, 12, 8, 4};
   private static int[] heavyDamage4 = new int[]{20, 16, 12, 8, 4};
   private static int[] heavyDamage3 = new int[]{15, 12, 9, 6, 3};
   private static int[] heavyDamage6 = new int[]{30, 24, 18, 12, 6};
   /**
    * Damage for attack type 3 per character and level.
    */
   private static int[] superDamage0 = new int[]{45, 36, 27, 22, 18};
   private static int[] superDamage1 = new int[]{45, 36, 27, 22, 18};
   private static int[] superDamage2 = new int[]{23, 18, 14, 9, 5};
   private static int[] superDamage5 = new int[]{20, 24, 18, 12, 6};
   private static int[] superDamage4 = new int[]{20, 24, 18, 12, 6};
   private static int[] superDamage3 = new int[]{23, 18, 14, 9, 5};
   private static int[] superDamage6 = new int[]{45, 36, 27, 18, 9};

   /**
    * Stores the kind only. Nothing animates or draws until load has succeeded and set loaded.
    */
   public Aircraft(int kind) {
      this.kind = kind;
      this.mirrored = false;
   }

   /**
    * Reads the fighter's data either from a named .rld file of known size or from a packed
    * platform resource, then parses it. Every exception is caught and printed, and loaded becomes
    * true only after the whole parse succeeds. If the file read fails, reader stays null, so the
    * first header read throws and loaded stays false.
    */
   public final void load() {
      try {
         StreamReader reader = null;
         if(Settings.useFileResources) {
            try {
               String[] names = new String[]{"elPulpo", "3D", "azizi", "amelie", "yumi", "tom", "wu"};
               int[] sizes = new int[]{19746, 10196, 9158, 9610, 11012, 10463, 11910};
               // Class.getResourceAsStream with a leading slash looks the name up from the root of
               // the application's resources.
               InputStream in = "".getClass().getResourceAsStream("/" + names[this.kind] + ".rld");
               this.data = new byte[sizes[this.kind]];
               DataInputStream stream = new DataInputStream(in);
               // readFully fills exactly sizes[kind] bytes and throws if the stream ends sooner.
               stream.readFully(this.data);
               in.close();
               reader = new StreamReader(this.data);
            } catch (Throwable e) {
               e.printStackTrace();
            }
         } else {
            // loadResource returns a buffer and reports this entry's start and length through
            // Platform's static fields. The bytes are copied out so that frameOffsets index data
            // from zero.
            byte[] pack = Platform.loadResource(resourceIds[this.kind]);
            int offset = Platform.resourceOffset;
            int length = Platform.resourceLength;
            this.data = new byte[length];

            for(int i = 0; i < length; ++i) {
               this.data[i] = pack[offset + i];
            }

            reader = new StreamReader(this.data);
         }

         // Four single bytes and an int of header are read and discarded to reach the dimensions.
         reader.readByte();
         reader.readByte();
         reader.readByte();
         reader.readByte();
         reader.readInt();
         // All frames share one size, and frameArea is the pixel count each decode must fill.
         this.frameWidth = reader.readShort();
         this.frameHeight = reader.readShort();
         this.frameArea = this.frameWidth * this.frameHeight;
         this.paletteCount = reader.readShort();
         this.animCount = reader.readShort();
         this.frameDataCount = reader.readShort();
         this.paletteTable = new int[this.paletteCount];

         for(int i = 0; i < this.paletteCount; ++i) {
            this.paletteTable[i] = reader.readInt();
         }

         this.animTable = new int[this.animCount];

         for(int i = 0; i < this.animCount; ++i) {
            this.animTable[i] = reader.readInt();
         }

         this.frameOffsets = new int[this.frameDataCount];

         for(int i = 0; i < this.frameDataCount; ++i) {
            this.frameOffsets[i] = reader.readInt();
         }

         this.palettes = new int[this.paletteCount][];

         for(int i = 0; i < this.paletteCount; ++i) {
            this.palettes[i] = new int[256];

            // Palette bytes are stored blue, green, red. The red << 16 | green << 8 | blue packing
            // turns bytes 0x10, 0x20, 0x30 into 0x302010.
            for(int c = 0; c < 256; ++c) {
               int blue = reader.readByte() & 255;
               int green = reader.readByte() & 255;
               int red = reader.readByte() & 255;
               this.palettes[i][c] = red << 16 | green << 8 | blue;
            }
         }

         this.animFrames = new short[this.animCount][];
         this.animLengths = new int[this.animCount];

         // Each animation is a short length followed by that many short frame codes.
         for(int i = 0; i < this.animCount; ++i) {
            short length = reader.readShort();
            this.animLengths[i] = length;
            this.animFrames[i] = new short[length];

            for(int f = 0; f < length; ++f) {
               this.animFrames[i][f] = reader.readShort();
            }
         }

         // The pixel buffer is allocated last, so loaded is set only once every table exists.
         // Animation 10 is also the idle animation update returns to when not guarding and the
         // opponent is not boosted.
         this.pixels = new int[this.frameArea];
         this.loaded = true;
         this.startAnimation(10);
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * Does nothing before load. It resets frame and frameTime and invalidates both cache keys, so
    * the new sequence decodes on the next draw.
    */
   private void startAnimation(int anim) {
      if(this.loaded) {
         this.anim = anim;
         this.frameSeq = this.animFrames[anim];
         this.frameCount = this.animLengths[anim];
         this.frame = 0;
         this.frameTime = 0;
         this.decodedFrame = -1;
         this.decodedCode = -1;
      }
   }

   /**
    * Rebuilds the drawable only when the frame index changed and its code differs from the last
    * decoded one. Two frames sharing a code therefore cost no work.
    */
   private void decodeFrame() {
      if(this.frame == this.decodedFrame) {
         return;
      }

      this.decodedFrame = this.frame;
      short code;
      if((code = this.frameSeq[this.decodedFrame]) != this.decodedCode) {
         this.decodedCode = code;
         // high 4 bits select the palette, low 12 bits the frame data
         int paletteIndex = this.decodedCode >> 12;
         // Example: code 8197 gives palette 8197 >> 12 = 2 and frame data 8197 & 4095 = 5.
         int frameIndex = this.decodedCode & 4095;
         int[] palette = this.palettes[paletteIndex];
         this.readPos = this.frameOffsets[frameIndex];
         int pos = 0;

         // Decoding stops once pos reaches frameArea. The data must keep every run inside that
         // bound.
         while(pos < this.frameArea) {
            byte op;
            // For the run opcodes, the low 6 bits give a length of 1 to 64 pixels.
            int runLength = ((op = this.data[this.readPos++]) & 63) + 1;
            // top two bits: 0 = skip (optionally clearing), 64 = solid run, 128 = indexed run, 192 = indexed run with alpha
            switch(op & 192) {
            case 0:
               // Skip length uses 13 bits: the low 5 bits of op form the high byte, then the next
               // byte, plus 1. For op 0x21 and next byte 0x10, that is (1 << 8) + 16 + 1 = 273
               // pixels, cleared to transparent 0 because bit 32 is set.
               int skip = ((op & 31) << 8) + (this.data[this.readPos++] & 255) + 1;
               if((op & 32) != 0) {
                  for(int i = 0; i < skip; ++i) {
                     this.pixels[pos + i] = 0;
                  }
               }

               pos += skip;
               break;
            case 64:
               // -16777216 is 0xFF000000, which makes the palette colour fully opaque.
               int color = palette[this.data[this.readPos++] & 255] | -16777216;

               for(int i = 0; i < runLength; ++i) {
                  this.pixels[pos + i] = color;
               }

               pos += runLength;
               break;
            case 128:
               for(int i = 0; i < runLength; ++i) {
                  int index = this.data[this.readPos++] & 255;
                  this.pixels[pos + i] = palette[index] | -16777216;
               }

               pos += runLength;
               break;
            case 192:
               for(int i = 0; i < runLength; ++i) {
                  int index = this.data[this.readPos++] & 255;
                  // This opcode stores an alpha byte after each palette index, so each pixel takes
                  // two bytes.
                  int alpha = this.data[this.readPos++] & 255;
                  this.pixels[pos + i] = palette[index] | alpha << 24;
               }

               pos += runLength;
               break;
            default:
               break;
            }
         }

         // The old Image is released before a new one is built, so two full frames are not held at
         // once.
         if(this.imgFrame != null) {
            this.imgFrame = null;
            Platform.releaseMemory();
         }

         // Reversing into a new array keeps pixels unflipped, which the next decode's non-clearing
         // skips rely on. For width 4 and row 1, src starts at 7 and dst at 4, so indices 7, 6, 5,
         // 4 land at 4 to 7.
         if(this.mirrored) {
            int[] flipped = new int[this.frameArea];

            for(int row = 0; row < this.frameHeight; ++row) {
               int src = row * this.frameWidth + this.frameWidth - 1;
               int dst = row * this.frameWidth;

               for(int col = 0; col < this.frameWidth; ++col) {
                  flipped[dst++] = this.pixels[src--];
               }
            }

            if(Settings.useRgbDrawing) {
               this.rgbPixels = flipped;
            } else {
               this.imgFrame = Image.createRGBImage(flipped, this.frameWidth, this.frameHeight, true);
            }

            return;
         }

         // In RGB mode rgbPixels aliases pixels, so the next decode overwrites what was drawn.
         if(Settings.useRgbDrawing) {
            this.rgbPixels = this.pixels;
            return;
         }

         this.imgFrame = Image.createRGBImage(this.pixels, this.frameWidth, this.frameHeight, true);
      }
   }

   /**
    * Converts the world position to screen pixels, draws the ground shadow, then the current frame
    * with its bottom centre at the computed point.
    */
   public final void draw(Graphics g) {
      if(!this.loaded) {
         return;
      }

      // Shift binds looser than minus, so this is (x - offsetX) >> 8. With x - offsetX = 25600,
      // screenX is 100, and with frameWidth 128, scaledX is 100 * 128 / 256 = 50.
      int screenX = this.x - Camera.offsetX >> 8;
      int screenY = this.y >> 8;
      int scaledX = screenX * this.frameWidth / 256;
      int scaledY = screenY * this.frameHeight / 256;
      int drawX = scaledX + GameScreen.centerX;
      // The baseline sits half a frame below groundY. A negative y lifts drawY, while the shadow
      // below keeps shadowY and follows only drawX.
      int drawY = scaledY + (GameScreen.groundY + (this.frameHeight >> 1));
      int shadowY = GameScreen.groundY + (this.frameHeight >> 1);
      if(Resources.hasSprite(96)) {
         // Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER.
         Resources.sprites[96].draw(g, drawX, shadowY, 33);
      }

      this.decodeFrame();
      if(Settings.useRgbDrawing) {
         if(this.rgbPixels != null) {
            // drawRGB takes a top-left corner, so half the width and the full height are
            // subtracted to match the bottom-centre anchor used with drawImage.
            g.drawRGB(this.rgbPixels, 0, this.frameWidth, drawX - (this.frameWidth >> 1), drawY - this.frameHeight, this.frameWidth, this.frameHeight, true);
            return;
         }
      } else if(this.imgFrame != null) {
         g.drawImage(this.imgFrame, drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER);
      }
   }

   /**
    * Clamps level to 0 to 4 and picks a row by attack and character. An unknown attack or
    * character yields 0. Attack 1 is light damage times one and a half by * 3 >> 1, so character 0
    * at level 0 gives 15 * 3 >> 1 = 22.
    */
   public static int attackDamage(int attack, int character, int level) {
      int result = 0;
      if(level < 0) {
         level = 0;
      }

      if(level > 4) {
         level = 4;
      }

      switch(attack) {
      case 0:
      case 1:
         switch(character) {
         case 0:
            result = lightDamage0[level];
            break;
         case 1:
            result = lightDamage1[level];
            break;
         case 2:
            result = lightDamage2[level];
            break;
         case 3:
            result = lightDamage3[level];
            break;
         case 4:
            result = lightDamage4[level];
            break;
         case 5:
            result = lightDamage5[level];
            break;
         case 6:
            result = lightDamage6[level];
            break;
         default:
            break;
         }

         if(attack == 1) {
            result = result * 3 >> 1;
         }
         break;
      case 2:
         switch(character) {
         case 0:
            result = heavyDamage0[level];
            break;
         case 1:
            result = heavyDamage1[level];
            break;
         case 2:
            result = heavyDamage2[level];
            break;
         case 3:
            result = heavyDamage3[level];
            break;
         case 4:
            result = heavyDamage4[level];
            break;
         case 5:
            result = heavyDamage5[level];
            break;
         case 6:
            result = heavyDamage6[level];
            break;
         default:
            break;
         }
         break;
      case 3:
         switch(character) {
         case 0:
            result = superDamage0[level];
            break;
         case 1:
            result = superDamage1[level];
            break;
         case 2:
            result = superDamage2[level];
            break;
         case 3:
            result = superDamage3[level];
            break;
         case 4:
            result = superDamage4[level];
            break;
         case 5:
            result = superDamage5[level];
            break;
         case 6:
            result = superDamage6[level];
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      return result;
   }

   /**
    * Attacks 0 and 1 always hit once. Attacks 2 and 3 hit a per-character number of times equal to
    * the length of the matching list in hitFrameFor. Anything else gives 0.
    */
   public static int hitCount(int character, int attack) {
      if(attack != 0 && attack != 1) {
         if(attack == 2) {
            switch(character) {
            case 0:
               return 8;
            case 1:
               return 3;
            case 2:
               return 3;
            case 3:
               return 5;
            case 4:
               return 6;
            case 5:
               return 5;
            case 6:
               return 9;
            default:
               break;
            }
         } else if(attack == 3) {
            switch(character) {
            case 0:
               return 8;
            case 1:
               return 4;
            case 2:
               return 6;
            case 3:
               return 4;
            case 4:
               return 4;
            case 5:
               return 9;
            case 6:
               return 5;
            default:
               break;
            }
         }

         return 0;
      }

      return 1;
   }

   /**
    * Gives the 24-per-second animation frame of the next hit. For attacks 2 and 3, index =
    * hitCount - hitsLeft, so a full hitsLeft selects the first entry and each landed hit moves one
    * later. Example: character 1, attack 2, hitsLeft 3 gives index 0 and frame 19, and hitsLeft 1
    * gives frame 47. hitsLeft must lie in 1 to the hit count, and character in 0 to 6, for those
    * attacks.
    */
   public static int hitFrameFor(int character, int attack, int hitsLeft) {
      int result = 0;
      if(attack == 0) {
         switch(character) {
         case 0:
            result = 11;
            break;
         case 1:
            result = 14;
            break;
         case 2:
            result = 14;
            break;
         case 3:
            result = 26;
            break;
         case 4:
            result = 13;
            break;
         case 5:
            result = 9;
            break;
         case 6:
            result = 11;
            break;
         default:
            break;
         }
      } else if(attack == 1) {
         switch(character) {
         case 0:
            result = 12;
            break;
         case 1:
            result = 14;
            break;
         case 2:
            result = 14;
            break;
         case 3:
            result = 11;
            break;
         case 4:
            result = 12;
            break;
         case 5:
            result = 10;
            break;
         case 6:
            result = 17;
            break;
         default:
            break;
         }
      } else if(attack == 2) {
         int index = hitCount(character, attack) - hitsLeft;
         int[] frames = null;
         switch(character) {
         case 0:
            frames = new int[]{10, 18, 25, 33, 40, 49, 64, 104};
            break;
         case 1:
            frames = new int[]{19, 36, 47};
            break;
         case 2:
            frames = new int[]{18, 46, 80};
            break;
         case 3:
            frames = new int[]{24, 33, 42, 68, 113};
            break;
         case 4:
            frames = new int[]{14, 22, 30, 43, 55, 87};
            break;
         case 5:
            frames = new int[]{9, 20, 38, 52, 82};
            break;
         case 6:
            frames = new int[]{11, 20, 30, 39, 48, 58, 64, 85, 111};
            break;
         default:
            break;
         }

         result = frames[index];
      } else if(attack == 3) {
         int index = hitCount(character, attack) - hitsLeft;
         int[] frames = null;
         switch(character) {
         case 0:
            frames = new int[]{10, 26, 33, 41, 51, 82, 110, 129};
            break;
         case 1:
            frames = new int[]{16, 22, 37, 83};
            break;
         case 2:
            frames = new int[]{17, 25, 33, 45, 65, 98};
            break;
         case 3:
            frames = new int[]{31, 98, 130, 175};
            break;
         case 4:
            frames = new int[]{18, 48, 64, 96};
            break;
         case 5:
            frames = new int[]{16, 24, 32, 44, 53, 62, 81, 95, 125};
            break;
         case 6:
            frames = new int[]{19, 59, 74, 83, 105};
            break;
         default:
            break;
         }

         result = frames[index];
      }

      return result;
   }

   /**
    * Effect timing exists only for attacks 2 and 3. A result of 0, as for character 0 with attack
    * 3, means update never checks an effect time.
    */
   private static int effectFrameFor(int character, int attack) {
      if(attack != 3 && attack != 2) {
         return 0;
      }

      if(character == 1) {
         if(attack == 3) {
            return 30;
         }

         return 35;
      }

      if(character == 3) {
         if(attack == 3) {
            return 156;
         }

         return 94;
      }

      if(character == 2) {
         if(attack == 3) {
            return 86;
         }

         return 69;
      }

      if(character == 0) {
         if(attack == 3) {
            return 0;
         }

         return 82;
      }

      if(character == 5) {
         if(attack == 3) {
            return 108;
         }

         return 66;
      }

      if(character == 6) {
         if(attack == 3) {
            return 99;
         }

         return 102;
      }

      if(character == 4) {
         if(attack == 3) {
            return 83;
         }

         return 74;
      }

      return 0;
   }

   /**
    * Difficulty 0 halves the table damage by shifting, so 15 becomes 7.
    */
   private static int scaledDamage(int attack, int character, int level) {
      int result = attackDamage(attack, character, level);
      if(CareerState.difficulty == 0) {
         result >>= 1;
      }

      return result;
   }

   /**
    * Counts one step per call rather than per millisecond. The attack methods here call it once as
    * each attack starts.
    */
   public final void tickBoost() {
      if(this.boostTime > 0) {
         --this.boostTime;
         if(this.boostTime == 0) {
            Sound.play(32);
         }
      }
   }

   private void tickSpecial() {
      if(this.specialTime > 0) {
         --this.specialTime;
         if(this.specialTime == 0) {
            Sound.play(32);
         }
      }
   }

   /**
    * Applied to the defender as an attack is rolled. During special time kind 1 takes half, and
    * kind 5 takes the full amount but gains twice it in energy, capped at 200. Example: 12
    * incoming gives kind 5 energy +24.
    */
   public final int absorbDamage(int amount) {
      if(this.specialTime > 0) {
         if(this.kind == 1) {
            amount /= 2;
         } else if(this.kind == 5) {
            this.energy += amount * 2;
            if(this.energy > 200) {
               this.energy = 200;
            }
         }
      }

      return amount;
   }

   /**
    * Only kind 4 with special time doubles, so 10 becomes 20.
    */
   public final int amplifyDamage(int amount) {
      if(this.kind == 4 && this.specialTime > 0) {
         amount *= 2;
      }

      return amount;
   }

   /**
    * When true, update charges the attacker its own damage on every hit it lands on this fighter.
    */
   private boolean reflectsDamage() {
      return this.kind == 2 && this.specialTime > 0;
   }

   public final void playAnimation(int anim) {
      this.startAnimation(anim);
   }

   /**
    * Starts a one-hit attack using the tables of CareerState.opponentFighter. Damage is rolled and
    * passed through the target's absorbDamage now, and stored in both this.damage and
    * target.lastDamage. attackTime 1 makes update time the hit from here.
    */
   private void lightAttack(Aircraft target) {
      this.tickBoost();
      if(GameScreen.randomUpTo(100) < 50) {
         GameScreen.randomUpTo(5);
      }

      this.playAnimation(1);
      this.attackTime = 1;
      this.attackType = 0;
      this.hitsLeft = hitCount(CareerState.opponentFighter, 0);
      this.hitFrame = hitFrameFor(CareerState.opponentFighter, 0, 1);
      this.damage = target.lastDamage = target.absorbDamage(scaledDamage(0, CareerState.opponentFighter, GameScreen.randomUpTo(8) - 4));
      this.attackLanded = false;
   }

   private void mediumAttack(Aircraft target) {
      this.tickBoost();
      if(GameScreen.randomUpTo(100) < 50) {
         GameScreen.randomUpTo(5);
      }

      // Picks animation 2 or 3 at random for the same one-hit timing.
      this.playAnimation(2 + GameScreen.randomUpTo(2));
      this.attackTime = 1;
      this.attackType = 1;
      this.hitsLeft = hitCount(CareerState.opponentFighter, 1);
      this.hitFrame = hitFrameFor(CareerState.opponentFighter, 1, 1);
      this.damage = target.lastDamage = target.absorbDamage(scaledDamage(1, CareerState.opponentFighter, GameScreen.randomUpTo(8) - 4));
      this.attackLanded = false;
   }

   /**
    * Plays animation 16 only. No attack state is set, so update resolves no hit.
    */
   private void feint() {
      this.playAnimation(16);
   }

   /**
    * Multi-hit attack: hitsLeft starts at the full count, so hitFrame is the first list entry. It
    * costs 100 energy, floored at 0, and think only chooses it with energy of at least 100.
    */
   private void superAttack(Aircraft target) {
      this.tickBoost();
      if(GameScreen.randomUpTo(100) < 50) {
         GameScreen.randomUpTo(3);
      }

      this.attackTime = 1;
      this.frame = 0;
      this.attackType = 2;
      this.hitsLeft = hitCount(CareerState.opponentFighter, 2);
      this.hitFrame = hitFrameFor(CareerState.opponentFighter, 2, this.hitsLeft);
      this.effectFrame = effectFrameFor(CareerState.opponentFighter, 2);
      this.playAnimation(15);
      this.damage = target.lastDamage = target.absorbDamage(scaledDamage(2, CareerState.opponentFighter, GameScreen.randomUpTo(8) - 4));
      this.energy -= 100;
      if(this.energy < 0) {
         this.energy = 0;
      }

      this.attackLanded = false;
   }

   /**
    * Refills the AI wait in milliseconds. An unlisted difficulty keeps the 3000 base. Example:
    * difficulty 2 with a random 1000 and a tournament with 4 fights won gives 5000 + 1000 - 1000 =
    * 5000. A result at or below zero lets think act on its next call.
    */
   public final void resetCooldown() {
      int base = 3000;
      if(CareerState.difficulty == 0) {
         base = 3250;
      } else if(CareerState.difficulty == 1) {
         base = 4000;
      } else if(CareerState.difficulty == 2) {
         base = 5000;
      } else if(CareerState.difficulty == 3) {
         base = 7000;
      }

      this.cooldown = base + GameScreen.randomUpTo(2750);
      if(CareerState.tournament) {
         this.cooldown -= 250 * CareerState.fightsWon;
      }

      if(CareerState.opponentFighter == 0 && this.specialTime > 0) {
         // Against opponentFighter 0 during special time the wait shrinks to two thirds, so 6000
         // becomes 4000.
         this.cooldown = this.cooldown * 2 / 3;
      }

      this.cooldown = this.adjustCooldown(this.cooldown);
   }

   /**
    * Only while this fighter's boost runs is the wait stretched, by a factor chosen from
    * CareerState.playerFighter. Case 3 is 2.5 times via * 5 >> 1, so 4000 becomes 10000, and case
    * 6 is 1.7 times.
    */
   private int adjustCooldown(int value) {
      if(this.boostTime > 0) {
         switch(CareerState.playerFighter) {
         case 0:
            value *= 3;
            break;
         case 1:
            value *= 2;
            break;
         case 2:
            value *= 2;
            break;
         case 3:
            value = value * 5 >> 1;
            break;
         case 4:
            value *= 2;
            break;
         case 5:
            value = value * 3 >> 1;
            break;
         case 6:
            value = value * 17 / 10;
            break;
         default:
            break;
         }
      }

      return value;
   }

   /**
    * Per-tick AI. A dead fighter stays at 0 health and does nothing, and a frozen fight skips
    * everything. Otherwise the cooldown is spent first, then the fighter attacks only within
    * Camera.REACH and outside animations 7, 8 and 9. With energy under 100 the roll gives 65%
    * light, 25% medium and 10% feint. With more it gives 45% light, 30% medium and 25% super.
    */
   public final void think(Aircraft target) {
      if(this.health <= 0) {
         this.health = 0;
         return;
      }

      if(CareerState.fightFrozen) {
         return;
      }

      this.opponentBoosted = target.boostTime > 0;
      if(this.pendingReset) {
         this.pendingReset = false;
         this.playAnimation(14);
         return;
      }

      if(this.cooldown > 0) {
         this.cooldown -= CareerState.deltaTime;
         return;
      }

      if(Math.abs(target.x - this.x) < Camera.REACH && this.health > 0 && this.anim != 8 && this.anim != 9 && this.anim != 7) {
         // The cooldown is refilled before the choice, so every branch below waits the full delay.
         // Out of reach, the cooldown stays spent and reach is retested each tick.
         this.resetCooldown();
         int roll = GameScreen.randomUpTo(100);
         if(this.energy < 100) {
            if(roll < 65) {
               this.lightAttack(target);
               return;
            }

            if(roll < 90) {
               this.mediumAttack(target);
               return;
            }

            this.feint();
            return;
         }

         if(roll < 45) {
            this.lightAttack(target);
            return;
         }

         if(roll < 75) {
            this.mediumAttack(target);
            return;
         }

         GameScreen.randomUpTo(100);
         this.superAttack(target);
      }
   }

   /**
    * Emits 20 type-4 particles on the tick the opponent's boost starts. They appear 18 pixels to
    * the side with up to about 15 pixels of jitter, 16 below the fighter's pixel position, and
    * carry the fighter's current velocity.
    */
   private void spawnBoostParticles() {
      for(int i = 0; i < 20; ++i) {
         GameScreen.randomUpTo(15);
         int offset = 18;
         GameScreen.randomUpTo(10000);
         int jitterX = GameScreen.randomUpTo(30) - 15;
         int jitterY = GameScreen.randomUpTo(30) - 15;
         if(this.spawnFlipped) {
            this.vx = -this.vx;
            offset = -18;
         }

         new Particle(4, null, (this.x >> 8) + offset + jitterX, (this.y >> 8) + jitterY + 16, this.vx, this.vy);
      }
   }

   /**
    * Emits one type-2 particle rising at -40, 74 pixels above the fighter, on the tick the
    * opponent's boost ends.
    */
   private void spawnEndBoostParticle() {
      for(int i = 0; i < 1; ++i) {
         int offset = 18;
         if(this.spawnFlipped) {
            offset = -18;
         }

         new Particle(2, null, (this.x >> 8) + offset, (this.y >> 8) - 90 + 16, 0, -40);
      }
   }

   /**
    * Frame the guard animation wraps back to when it passes its last frame, so the loop skips the
    * start-up frames. Unknown kinds use 8.
    */
   private int loopFrame() {
      switch(this.kind) {
      case 0:
         return 13;
      case 1:
         return 10;
      case 2:
         return 9;
      case 3:
      case 4:
         return 8;
      case 5:
         return 15;
      case 6:
         return 13;
      default:
         return 8;
      }
   }

   /**
    * Energy added per landed light or medium hit, before the 200 cap.
    */
   private int energyGain() {
      switch(this.kind) {
      case 0:
         return 8;
      case 1:
         return 8;
      case 2:
         return 20;
      case 3:
         return 20;
      case 4:
         return 14;
      case 5:
         return 14;
      case 6:
         return 10;
      default:
         return 0;
      }
   }

   /**
    * Main per-tick step. It handles boost edge effects, picks the idle animation, advances frames,
    * clamps death, runs particle timers, resolves due hits against opponent, walks, blinks, moves,
    * applies gravity and friction, and finally handles the end of the animation. Later steps rely
    * on the frame advanced first.
    */
   public final void update() {
      int direction = this.facingRight ? 1 : -1;
      int speed = 1000;
      this.opponentBoosted = this.opponent.boostTime > 0;
      if(this.opponentBoosted && !this.wasOpponentBoosted) {
         this.spawnBoostParticles();
      } else if(!this.opponentBoosted && this.wasOpponentBoosted) {
         this.spawnEndBoostParticle();
      }

      this.wasOpponentBoosted = this.opponentBoosted;
      int idleAnim;
      // The idle animation depends on the opponent: 14 while it is boosted, 5 while this fighter
      // guards, otherwise 10.
      if(this.opponentBoosted) {
         idleAnim = 14;
      } else if(this.guarding) {
         idleAnim = 5;
      } else {
         idleAnim = 10;
      }

      if(this.anim == idleAnim) {
         speed = 800;
      } else if(CareerState.deltaTime < 40) {
         speed = 850;
      }

      // Animations run at 23 frames per second scaled by speed thousandths. With deltaTime 50 and
      // speed 1000, frameTime gains 1150, giving one frame with 150 carried over. Idle plays at
      // 80% speed, and other animations at 85% when ticks are shorter than 40 ms.
      this.frameTime += CareerState.deltaTime * speed * 23 / 1000;

      while(this.frameTime >= 1000) {
         ++this.frame;
         this.frameTime -= 1000;
      }

      // Guarding loops animation 5 from loopFrame instead of letting it end.
      if(this.guarding && this.anim == 5 && this.frame >= this.frameCount) {
         this.frame = this.loopFrame();
      }

      // At zero health, death animation 7 starts once and any pending attack is cancelled.
      if(this.health <= 0) {
         if(this.anim != 7) {
            this.playAnimation(7);
         }

         if(this.frame > 25) {
            this.frame = 25;
         }

         this.attackTime = 0;
      }

      if(this.boostTime > 0 || this.specialTime > 0) {
         this.effectTimer -= CareerState.deltaTime;
         if(this.effectTimer < 0) {
            this.effectTimer = 200;
            this.spawnPowerParticles();
         }
      }

      if(this.opponentBoosted) {
         this.smokeTimer -= CareerState.deltaTime;
         if(this.smokeTimer < 0) {
            this.smokeTimer = 40;
            this.spawnSmoke();
         }
      }

      if(this.attackTime > 0) {
         this.attackTime += CareerState.deltaTime;
         // Hit and effect times convert a 1-based frame at 24 per second into milliseconds. Frame
         // 11 is reached at 10 * 1000 / 24 = 416 ms after the attack started.
         int hitAt = (this.hitFrame - 1) * 1000 / 24;
         int effectAt = (this.effectFrame - 1) * 1000 / 24;
         if(this.effectFrame != 0 && this.attackTime >= effectAt) {
            // Clearing effectFrame makes its timing pass once per attack.
            this.effectFrame = 0;
         }

         // Each due hit spawns debris on the defender and advances the defender's special timer.
         // Light and medium hits also add energy here, and a sound plays for each hit.
         if(this.attackTime >= hitAt && !this.attackLanded) {
            this.opponent.spawnDebris(this.attackType, this.damage, this.facingRight);
            this.attackLanded = true;
            this.opponent.tickSpecial();
            if(this.attackType == 0 || this.attackType == 1) {
               this.energy += this.energyGain();
            }

            if(this.energy > 200) {
               this.energy = 200;
            }

            if(this.attackType == 0) {
               Sound.play(20 + GameScreen.randomUpTo(5));
            } else {
               Sound.play(25 + GameScreen.randomUpTo(5));
            }

            // Guarding cuts light and medium hits to a tenth, so 22 becomes 2, and super hits to
            // 70%, so 30 becomes 21.
            int dealt = this.damage;
            if(this.opponent.guarding) {
               if(this.attackType <= 1) {
                  dealt /= 10;
               } else {
                  dealt = dealt * 7 / 10;
               }
            }

            // In gameMode 1 before a win, each hit yields a force from levelLength, raised by
            // about 10, 20 or 30% for difficulties 1 to 3. levelLength then shrinks to 233/256 of
            // its value. The aim angle is folded so values 1024 to 2047 mirror to 2047 - angle
            // before the fixed-point cosine and sine.
            if(CareerState.gameMode == 1 && !CareerState.hasWon) {
               int force = 1400 * CareerState.levelLength;
               if(CareerState.difficulty == 1) {
                  force = force * 282 >> 8;
               } else if(CareerState.difficulty == 2) {
                  force = force * 307 >> 8;
               } else if(CareerState.difficulty == 3) {
                  force = force * 333 >> 8;
               }

               CareerState.levelLength = CareerState.levelLength * 233 >> 8;
               int angle = CareerState.aimAngle < 1024 ? CareerState.aimAngle : 2047 - CareerState.aimAngle;
               int forceX = force * GameScreen.cosFixed(angle) >> 10;
               int forceY = force * GameScreen.sinFixed(angle) >> 10;
               // The first hit sets tries and doubles outright. Later hits keep 141/256 of the
               // previous values and add the new components.
               if(!CareerState.isHard) {
                  CareerState.tries = forceX;
                  CareerState.doubles = -forceY;
               } else {
                  CareerState.tries = (CareerState.tries * 141 >> 8) + forceX;
                  CareerState.doubles = (CareerState.doubles * 141 >> 8) - forceY;
               }

               CareerState.isHard = true;
               --CareerState.misses;
            }

            // In gameMode 2 each hit adds 99950 plus a multiple of 5 to the score. The eighth hit
            // adds a bonus of 39975 times 4, 6, 8 and so on per remaining life, so 2 lives add 10
            // * 39975 = 399750, then marks the win and zeroes lives.
            if(CareerState.gameMode == 2) {
               int roll;
               if((roll = GameScreen.randomUpTo(100)) < 30) {
                  Sound.play(36);
               } else if(roll < 60) {
                  Sound.play(43);
               } else {
                  Sound.play(44);
               }

               ++CareerState.selectedIndex;
               CareerState.score += 99950 + 5 * GameScreen.randomUpTo(27);
               if(CareerState.selectedIndex >= 8) {
                  int bonus = 4;

                  for(int i = 0; i < CareerState.lives; ++i) {
                     CareerState.score += bonus * 39975;
                     bonus += 2;
                  }

                  markWon();
                  CareerState.lives = 0;
               }
            }

            // Health drops only on the final hit, and then by the whole rolled damage. Health
            // changes only in gameMode 0. Earlier hits only update lastDamage and schedule the
            // next hit with hitFrameFor using this fighter's kind.
            --this.hitsLeft;
            if(this.hitsLeft <= 0) {
               this.attackTime = 0;
               // A huge hitFrame keeps the time check from firing again before a new attack resets
               // it.
               this.hitFrame = 9999999;
               this.attackLanded = true;
               if(CareerState.gameMode == 0) {
                  this.opponent.health -= dealt;
               }

               this.opponent.lastDamage = dealt;
               this.opponent.sinceHit = 0;
               // A completed attack breaks the defender's guard.
               if(this.opponent.guarding) {
                  this.opponent.guarding = false;
               }
            } else {
               this.opponent.lastDamage = dealt;
               this.opponent.sinceHit = 0;
               this.attackLanded = false;
               this.hitFrame = hitFrameFor(this.kind, this.attackType, this.hitsLeft);
            }

            // Reflection charges the unreduced damage on each hit of a multi-hit attack, not only
            // the last. If that kills the attacker in versus mode, the defender wins.
            if(this.opponent.reflectsDamage()) {
               this.health -= this.damage;
               this.lastDamage = this.damage;
               this.sinceHit = 0;
               this.hitTime = 1;
               this.frame = 0;
               // Both static fields receive damage times 166, so 12 damage gives 1992.
               CareerState.bonusRound = CareerState.level = this.damage * 166;
               if(this.health <= 0 && this.opponent.health > 0 && !CareerState.fightFrozen && isVersusMode()) {
                  knockOut(this.opponent, this);
               }
            }

            // A defender at zero health ends the fight in versus mode. Otherwise it reacts to the
            // hit.
            if(this.opponent.health <= 0) {
               if(!CareerState.fightFrozen && isVersusMode()) {
                  knockOut(this, this.opponent);
               }
            } else {
               if(GameScreen.randomUpTo(100) < 50) {
                  if(this.attackType == 0) {
                     GameScreen.randomUpTo(5);
                  } else if(this.attackType == 1) {
                     GameScreen.randomUpTo(5);
                  } else if(this.attackType == 2) {
                     GameScreen.randomUpTo(3);
                  } else if(this.attackType == 3) {
                     GameScreen.randomUpTo(3);
                  }
               }

               // The final hit passes the full damage times 166 and earlier hits a fifth, so 20
               // damage gives 3320 or 664.
               if(this.hitsLeft == 0) {
                  CareerState.bonusRound = CareerState.level = this.damage * 166;
               } else {
                  CareerState.bonusRound = CareerState.level = this.damage * 166 / 5;
               }

               // Blows of 20 or more launch harder. A grounded defender has its vertical speed
               // zeroed first, so each launch starts from rest.
               if(this.opponent.lastDamage >= 20) {
                  if(this.opponent.y == 0) {
                     this.opponent.vy = 0;
                  }

                  if(this.hitsLeft > 0) {
                     this.opponent.vy -= 30720;
                  } else {
                     if(this.attackType == 3) {
                        this.opponent.vy -= 358400;
                     } else if(this.attackType == 2) {
                        this.opponent.vy -= 256000;
                     } else {
                        this.opponent.vy -= 199680;
                     }

                     int push = this.facingRight ? 1 : -1;
                     // Horizontal push is lastDamage times 2048 toward the attacker's facing, so
                     // 20 damage facing right adds 40960 to vx.
                     this.opponent.vx += Math.abs(this.opponent.lastDamage) * 2048 * push;
                  }

                  // Upward speed is capped at 396800 units per second.
                  if(this.opponent.vy < -396800) {
                     this.opponent.vy = -396800;
                  }

                  // Reactions never interrupt the defender's animations 15 and 6.
                  if(this.opponent.anim != 15 && this.opponent.anim != 6) {
                     this.opponent.playAnimation(0);
                     this.opponent.frame = 0;
                  }
               } else {
                  if(this.opponent.y == 0) {
                     this.opponent.vy = 0;
                  }

                  if(this.hitsLeft > 0) {
                     this.opponent.vy -= 30720;
                  } else {
                     this.opponent.vy -= 158720;
                     int push = this.facingRight ? 1 : -1;
                     this.opponent.vx += Math.abs(this.opponent.lastDamage) * 2048 * push;
                  }

                  if(this.opponent.vy < -396800) {
                     this.opponent.vy = -396800;
                  }

                  if(this.opponent.anim != 15 && this.opponent.anim != 6) {
                     this.opponent.playAnimation(8 + GameScreen.randomUpTo(2));
                     this.opponent.frame = 0;
                  }
               }

               // Intermediate hits add this on top of the 30720 above, 189440 in all, keeping the
               // defender aloft through a combo.
               if(this.hitsLeft >= 1) {
                  this.opponent.vy -= 158720;
               }

               this.opponent.hitTime = 1;
            }
         }
      }

      // A fighter more than 35840 units (140 pixels) from the opponent, unhit for over a second
      // and alive, walks toward it, except in game modes 1, 3 and 4. It moves 29 units per
      // millisecond, so a 50 ms tick moves 1450 units, about 5.7 pixels. Back within range,
      // walking returns to idle.
      if(Math.abs(this.x - this.opponent.x) > 35840 && this.sinceHit > 1000 && this.health > 0) {
         if(CareerState.gameMode != 1 && CareerState.gameMode != 4 && CareerState.gameMode != 3) {
            if(this.anim == idleAnim) {
               this.playAnimation(13);
            }

            if(this.anim == 13) {
               this.x += CareerState.deltaTime * 29 * direction;
               if(this.frame >= this.frameCount) {
                  this.frame = 0;
               }
            }
         }
      } else if(this.anim == 13 && this.health > 0) {
         this.playAnimation(idleAnim);
      }

      this.sinceHit += CareerState.deltaTime;
      // While hit, visibility toggles every tick for the first 450 ms, then stays on until hitTime
      // passes 800 and resets.
      if(this.hitTime > 0) {
         if(this.hitTime < 450) {
            this.blinkOn = !this.blinkOn;
         } else {
            this.blinkOn = false;
         }

         this.hitTime += CareerState.deltaTime;
         if(this.hitTime > 800) {
            this.hitTime = 0;
         }
      } else {
         this.blinkOn = false;
      }

      // Horizontal motion is bounded to plus or minus 93440 units (365 pixels), and velocity is
      // zeroed at the edge.
      this.x += this.vx * CareerState.deltaTime / 1000;
      if(this.x > 93440) {
         this.x = 93440;
         this.vx = 0;
      } else if(this.x < -93440) {
         this.x = -93440;
         this.vx = 0;
      }

      // airborne: apply gravity and bounce a few times on landing
      if(this.y < 0 || this.vy < 0) {
         this.y += this.vy * CareerState.deltaTime / 1000;
         // Height is capped at -128000, which is 500 pixels up.
         if(this.y < -128000) {
            this.y = -128000;
         }

         if(this.y < 0 || this.vy < 0) {
            // Gravity adds 691200 units per second squared, so 50 ms adds 34560.
            this.vy += 691200 * CareerState.deltaTime / 1000;
         }

         if(this.y >= 0) {
            // Landing faster than 51200 bounces back at a fifth of the speed with dust, up to
            // three times. A landing at 256000 rebounds at -51200, which is too slow to bounce
            // again.
            if(this.vy > 51200 && this.bounceCount < 3) {
               ++this.bounceCount;
               this.vy = -this.vy / 5;
               this.spawnLandingDust();
            } else {
               this.bounceCount = 0;
               this.vy = 0;
            }

            this.y = 0;
         }
      }

      // Friction removes 250 units per millisecond on the ground and 70 in the air. It stops at
      // zero rather than reversing direction.
      if(this.vx != 0) {
         if(this.vx > 0) {
            this.vx -= CareerState.deltaTime * (this.y >= 0 ? 250 : 70);
            if(this.vx < 0) {
               this.vx = 0;
            }
         } else if(this.vx < 0) {
            this.vx += CareerState.deltaTime * (this.y >= 0 ? 250 : 70);
            if(this.vx > 0) {
               this.vx = 0;
            }
         }
      }

      if(this.x > 0 && this.x > 108800) {
         this.x = 108800;
         this.vx = 0;
      } else if(this.x < 0 && this.x < -108800) {
         this.x = -108800;
         this.vx = 0;
      }

      // A dead fighter's death animation holds at frame 22 at most.
      if(this.health <= 0 && this.frame > 22) {
         this.frame = 22;
      }

      // Once the opponent's health is gone, this fighter switches to animation 17 and stays in it.
      if(this.opponent.health <= 0 && this.anim != 17) {
         this.playAnimation(17);
      }

      // Past the last frame, a pending attack holds the final frame until its hits resolve. A live
      // fighter returns to idle, or to 17 if the opponent is down. A dead one holds its last
      // frame.
      if(this.frame >= this.frameCount) {
         if(this.attackTime > 0) {
            this.frame = this.frameCount - 1;
            return;
         }

         if(this.health > 0) {
            this.frame = this.frameCount - 1;
            if(this.hitTime > 0) {
               this.hitTime = 0;
            }

            if(this.opponent.health > 0) {
               this.playAnimation(idleAnim);
               this.frame = 0;
               return;
            }

            this.playAnimation(17);
            this.frame = 0;
            return;
         }

         this.frame = this.frameCount - 1;
      }
   }

   /**
    * Sets the shared win flag. Later calls leave it true.
    */
   private static void markWon() {
      if(!CareerState.hasWon) {
         CareerState.hasWon = true;
      }
   }

   /**
    * True only for gameMode 0, the only mode where hits reduce health.
    */
   private static boolean isVersusMode() {
      if(CareerState.gameMode != 0) {
         return false;
      }

      return true;
   }

   /**
    * Ends the fight once. It zeroes the loser's health, sets both static fields to 8300, reports
    * to the stage and starts the loser's death animation. Later calls while fightFrozen do
    * nothing.
    */
   private static void knockOut(Aircraft winner, Aircraft loser) {
      if(!CareerState.fightFrozen) {
         loser.health = 0;
         CareerState.level = 8300;
         CareerState.bonusRound = 8300;
         GameScreen.randomUpTo(2);
         GameScreen.stage.onAircraftDestroyed(winner, loser);
         loser.playAnimation(7);
      }
   }

   /**
    * Spawns a random number of particles from the midpoint between the fighters. They start at
    * height -260 and fall at 500 or more, of a per-kind type for boost and another for special.
    * When both are active, each pass spawns one of each, with the special one shifted 20 pixels
    * left.
    */
   private void spawnPowerParticles() {
      int count = GameScreen.randomUpTo(3);

      for(int i = 0; i < count; ++i) {
         int speed = 95 + GameScreen.randomUpTo(35);
         int offset = 18;
         GameScreen.setOffsetVector(speed, GameScreen.randomUpTo(4096));
         int spread = GameScreen.randomUpTo(500) - 250;
         GameScreen.randomUpTo(30);
         if(this.spawnFlipped) {
            offset = -18;
         }

         int type = 0;
         if(this.boostTime > 0) {
            if(this.kind == 0) {
               type = 34;
            }

            if(this.kind == 5) {
               type = 13;
            }

            if(this.kind == 6) {
               type = 19;
            }

            if(this.kind == 2) {
               type = 21;
            }

            if(this.kind == 4) {
               type = 26;
            }

            if(this.kind == 3) {
               type = 31;
            }

            if(this.kind == 1) {
               type = 23;
            }

            // (opponent.x + x) >> 9 averages the two positions in pixels. 25600 and 51200 give
            // 76800 >> 9 = 150.
            new Particle(type, null, (this.opponent.x + this.x >> 9) + offset + spread, -260, 0, 500 + GameScreen.randomUpTo(50));
         }

         if(this.specialTime > 0) {
            if(this.kind == 0) {
               type = 33;
            }

            if(this.kind == 5) {
               type = 11;
            }

            if(this.kind == 6) {
               type = 18;
            }

            if(this.kind == 2) {
               type = 22;
            }

            if(this.kind == 4) {
               type = 26;
            }

            if(this.kind == 3) {
               type = 31;
            }

            if(this.kind == 1) {
               type = 24;
            }

            new Particle(type, null, (this.opponent.x + this.x >> 9) + offset - 20 + spread, -260, 0, 500 + GameScreen.randomUpTo(50));
         }
      }
   }

   /**
    * Spawns a random number of type-3 particles 80 pixels above the fighter. Their direction comes
    * from the vector setOffsetVector leaves in GameScreen.offsetX and offsetY, with the vertical
    * part forced upward.
    */
   private void spawnSmoke() {
      int count = GameScreen.randomUpTo(6);

      for(int i = 0; i < count; ++i) {
         int speed = 55 + GameScreen.randomUpTo(25);
         int offset = 18;
         GameScreen.setOffsetVector(speed, GameScreen.randomUpTo(4096));
         int dx = GameScreen.offsetX;
         int dy = GameScreen.offsetY;
         int jitter = GameScreen.randomUpTo(30) - 15;
         if(dy > 0) {
            dy = -dy;
         }

         if(this.spawnFlipped) {
            dx = -dx;
            offset = -18;
         }

         new Particle(3, null, (this.x >> 8) + offset + jitter, (this.y >> 8) - 80, dx, dy);
      }
   }

   /**
    * Called on the defender, so kind is the struck fighter's. It emits 4 particles per damage
    * point, clamped to 10 to 80: 2 damage gives 10, 15 gives 60 and 30 gives 80. gameMode 2 first
    * raises the amount by half.
    */
   private void spawnDebris(int type, int amount, boolean flip) {
      if(CareerState.gameMode == 2) {
         amount = amount * 3 >> 1;
      }

      int count;
      if((count = amount * 4) < 10) {
         count = 10;
      }

      if(count > 80) {
         count = 80;
      }

      for(int i = 0; i < count; ++i) {
         int speed = 95 + GameScreen.randomUpTo(35);
         int offset = 18;
         GameScreen.setOffsetVector(speed, GameScreen.randomUpTo(4096));
         int dx = GameScreen.offsetX;
         int dy = GameScreen.offsetY;
         int jitterX = GameScreen.randomUpTo(30) - 15;
         int jitterY = GameScreen.randomUpTo(30) - 15;
         if(flip) {
            dx = -dx;
            offset = -18;
         }

         int particle = 0;
         if(GameScreen.randomUpTo(100) < 15) {
            particle = 4;
         }

         // Attack types 2 and 3 use a kind-specific particle a quarter of the time, and within
         // that a 35% chance replaces it with type 10.
         if((type == 2 || type == 3) && GameScreen.randomUpTo(100) < 25) {
            if(this.kind == 0) {
               particle = 32;
            }

            if(this.kind == 5) {
               particle = 12;
            }

            if(this.kind == 6) {
               particle = 17;
            }

            if(this.kind == 2) {
               particle = 20;
            }

            if(this.kind == 4) {
               particle = 28;
            }

            if(this.kind == 3) {
               particle = 29;
            }

            if(this.kind == 1) {
               particle = 25;
            }

            if(GameScreen.randomUpTo(100) < 35) {
               particle = 10;
            }
         }

         // In game modes 2 and 3 the type is rerolled over a fixed 25/25/25/13/12 percent split,
         // overriding the choices above.
         if(CareerState.gameMode == 2 || CareerState.gameMode == 3) {
            int roll;
            if((roll = GameScreen.randomUpTo(100)) < 25) {
               particle = 14;
            } else if(roll < 50) {
               particle = 15;
            } else if(roll < 75) {
               particle = 16;
            } else if(roll < 88) {
               particle = 5;
            } else {
               particle = 6;
            }
         }

         new Particle(particle, null, (this.x >> 8) + offset + jitterX, (this.y >> 8) + jitterY + 16, dx, dy);
      }
   }

   /**
    * On each bounce it emits 20 dust particles at the fighter's feet, 96 pixels below its
    * position, moving only sideways. In game modes 1 and 4 they sit 35 pixels further left when
    * the fighter faces left.
    */
   private void spawnLandingDust() {
      for(int i = 0; i < 20; ++i) {
         int speed = 95 + GameScreen.randomUpTo(35);
         int offset = 18;
         GameScreen.setOffsetVector(speed, GameScreen.randomUpTo(4096));
         int dx = GameScreen.offsetX;
         int jitter = GameScreen.randomUpTo(30) - 15;
         if(this.spawnFlipped) {
            dx = -dx;
            offset = -18;
         }

         if(!this.facingRight && (CareerState.gameMode == 1 || CareerState.gameMode == 4)) {
            offset -= 35;
         }

         new Particle(5 + GameScreen.randomUpTo(2), null, (this.x >> 8) + offset + jitter, (this.y >> 8) + 80 + 16, dx, 0);
      }

      // In ring 0 a 30% chance adds one particle of type 8 or 9 thrown upward. Any horizontal
      // speed under 150 in size becomes +150, and the particle is flipped when moving right.
      if(CareerState.ring == 0 && GameScreen.randomUpTo(100) < 30) {
         GameScreen.setOffsetVector(95 + GameScreen.randomUpTo(35), GameScreen.randomUpTo(4096));
         int dx = GameScreen.offsetX;
         int spread = GameScreen.randomUpTo(360) - 180;
         if(Math.abs(dx) < 150) {
            dx = 150;
         }

         Particle particle = new Particle(GameScreen.randomUpTo(10) > 5 ? 8 : 9, null, (this.x >> 8) + 18 + spread, (this.y >> 8) + 80 + 32, dx, -200);
         if(dx > 0) {
            particle.flipped = true;
         }
      }
   }
}
