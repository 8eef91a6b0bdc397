/*
 * Checks rules of the shared TextDialog and MusicPlayer code by calling them directly, inside one
 * game that is started once and left at its sound question. Key presses here therefore reach only
 * the menus a test builds itself. Covered areas are drawing, the save buffer and record stores,
 * text wrapping, resource decoding and the music player's modes, each checked against fixed
 * pixels, bytes, strings or call logs. Some tests swap in their own players, class loader or
 * resource files written beside the compiled classes. Several static fields a test changes are set
 * back at its end, because the tests run in the same game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules under the calls that gameplay will make, run in the started game
// while it waits at the sound question (which takes only the soft keys).
public class RulesTest {
  /**
   * The canvas of the game that startGame launches; tests read its texts and trackCount and change
   * its slotMaps, screen and inlineTexts.
   */
  static GameCanvas engine;

  @BeforeClass
  public static void startGame() throws Exception {
    Phone.start();
    engine = GameMidlet.gameEngine;
  }

  /**
   * getRGB returns ARGB, and the mask drops the alpha byte so colours compare as 0xRRGGBB.
   */
  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  @Test
  public void captionPanelAndTitleBarAreDrawn() {
    // 176x220 is the medium screen size named in GameCanvas.
    Image image = Image.createImage(176, 220);
    TextDialog.paintCaption(image.getGraphics(), "Hello", 5);
    // A new mutable image starts white. Mid-screen must show the panel's colour, while x 2 must
    // still be white, so the panel leaves the left edge undrawn.
    assertEquals(0xffc3c3, pixel(image, 88, 110)); // the panel's face, mid-screen
    assertEquals(0xffffff, pixel(image, 2, 110));

    // Drawing the title bar with two anchors only has to complete; the assertion after it checks
    // cell 8 of text row 0.
    TextDialog.paintTitleBar(image.getGraphics(), Graphics.HCENTER | Graphics.VCENTER);
    TextDialog.paintTitleBar(image.getGraphics(), Graphics.HCENTER | Graphics.BOTTOM);
    assertEquals("Paused", engine.texts[0][8]);
  }

  @Test
  public void savesReadBackLastFirstWithDefaultsWhenEmpty() throws Exception {
    // appendBytes returns false once a piece no longer fits, here the two-byte array that follows
    // the six values.
    TextDialog.allocBuffer(20);
    assertTrue(TextDialog.appendBytes(TextDialog.boolToBytes(true)));
    TextDialog.appendBytes(TextDialog.byteToBytes((byte) -5));
    TextDialog.appendBytes(TextDialog.shortToBytes(-1234));
    TextDialog.appendBytes(TextDialog.longToBytes(123456789L));
    TextDialog.appendBytes(TextDialog.intsToBytes(new int[] { 7, -7 }));
    TextDialog.appendBytes(TextDialog.longsToBytes(new long[] { 1L, 70000L }));
    assertFalse(TextDialog.appendBytes(new byte[2])); // full
    assertTrue(TextDialog.saveRecord("SAVE"));

    // Reads return the values last-written first, so they run in the reverse order of the appends.
    // While data remains, the arguments are not returned.
    TextDialog.resetBuffer();
    assertTrue(TextDialog.loadSave("SAVE", 20));
    assertArrayEquals(new long[] { 1L, 70000L }, TextDialog.readLongs(0, 2));
    assertArrayEquals(new int[] { 7, -7 }, TextDialog.readInts(0, 2));
    assertEquals(123456789L, TextDialog.readLong(0));
    assertEquals(-1234, TextDialog.readShort(0));
    assertEquals(-5, TextDialog.readByte((byte) 0));
    assertTrue(TextDialog.readBool(false));

    // With the buffer read out, each read returns its argument as a default, and readInts and
    // readLongs return null. loadSave returns false for a record store never written.
    assertTrue(TextDialog.readBool(true));
    assertEquals(9, TextDialog.readByte((byte) 9));
    assertEquals(-3, TextDialog.readShort(-3));
    assertEquals(4L, TextDialog.readLong(4L));
    assertNull(TextDialog.readInts(0, 1));
    assertNull(TextDialog.readLongs(0, 1));
    assertFalse(TextDialog.loadSave("NEW", 4));

    // 3000000000 is over Integer.MAX_VALUE. Its top byte is 0xB2 (178), so reading it back checks
    // that the byte is taken as unsigned, not sign-extended into a negative long.
    TextDialog.allocBuffer(4);
    TextDialog.appendBytes(TextDialog.longToBytes(3000000000L));
    assertEquals(3000000000L, TextDialog.readLong(0)); // a top byte over 127
  }

  @Test
  public void deleteSavesRemovesTheSlotAndItsMaps() throws Exception {
    // Empty stores for slots 1 and 2, plus MGAME3.
    String[] names = { "CGAME1", "MGAME1", "MGAME3", "CGAME2", "MGAME2" };
    for (int i = 0; i < names.length; i++) {
      RecordStore.openRecordStore(names[i], true).closeRecordStore();
    }
    // Trace: deleteSaves(1) uses slotMaps[0], so its maps 0 and 2 become MGAME1 and MGAME3 (map
    // number plus one). It removes those with CGAME1 and keeps CGAME2 and MGAME2.
    engine.slotMaps = new int[][] { { 0, 2 }, { 1 } };
    TextDialog.deleteSaves(1);
    String[] left = RecordStore.listRecordStores();
    Arrays.sort(left);
    // Only the first two sorted names are compared, because stores other tests may leave, such as
    // OPTIONS and SAVE, sort after them.
    assertArrayEquals(new String[] { "CGAME2", "MGAME2" }, Arrays.copyOfRange(left, 0, 2));
    assertFalse(Arrays.asList(left).contains("MGAME3"));
  }

  @Test
  public void inGameMenuReturnsOnTheRightSoftKeyAndAsksToLeaveOnAToggle() throws Exception {
    // Following the menu row layout, row 0 is a menu of two items, rows 6 and 8. Each is a
    // two-state toggle at state 0, labelled A and B.
    byte[][] rows = new byte[9][];
    rows[0] = new byte[] { 0, 0, 2, 0, 6, 8 };
    rows[6] = new byte[] { 2, 2, 0, 1, 0, 1 };
    rows[8] = new byte[] { 2, 2, 0, 1, 0, 1 };
    TextDialog.setupMenu(rows, new String[] { "A", "B" }, 28, 30, 120, 150, 20, 4, 0, 0, null, null, null, new int[1], true);
    final byte[] result = { 99 };
    // runMenu blocks until the menu returns, so it runs on its own thread and writes its result
    // into a one-element array; 99 shows that nothing has been returned yet.
    Thread menu = new Thread(() -> result[0] = TextDialog.runMenu());
    engine.screen = GameCanvas.MENU; // painted as gameplay would, so the menu moves on
    menu.start();
    TextDialog.exitRequested = false;
    // 53 is KEY_NUM5 and 56 is KEY_NUM8. The first toggle only flips rows[6][2] to 1, while
    // selecting the second must also set exitRequested with paintLayer left at 0.
    Phone.press(53); // the sound toggle: changes, stays in the menu
    assertEquals(1, rows[6][2]);
    assertFalse(TextDialog.exitRequested);
    Phone.press(56);
    Phone.press(53);
    assertEquals(1, rows[8][2]);
    assertTrue(TextDialog.exitRequested);
    assertEquals(0, GameCanvas.paintLayer);
    Phone.press(35); // with the right soft key's other keys, so the question ignores it
    // The join waits up to two seconds for runMenu to end. screen goes back to QUESTION for later
    // tests, and -1 is the result expected for leaving by the right soft key.
    menu.join(2000);
    engine.screen = GameCanvas.QUESTION;
    assertEquals(-1, result[0]);
  }

  @Test
  public void smsReachesTheNetwork() {
    // The sms Connection class that Connector.open loads prints "SMS to <number>: <text>" rather
    // than sending, so System.out is captured and restored in finally even if send throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      SmsSender.send("Level 3 done", "5550100");
    } finally {
      System.setOut(out);
    }
    assertEquals("SMS to 5550100: Level 3 done", printed.toString().trim());
  }

  // a player that records what is done to it, and from which thread it starts
  static Player recorder(final StringBuffer log) {
    final int[] state = { Player.PREFETCHED };
    // getState answers from the one-element state array and is not logged. Every other call is
    // appended to the log, start with the calling thread's name. start, stop, deallocate and close
    // set STARTED, PREFETCHED, REALIZED and CLOSED, and each call returns null.
    return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class }, (proxy, method, args) -> {
      String name = method.getName();
      if (name.equals("getState")) {
        return state[0];
      }
      log.append(name).append(name.equals("start") ? "@" + Thread.currentThread().getName() : "").append(' ');
      state[0] = name.equals("start") ? Player.STARTED : name.equals("close") ? Player.CLOSED
          : name.equals("stop") ? Player.PREFETCHED : name.equals("deallocate") ? Player.REALIZED : state[0];
      return null;
    });
  }

  @Test
  public void musicPlayerModes() throws Exception {
    // One recording player per track, trackCount + 1 of them as in the game, put in place after
    // release has handled the real players.
    StringBuffer[] logs = new StringBuffer[engine.trackCount + 1];
    MusicPlayer.release();
    MusicPlayer.players = new Player[logs.length];
    for (int i = 0; i < logs.length; i++) {
      logs[i] = new StringBuffer();
      MusicPlayer.players[i] = recorder(logs[i]);
    }
    // currentTrack -1 means no track yet, so playTrack(0) only starts track 0. playTrack(1) must
    // stop track 0 and start track 1, both on the calling thread, main under JUnit.
    MusicPlayer.currentTrack = -1;
    MusicPlayer.playTrack(0);
    MusicPlayer.playTrack(1);
    assertEquals("start@main stop ", logs[0].toString());
    assertEquals(Player.STARTED, MusicPlayer.players[1].getState());

    // With allowRestart set, asking again for the playing track must leave its player with the
    // single start it already has.
    MusicPlayer.allowRestart = true;
    MusicPlayer.playTrack(1);
    MusicPlayer.allowRestart = false;
    assertEquals("start@main ", logs[1].toString());

    // With keepLoaded set, switching to track 2 must stop track 1 and then deallocate it.
    MusicPlayer.keepLoaded = true;
    MusicPlayer.playTrack(2);
    MusicPlayer.keepLoaded = false;
    assertEquals("start@main stop deallocate ", logs[1].toString());

    // In threaded mode requestTrack hands the track to MusicPlayer.thread. Track 3's start is
    // logged with that thread's name, and currentTrack changes only once that thread has acted,
    // hence the wait.
    MusicPlayer.threaded = true;
    MusicPlayer.startThread();
    Thread thread = MusicPlayer.thread;
    MusicPlayer.requestTrack(3);
    Phone.waitFor(() -> MusicPlayer.currentTrack == 3);
    assertEquals("start@" + thread.getName() + " ", logs[3].toString());

    // release must end that thread within a second, clear players, and stop and then close the
    // playing track.
    MusicPlayer.release();
    MusicPlayer.threaded = false;
    thread.join(1000);
    assertFalse(thread.isAlive());
    assertNull(MusicPlayer.players);
    assertTrue(logs[3].toString().endsWith("stop close "));
  }

  // a canvas whose class comes from a loader that notes each resource asked for
  public static class Probe extends GameCanvas {
  }

  @Test
  public void missingMidiFallsBackToAmr() throws Exception {
    final StringBuffer asked = new StringBuffer();
    // Probe is defined by this loader from its class file, so resource lookups made through
    // Probe's class reach getResourceAsStream below and are logged. Every other class comes from
    // the parent.
    ClassLoader loader = new ClassLoader(RulesTest.class.getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.equals(Probe.class.getName())) {
          return super.loadClass(name, resolve);
        }
        try (InputStream in = getParent().getResourceAsStream(name + ".class")) {
          // The class file must fit in 8192 bytes and arrive in one read.
          byte[] bytes = new byte[8192];
          int length = in.read(bytes);
          return defineClass(name, bytes, 0, length);
        } catch (Exception e) {
          throw new ClassNotFoundException(name, e);
        }
      }

      public InputStream getResourceAsStream(String name) {
        asked.append(name).append(' ');
        return super.getResourceAsStream(name);
      }
    };
    // The probe replaces MusicPlayer.engine and is restored in finally, so later tests keep the
    // real canvas; players gets the one slot that index 0 uses.
    GameCanvas saved = MusicPlayer.engine;
    MusicPlayer.players = new Player[1];
    MusicPlayer.engine = (GameCanvas) loader.loadClass(Probe.class.getName()).newInstance();
    try {
      MusicPlayer.loadPlayer("/mm.mid", 0);
      MusicPlayer.loadPlayer("/intro.mid", 0);
    } finally {
      MusicPlayer.engine = saved;
    }
    // mm.mid is asked for once. intro.mid is followed by intro.amr, the same name with amr in
    // place of mid.
    assertEquals("mm.mid intro.mid intro.amr ", asked.toString());
  }

  @Test
  public void textIsWrappedAlignedAndCutAtTheMarks() throws Exception {
    // Ten glyphs in 60 pixels makes 6 pixels per glyph.
    TextDialog.textWidth = 60; // ten glyphs
    TextDialog.wrapWithBrace = false;
    // Lines are split at \r\n. In the expected result the marks are removed: | gives its line
    // align 1, ] gives align 2, which the GG line keeps, and the braces put GG on a line of its
    // own. The ten-glyph limit breaks after the comma.
    TextDialog.parseText("Title\r\nAAAA BBBB,CCCC.DD\r\n|EE\r\n]FF{GG}HH", 0, false);
    String[] lines = new String[TextDialog.pageTable[0][1] + 1];
    int[] aligns = new int[lines.length];
    for (int i = 0; i < lines.length; i++) {
      int[] line = TextDialog.lineTable[i];
      // Columns 1 and 2 of a lineTable row are the first and last char index in textChars, and
      // column 3 is the align; a negative start stands for an empty line.
      lines[i] = line[1] < 0 ? "" : new String(TextDialog.textChars, line[1], line[2] - line[1] + 1);
      aligns[i] = line[3];
    }
    assertArrayEquals(new String[] { "Title", "AAAA BBBB,", "CCCC.DD", "EE", "FF", "GG" }, lines);
    assertArrayEquals(new int[] { 0, 0, 0, 1, 2, 2 }, aligns);

    // The text is too long for one line, so the break falls after the full stop at index 4, and
    // the first line is "AAAA.".
    TextDialog.parseText("AAAA.BBBBBBB", 0, false);
    assertEquals(4, TextDialog.lineTable[0][2]); // broken after the full stop

    // a page with the scroll bar: one line, then sixteen, the last just out of sight
    engine.inlineTexts = true;
    // With inlineTexts set, setupPage takes its first argument as the text itself rather than a
    // resource name.
    TextDialog.setupPage("Title\r\nOne line", 0, 0, 0, 176, 220, true, false, 0, 0, 0, null, null);
    assertEquals(TextDialog.listHeight - 4, TextDialog.scrollThumbHeight); // the whole bar
    String text = "Title";
    for (int i = 0; i < 16; i++) {
      text += "\r\nLine";
    }
    TextDialog.setupPage(text, 0, 0, 0, 176, 220, true, false, 0, 0, 0, null, null);
    // lastLine is set to the final line of page 0 before painting; the paint only has to complete.
    TextDialog.lastLine = TextDialog.pageTable[0][1];
    TextDialog.paintList(Image.createImage(176, 220).getGraphics());
    // Both fields are set back so later tests parse and paint as the game does.
    engine.inlineTexts = false;
    TextDialog.hasMarker = false;
  }

  /**
   * Files go, as .png, into the folder the test classes were loaded from, so the game's resource
   * loading finds them like packaged ones; that location must be a directory on disk.
   */
  static void writeResource(String name, byte[] bytes) throws Exception {
    File folder = new File(RulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
      out.write(bytes);
    }
  }

  @Test
  public void resourcesDecodeCyrillicHeadersAndImages() throws Exception {
    // The third argument true makes parseText load the named resource. The expected text ends at }
    // with a 0 char in its place, and X after it is dropped.
    writeResource("cyrillic", new byte[] { (byte) 0xC0, (byte) 0xFF, '}', 'X' });
    TextDialog.parseText("cyrillic", 0, true);
    assertEquals("\u0410\u044f\0", new String(TextDialog.textChars));

    Method glyphIndex = TextDialog.class.getDeclaredMethod("glyphIndex", int.class);
    glyphIndex.setAccessible(true);
    int[] chars = { 'A', 'a', 'Z', 'z', 0x410, 0x430, 0x42F, 0x44F, 0xA9, 1 };
    int[] glyphs = { 33, 33, 58, 58, 64, 64, 95, 95, 96, 96 };
    for (int i = 0; i < chars.length; i++) {
      assertEquals(glyphs[i], glyphIndex.invoke(null, chars[i]));
    }

    // texts was parsed at start-up from the "text" resource, and an empty cell reads as null, not
    // as an empty string.
    assertNull(engine.texts[0][6]); // an empty cell
    assertEquals("Back", engine.texts[1][1]);

    // stripHeader must drop the leading 95, 38 pair, also from bytes first passed through xorBytes
    // with 100, and must return the data unchanged when the first byte differs.
    assertArrayEquals(new byte[] { 1, 2 }, TextDialog.stripHeader(new byte[] { 95, 38, 1, 2 }));
    assertArrayEquals(new byte[] { 1, 2 }, TextDialog.stripHeader(TextDialog.xorBytes(new byte[] { 95, 38, 1, 2 }, 100)));
    assertArrayEquals(new byte[] { 9, 38, 1 }, TextDialog.stripHeader(new byte[] { 9, 38, 1 }));

    // Three encodings of one image, each expected to load 16 wide: sp3 as packaged, its bytes
    // XORed with 100, and three leading bytes (the third 40) followed by byte i XORed with 40 + i.
    // png is cloned so the shifted copy is built from the unchanged bytes.
    byte[] png = TextDialog.readResourceBytes("sp3", 0, -1);
    writeResource("xor", TextDialog.xorBytes((byte[]) png.clone(), 100));
    byte[] shifted = new byte[png.length + 3];
    shifted[2] = 40;
    for (int i = 0; i < png.length; i++) {
      shifted[i + 3] = (byte) (png[i] ^ (40 + i));
    }
    writeResource("shifted", shifted);
    String[] names = { "sp3", "xor", "shifted" };
    for (int i = 0; i < names.length; i++) {
      Image image = TextDialog.loadImage(names[i]);
      assertNotNull(image);
      assertEquals(16, image.getWidth());
    }
  }
}
