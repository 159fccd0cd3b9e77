/*
 * A map unit whose position is kept in world units (UNIT_SIZE per pixel) in OffsetPainter's
 * offsets. Its heading uses 256 steps per turn, with index +64 giving the cosine. think sets a
 * steering goal and, sometimes, a firing side; move applies speed, turns 10 steps per call toward
 * the goal and, on arrival with a side set, fires toward the hero. fire keeps at most one Missile;
 * checkHit ages it, detects hits and applies crew and ammo loss. load restores state from a
 * ';'-separated string.
 */
import javax.microedition.lcdui.Graphics;

public class Tank extends OffsetPainter {
    public static final int UNIT_SIZE = 64;
    int speed;
    int heading;
    int ammo;

    int reserve;
    int bounty;

    int cost;

    int kind;

    int maxSpeed, minSpeed;
    int crew;

    /**
     * Six cargo slots; −1 marks an empty slot, which cargoLoad skips.
     */
    int[] slotKinds = {12, -1, -1, -1, -1, -1};
    int[] slotCounts = {0, 0, 0, 0, 0, 0};
    int[] slotCosts = {0, 0, 0, 0, 0, 0};

    /**
     * −1 means no steering goal. stage 2 or 5 asks move to fire from that side once the goal is
     * reached.
     */
    int targetHeading = -1;
    int turnStep = 0;
    int turnLimit;
    int stage = 0;
    int targetDistance = -1;

    int id = 0; //0 means obliterated

    /**
     * Holds the frameCountBit of the last random turn, or 0 when there is no pause.
     */
    int cooldown = 0;
    int healthPercent = 100;

    GameCanvasScreen midlet;
    Missile missile;

    boolean aggressive = false;
    boolean moved = false;

    /**
     * money is kept as cost, and kind indexes pieceSpriteList.
     */
    public Tank(GameCanvasScreen midlet, int x, int y, int money, int kind, int minSpeed, int maxSpeed, int crew, int id) {
        super(x, y);
        cost = money;
        this.kind = kind;
        this.midlet = midlet;
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.crew = crew;
        this.id = id;
    }

    public int parseField(String line) {
        // Returns the integer before the first ';'; for example, "12;34;" gives 12. Without a ';',
        // substring throws; a non-number throws NumberFormatException.
        return (Integer.valueOf(line.substring(0, line.indexOf(";"))).intValue());
    }

    /**
     * The field order is kind, offsetX, offsetY, heading, cost, crew, ammo, healthPercent, then
     * six triples of slot kind, count and cost. Every field, the last included, must end in ';'.
     */
    public void load(String saved1) {
        // Each field is parsed and then cut off past its ';'. Members not in the string, such as
        // speed and id, keep their values.
        kind = parseField(saved1);
        saved1 = saved1.substring(saved1.indexOf(";") + 1);
        offsetX = parseField(saved1);
        saved1 = saved1.substring(saved1.indexOf(";") + 1);
        offsetY = parseField(saved1);
        saved1 = saved1.substring(saved1.indexOf(";") + 1);
        heading = parseField(saved1);
        saved1 = saved1.substring(saved1.indexOf(";") + 1);
        cost = parseField(saved1);
        saved1 = saved1.substring(saved1.indexOf(";") + 1);

        crew = parseField(saved1);
        saved1 = saved1.substring(saved1.indexOf(";") + 1);
        ammo = parseField(saved1);
        saved1 = saved1.substring(saved1.indexOf(";") + 1);
        healthPercent = parseField(saved1);
        saved1 = saved1.substring(saved1.indexOf(";") + 1);

        for (int i = 0; i < slotKinds.length; i++) {
            slotKinds[i] = parseField(saved1);
            saved1 = saved1.substring(saved1.indexOf(";") + 1);
            slotCounts[i] = parseField(saved1);
            saved1 = saved1.substring(saved1.indexOf(";") + 1);
            slotCosts[i] = parseField(saved1);
            saved1 = saved1.substring(saved1.indexOf(";") + 1);
        }
    }

