/**
 * One object of the game: the player, a shot, an orbiting option, a cloud, an enemy, an enemy
 * shot, a pickup or an explosion. GameCanvas keeps them in fixed pools and reuses a slot once its
 * active flag is off.
 */
public class Actor {
  /** Centre position. */
  public int x;
  public int y;
  /** The slot is in use. */
  public boolean active;
  /** Exploding (enemy, shot) or dying (player). */
  public boolean dead;
  /** Enemy type from the Move data; decor style. */
  public int type;
  /** Player power level; shot kind; an enemy's Move row. */
  public int kind;
  public int hp;
  /** Damage dealt on contact. */
  public int attack;
  public int halfWidth;
  public int halfHeight;
  public int speed;
  public int velX;
  public int velY;
  /** Enemy AI state. */
  public int state;
  public int counter;
  /** Explosion frame; the bounces of a pickup. */
  public int explodeFrame;
  /** Animation tick. */
  public int animCounter;
  /** Current frame (step) of the Move script and the ticks spent in it. */
  public int frame;
  public int frameTimer;
  /** Age of a shot. */
  public int timer;
  /** Facing or flight direction, and the direction before the last homing turn. */
  public int angle;
  public int prevAngle;
  /** Enemy rotation. */
  public int rotation;
  /** A partner slot. */
  public int link;
  /** Boss or special unit. */
  public boolean special;
  public boolean forward;
  public boolean reversed;
  /** Enemy drop code; pickup type. */
  public int drop;
  /** Player score; an enemy's reward. */
  public int score;
  /** Hit spark at (x + overlayOffsetX, y + overlayOffsetY). */
  public boolean overlayActive;
  public int overlayFrame;
  public int overlayOffsetX;
  public int overlayOffsetY;
  public int overlayTimer;
  /** Pickup flash around the player. */
  public boolean effectActive;
  public int effectFrame;
  /** Ticks since the player died. */
  public int dyingTimer;
  public boolean armed;
  public int subPhase;
  public int shootDelay;
  public boolean finishing;
  public int index;

  /** Puts the actor in play at (x, y), at the first step of its script. */
  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
    active = true;
    dead = false;
    explodeFrame = 0;
    timer = 0;
    frame = 1;
    frameTimer = 0;
  }

  /** Frees the slot, clearing what a later spawn in it does not set. */
  public void reset() {
    active = false;
    dead = false;
    special = false;
    forward = false;
    reversed = false;
    overlayActive = false;
    state = 0;
    counter = 0;
    explodeFrame = 0;
    animCounter = 0;
    overlayFrame = 0;
    overlayTimer = 0;
    frame = 1;
  }
}
