/*
 * Drives the game through Harness from the logo to the title screen, checking screen states and
 * that the game thread survives; tearDown stops it after each test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartTest {
  private final Harness run = new Harness();

  @After
  public void tearDown() {
    run.stop();
  }

  @Test
  public void midletShowsLogoLoadsAndReachesTitleWithItsLoopRunning() throws Exception {
    run.start();
    assertEquals("the logo comes first", 2000, run.game.screenState);
    run.toTitle();
    // The pause lets the game loop run after toTitle before its state and thread are checked.
    Thread.sleep(500);
    assertEquals(2, run.game.screenState);
    assertTrue("the game thread still runs", ((Thread) run.get("gameThread")).isAlive());
  }
}