    public void drawAt(Graphics offGc, int x, int y) {
        // Adding 16 rounds the heading to the nearest of 8 frames; for example, heading 60 gives
        // 76 / 32 = 2, and heading 250 wraps to 10, giving frame 0.
        int headCtr = (heading + 16) % 256;
        midlet.pieceSpriteList[kind].setFrame(headCtr / 32);
        // The sprite is centred horizontally on the unit, with its bottom 15 pixels below it.
        midlet.pieceSpriteList[kind].setPosition(offsetX / UNIT_SIZE + x - midlet.pieceSpriteList[kind].getSpriteWidth() / 2, offsetY / UNIT_SIZE + y - midlet.pieceSpriteList[kind].getSpriteHeight() + 15);
        midlet.pieceSpriteList[kind].paint(offGc);
    }

    public boolean fire(int command) {
        // Fires only when no missile exists and ammo is above 0. Ammo is not reduced here.
        if (missile == null && ammo > 0) {
            midlet.playSound(228);
            int direction = heading;
            // Command 2 turns the shot a quarter turn (+64) from the heading and command 5 the
            // other way; any other command fires straight ahead.
            if (command == 2) {
                direction = (heading + 64) % 256;
            } else if (command == 5) {
                direction = (heading + 256 - 64) % 256;
            }
            // The missile starts at the unit's position, and its damage equals the current ammo.
            missile = new Missile(midlet, offsetX, offsetY, direction, ammo);
            return true;
        }
        return false;
    }

    int angleDiff(int angle1, int angle2) {
        // Shortest gap between two headings, 0 to 128; for example, 10 and 250 give 16.
        int dif = Math.abs(angle1 - angle2);
        if (dif >= 128) {
            dif = 256 - dif;
        }
        return dif;
    }

    public void move(int direction, int throttle, Tank target) {
        int dif = Math.abs(heading - direction);
        if (dif > 128) {
            dif = 256 - dif;
        }
        if (dif <= 64) {
            // Within a quarter turn of direction, speed rises from minSpeed to maxSpeed as the gap
            // grows, then is scaled by (6 + 2 × throttle) / 10; for example, min 20, max 60, gap
            // 32 and throttle 0 give 24.
            speed = ((dif * (maxSpeed - minSpeed) / 64 + minSpeed) * (6 + throttle * 2) / 10);
        } else {
            // Beyond a quarter turn, speed falls toward 0 but is never below 42; for example, max
            // 60 and gap 96 give 42.
            speed = Math.max(Math.max(0, (64 - dif) * maxSpeed / 32 + maxSpeed) * (6 + throttle * 2) / 10, 42);
        }
        // Positions are clamped to 0 to 720 by 0 to 360 pixels, in world units.
        int newOffsetX = Math.min(720 * UNIT_SIZE, Math.max(0, offsetX + (midlet.sineTable[(heading + 64) % 256] * speed) / 127));
        int newOffsetY = Math.min(360 * UNIT_SIZE, Math.max(0, offsetY - (midlet.sineTable[heading] * speed) / 127));
        // The assignment records in moved whether the step was allowed. A blocked step leaves the
        // unit in place, which think treats as stopped.
        if (moved = midlet.isWalkable(newOffsetX / UNIT_SIZE / GameCanvasScreen.TILE_SIZE, newOffsetY / UNIT_SIZE / GameCanvasScreen.TILE_SIZE, target)) {
            offsetX = newOffsetX;
            offsetY = newOffsetY;
        }
        if (targetHeading >= 0) {
            // Turns at most 10 steps per call, and the goal counts as reached within 10.
            turnLimit = 10;
            targetDistance = angleDiff(heading, targetHeading);
            if (targetDistance <= turnLimit) {
                if (stage > 0) {
                    // fire out of the side facing the hero
                    OffsetPainter lp = midlet.hero;
                    int stepX = (lp.offsetX - offsetX);
                    int stepY = (lp.offsetY - offsetY);
                    int enemyDistance = distance(offsetX, offsetY, lp.offsetX, lp.offsetY);
                    int enemyDirection = midlet.lookupDirection(10, 0, stepX, stepY, 10, enemyDistance);
                    // When the hero is below, the direction is mirrored to 256 minus it.
                    if (lp.offsetY > offsetY) {
                        enemyDirection = 256 - enemyDirection;
                    }
                    // If turning from the heading by the gap lands on the hero's direction, the
                    // hero lies on the +64 side, so command 2 fires that way; otherwise command 5.
                    if ((heading + angleDiff(enemyDirection, heading)) % 256 == enemyDirection) {
                        stage = 2;
                    } else {
                        stage = 5;
                    }
                    fire(stage);
                    // Resetting stage allows only one shot per goal.
                    stage = 0;
                }
                targetDistance = -1;
                targetHeading = -1;
            } else {
                // Turns +10 if the goal lies ahead in increasing steps, else −10 (256 − 10). For
                // example, heading 250 toward 20 has gap 26, and (250 + 26) % 256 = 20, so the
                // heading becomes 4.
                if ((heading + targetDistance) % 256 == targetHeading) {
                    turnStep = turnLimit;
                } else {
                    turnStep = 256 - turnLimit;
                }
                heading = (heading + turnStep) % 256;
            }
        }
    }

