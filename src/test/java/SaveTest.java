/*
 * Checks what the game keeps in its record store across two emulator starts: the unlocked chapters
 * for each difficulty, the saved ship, the score table, and the sound and difficulty settings.
 * restart pauses the first run and starts a second Harness over the same store object, so the
 * second MIDlet reads what the first wrote. clearChapter ends a chapter quickly by jumping the
 * stage to its final boss.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class SaveTest {
  private final Harness first = new Harness();
  private Harness second;

  @After
  public void tearDown() {
    first.stop();
    if (second != null) second.stop();
  }

  private Harness restart() throws Exception {
    first.stop();
    second = new Harness(first.store).start().toTitle();
    return second;
  }

  /**
   * Indexed by stage - 1. The values match ResourceTest's final bosses for stages 1, 2, 4, 5 and
   * 6.
   */
  private static final int[] FINAL_BOSS = {6, 18, 0, 35, 42, 50};

  /** Jumps the stage's tick to its final boss, which the ship's own fire brings down. */
  private void clearChapter(Harness run) throws Exception {
    int stage = run.game.stage;
    int row = 0;
    while (GameCanvas.frameTable[row][3] != FINAL_BOSS[stage - 1]) row++;
    int tick = stage < 4 ? ((int[][]) run.get("stageTimings"))[stage - 1][row]
        : ((short[][]) run.get("timeShow"))[stage - 4][row];
    run.set("levelIndex", row);
    run.set("stageTick", tick - 5);
    run.await("the final boss", 20, () -> run.game.enemies[(Integer) run.get("bossIndex")].type == FINAL_BOSS[stage - 1]);
    Actor boss = run.game.enemies[(Integer) run.get("bossIndex")];
    boss.hp = 1;
    // Each poll keeps the ship under the boss and puts hp back at 19, so enemy fire cannot end the
    // run. That 19 is the hp the later load expects.
    run.await("the results", 60, () -> {
      run.game.player.x = boss.x;
      run.game.player.hp = 19;
      return run.game.screenState == 4;
    });
    Thread.sleep(500);
  }

  @Test
  public void clearingHardChapterFourUnlocksChapterFiveWhichLoadStartsWithTheSavedShip() throws Exception {
    first.start().toTitle();
    // flags[3] = 4 unlocks hard chapter 4, which plays stage 5. The shot level and items are set
    // before clearing so they go into the save, and the second run reads them back after loading
    // chapter 5.
    first.game.flags[3] = 4;
    first.load(true, 4);
    assertEquals(5, first.game.stage);
    first.skipDialog();
    first.game.player.kind = 2;
    first.set("inventoryCount", 2);
    ((int[]) first.get("inventory"))[0] = 3;
    clearChapter(first);
    assertEquals("hard chapter 5 unlocked", 5, first.game.flags[3]);
    assertEquals("easy unchanged", 1, first.game.flags[0]);
    Harness run = restart();
    run.load(true, 5);
    assertEquals(6, run.game.stage);
    assertEquals("saved shot level", 2, run.game.player.kind);
    assertEquals("saved items", 3, ((int[]) run.get("inventory"))[0]);
    assertEquals(2, run.get("inventoryCount"));
    assertEquals("saved hp", 19, run.game.player.hp);
  }

  @Test
  public void clearingAnEasyChapterUnlocksTheNext() throws Exception {
    first.start().toTitle();
    first.startEasyGame();
    first.skipDialog();
    clearChapter(first);
    // Only the easy count in flags[0] rises, from 1 to 2. The hard count in flags[3] stays at 1.
    assertEquals(2, first.game.flags[0]);
    assertEquals("hard unchanged", 1, first.game.flags[3]);
    assertEquals("kept after a restart", 2, restart().game.flags[0]);
  }

  @Test
  public void aLostGameEntersTheRecordsWhichShowAfterARestart() throws Exception {
    first.start().toTitle();
    first.startEasyGame();
    first.skipDialog();
    first.game.player.score = 777;
    first.await("the ship lost to enemy fire", 60, () -> {
      // hp is forced back to 0 on every poll until the ship is marked dead.
      if (first.game.player.hp > 0) first.game.player.hp = 0;
      return first.game.player.dead;
    });
    int score = first.game.player.score;
    assertTrue(score >= 777);
    Harness run = restart();
    assertEquals(score, ((int[]) run.get("savedValues"))[0]);
    run.openMainMenu();
    run.press('4');
    run.awaitState(8, 5);
  }

  @Test
  public void soundSettingAndDifficultyAreKeptAcrossStarts() throws Exception {
    first.start().toTitle();
    assertEquals("sound is on in a new store", 1, first.game.flags[1]);
    first.openMainMenu();
    first.press('5');
    first.settle();
    // FIRE flips sound off and the right soft key closes the panel. '1', DOWN and FIRE then choose
    // hard, and reaching state 31 shows the choice was taken before the restart.
    first.press(Harness.FIRE, Harness.RSK);
    first.settle();
    first.press('1');
    first.settle();
    first.press(Harness.DOWN, Harness.FIRE);
    first.awaitState(31, 20);
    Harness run = restart();
    assertEquals("sound off", 0, run.game.flags[1]);
    assertEquals("hard", 1, run.game.flags[2]);
  }

  @Test
  public void scoresGoIntoTheTableInDescendingOrder() throws Exception {
    first.start().toTitle();
    // The array is read once, so the assertion sees the inserts only if insertScore fills this
    // same array. After 300, 500, 100, 400 and 200 the table reads 500, 400, 300, 200, 100. 600
    // then pushes out 100, and 50 ranks below all five, so it is left out.
    int[] table = (int[]) first.get("savedValues");
    for (int score : new int[] {300, 500, 100, 400, 200, 600, 50}) {
      first.game.player.score = score;
      first.game.insertScore();
    }
    assertArrayEquals(new int[] {600, 500, 400, 300, 200}, table);
  }
}
