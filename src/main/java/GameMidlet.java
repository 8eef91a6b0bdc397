/*
 * Entry point that builds one shared GameCanvas when constructed and exposes it and itself through
 * static fields, which MusicPlayer.vibrate reads for the Display.
 */
import javax.microedition.midlet.MIDlet;

////////////////////////////////////////////////////////////////////////////
//
// MIDlet is the entry class used to create and destroy the application
//
////////////////////////////////////////////////////////////////////////////

public final class GameMidlet extends MIDlet {
  static GameCanvas gameEngine;  
  static GameMidlet midlet;
  
  boolean firstStart = true;
  
  public GameMidlet() {   
    midlet = this;
    gameEngine = new GameCanvas(); 
  }

  public void destroyApp(boolean b) {
    notifyDestroyed();
  }

  public void pauseApp() {
    notifyPaused();
  }

  public static void quit() {
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
    midlet = null;
  }

  public void startApp() {
    // The platform calls startApp again each time the app resumes from a pause, so the game is
    // started only on the first call.
    if (firstStart == true) {
      firstStart = false;
      gameEngine.startGame();
    }
  }
}