    // integer square root, computed bit by bit
    final static int sqrt(long num) {
        // Builds the root one bit at a time from bit 15 down, so it returns at most 65535 and
        // needs inputs below 2^32; for example, 10 gives 3. Clamped positions keep squared
        // distances in that range.
        long min = 0;
        long bigS = 1 << 15;
        long shiftFix = 15;
        long dif;

        do {
            if (num >= (dif = ((min << 1) + bigS) << shiftFix--)) {
                min += bigS;
                num -= dif;
            }
            bigS >>= 1;
        } while (bigS > 0);
        return ((int) min);
    }

    public static int distance(int offsetX1, int offsetY1, int offsetX2, int offsetY2) {
        // Casting each difference to long before squaring keeps large world offsets from
        // overflowing int.
        return sqrt((long) (offsetX1 - offsetX2) * (offsetX1 - offsetX2) + (long) (offsetY1 - offsetY2) * (offsetY1 - offsetY2));
    }

    public void think(Tank target) {
        // A random-turn pause ends after 40 frames.
        if (midlet.frameCountBit - cooldown > 40 && cooldown != 0) {
            cooldown = 0;
        }
        // While moving freely, no random turn is made; during a pause nothing is done.
        if (speed != 0 && moved || cooldown != 0) {
            if (cooldown != 0) {
                return;
            }
            cooldown = 0;
            if (targetHeading == -1) {
                // Only aggressive units plan an approach toward the target here.
                if (GameResources.randomInt(aggressive ? 20 : 50) < 10 && aggressive) {
                    int stepX = (target.offsetX - offsetX);
                    int stepY = (target.offsetY - offsetY);
                    int enemyDistance = distance(target.offsetX, target.offsetY, offsetX, offsetY);
                    // Returns on zero distance before the direction lookups use it.
                    if (enemyDistance == 0) {
                        return;
                    }

                    targetHeading = midlet.lookupDirection(midlet.sineTable[(heading + 64) % 256] * speed / 127, -midlet.sineTable[heading] * speed / 127, stepX, stepY, speed, enemyDistance);
                    int enemyDirection = midlet.lookupDirection(1, 0, stepX, stepY, 1, enemyDistance);
                    if (stepY > 0) {
                        enemyDirection = 256 - enemyDirection;
                    }

                    // Picks the sign of the relative turn that lands within 2 steps of the enemy
                    // direction.
                    if (Math.abs((heading + targetHeading) % 256 - enemyDirection) < 2) {
                        targetHeading = (heading + targetHeading) % 256;
                    } else {
                        targetHeading = (heading + 256 - targetHeading) % 256;
                    }
                    // Usually offsets the goal a quarter turn so a side faces the target; stage 2
                    // turns −64, leaving the target on the +64 side that command 2 fires toward.
                    // Otherwise, a unit with less crew than the target turns to face away.
                    if (GameResources.randomInt(12) < 9) {
                        stage = GameResources.randomInt(2) == 0 ? 2 : 5;
                        targetHeading = (targetHeading + (stage == 2 ? 256 - 64 : 64)) % 256;
                    } else if (target.crew > crew) {
                        targetHeading = (targetHeading + 128) % 256;
                    }
                }
            }
            return;
        }
        // stopped or blocked: turn to a new random heading
        targetHeading = (heading + 100 + GameResources.randomInt(56)) % 256;
        // Starts the pause that the first test in think ends after 40 frames.
        cooldown = midlet.frameCountBit;
    }

