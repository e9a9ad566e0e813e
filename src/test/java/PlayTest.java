/*
 * Plays chapter 1 headlessly and checks the play rules by writing canvas fields directly and
 * waiting for the game loop to react. Tests steer spawning through levelIndex, the next row of the
 * stage table, and stageTick, so that a chosen enemy appears alone. quiet then moves the tick past
 * the table so nothing else comes. The helpers move the ship inside await conditions, because
 * await re-runs its condition about every 20 ms while the loop keeps ticking. tearDown pauses the
 * loop so a finished run stops.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;

public class PlayTest {
  private final Harness run = new Harness();
  private GameCanvas game;

  @After
  public void tearDown() {
    run.stop();
  }

  /** Title, easy, the opening story, chapter 1's dialog skipped: play. */
  private void play() throws Exception {
    run.start().toTitle();
    game = run.game;
    run.startEasyGame();
    run.skipDialog();
  }

  /** Stage 1's spawn table matches ticks exactly; a tick past all its entries spawns nothing. */
  private void quiet() {
    // Moving the tick is enough without touching levelIndex, because spawns need an exact tick
    // match. The tick keeps counting up from 2000.
    game.stageTick = 2000;
  }

  /** Holds a key until the game has taken it. */
  private void hold(int key, String what, Harness.Condition done) throws Exception {
    // Unlike Harness.press and its fixed 40 ms, the key stays down for as many loop ticks as the
    // condition needs. finally releases it even on a timeout, so no key stays stuck for later
    // steps.
    game.keyPressed(key);
    try {
      run.await(what, 10, done);
    } finally {
      game.keyReleased(key);
    }
    Thread.sleep(100);
  }

  /**
   * Lets the enemy of stage 1's table row spawn alone, shoots it down and moves the ship onto each
   * pickup it drops until all are taken, then back. Its shots still in the air are taken off.
   */
  private void takeDrop(int row) throws Exception {
    // The position is saved because the pickup chase below moves the ship, and restoring it gives
    // later steps the usual start.
    int x = game.player.x, y = game.player.y;
    game.levelIndex = row;
    // One tick before the row's timing, so the next tick matches it exactly. For example, a row
    // timed at T spawns once the tick goes from T-1 to T, and column 3 of frameTable gives the
    // type awaited.
    game.stageTick = game.stageTimings[0][row] - 1;
    Actor enemy = awaitEnemy(GameCanvas.frameTable[row][3], 10);
    // quiet runs only after the spawn, so later rows cannot join the fight.
    quiet();
    shootDown(enemy);
    // Enemy shots are switched off so they cannot cost hp or shot level during the pickup chase.
    for (Actor s : game.enemyBullets) s.active = false;
    run.await("the drop of row " + row, 5, () -> count(game.pickups) > 0);
    // Each poll puts the ship on the first active pickup and returns false. The wait ends only
    // when a poll finds none, so pickups that are still falling are taken as well.
    run.await("the drop of row " + row + " taken", 20, () -> {
      for (Actor p : game.pickups) {
        if (p.active) {
          game.player.x = p.x;
          game.player.y = p.y;
          return false;
        }
      }
      return true;
    });
    game.player.x = x;
    game.player.y = y;
  }

  /** A still enemy shot on the ship, left for resolveCollisions. */
  private Actor shotOnShip(int attack) {
    // Slot 0 of the enemy shot pool is reused with zero speed, so it stays a few pixels from the
    // ship's centre. setPosition marks it active and not dead. The tests then wait for active to
    // go off, which shows the collision used it up.
    Actor s = game.enemyBullets[0];
    s.kind = 0;
    s.speed = s.velX = s.velY = 0;
    s.halfWidth = s.halfHeight = 4;
    s.attack = attack;
    s.setPosition(game.player.x + 4, game.player.y);
    return s;
  }

  /** Keeps the ship under the enemy so that its own shots bring the enemy down. */
  private void shootDown(Actor e) throws Exception {
    // With hp 1 a single player shot kills the enemy. Each poll moves the ship's x to the enemy's,
    // so the upward fire keeps lining up.
    e.hp = 1;
    run.await("enemy type " + e.type + " shot down", 20, () -> {
      game.player.x = e.x;
      return e.dead;
    });
  }

  private Actor awaitEnemy(int type, int seconds) throws Exception {
    // The one-element array lets the lambda hand back what it found. When several enemies match,
    // the last matching slot in pool order wins.
    Actor[] found = new Actor[1];
    run.await("enemy type " + type, seconds, () -> {
      for (Actor e : game.enemies) {
        if (e.active && !e.dead && e.type == type) found[0] = e;
      }
      return found[0] != null;
    });
    return found[0];
  }

  private static int count(Actor[] pool) {
    int n = 0;
    for (Actor a : pool) if (a.active) n++;
    return n;
  }

  @Test
  public void chapterDialogPagesWithLeftSoftKeyAndRightSoftKeySkipsToPlay() throws Exception {
    run.start().toTitle();
    game = run.game;
    run.startEasyGame();
    assertEquals(0, game.dialogIndex);
    run.press(Harness.LSK);
    assertEquals("paged to the next entry", 1, game.dialogIndex);
    assertTrue("still the dialog", game.chapterDialogOpen);
    run.skipDialog();
    // The tick must rise past the skip, which shows the stage runs once the dialog is gone.
    int tick = game.stageTick;
    run.await("the stage's ticks", 5, () -> game.stageTick > tick + 5);
  }

  @Test
  public void shipMovesWithArrowsAndDigitsAndFiresByItself() throws Exception {
    play();
    quiet();
    // Each row holds a key, then the expected sign of the x change and of the y change. Both the
    // arrow codes and the digits 2, 8, 4 and 6 are checked.
    int[][] moves = {{Harness.UP, 0, -1}, {'2', 0, -1}, {Harness.DOWN, 0, 1}, {'8', 0, 1},
        {Harness.LEFT, -1, 0}, {'4', -1, 0}, {Harness.RIGHT, 1, 0}, {'6', 1, 0}};
    for (int[] m : moves) {
      int x = game.player.x, y = game.player.y;
      // signum compares direction only, so any speed passes. LEFT, for example, needs x lower and
      // y unchanged.
      hold(m[0], "a move on key " + m[0], () -> Integer.signum(game.player.x - x) == m[1]
          && Integer.signum(game.player.y - y) == m[2]);
    }
    run.await("the ship's own shots", 5, () -> {
      for (Actor b : game.bullets) {
        // The ship fires with no key held. Its shots rise at velY -14, and a shot's x plus 5 lies
        // within 6 of the ship's x.
        if (b.active && b.velY == -14 && Math.abs(b.x + 5 - game.player.x) <= 6) return true;
      }
      return false;
    });
  }

  @Test
  public void holdingFiveChargesAtShotLevelOneAndReleasingFiresTheBeam() throws Exception {
    play();
    // Row 2's drop raises the shot level to 1. Holding '5' only sets comboReady, and releasing it
    // starts the beam at the ship's x.
    takeDrop(2);
    game.keyPressed('5');
    run.await("the charge", 10, () -> game.comboReady);
    assertFalse("no beam while held", game.beamActive);
    game.keyReleased('5');
    run.await("the beam", 5, () -> game.beamActive);
    assertEquals("the beam stands at the ship", game.player.x, game.beamX);
  }

  @Test
  public void oneCyclesTheItemsThreeUsesShieldDragonGodAndIceDragon() throws Exception {
    play();
    // Rows 7, 2 and 12 drop items 3, 4 and 5, which fill inventory slots in pickup order. '1'
    // moves queueIndex from 0 up to 2, so the first '3' uses slot 2's item, the shield. Each later
    // '3' uses one of the items left, until inventoryCount reaches 0.
    takeDrop(7);
    takeDrop(2);
    takeDrop(12);
    assertArrayEquals("the items of three kills", new int[] {3, 4, 5, 0, 0}, game.inventory);
    hold('1', "the next item", () -> game.queueIndex == 1);
    hold('1', "the last item", () -> game.queueIndex == 2);
    hold('3', "the shield", () -> game.shieldOn);
    assertArrayEquals("used item taken out", new int[] {3, 4, 0, 0, 0}, game.inventory);
    int hp = game.player.hp;
    // A shot with attack 5 is put on the ship. The shield removes it and hp stays as it was.
    Actor shot = shotOnShip(5);
    run.await("the shield to take the shot", 5, () -> !shot.active);
    assertEquals("the shield keeps the hp", hp, game.player.hp);
    hold('3', "the dragon god", () -> game.fallAttackActive);
    assertEquals(1, game.inventoryCount);
    // The dragon god must finish before the next item is used, so the wait allows up to 15
    // seconds.
    run.await("the dragon god's end", 15, () -> !game.fallAttackActive);
    hold('3', "the ice dragon", () -> game.pillarActive);
    assertEquals(0, game.inventoryCount);
  }

  @Test
  public void shotDownEnemiesDropLevelUpsWithOptionsHealsAndItems() throws Exception {
    play();
    takeDrop(2);
    assertEquals(1, game.player.kind);
    assertTrue("first option set", game.powerOneOn);
    assertEquals(4, game.inventory[0]);
    assertEquals(1, game.inventoryCount);
    // Row 5 heals by 8, so hp goes from 5 to 13, and it also raises the shot level from 1 to 2.
    game.player.hp = 5;
    takeDrop(5);
    assertEquals("healed by 8", 13, game.player.hp);
    assertEquals(2, game.player.kind);
    assertTrue("second option set", game.powerTwoOn);
    run.await("the options orbiting and shooting", 5, () -> {
      Actor o = game.items[1];
      int dx = o.x - game.player.x, dy = o.y - game.player.y;
      // 625 is 25 squared, so items[1] must orbit about 25 px from the ship, within 60 in squared
      // distance. For example, dx 15 and dy 20 give exactly 625. Option shots rise at velY -21,
      // faster than the ship's -14.
      boolean orbit = Math.abs(dx * dx + dy * dy - 625) < 60;
      for (Actor b : game.bullets) {
        if (orbit && b.active && b.velY == -21) return true;
      }
      return false;
    });
  }

  @Test
  public void enemiesSpawnByTheStageTableMoveByTheirScriptsAndShoot() throws Exception {
    play();
    // Stage 1's first spawn is type 8 from row 0, and kind keeps that Move row. frame starts at 1
    // in setPosition, so frame above 1 shows the script has stepped on.
    Actor first = awaitEnemy(8, 10);
    byte[][] table = GameCanvas.frameTable;
    assertEquals("spawned from row 0", 0, first.kind);
    assertEquals(table[0][3], first.type);
    assertTrue("at its tick", game.stageTick >= game.stageTimings[0][0]);
    int y = first.y;
    run.await("the script's moves", 5, () -> first.y != y && first.frame > 1);
    run.await("enemy shots", 10, () -> count(game.enemyBullets) > 0);
  }

  @Test
  public void hitsFlashAndCostHpButNotWhileFlashing() throws Exception {
    play();
    takeDrop(2);
    // Row 2's drop leaves the shot level at 1 before the hit. The hit costs hp, starts the flash
    // and drops the level to 0. A second shot during the flash is still used up, but hp stays at
    // 16.
    Actor shot = shotOnShip(3);
    run.await("the hit", 5, () -> !shot.active);
    assertEquals(16, game.player.hp);
    assertTrue("flash", game.invulnerable);
    assertEquals("shot level lost", 0, game.player.kind);
    Actor again = shotOnShip(3);
    run.await("the second shot", 5, () -> !again.active);
    assertEquals("no cost while flashing", 16, game.player.hp);
  }

  @Test
  public void backgroundScrollsThroughTheStagesOwnMap() throws Exception {
    play();
    quiet();
    // mapData is compared with the resource file before and after scrolling, so drawing strips
    // must not write into the map bytes.
    byte[] map = Files.readAllBytes(Paths.get("src/main/resources/MapTile1.dat"));
    assertArrayEquals(map, game.mapData);
    run.await("the next strip", 10, () -> game.scrollOffset > 50);
    // scrollY must trail scrollOffset by 48, within 2. For example, an offset of 52 puts scrollY
    // near 4.
    assertEquals("a strip drawn each 48 steps", game.scrollOffset - 48, game.scrollY, 2);
    assertEquals("into the ring's next buffer", (byte) 0, run.get("rollerIndex"));
    assertArrayEquals(map, game.mapData);
  }

  @Test
  public void midBossDeathGoesOnToTheWavesAfterItThenTheFinalBossAtTheCheckpointThenResultsAndChapterTwo()
      throws Exception {
    play();
    // levelIndex 34 and tick 395 make stage 1's mid-boss, type 5, the next spawn. Once it dies,
    // levelIndex jumps to 80. The tick then sits between 875 and row 80's own timing, so those
    // rows come at their own ticks and not all at once.
    game.levelIndex = 34;
    game.stageTick = 395;
    Actor midBoss = awaitEnemy(5, 5);
    assertTrue(game.subBossActive);
    shootDown(midBoss);
    run.await("the rows after the mid-boss", 2, () -> game.levelIndex == 80);
    Thread.sleep(1000);
    assertTrue("the ticks before their own", game.stageTick > 875 && game.stageTick < game.stageTimings[0][80]);
    assertFalse("the stage goes on", game.autoPlay);
    assertEquals(3, game.screenState);
    // Tick 1520 with row 139 comes just before the checkpoint. The boss spawns while the ship is
    // held, and after release the ship stands near (88, 172) with no enemy shots in the air.
    game.stageTick = 1520;
    game.levelIndex = 139;
    run.await("the checkpoint's hold", 5, () -> game.checkpointHold);
    Actor boss = awaitEnemy(6, 15);
    assertEquals("the row before the escorts", 139, boss.kind);
    assertTrue("it comes while the ship is held", game.checkpointHold);
    run.await("the release", 10, () -> !game.checkpointHold);
    assertEquals("held at the centre", 88, game.player.x, 2);
    assertEquals(172, game.player.y, 2);
    assertEquals("no boss fire on the held ship", 0, count(game.enemyBullets));
    shootDown(boss);
    run.await("the victory run", 5, () -> game.autoPlay);
    int score = game.player.score;
    game.autoPlayTicks = 200;
    run.awaitState(4, 10);
    // Holding the left soft key runs the tally until tallyStep passes 10 and the score has grown.
    // A second hold leads to chapter 2, whose map is 1199 bytes.
    hold(Harness.LSK, "the tally's end", () -> game.tallyStep > 10);
    assertTrue("the tally adds", game.player.score > score);
    hold(Harness.LSK, "chapter 2", () -> game.screenState == 3 && game.chapterDialogOpen);
    assertEquals(2, game.chapterId);
    assertEquals(2, game.stage);
    assertEquals("chapter 2's own map", 1199, game.mapData.length);
  }

  @Test
  public void lastBossIsImmuneUntilItsChargersFallThenTheEndingLeadsToTheTitle() throws Exception {
    run.start().toTitle();
    game = run.game;
    // flags[0] = 5 unlocks easy chapter 5, which plays stage 6. Row 172 at tick 2075 brings boss
    // type 50.
    game.flags[0] = 5;
    run.load(false, 5);
    assertEquals(6, game.stage);
    run.skipDialog();
    game.levelIndex = 172;
    game.stageTick = 2075;
    Actor boss = awaitEnemy(50, 5);
    run.await("the boss in range", 10, () -> boss.y > 20);
    boss.hp = 1;
    // For about 1.5 seconds the ship fires straight at the boss, yet hp 1 must survive while the
    // type 55 chargers live. The boss falls only after both chargers are shot down.
    for (int i = 0; i < 15; i++) {
      game.player.x = boss.x;
      Thread.sleep(100);
    }
    assertEquals("immune while its chargers live", 1, boss.hp);
    shootDown(awaitEnemy(55, 5));
    shootDown(awaitEnemy(55, 5));
    shootDown(boss);
    run.await("the victory run", 5, () -> game.autoPlay);
    game.autoPlayTicks = 200;
    run.awaitState(4, 10);
    hold(Harness.LSK, "the tally's end", () -> game.tallyStep > 10);
    hold(Harness.LSK, "the ending", () -> game.screenState == 81);
    run.press(Harness.LSK);
    run.awaitState(2, 10);
  }

  @Test
  public void spentHpBringsGameOverAndItsMenuWithTheScoreKept() throws Exception {
    play();
    // With hp at 0 the loop must end the game by itself. The score is kept and stored as
    // savedValues[0], the top of the table.
    game.player.score = 4321;
    game.player.hp = 0;
    run.await("game over", 30, () -> game.gameOver);
    assertTrue(game.player.score >= 4321);
    assertEquals("score in the table", game.player.score, game.savedValues[0]);
    run.press(Harness.LSK);
    run.settle();
    assertTrue("the game-over menu", game.pauseMenuOpen);
    // Cursor 1 means the game-over menu opens past the first entry, the continue.
    assertEquals("no continue", 1, game.cursor);
  }

  @Test
  public void suspendAndResumeReturnToPlayWithThePauseMenu() throws Exception {
    play();
    // pauseApp must switch to state 9 and stop stageTick. The first sleep lets any tick in
    // progress land before the reading.
    run.midlet.pauseApp();
    assertEquals(9, game.screenState);
    Thread.sleep(200);
    int tick = game.stageTick;
    Thread.sleep(400);
    assertEquals("the stage waits", tick, game.stageTick);
    // showNotify returns to play, state 3, with the pause menu open. The right soft key resumes,
    // and hideNotify switches back to state 9.
    game.showNotify();
    assertEquals(3, game.screenState);
    assertTrue("the pause menu", game.pauseMenuOpen);
    run.settle();
    run.press(Harness.RSK);
    run.await("play again", 5, () -> !game.pauseMenuOpen && game.stageTick > tick + 3);
    game.hideNotify();
    assertEquals(9, game.screenState);
  }
}
