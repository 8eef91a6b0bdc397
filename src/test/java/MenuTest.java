/*
 * Runs the whole game end to end in the headless emulator and drives it only by keys. A
 * class-level start answers the sound question with yes, and each test is first brought back to
 * row 0 of the main menu. The tests then press keys through Phone and read the static state of the
 * engine, TextDialog and MusicPlayer. All tests share one running game, so anything a test leaves
 * behind carries into the next, such as the sound setting, the saved options or a restart. Tests
 * that quit therefore restart the game and answer the question again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The game as a user plays it: started in the headless emulator, driven by keys.
public class MenuTest {
  /**
   * Captured right after the yes answer, before any test can toggle the sound, so the first test
   * still sees the state the question left.
   */
  static boolean soundOnAfterYes, menuTrackPlayingAfterYes;

  @BeforeClass
  public static void startGame() throws Exception {
    Phone.start();
    // GameCanvas sets soundOn only when the key it waited for is -6.
    Phone.press(-6); // sound: yes
    Phone.waitFor(() -> GameMidlet.gameEngine.screen == GameCanvas.MENU);
    soundOnAfterYes = GameCanvas.soundOn;
    // The menu track is the player at index trackCount, which GameCanvas plays once the question
    // is answered.
    menuTrackPlayingAfterYes = MusicPlayer.isPlaying() && MusicPlayer.currentTrack == GameMidlet.gameEngine.trackCount;
  }

  // every test starts on the main menu's first row
  @Before
  public void backToMainMenu() throws Exception {
    Phone.waitFor(() -> GameMidlet.gameEngine.screen == GameCanvas.MENU);
    // menuIndex is the open menu row, 0 being the main menu; as the vibration test traces, one -7
    // press leads from a submenu back to row 0.
    if (TextDialog.menuIndex != 0) {
      Phone.press(-7);
    }
    // KEY_NUM2 steps the selection up, so this ends on row 0 whatever row the previous test left
    // selected.
    while (TextDialog.selection != 0) {
      Phone.press(Canvas.KEY_NUM2);
    }
  }

  @Test
  public void startsThroughLoadingAndSoundQuestionToTheMenuThatWraps() throws Exception {
    // Loading is checked after the fact: the splash image and the last of the four sprite sheets
    // must be loaded, and musicAvailable needs at least one track player.
    GameCanvas engine = GameMidlet.gameEngine;
    assertNotNull(engine.splashImage);
    assertNotNull(engine.spriteImages[3]);
    assertTrue(engine.musicAvailable);
    assertEquals(0, TextDialog.progressMax); // the loading bar is done
    assertTrue(soundOnAfterYes);
    assertTrue(menuTrackPlayingAfterYes);

    Phone.press(Canvas.KEY_NUM8);
    assertEquals(1, TextDialog.selection);
    // Trace: KEY_NUM8 took row 0 to 1, the two -1 presses go 1 to 0 and then wrap to 2 (the last
    // of three items), and -2 from 2 wraps to 0.
    Phone.press(-1);
    Phone.press(-1);
    assertEquals(2, TextDialog.selection); // wrapped from the top
    Phone.press(-2);
    assertEquals(0, TextDialog.selection); // and from the bottom
  }

  @Test
  public void musicToggleStopsAndStartsTheTrack() throws Exception {
    // Row 0 of the main menu is the submenu item menus[1], which opens row 5; its first item is
    // the music toggle menus[8].
    Phone.press(Canvas.KEY_NUM5); // options
    assertEquals(5, TextDialog.menuIndex);
    Player menuTrack = MusicPlayer.players[GameMidlet.gameEngine.trackCount];
    // Two rounds leave the sound as it was. Each press flips soundOn, the menu track must be
    // STARTED when sound comes on and PREFETCHED when it goes off, and the toggle's state byte
    // menus[8][2] must read 0 for on and 1 for off.
    for (int i = 0; i < 2; i++) {
      boolean wasOn = GameCanvas.soundOn;
      Phone.press(Canvas.KEY_NUM5);
      assertEquals(!wasOn, GameCanvas.soundOn);
      assertEquals(wasOn ? Player.PREFETCHED : Player.STARTED, menuTrack.getState());
      assertEquals(wasOn ? 1 : 0, GameMidlet.gameEngine.menus[8][2]);
    }
    // Two KEY_NUM8 presses move past vibration to the back item, menus[7], a submenu entry that
    // opens row 0.
    Phone.press(Canvas.KEY_NUM8);
    Phone.press(Canvas.KEY_NUM8);
    Phone.press(Canvas.KEY_NUM5); // back
    assertEquals(0, TextDialog.menuIndex);
  }

  @Test
  public void vibrationSettingIsKeptAcrossRestarts() throws Exception {
    Phone.press(Canvas.KEY_NUM5); // options
    // Row 1 of the options menu is the vibration toggle, menus[9].
    Phone.press(Canvas.KEY_NUM8);
    boolean wasOn = GameMidlet.gameEngine.vibrationOn;
    Phone.press(Canvas.KEY_NUM5);
    assertEquals(!wasOn, GameMidlet.gameEngine.vibrationOn);
    // The toggle must save at once: record 1 of OPTIONS holds the single byte that applyOptions(0)
    // builds, 1 when vibration is now on and 0 when off.
    RecordStore store = RecordStore.openRecordStore("OPTIONS", false);
    assertArrayEquals(new byte[] { (byte) (wasOn ? 0 : 1) }, store.getRecord(1));
    store.closeRecordStore();

    // The first -7 leaves options, the second opens the exit question, and its first item quits.
    // On restart applyOptions reads the record back into vibrationOn and menus[9][2].
    Phone.press(-7);
    Phone.press(-7);
    Phone.press(Canvas.KEY_NUM5); // quit
    Phone.restart();
    assertEquals(!wasOn, GameMidlet.gameEngine.vibrationOn);
    assertEquals(wasOn ? 1 : 0, GameMidlet.gameEngine.menus[9][2]);
    // Answers the new sound question with yes, so later tests find the menu with the sound on.
    Phone.press(-6);
  }

  @Test
  public void helpScrollsByLinesAndClosesBackToTheMenu() throws Exception {
    // Row 1 is help; GameCanvas opens it with setupPage and then runs the page loop.
    Phone.press(Canvas.KEY_NUM8);
    Phone.press(Canvas.KEY_NUM5);
    assertEquals(GameCanvas.PAGE, GameMidlet.gameEngine.screen);
    assertEquals("Help", new String(TextDialog.textChars, 0, 4));
    Phone.press(Canvas.KEY_NUM8);
    Phone.press(Canvas.KEY_NUM8);
    // KEY_NUM7 must change nothing, so the following KEY_NUM2 alone brings topLine from 3 back to
    // 2.
    assertEquals(3, TextDialog.topLine);
    Phone.press(Canvas.KEY_NUM7); // a key the page does not use
    Phone.press(Canvas.KEY_NUM2);
    assertEquals(2, TextDialog.topLine);

    // The array is kept before the page closes, so the flags that the key code touches can still
    // be checked after textChars has been released.
    boolean[] flags = TextDialog.pageFlags;
    Phone.press(Canvas.KEY_POUND);
    Phone.press(Canvas.KEY_NUM9);
    // # then 9 begins a key code; after the wait the final KEY_NUM5 must only close the page, and
    // all four flags stay false.
    Thread.sleep(1100); // too slow: the code is dropped
    Phone.press(Canvas.KEY_NUM5);
    assertArrayEquals(new boolean[4], flags);
    assertEquals(GameCanvas.MENU, GameMidlet.gameEngine.screen);
    assertNull(TextDialog.textChars);

    // The selection is still on help, so KEY_NUM5 opens the page again, with a fresh pageFlags
    // array read right after.
    Phone.press(Canvas.KEY_NUM5);
    flags = TextDialog.pageFlags;
    Phone.press(Canvas.KEY_POUND);
    Phone.press(Canvas.KEY_NUM8);
    Phone.press(Canvas.KEY_NUM5); // # 8 5 sets the first flag, and 5 closes the page
    assertArrayEquals(new boolean[] { true, false, false, false }, flags);
    assertEquals(GameCanvas.MENU, GameMidlet.gameEngine.screen);
  }

  @Test
  public void aboutScrollsToItsEndByItself() throws Exception {
    // Row 2 is about, which GameCanvas runs with runLoop(true). Without any key, the page must
    // scroll until topLine equals lastLine and then return to the menu.
    Phone.press(Canvas.KEY_NUM8);
    Phone.press(Canvas.KEY_NUM8);
    Phone.press(Canvas.KEY_NUM5);
    assertEquals(GameCanvas.PAGE, GameMidlet.gameEngine.screen);
    assertTrue(TextDialog.autoScrolling);
    Phone.waitFor(() -> GameMidlet.gameEngine.screen == GameCanvas.MENU);
    assertEquals(TextDialog.lastLine, TextDialog.topLine);
    assertNull(TextDialog.textChars);
  }

  @Test
  public void exitAsksAndQuitsOnYes() throws Exception {
    // -7 on the main menu opens row 24, a two-item question: quit first, then cancel, menus[11], a
    // submenu entry back to row 0.
    Phone.press(-7);
    assertEquals(24, TextDialog.menuIndex);
    Phone.press(Canvas.KEY_NUM8);
    Phone.press(Canvas.KEY_NUM5); // cancel
    assertEquals(0, TextDialog.menuIndex);

    // The midlet is kept so the test can see that the emulator's current MIDlet changes. Quitting
    // runs MusicPlayer.release then GameMidlet.quit, and the game thread must end before the
    // static fields are checked.
    GameMidlet game = GameMidlet.midlet;
    Phone.press(-7);
    Phone.press(Canvas.KEY_NUM5); // quit
    Phone.waitFor(() -> Phone.gameThreads() == 0);
    assertNull(GameMidlet.midlet);
    assertNull(MusicPlayer.players);
    assertTrue(MIDletBridge.getCurrentMIDlet() != game);

    Phone.restart();
    // soundOn is set only for -6, so this covers the no branch; tests that follow then start with
    // the sound off.
    Phone.press(-7); // sound: no
    Phone.waitFor(() -> GameMidlet.gameEngine.screen == GameCanvas.MENU);
    assertFalse(GameCanvas.soundOn);
  }

  @Test
  public void pauseAndResumeGoOnWhereTheGameWas() throws Exception {
    Phone.press(Canvas.KEY_NUM8);
    // The test calls pauseApp and startApp through the emulator's MIDlet access. Afterwards it
    // expects exactly one thread still in GameCanvas.run, the menu screen, and the selection kept
    // at 1.
    MIDletBridge.getMIDletAccess(GameMidlet.midlet).pauseApp();
    MIDletBridge.getMIDletAccess(GameMidlet.midlet).startApp();
    Thread.sleep(300);
    assertEquals(1, Phone.gameThreads());
    assertEquals(GameCanvas.MENU, GameMidlet.gameEngine.screen);
    assertEquals(1, TextDialog.selection);
  }
}
