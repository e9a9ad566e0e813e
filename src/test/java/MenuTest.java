/*
 * Drives the title, main menu and pause menu with key presses in a headless emulator, then checks
 * the canvas fields that each choice changes. Each test gets its own Harness. start and toTitle
 * run before the test and stop pauses the game loop after it, so every test begins on the title
 * screen, state 2. Menu entries are picked with the digit keys '1' to '7' and the soft keys.
 * settle follows each press that slides a panel, because keys are not taken while a panel moves.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {
  /**
   * JUnit builds a new instance for each test method, so each test has its own emulator run over a
   * fresh in-memory record store.
   */
  private final Harness run = new Harness();

  @Before
  public void toTitle() throws Exception {
    run.start().toTitle();
  }

  @After
  public void tearDown() {
    run.stop();
  }

  @Test
  public void leftSoftKeyOpensTheMainMenuSlidIn() throws Exception {
    run.openMainMenu();
    // openMainMenu has already waited for the slide to settle, so these fields show where the
    // slide ended, with the cursor on the first entry.
    assertEquals("the panel is fully in", 0, run.get("panelX"));
    assertEquals(0, run.get("resizeDelta"));
    assertEquals(0, run.game.cursor);
  }

  @Test
  public void startChoosesDifficultyThenOpeningStoryThenChapterOne() throws Exception {
    run.openMainMenu();
    // On the main menu, '1' opens the difficulty choice rather than play. DOWN then FIRE picks the
    // second entry, which is read back as flags[2] == 1.
    run.press('1');
    run.settle();
    assertTrue("the difficulty choice", (Boolean) run.get("selectMode"));
    run.press(Harness.DOWN, Harness.FIRE);
    // State 31 is reached between the difficulty choice and chapter 1. The left soft key moves on
    // from it to the chapter dialog.
    run.awaitState(31, 20);
    assertEquals("hard chosen", 1, run.game.flags[2]);
    run.settle();
    run.press(Harness.LSK);
    run.await("chapter 1's dialog", 10, () -> run.game.screenState == 3 && run.game.chapterDialogOpen);
    assertEquals(1, run.game.stage);
  }

  @Test
  public void rightSoftKeyFireOrFiveOnTheTitleGoStraightToTheDifficulty() throws Exception {
    // Each key is tried from the title in turn. The right soft key backs out of the difficulty
    // choice, so the next key starts from the same screen.
    for (int key : new int[] {Harness.RSK, Harness.FIRE, '5'}) {
      run.press(key);
      run.settle();
      assertTrue("difficulty after " + key, (Boolean) run.get("selectMode"));
      run.press(Harness.RSK);
      run.settle();
      assertFalse((Boolean) run.get("selectMode"));
    }
  }

  @Test
  public void loadListsOnlyUnlockedChaptersAndStartsTheChosenOne() throws Exception {
    // Setting flags[0] to 2 unlocks chapters 1 and 2 only, so chapter 3 must stay locked. FIRE
    // takes the difficulty the cursor is on.
    run.game.flags[0] = 2;
    run.openMainMenu();
    run.press('2');
    run.settle();
    assertTrue("difficulty for load", (Boolean) run.get("loadSelectMode"));
    run.press(Harness.FIRE);
    run.settle();
    assertTrue("the chapter list", (Boolean) run.get("levelListOpen"));
    // A digit for a locked chapter leaves the list open instead of loading.
    run.press('3');
    assertTrue("chapter 3 is locked", (Boolean) run.get("levelListOpen"));
    // The two unlocked chapters have focus indices 0 and 1, so UP from 0 wraps to 1 and not to the
    // last chapter overall.
    run.press(Harness.UP);
    assertEquals("the cursor wraps to the last unlocked chapter", 1, run.get("menuFocus"));
    run.press(Harness.FIRE);
    run.await("chapter 2", 20, () -> run.game.screenState == 3 && run.game.chapterDialogOpen);
    assertEquals(2, run.game.stage);
  }

  @Test
  public void helpScrollsAndGoesBackToTheTitle() throws Exception {
    run.openMainMenu();
    // '3' opens help, state 6. Each arrow moves scrollIndex by one, and the right soft key returns
    // to the title.
    run.press('3');
    run.awaitState(6, 5);
    run.press(Harness.DOWN);
    assertEquals(1, run.get("scrollIndex"));
    run.press(Harness.UP);
    assertEquals(0, run.get("scrollIndex"));
    run.press(Harness.RSK);
    run.awaitState(2, 5);
  }

  @Test
  public void recordsShowTheTableAndGoBack() throws Exception {
    run.openMainMenu();
    run.press('4');
    run.awaitState(8, 5);
    run.press(Harness.FIRE);
    run.awaitState(2, 5);
  }

  @Test
  public void soundOptionFlipsTheSettingAndItsLabel() throws Exception {
    run.openMainMenu();
    run.press('5');
    run.settle();
    assertTrue("the sound option", run.game.soundPanelOpen);
    // flags[1] holds the sound setting as 0 or 1, so one FIRE must give 1 - before whichever way
    // it started.
    byte before = run.game.flags[1];
    run.press(Harness.FIRE);
    assertEquals(1 - before, run.game.flags[1]);
    run.press(Harness.RSK);
    run.settle();
    assertFalse(run.game.soundPanelOpen);
  }

  @Test
  public void aboutShowsItsScreenAndGoesBack() throws Exception {
    run.openMainMenu();
    run.press('6');
    run.awaitState(7, 5);
    run.press(Harness.RSK);
    run.awaitState(2, 5);
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    run.openMainMenu();
    run.press('7');
    // The MIDlet has ended once the bridge no longer reports this run's instance as current.
    run.await("the MIDlet to end", 5, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != run.midlet);
  }

  @Test
  public void mainMenuCursorWrapsBothWays() throws Exception {
    run.openMainMenu();
    // The main menu has seven entries, cursor 0 to 6. UP from 0 wraps to 6, and DOWN from 6 wraps
    // back to 0.
    run.press(Harness.UP);
    assertEquals(6, run.game.cursor);
    run.press(Harness.DOWN);
    assertEquals(0, run.game.cursor);
  }

  @Test
  public void pauseMenuContinuesAndHelpReturnsToPlay() throws Exception {
    // In play, the left soft key opens the pause menu. From help, the right soft key returns to
    // play, state 3, instead of the title as it does from the main menu. CLEAR then closes the
    // still-open pause menu.
    run.startEasyGame();
    run.skipDialog();
    run.press(Harness.LSK);
    run.settle();
    assertTrue("the pause menu", run.game.pauseMenuOpen);
    assertEquals(0, run.game.cursor);
    run.press('4');
    run.awaitState(6, 5);
    run.press(Harness.RSK);
    run.awaitState(3, 5);
    run.press(Harness.CLEAR);
    run.settle();
    assertFalse("clear continues", run.game.pauseMenuOpen);
  }

  @Test
  public void pauseMenuExitGoesBackToTheTitle() throws Exception {
    run.startEasyGame();
    run.skipDialog();
    run.press(Harness.LSK);
    run.settle();
    // In the pause menu, '7' returns to the title instead of ending the MIDlet as '7' does on the
    // main menu.
    run.press('7');
    run.awaitState(2, 10);
  }
}
