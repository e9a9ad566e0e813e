import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Display;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the game's MIDlet in a headless MicroEmulator inside the test's JVM, as
 * org.microemu.app.Headless does, but over a record store that a second start can share.
 */
public class Harness {
  public static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;

  public final RecordStoreManager store;
  public Midlet midlet;
  public GameCanvas game;

  public Harness() {
    this(new MemoryRecordStoreManager());
  }

  public Harness(RecordStoreManager store) {
    this.store = store;
  }

  /** Starts the MIDlet: the emulator creates it and calls startApp. */
  public Harness start() throws Exception {
    EmulatorContext context = new EmulatorContext() {
      final DisplayComponent display = new NoUiDisplayComponent();
      final InputMethod input = new J2SEInputMethod();
      final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      final FontManager fonts = new J2SEFontManager();
      public DisplayComponent getDisplayComponent() { return display; }
      public InputMethod getDeviceInputMethod() { return input; }
      public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
      public FontManager getDeviceFontManager() { return fonts; }
      public java.io.InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }
      public boolean platformRequest(String url) { return false; }
    };
    Common common = new Common(context);
    common.setRecordStoreManager(store);
    common.initParams(new ArrayList<String>(Arrays.asList("--appclassloader", "system", "Midlet")),
        new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    common.initMIDlet(true);
    midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
    long end = System.currentTimeMillis() + 5000;
    while (!(Display.getDisplay(midlet).getCurrent() instanceof GameCanvas)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("no GameCanvas set current");
      Thread.sleep(10);
    }
    game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    return this;
  }

  /** Quiets the game loop of a run that a test is done with. */
  public void stop() {
    if (game != null) game.pauseGame();
  }

  /** Waits until the game loop reaches the condition, or fails after the given seconds. */
  public void await(String what, int seconds, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(20);
    }
  }

  public void awaitState(int state, int seconds) throws Exception {
    await("screenState " + state + " (now " + game.screenState + ")", seconds, () -> game.screenState == state);
  }

  /** A key press and release as the phone delivers them, then time for the loop to act. */
  public void press(int... keys) throws Exception {
    for (int key : keys) {
      game.keyPressed(key);
      Thread.sleep(40);
      game.keyReleased(key);
      Thread.sleep(260);
    }
  }

  /** Logo, loading, then the title screen. */
  public Harness toTitle() throws Exception {
    awaitState(2, 30);
    return this;
  }

  /** Waits until no panel is sliding in or out, so that keys are taken again. */
  public void settle() throws Exception {
    await("the panels to settle", 10, () -> !game.dialogSlidingIn && !game.pendingClose
        && !(Boolean) get("menuKeyPressed") && !(Boolean) get("escPressed"));
    Thread.sleep(100);
  }

  /** The main menu, opened with the left soft key on the title. */
  public void openMainMenu() throws Exception {
    press(LSK);
    await("the main menu", 10, () -> (Boolean) get("menuActive"));
    settle();
  }

  /** From the title: difficulty easy, the opening story, then chapter 1's dialog. */
  public void startEasyGame() throws Exception {
    press(RSK);
    settle();
    press('1');
    awaitState(31, 20);
    settle();
    press(LSK);
    await("the chapter dialog", 10, () -> game.screenState == 3 && game.chapterDialogOpen);
    settle();
  }

  /** Load from the main menu: difficulty, then the chapter with that digit, to its dialog. */
  public void load(boolean hard, int chapter) throws Exception {
    openMainMenu();
    press('2');
    settle();
    press(hard ? '2' : '1');
    settle();
    press('0' + chapter);
    await("chapter " + chapter, 20, () -> game.screenState == 3 && game.chapterDialogOpen);
    settle();
  }

  /** Skips the chapter dialog and waits for play. */
  public void skipDialog() throws Exception {
    press(RSK);
    await("play", 10, () -> game.screenState == 3 && !game.chapterDialogOpen && !game.pendingClose);
  }

  /** Reads a field of the canvas, private ones too. */
  public Object get(String name) throws Exception {
    java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(game);
  }

  public void set(String name, Object value) throws Exception {
    java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(game, value);
  }

  public interface Condition {
    boolean holds() throws Exception;
  }
}
