/*
 * Canvas with a fixed-rate game loop and bitmask key input. runLoop runs on the thread stored in
 * gameThread. It calls the subclass's update with the elapsed milliseconds once per painted frame,
 * then repaints. keyPressed and keyReleased translate key codes and game actions into the KEY_ and
 * ALT_ bits of keyMask and report them through onKeysPressed and onKeysReleased, which subclasses
 * override. alternateKeys chooses whether directional game actions set the ALT_ bits or the
 * matching keypad digit bits.
 */
package game.engine;

import game.GameMidlet;

public abstract class GameLoopCanvas extends GameScreen {

    public Thread gameThread;
    int frameDelay;
    public boolean alternateKeys;
    public byte[] sineTable;
    /**
     * Each key owns one bit, so several held keys combine in keyMask by OR.
     */
    public static final int KEY_0 = 1;
    public static final int KEY_1 = 2;
    public static final int KEY_2 = 4;
    public static final int KEY_3 = 8;
    public static final int KEY_4 = 16;
    public static final int KEY_5 = 32;
    public static final int KEY_6 = 64;
    public static final int KEY_7 = 128;
    public static final int KEY_8 = 256;
    public static final int KEY_9 = 512;
    public static final int KEY_STAR = 1024;
    public static final int KEY_HASH = 2048;
    public static final int KEY_RESERVED_1 = 4096;
    public static final int KEY_RESERVED_2 = 8192;
    public static final int KEY_SOFT_1 = 16384;
    public static final int KEY_SOFT_2 = 32768;
    public static final int KEY_RESERVED_3 = 65536;
    public static final int KEY_RESERVED_4 = 131072;
    public static final int KEY_RESERVED_5 = 262144;
    public static final int KEY_RESERVED_6 = 524288;
    public static final int KEY_RESERVED_7 = 1048576;
    public static final int KEY_RESERVED_8 = 2097152;
    public static final int ALT_LEFT = 4194304;
    public static final int ALT_RIGHT = 8388608;
    public static final int ALT_UP = 16777216;
    public static final int ALT_DOWN = 33554432;
    public static final int ALT_FIRE = 67108864;
    public static final int KEY_RESERVED_0 = 2;
    public int softKeyCodes[];
    protected long keyMask;

    public GameLoopCanvas(GameMidlet midlet) {
        super(midlet);
        gameThread = null;
        frameDelay = 0;
        alternateKeys = false;
        softKeyCodes = new int[2];
        sineTable = GameMidlet.readResourceData(5);
        if (sineTable == null) {
            System.out.println("Sine table (ID 5) is missing!");
        }
        // soft key codes are stored unsigned; convert to signed 16-bit
        for (int i = 0; i < 2; i++) {
            // Example: a stored 65530 becomes 65530 - 65536 = -6.
            softKeyCodes[i] = midlet.getInt(5000 + i);
            if (softKeyCodes[i] > 32767) {
                softKeyCodes[i] -= 65536;
            }
        }
    }

    /**
     * Stores the per-frame budget in milliseconds, so 20 gives 50 ms. A rate of 0 throws
     * ArithmeticException.
     */
    public void setFrameRate(int i) {
        frameDelay = 1000 / i;
    }

    public void runLoop() {
        long l = System.currentTimeMillis();
        // The loop ends once gameThread is set to null or to another thread, so stopping or
        // restarting the loop means replacing that field.
        for (;  Thread.currentThread() == gameThread && gameThread != null;) {
            long l2 = System.currentTimeMillis();
            long l3 = (int) (l2 - l);
            l = l2;
            // paint sets needsUpdate, so update runs only after a frame has actually been painted.
            // The flag is cleared here until the next paint.
            if (needsUpdate) {
                update(l3);
            }
            needsUpdate = false;
            repaint();
            serviceRepaints();
            try {
                // Sleeps for what remains of the frame budget, but at least 5 ms. With a 50 ms
                // budget, 12 ms of work sleeps 38 ms and 60 ms of work sleeps 5 ms.
                Thread.sleep(Math.max(5L,frameDelay - (System.currentTimeMillis() - l2)));
            } catch (Exception exception) {
                System.out.println("ERRIR: " + exception + "");
            }
        }

    }

    public abstract void update(long l);

    public void onKeysPressed(long l) {
    }

    public void onKeysReleased(long l) {
    }

    public long getKeyMask() {
        return keyMask;
    }

    public void setAlternateKeys(boolean flag) {
        alternateKeys = flag;
    }

