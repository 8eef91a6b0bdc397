import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

////////////////////////////////////////////////////////////////////////////
//
// Game engine
//
// Loads the data files, then runs the loading screen, the sound
// question, the main menu and its text pages in a thread of its own.
//
////////////////////////////////////////////////////////////////////////////

public class GameCanvas extends FullScreenCanvas implements Runnable {
  // screens shown by the game thread
  static final int LOADING = 0, QUESTION = 1, MENU = 2, PAGE = 3;

  // menu rows that TextDialog.runMenu returns
  static final byte HELP = 2, ABOUT = 3, QUIT = 10;

  static boolean soundOn;
  static int currentTrack;
  static int paintLayer;

  int screen = -1; // nothing is shown before the loading screen
  int trackCount = 6;
  int screenSize = 1; // 0 small, 1 medium (176x220), 2 large
  boolean inlineTexts = false;
  int[][] slotMaps = new int[3][0]; // maps of each save slot, filled by gameplay
  boolean captionTyping;
  String[][] texts;
  Image splashImage, splashFooter;
  String versionName = "1.0";
  int[][] spriteInfo = new int[7][];
  Image[] spriteImages = new Image[4];
  int arrowGap = 8;
  boolean musicAvailable, soundAvailable, vibrationOn = true;

  // menu rows: a menu is [0, frame delay, item count, selection, items...];
  // an item is [1, label, enabled], a toggle [2, states, state, enabled,
  // labels...] or a submenu [3, label, menu row, enabled]
  byte[][] menus = {
    { 0, 0, 3, 0, 1, 2, 3 },  // main menu
    { 3, 2, 5, 1 },           // options
    { 1, 3, 1 },              // help
    { 1, 4, 1 },              // about
    null,
    { 0, 0, 3, 0, 8, 9, 7 },  // options menu
    null,
    { 3, 5, 0, 1 },           // back
    { 2, 2, 0, 1, 6, 7 },     // music
    { 2, 2, 0, 1, 8, 9 },     // vibration
    { 1, 10, 1 },             // quit
    { 3, 11, 0, 1 },          // cancel
    null, null, null, null, null, null, null, null, null, null, null, null,
    { 0, 0, 2, 0, 10, 11 }    // exit question (right soft key)
  };

  ////////////////////////////////////////////////////////////
  // Shows the canvas and starts the game thread
  ////////////////////////////////////////////////////////////
  public void startGame() {
    // The canvas is made current before the thread starts, so it is already on screen when run
    // reads its size.
    Display.getDisplay(GameMidlet.midlet).setCurrent(this);
    new Thread(this).start();
  }

  ////////////////////////////////////////////////////////////
  // Game thread: loading, sound question, then the main menu
  ////////////////////////////////////////////////////////////
  public void run() {
    TextDialog.init(this, getWidth(), getHeight(), Font.getDefaultFont());
    texts = TextDialog.parseMenuText("text", 0);
    MusicPlayer.create(this);
    // Any mode other than 0 reads the saved options back. This runs before loading, so the
    // vibration toggle already shows the saved state.
    applyOptions((byte) 1);

    // Steps: 4 sprite images + title and footer + trackCount + 1 tracks (0..trackCount). With 6
    // tracks that makes 13. A failed image or a missing player adds no step, so the bar can stop
    // short of full.
    TextDialog.setupProgress(spriteImages.length + 2 + trackCount + 1, 0, 18, 150, 140, 10, null, null, null, texts[0][5]);
    screen = LOADING;
    repaintNow();
    splashImage = loadCounted("title");
    splashFooter = loadCounted("footer");
    // The table holds 7 rows of count bytes each, so sprite i of row r is at r * count + i. A
    // 70-byte table gives 10 sprites, and bytes past a multiple of 7 are ignored.
    byte[] table = TextDialog.readResourceBytes("sprites", 0, -1);
    int count = table.length / 7;
    for (int row = 0; row < 7; row++) {
      spriteInfo[row] = new int[count];
      for (int i = 0; i < count; i++) {
        spriteInfo[row][i] = TextDialog.toUnsignedInt(table[row * count + i]);
      }
    }
    for (int i = 0; i < spriteImages.length; i++) {
      spriteImages[i] = loadCounted("sp" + i);
    }
    // There are trackCount + 1 players, and the last (index trackCount) is the menu track. One
    // existing player is enough to set musicAvailable.
    for (int i = 0; i <= trackCount; i++) {
      MusicPlayer.ensurePlayer(i);
      if (MusicPlayer.players[i] != null) {
        musicAvailable = true;
        TextDialog.advanceProgress(1);
      }
    }
    TextDialog.clearProgress();

    // Cleared so that a key pressed while loading does not answer the question.
    TextDialog.pendingKey = 0;
    screen = QUESTION;
    repaintNow();
    // Only the soft keys answer. -6 means sound on and -7 means sound off, polled every 30 ms.
    while (TextDialog.pendingKey != -6 && TextDialog.pendingKey != -7) {
      try { Thread.sleep(30); } catch (Exception e) {}
    }
    soundOn = TextDialog.pendingKey == -6;
    TextDialog.pendingKey = 0;
    // With sound off the menu track is only remembered as current, not started.
    playTrack(trackCount, true);
    // Toggle state 0 is on, so the music row matches the answer.
    menus[8][2] = (byte) (soundOn ? 0 : 1);

    TextDialog.setupMenu(menus, texts[2], 28, 30, 120, 150, 20, 4, 0, 0, splashImage, null, null, new int[] { 78, 79, 80 }, false);
    screen = MENU;
    while (true) {
      byte action = TextDialog.runMenu();
      if (action == QUIT) {
        MusicPlayer.release();
        GameMidlet.quit();
        return;
      }
      // Every row other than QUIT and HELP opens the about page. Only the about page scrolls by
      // itself.
      TextDialog.setupPage(action == HELP ? "help" : "about", 0, 0, 0, getWidth(), getHeight(), action == HELP, false, 0, 0, 0, null, null);
      screen = PAGE;
      TextDialog.runLoop(action == ABOUT);
      screen = MENU;
      // Drops the page text, so textChars is null once back in the menu.
      TextDialog.releaseRefs();
    }
  }

