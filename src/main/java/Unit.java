/*
 * Models one armed unit moving over the map, with its position in fixed-point units of 64 per
 * pixel and its headings on a 0–255 circle. think picks a targetHeading and, for aggressive units,
 * a missileSide. steer then moves the unit at a wind-dependent speed, turns it 10 steps per call
 * toward that heading and fires the pending broadside on arrival. A unit holds at most one
 * Missile, which updateMissile ages, tests against a target and turns into health and armor
 * damage.
 */
import javax.microedition.lcdui.Graphics;

public class Unit extends Overlay
{
  int speed;
  // headings are angles from 0 to 255
  int heading;
  int armor;
  int maxSpeed;
  int type;
  int maxSpeedLimit;
  int minSpeed;
  int health;
  /**
   * Parallel per-slot arrays of six entries, filled by load; a type of -1 marks an empty slot,
   * which countSlots skips.
   */
  int[] slotTypes = { 12, -1, -1, -1, -1, -1 };
  int[] slotCounts = { 0, 0, 0, 0, 0, 0 };
  int[] slotLevels = { 0, 0, 0, 0, 0, 0 };

  /**
   * -1 means no turn is pending; steer clears it back to -1 once the heading comes within one turn
   * step.
   */
  int targetHeading = -1;

  int turnDirection = 0;
  int turnStep;
  /**
   * 0 means no shot pending; 2 fires at heading+64 and 5 at heading+192, both in fire and in the
   * side chosen in steer.
   */
  int missileSide = 0;
  int targetDistance = -1;

  int team = 0;
  /**
   * Holds the animTick at which a random turn began, or 0; while it is set, think does no aiming,
   * and it is released 40 ticks later.
   */
  int cooldown = 0;

  int healthPercent = 100;
  GameCanvas game;
  Missile missile;
  boolean aggressive = false;
  boolean moved = false;

  public Unit(GameCanvas game, int x, int y, int maxSpeed, int type, int minSpeed, int maxSpeedLimit, int health, int team)
  {
    super(x, y);
    this.maxSpeed = maxSpeed;
    this.type = type;
    this.game = game;
    this.minSpeed = minSpeed;
    this.maxSpeedLimit = maxSpeedLimit;
    this.health = health;
    this.team = team;
  }

  /**
   * Reads the integer before the first ';'; text without a ';' or with a non-numeric field throws.
   */
  public int parseField(String text)
  {
    return Integer.valueOf(text.substring(0, text.indexOf(";"))).intValue();
  }

  /**
   * Expects 26 ';'-terminated fields in this order: type, x, y, heading, maxSpeed, health, armor,
   * healthPercent, then type;count;level for each of the six slots. The last field needs its ';'
   * too.
   */
  public void load(String data)
  {
    this.type = parseField(data);
    data = data.substring(data.indexOf(";") + 1);
    this.offsetX = parseField(data);
    data = data.substring(data.indexOf(";") + 1);
    this.offsetY = parseField(data);
    data = data.substring(data.indexOf(";") + 1);
    this.heading = parseField(data);
    data = data.substring(data.indexOf(";") + 1);
    this.maxSpeed = parseField(data);
    data = data.substring(data.indexOf(";") + 1);
    this.health = parseField(data);
    data = data.substring(data.indexOf(";") + 1);
    this.armor = parseField(data);
    data = data.substring(data.indexOf(";") + 1);
    this.healthPercent = parseField(data);
    data = data.substring(data.indexOf(";") + 1);
    for (int i = 0; i < this.slotTypes.length; i++)
    {
      this.slotTypes[i] = parseField(data);
      data = data.substring(data.indexOf(";") + 1);
      this.slotCounts[i] = parseField(data);
      data = data.substring(data.indexOf(";") + 1);
      this.slotLevels[i] = parseField(data);
      data = data.substring(data.indexOf(";") + 1);
    }
  }

  public void paint(Graphics graphics, int viewX, int viewY)
  {
    // Adding 16 rounds to the nearest of eight 32-wide frames: heading 250 gives 266%256=10, frame
    // 0; heading 50 gives 66/32, frame 2.
    int i = (this.heading + 16) % 256;

    this.game.spriteArray[this.type].setFrame(i / 32);
    // Centres the sprite horizontally on the pixel position and puts its bottom edge 15 pixels
    // below it.
    this.game.spriteArray[this.type].setPosition(this.offsetX / 64 + viewX - this.game.spriteArray[this.type].getFrameWidth() / 2, this.offsetY / 64 + viewY - this.game.spriteArray[this.type].getFrameHeight() + 15);
    this.game.spriteArray[this.type].paint(graphics);
  }