    public void keyPressed(int i) {
        int j = 0;
        // 48 to 57 are the key codes of '0' to '9', 35 is '#' and 42 is '*'. The soft keys are
        // matched against the configured codes.
        if (i == 48) {
            keyMask |= KEY_0;
        } else if (i == 49) {
            keyMask |= KEY_1;
        } else if (i == 50) {
            keyMask |= KEY_2;
        } else if (i == 51) {
            keyMask |= KEY_3;
        } else if (i == 52) {
            keyMask |= KEY_4;
        } else if (i == 53) {
            keyMask |= KEY_5;
        } else if (i == 54) {
            keyMask |= KEY_6;
        } else if (i == 55) {
            keyMask |= KEY_7;
        } else if (i == 56) {
            keyMask |= KEY_8;
        } else if (i == 57) {
            keyMask |= KEY_9;
        } else if (i == 35) {
            keyMask |= KEY_HASH;
        } else if (i == 42) {
            keyMask |= KEY_STAR;
        } else if (i == softKeyCodes[0]) {
            keyMask |= KEY_SOFT_1;
        } else if (i == softKeyCodes[1]) {
            keyMask |= KEY_SOFT_2;
        } else {
            // Other codes fall back to game actions. An invalid code makes getGameAction throw,
            // which leaves j at 0, so no bit is set.
            try {
                j = getGameAction(i);
            } catch (Exception exception) {
            }
            // Game action 2 is LEFT, 5 RIGHT, 1 UP, 6 DOWN and 8 FIRE. Without alternateKeys they
            // map to the digit bits 4, 6, 2, 8 and 5.
            if (j == 2) {
                if (alternateKeys) {
                    keyMask |= ALT_LEFT;
                } else {
                    keyMask |= KEY_4;
                }
            } else if (j == 5) {
                if (alternateKeys) {
                    keyMask |= ALT_RIGHT;
                } else {
                    keyMask |= KEY_6;
                }
            } else if (j == 1) {
                if (alternateKeys) {
                    keyMask |= ALT_UP;
                } else {
                    keyMask |= KEY_2;
                }
            } else if (j == 6) {
                if (alternateKeys) {
                    keyMask |= ALT_DOWN;
                } else {
                    keyMask |= KEY_8;
                }
            } else if (j == 8) {
                if (alternateKeys) {
                    keyMask |= ALT_FIRE;
                } else {
                    keyMask |= KEY_5;
                }
            }
        }
        // Listeners are told only when some bit is set, and they receive the full mask of held
        // keys.
        if (keyMask != 0L) {
            onKeysPressed(keyMask);
        }
    }

    public final void keyReleased(int i) {
        keyMask = 0L;
        int j = 0;
        try {
            j = getGameAction(i);
        } catch (Exception exception) {
        }
        // The clearing masks are bit complements: -17 is ~16, the KEY_4 bit, and -4194305 is
        // ~ALT_LEFT.
        if (j == 2) {
            if (alternateKeys) {
                keyMask &= -4194305L;
            } else {
                keyMask &= -17L;
            }
        } else if (j == 5) {
            if (alternateKeys) {
                keyMask &= -8388609L;
            } else {
                keyMask &= -65L;
            }
        } else if (j == 1) {
            if (alternateKeys) {
                keyMask &= -16777217L;
            } else {
                keyMask &= -5L;
            }
        } else if (j == 6) {
            if (alternateKeys) {
                keyMask &= -33554433L;
            } else {
                keyMask &= -257L;
            }
        } else if (j == 8) {
            if (alternateKeys) {
                keyMask &= -67108865L;
            } else {
                keyMask &= -33L;
            }
        }
        // Digit, '#', '*' and soft-key codes clear their own bit; for example, -2 is ~KEY_0.
        if (i == 48) {
            keyMask &= -2L;
        } else if (i == 49) {
            keyMask &= -3L;
        } else if (i == 50) {
            keyMask &= -5L;
        } else if (i == 51) {
            keyMask &= -9L;
        } else if (i == 52) {
            keyMask &= -17L;
        } else if (i == 53) {
            keyMask &= -33L;
        } else if (i == 54) {
            keyMask &= -65L;
        } else if (i == 55) {
            keyMask &= -129L;
        } else if (i == 56) {
            keyMask &= -257L;
        } else if (i == 57) {
            keyMask &= -513L;
        } else if (i == 35) {
            keyMask &= -2049L;
        } else if (i == 42) {
            keyMask &= -1025L;
        } else if (i == softKeyCodes[0]) {
            keyMask &= -16385L;
        } else if (i == softKeyCodes[1]) {
            keyMask &= -32769L;
        }
        // onKeysReleased is called on every release, unlike onKeysPressed.
        onKeysReleased(keyMask);
    }
}