  ////////////////////////////////////////////////////////////
  // Loads an image, advancing the loading bar when it is there
  ////////////////////////////////////////////////////////////
  Image loadCounted(String name) {
    try {
      Image image = TextDialog.loadImage(name);
      TextDialog.advanceProgress(1);
      return image;
    } catch (Exception e) {
      return null;
    }
  }

  ////////////////////////////////////////////////////////////
  // Saves the options (mode 0) or reads them back (any other)
  ////////////////////////////////////////////////////////////
  void applyOptions(byte mode) {
    if (mode == 0) {
      // Only the vibration flag is saved. Sound is asked again at every start.
      TextDialog.allocBuffer(1);
      TextDialog.appendBytes(TextDialog.boolToBytes(vibrationOn));
      TextDialog.saveRecord("OPTIONS");
    } else if (TextDialog.loadSave("OPTIONS", 1)) {
      vibrationOn = TextDialog.readBool(true);
      menus[9][2] = (byte) (vibrationOn ? 0 : 1);
    }
  }

  ////////////////////////////////////////////////////////////
  // Plays a track when the sound is on (remembering it when off)
  ////////////////////////////////////////////////////////////
  static void playTrack(int track, boolean loop) {
    // Kept even with sound off, so the track is known if sound is turned on later.
    currentTrack = track;
    if (soundOn) {
      // -1 loops for ever. A player that is missing or refuses the loop count is skipped, and the
      // track is still requested.
      try { MusicPlayer.players[track].setLoopCount(loop ? -1 : 1); } catch (Exception e) {}
      MusicPlayer.requestTrack(track);
    }
  }

  void stopSound() {
    MusicPlayer.stopAll();
  }

  ////////////////////////////////////////////////////////////
  // Draws a sprite of the sprite table (y is its bottom edge
  // when fromBottom is set)
  ////////////////////////////////////////////////////////////
  void drawSprite(Graphics g, int id, int x, int y, boolean fromBottom, int transform) {
    // Table rows: 0 x, 1 y, 2 width, 3 height, 4 x offset, 5 y offset, 6 image index. With
    // fromBottom, height 20 and y 100, the top is 80 before the offset.
    int height = spriteInfo[3][id];
    g.drawRegion(spriteImages[spriteInfo[6][id]], spriteInfo[0][id], spriteInfo[1][id], spriteInfo[2][id], height,
        transform < 0 ? 0 : transform, x + spriteInfo[4][id], (fromBottom ? y - height : y) + spriteInfo[5][id], Graphics.TOP | Graphics.LEFT);
  }

  void repaintNow() {
    repaint();
    // Blocks until painted, so the new screen shows before the thread goes on.
    serviceRepaints();
  }

  public void paint(Graphics g) {
    switch (screen) {
      case LOADING:
        TextDialog.paintProgress(g);
        break;
      case QUESTION:
        TextDialog.paintTitle(g);
        break;
      case MENU:
        TextDialog.paintMenu(g);
        // The full clip is restored so the soft-key labels in the bottom corners are drawn.
        g.setClip(0, 0, getWidth(), getHeight());
        TextDialog.letterSpacing = 0;
        TextDialog.drawString(g, TextDialog.labels[0], 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
        TextDialog.drawString(g, TextDialog.labels[1], getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
        break;
      case PAGE:
        TextDialog.paintList(g);
        break;
    }
  }

  protected void keyPressed(int key) {
    if (screen == PAGE) {
      TextDialog.onKey(key);
    } else {
      TextDialog.onInput(key);
    }
  }

  protected void keyReleased(int key) {
    TextDialog.onRelease(key);
  }
}