  public boolean fire(int side)
  {
    // Only one missile may fly at a time, and a unit with no armor cannot fire; the armor value
    // becomes the missile's power.
    if ((this.missile != null) || (this.armor <= 0))
      return false;
    this.game.playSound(228);

    int i = this.heading;
    if (side == 2) {
      i = (this.heading + 64) % 256;
    }
    else if (side == 5) {
      i = (this.heading + 192) % 256;
    }
    this.missile = new Missile(this.game, this.offsetX, this.offsetY, i, this.armor);
    return true;
  }

  /**
   * Shortest distance between two headings, 0..128: 10 and 250 differ by 240, which folds to 16.
   */
  int angleDiff(int angle1, int angle2)
  {
    int i = Math.abs(angle1 - angle2);
    if (i >= 128) {
      i = 256 - i;
    }
    return i;
  }

  public void steer(int windHeading, int sails, Unit other)
  {
    // i is the wind angle folded to 0..128. Up to 64 the speed rises linearly from minSpeed to
    // maxSpeedLimit; e.g. minSpeed 20, limit 100, i=32 gives 20+32*80/64=60, then times
    // (6+2*sails)/10, unchanged at sails=2. Beyond 64 it drops by limit/32 per step, clamps at 0
    // and is floored at 42, so i=96 or more gives 42.
    int i = Math.abs(this.heading - windHeading);
    if (i > 128)
      i = 256 - i;
    if (i <= 64)
      this.speed = ((this.minSpeed + i * (this.maxSpeedLimit - this.minSpeed) / 64) * (6 + sails * 2) / 10);
    else {
      this.speed = Math.max(Math.max(0, this.maxSpeedLimit + (64 - i) * this.maxSpeedLimit / 32) * (6 + sails * 2) / 10, 42);
    }

    // sineTable entries scale by 127, and heading+64 gives the cosine; the new position is clamped
    // to 0..46080 by 0..23040, i.e. 720 by 360 pixels, and y decreases as the sine grows.
    int j = Math.min(46080, Math.max(0, this.offsetX + this.game.sineTable[((this.heading + 64) % 256)] * this.speed / 127));
    int k = Math.min(23040, Math.max(0, this.offsetY - this.game.sineTable[this.heading] * this.speed / 127));

    // The assignment stores the result in moved for think; canMoveTo receives tile coordinates (24
    // pixels, 1536 units, per tile), and the position is committed only if it returns true.
    if (this.moved = this.game.canMoveTo(j / 64 / 24, k / 64 / 24, other))
    {
      this.offsetX = j;
      this.offsetY = k;
    }

    if (this.targetHeading >= 0) {
      this.turnStep = 10;
      this.targetDistance = angleDiff(this.heading, this.targetHeading);
      // Inside one step of the target the turn ends without snapping, so the heading may stay up
      // to 10 off the requested one.
      if (this.targetDistance <= this.turnStep) {
        if (this.missileSide > 0)
        {
          Overlay fleet = this.game.fleet;

          int dx = fleet.offsetX - this.offsetX;
          int dy = fleet.offsetY - this.offsetY;
          int dist = distance(this.offsetX, this.offsetY, fleet.offsetX, fleet.offsetY);
          int angle = this.game.computeAngle(10, 0, dx, dy, 10, dist);
          // The bearing to the fleet from computeAngle is mirrored to 256-angle when the fleet
          // lies at a larger y.
          if (fleet.offsetY > this.offsetY)
            angle = 256 - angle;
          // If adding the short difference to the heading lands on the bearing, the fleet is on
          // the +64 side and side 2 fires; otherwise side 5.
          if ((this.heading + angleDiff(angle, this.heading)) % 256 == angle)
            this.missileSide = 2;
          else
            this.missileSide = 5;
          fire(this.missileSide);
          this.missileSide = 0;
        }
        this.targetDistance = -1;
        this.targetHeading = -1;
        return;
      }

      // The same test chooses the turn: +10 when the target lies ahead by adding, otherwise 246,
      // which is -10 modulo 256.
      if ((this.heading + this.targetDistance) % 256 == this.targetHeading)
        this.turnDirection = this.turnStep;
      else
        this.turnDirection = (256 - this.turnStep);
      this.heading = ((this.heading + this.turnDirection) % 256);
    }
  }

  // integer square root
  static final int isqrt(long value)
  {
    long l1 = 0L;
    long l2 = 32768L;
    long l3 = 15L;
    do
    {
      long l4;
      if (value >= (l4 = (l1 << 1) + l2 << (int)(l3--)))
      {
        l1 += l2;
        value -= l4;
      }
    }
    while ((l2 >>= 1) > 0L);

    return (int)l1;
  }

  public static int distance(int x1, int y1, int x2, int y2)
  {
    // The long products keep the sum exact: the map span of 46080 squared is about 2.1e9, and two
    // such squares would overflow int, but they still fit isqrt's 2^32 limit.
    return isqrt((long)(x1 - x2) * (x1 - x2) + (long)(y1 - y2) * (y1 - y2));
  }

