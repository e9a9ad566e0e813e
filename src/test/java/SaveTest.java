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

  @Test
  public void soundSettingAndDifficultyAreKeptAcrossStarts() throws Exception {
    first.start().toTitle();
    assertEquals("sound is on in a new store", 1, first.game.flags[1]);
    first.openMainMenu();
    first.press('5');
    first.settle();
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
    int[] table = (int[]) first.get("savedValues");
    for (int score : new int[] {300, 500, 100, 400, 200, 600, 50}) {
      first.game.player.score = score;
      first.game.insertScore();
    }
    assertArrayEquals(new int[] {600, 500, 400, 300, 200}, table);
  }
}
