import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Test helper: runs the game in MicroEmulator's headless mode, in-process,
// and hands keys to the canvas as the phone does.
final class Phone {
  static void start() throws Exception {
    // The system class loader lets tests share the game's static fields. Memory RMS keeps stores
    // only for this run, but across restarts within it.
    Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "GameMidlet" });
    waitFor(() -> GameMidlet.gameEngine.screen == GameCanvas.QUESTION);
  }

  // starts the game again in the same emulator, as its launcher does
  static void restart() throws Exception {
    // The old game thread must end before the game starts again.
    waitFor(() -> gameThreads() == 0);
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    waitFor(() -> GameMidlet.gameEngine.screen == GameCanvas.QUESTION);
  }

  static void press(int key) throws Exception {
    waitFor(() -> TextDialog.pauseTimer == 0); // a menu takes no key while it moves
    GameMidlet.gameEngine.keyPressed(key);
    GameMidlet.gameEngine.keyReleased(key);
    // Waits until the game thread has taken the key.
    waitFor(() -> TextDialog.pendingKey == 0);
    Thread.sleep(120);
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    // Any wait gives up after 20 seconds.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(20);
    }
  }

  // threads running the game's own loop
  static int gameThreads() {
    int count = 0;
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement frame : stack) {
        if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
          count++;
          break;
        }
      }
    }
    return count;
  }
}
