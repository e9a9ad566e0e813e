/*
 * Checks that the start-up packs and music load and that each stage's spawn table fits the game's
 * timeline. The @Before reaches the title, pauses the loop and waits, so loaders called through
 * reflection run while the loop is quiet. The stage test loads each playable stage in turn,
 * setting stage and moveFlag and then calling loadMoveData and loadPart. It then walks every table
 * row, checking tick order, script steps and where the bosses and chargers fall.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The loaders find and parse every resource the game reads. */
public class ResourceTest {
  /**
   * These arrays are indexed by position among the five playable stages. MAP_SIZE and
   * BOSS_LOOP_TICK are indexed by stage - 1 and so have six entries.
   */
  private static final int[] STAGES = {1, 2, 4, 5, 6};
  private static final int[] MID_BOSS = {5, 15, 34, 41, 49};
  private static final int[] FINAL_BOSS = {6, 18, 35, 42, 50};
  /** The ticks at which the checkpoint starts to walk the ship to the centre, and lets it go. */
  private static final int[] CHECKPOINT = {1530, 1485, 1510, 2000, 2007};
  private static final int[] RELEASE = {1629, 1630, 1615, 2095, 2128};
  private static final int[] PACK_BASE = {89, 105, 137, 166, 178};
  private static final int[] PACK_COUNT = {16, 32, 29, 12, 41};
  private static final int[] MAP_SIZE = {2230, 1199, 1221, 1001, 1430, 1430};
  private static final int[] BOSS_LOOP_TICK = {1900, 1870, 2020, 1820, 2240, 2350};

  private final Harness run = new Harness();

  @Before
  public void loadedAtTheTitle() throws Exception {
    run.start().toTitle();
    run.stop();
    Thread.sleep(300);
  }

  @After
  public void tearDown() {
    run.stop();
  }