  public void think(Unit enemy)
  {
    if ((this.game.animTick - this.cooldown > 40) && (this.cooldown != 0))
      this.cooldown = 0;
    // A unit that moved at non-zero speed may aim; a blocked or stopped one falls through to a
    // random turn, and a cooling one just waits.
    if (((this.speed != 0) && this.moved) || (this.cooldown != 0))
    {
      if (this.cooldown != 0)
        return;
      this.cooldown = 0;

      // Aiming needs aggressive and nextRandom(20) < 10, so non-aggressive units never take this
      // branch.
      if ((this.targetHeading == -1) && 
        (GameMidlet.nextRandom(this.aggressive ? 20 : 50) < 10) && 
        this.aggressive)
      {
        int i = enemy.offsetX - this.offsetX;
        int j = enemy.offsetY - this.offsetY;
        int k = distance(enemy.offsetX, enemy.offsetY, this.offsetX, this.offsetY);
        if (k == 0)
          return;
        this.targetHeading = this.game.computeAngle(this.game.sineTable[((this.heading + 64) % 256)] * this.speed / 127, -this.game.sineTable[this.heading] * this.speed / 127, i, j, this.speed, k);

        // m is the absolute bearing to the enemy; of the two headings heading±targetHeading, the
        // one within 2 of m is kept.
        int m = this.game.computeAngle(1, 0, i, j, 1, k);
        if (j > 0)
          m = 256 - m;
        if (Math.abs((this.heading + this.targetHeading) % 256 - m) < 2)
        {
          this.targetHeading = ((this.heading + this.targetHeading) % 256);
        }
        else
        {
          this.targetHeading = ((this.heading + 256 - this.targetHeading) % 256);
        }

        // Usually a side is picked and the unit turned so that side faces the enemy: for side 2,
        // bearing+192+64 wraps back to the bearing. Otherwise, if the enemy has more health, the
        // unit turns to face directly away.
        if (GameMidlet.nextRandom(12) < 9)
        {
          this.missileSide = (GameMidlet.nextRandom(2) == 0 ? 2 : 5);
          this.targetHeading = ((this.targetHeading + (this.missileSide == 2 ? 192 : 64)) % 256);
        }
        else if (enemy.health > this.health)
          this.targetHeading = ((this.targetHeading + 128) % 256);
      }
      return;
    }

    // stuck or standing still: turn to a random new heading
    int i = this.heading + 100;
    this.targetHeading = ((i + GameMidlet.nextRandom(56)) % 256);
    this.cooldown = this.game.animTick;
  }

  public int countSlots()
  {
    int i = 0;
    for (int j = 0; j < this.slotTypes.length; j++)
      if (this.slotTypes[j] != -1) {
        i += this.slotCounts[j];
      }
    return i;
  }

  /**
   * Returns true only on the update in which a hit is registered.
   */
  public boolean updateMissile(Unit target)
  {
    if (this.missile == null)
      return false;
    this.missile.age += 1;

    boolean bool = false;
    if (target != null)
      if ((distance(target.offsetX, target.offsetY, this.missile.drawX, this.missile.drawY) < 20 * 64) && (this.missile.hitAge == 0) && (this.missile.age < 19))
      {
        bool = true;
        this.missile.hitAge = (this.missile.age - 1);
      }
    // The missile is dropped after age 24, or 8 updates after a hit. On the hit update age is
    // under 19 and hitAge is age-1, so the missile still exists for the damage below.
    if ((this.missile.age > 24) || ((this.missile.hitAge != 0) && (this.missile.age > this.missile.hitAge + 8)))
      this.missile = null;
    if (target == null)
      return false;
    if (bool)
    {
      this.game.playSound(230);

      // Damage is power times 30+nextRandom(60) percent: power 50 with a roll of 20 removes 25
      // health. Armor loses power times 5+nextRandom(10) percent.
      target.health = Math.max(0, target.health - this.missile.power * (30 + GameMidlet.nextRandom(60)) / 100);
      target.healthPercent = (target.health * 100 / GameCanvas.maxHealthByType[target.type]);

      target.armor = Math.max(0, target.armor - this.missile.power * (5 + GameMidlet.nextRandom(10)) / 100);
      // At or below 15% of the type's max health, or with no armor left, the first squad whose
      // difficulty equals this unit's team gains a round (capped at 20), and the target's team is
      // set to 0.
      if ((target.health <= GameCanvas.maxHealthByType[target.type] * 15 / 100) || (target.armor == 0))
      {
        for (int k = 0; k < this.game.squads.size(); k++)
        {
          MarketModel squad = (MarketModel)this.game.squads.elementAt(k);
          if (squad.difficulty != this.team)
            continue;
          squad.round = Math.min(squad.round + 1, 20);
          break;
        }

        target.team = 0;

        if (target != this.game.fleet)
          this.game.onUnitDestroyed();
      }
    }
    return bool;
  }
}