    public int cargoLoad() {
        // Sums counts over non-empty slots only.
        int totalOwned = 0;
        for (int i = 0; i < slotKinds.length; i++) {
            if (slotKinds[i] != -1) {
                totalOwned += slotCounts[i];
            }
        }
        return totalOwned;
    }

    public boolean checkHit(Tank target) {
        if (missile == null) {
            return false;
        }
        // Aging happens here on every call, which drives the missile's flight and frames in
        // drawAt.
        missile.age++;
        boolean hit = false;
        // pixelX and pixelY come from the last drawAt. A hit needs the shot within 20 pixels while
        // still in flight; detonateAge = age − 1 freezes it at the last drawn step.
        if (target != null && distance(target.offsetX, target.offsetY, missile.pixelX, missile.pixelY) < 20 * UNIT_SIZE && missile.detonateAge == 0 && missile.age < missile.FRAME_LIMIT) {
            hit = true;
            missile.detonateAge = missile.age - 1;
        }
        // The missile is dropped 5 ticks after the flight limit or 8 ticks after a hit, which lets
        // fire shoot again.
        if (missile.age > missile.FRAME_LIMIT + 5 || missile.detonateAge != 0 && missile.age > missile.detonateAge + 8) {
            missile = null;
        }
        // With no target, the missile still ages and expires.
        if (target == null) {
            return false;
        }

        if (hit) {
            midlet.playSound(230);
            // Crew loss is 30 + randomBelow(60) percent of missile damage. For example, damage
            // 100 with a roll of 20 takes 50 crew.
            target.crew = Math.max(0, target.crew - ((missile.damage * (30 + GameResources.randomInt(60)) / 100)));
            // MAX_CREW[kind] serves as the full-health value here.
            target.healthPercent = target.crew * 100 / midlet.MAX_CREW[target.kind];
            // Ammo loss is 5 plus a roll below 10 percent of damage; for example, damage 100 with
            // a roll of 3 takes 8 ammo.
            target.ammo = Math.max(0, target.ammo - ((missile.damage * (5 + GameResources.randomInt(10)) / 100)));
            // The target is knocked out at or below 15% of that value, or with no ammo left. The
            // town whose ship it was (townId equals the target's id) gains a bonus point, capped
            // at 20.
            if (target.crew <= midlet.MAX_CREW[target.kind] * 15 / 100 || target.ammo == 0) {
                for (int i = 0; i < midlet.towns.size(); i++) {
                    MarketSimulation r = (MarketSimulation) midlet.towns.elementAt(i);
                    if (r.townId == target.id) {
                        r.bonus = Math.min(r.bonus + 1, 20);
                        break;
                    }
                }
                // id 0 marks the unit destroyed. The menu commands are refreshed only when the
                // destroyed unit is not the hero.
                target.id = 0;
                if (target != midlet.hero) {
                    midlet.setMenuCommands();
                }
            }
        }
        return hit;
    }
}