  /**
   * The first declared method with that name and argument count is used, whatever its parameter
   * types.
   */
  private Object call(String name, Object... args) throws Exception {
    for (Method m : GameCanvas.class.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(run.game, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** A spawn row's tick: stages 1-2 take it from stageTimings, 4-6 from TIME_SHOW.dat. */
  private int tickOf(int stage, int row) throws Exception {
    // For example, stage 5, row 10 reads timeShow[1][10].
    return stage < 4 ? ((int[][]) run.get("stageTimings"))[stage - 1][row]
        : ((short[][]) run.get("timeShow"))[stage - 4][row];
  }

  private static void assertAllLoaded(String what, Object[] images, int from, int count) {
    for (int i = from; i < from + count; i++) {
      assertNotNull(what + " image " + i, images[i]);
    }
  }

  @Test
  public void startUpPacksAndMusicAllLoad() throws Exception {
    assertAllLoaded("part00/part01", (Image[]) run.get("sprites"), 0, 89);
    assertAllLoaded("shadow", (Image[]) run.get("extraSprites"), 0, 27);
    assertAllLoaded("ttl", (Image[]) run.get("bannerImages"), 0, 1);
    assertAllLoaded("etc", (Image[]) run.get("uiImages"), 0, 13);
    assertAllLoaded("face", (Image[]) run.get("faceImages"), 0, 4);
    assertAllLoaded("clouds", (Image[]) run.get("cloudImages"), 0, 2);
    assertAllLoaded("music", (Object[]) run.get("musicPlayers"), 0, 5);
    assertNotNull("about", run.game.loadImage("about"));
  }

  @Test
  public void everyStageHasItsPackMapAndSpawnRowsWithItsBossesWhereTheTimelineWantsThem()
      throws Exception {
    for (int s = 0; s < STAGES.length; s++) {
      int stage = STAGES[s];
      run.game.stage = stage;
      run.set("moveFlag", (byte) -1);
      call("loadMoveData");
      // loadPart takes the pack's position from 1 to 5, not the stage number. Stage 4 is pack 3,
      // checked from index 137 for 29 images.
      call("loadPart", s + 1);
      Image[] sprites = (Image[]) run.get("sprites");
      assertAllLoaded("part" + stage, sprites, PACK_BASE[s], PACK_COUNT[s]);
      assertEquals("MapTile" + stage, MAP_SIZE[stage - 1], ((byte[]) run.get("mapData")).length);

      byte[][] rows = GameCanvas.frameTable;
      assertEquals(GameCanvas.moveRows[stage - 1], rows.length);
      int midBossRow = -1;
      int bossRow = -1;
      int previous = 0;
      for (int r = 0; r < rows.length; r++) {
        int tick = tickOf(stage, r);
        assertTrue("stage " + stage + " ticks never fall, row " + r, tick >= previous);
        previous = tick;
        int type = rows[r][3];
        // The type that means no spawn is 9 in stages 1 and 2 but 0 in stages 4 to 6, and such
        // rows are skipped.
        boolean spawns = stage < 4 ? type != 9 : type != 0;
        if (!spawns) continue;
        int last = rows[r][2];
        assertTrue("stage " + stage + " row " + r + " has steps", last >= 1);
        // Column 2 holds the last step, and step f sits at column 3f + 2. Step 1 is at column 5
        // and step 3 at column 11, and each must be non-zero.
        for (int f = 1; f <= last; f++) {
          assertTrue("stage " + stage + " row " + r + " step " + f + " is within the row", rows[r][3 * f + 2] != 0);
        }
        // Every spawning row must come before the boss loop tick, or it would never appear.
        assertTrue("stage " + stage + " row " + r + " is reached", tick < BOSS_LOOP_TICK[stage - 1]);
        if (type == MID_BOSS[s]) midBossRow = r;
        if (type == FINAL_BOSS[s]) bossRow = r;
      }
      assertTrue("stage " + stage + "'s mid-boss comes before the waves that repeat around it",
          midBossRow >= 0 && midBossRow < run.game.midBossLoopStartIndex[stage - 1]);
      int failIndex = run.game.finalBossLoopStartIndex[stage - 1];
      assertTrue("stage " + stage + "'s final boss comes before its escorts", bossRow >= 0 && bossRow < failIndex);
      // Only the final boss and chargers, type 55, may lie between the boss row and
      // finalBossLoopStartIndex. In stage 1 their ticks must fall strictly between 1530 and 1629.
      for (int r = bossRow; r < failIndex; r++) {
        int type = rows[r][3];
        assertTrue("stage " + stage + " row " + r + " is the final boss or a charger", type == FINAL_BOSS[s] || type == 55);
        int tick = tickOf(stage, r);
        assertTrue("stage " + stage + " row " + r + " comes while the checkpoint holds the ship",
            tick > CHECKPOINT[s] && tick < RELEASE[s]);
      }
      // Each timing table holds one entry past the last row. That entry must lie beyond the boss
      // loop tick, so no spawn ever matches it.
      int sentinel = tickOf(stage, rows.length);
      assertTrue("stage " + stage + " ends in a tick never reached", sentinel > BOSS_LOOP_TICK[stage - 1]);
    }
  }

  @Test
  public void everyChapterHasItsDialog() throws Exception {
    // Each chapter from 1 to 5 must load between 1 and 10 dialog lines, each with a speaker index
    // of 0 or more.
    for (int chapter = 1; chapter <= 5; chapter++) {
      run.set("chapterId", chapter);
      run.game.loadDialogText();
      int lines = (Integer) run.get("dialogCount");
      assertTrue("chapter " + chapter + " dialog lines", lines >= 1 && lines <= 10);
      int[] speakers = (int[]) run.get("dialogSpeakers");
      for (int i = 0; i < lines; i++) {
        assertTrue("chapter " + chapter + " line " + i + " has a known speaker", speakers[i] >= 0);
      }
    }
  }
}
