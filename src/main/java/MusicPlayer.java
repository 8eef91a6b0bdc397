import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

////////////////////////////////////////////////////////////////////////////
//
// MIDI player
//
// Handles loading, playback and stopping of MIDI and AMR files (using 
// the MMAPI).
// 
// Falls back to an AMR file of the same name when the MIDI resource
// is not available.
//
////////////////////////////////////////////////////////////////////////////

public class MusicPlayer implements Runnable {
  static Player[] players;
  static Thread thread;
  static MusicPlayer instance;
  static GameCanvas engine;
  
  // when set, players are not prefetched on load and the previous track
  // is deallocated when switching tracks
  static boolean keepLoaded = false;
  
  // when set, a request for the track that is already playing is ignored
  static boolean allowRestart = false;
  
  // when set, the track count is forced to 6
  static boolean fixedTrackCount = false;
  
  // when set (together with keepLoaded), the player thread deallocates
  // the last track once it has stopped and no track is requested
  static boolean fadingOut = false;
  
  // when set, tracks are started from a separate player thread
  static boolean threaded = false;  
  static int requestedTrack = -1;  
  
  static boolean running = false;  // running flag for player thread
  static boolean active = true;    // activity flag for player thread
  
  static int pendingTrack;
  static int currentTrack = -1;
  
  ////////////////////////////////////////////////////////////
  // Creates instance to be used for player thread execution
  ////////////////////////////////////////////////////////////
  public MusicPlayer(GameCanvas engine) {
    this.engine = engine;
    
    if (fixedTrackCount) {
      engine.trackCount = 6;
    }
  }
    
  ////////////////////////////////////////////////////////////
  // Load a player, with given URL (file name) and index
  ////////////////////////////////////////////////////////////
  public static void loadPlayer(String url, int index) {
    // Cleared first so a failed load leaves the slot null instead of holding the previous player.
    players[index] = null;
    
    InputStream is = null;
    
    // is there a resource with this name?
    try { is = engine.getClass().getResourceAsStream(url); } catch (Exception e) {}
    
    try {
      // fallback to AMR? - if MIDI could not be found
      if (is == null && url.endsWith(".mid")) {
        // For example "/3.mid" becomes "/3.amr".
        url = url.substring(0, url.length() - 4) + ".amr";
        is = engine.getClass().getResourceAsStream(url);
      }
    } catch (Exception ex) {}
    
    try {      
      String type = "audio/midi";
      if (url.endsWith(".amr")) {
        type = "audio/amr";
      }
      
    	// If neither resource exists the stream is null and creation throws, leaving the slot
    	// null.
    	players[index] = Manager.createPlayer(is, type);
      players[index].realize();      
      
      // Without prefetch here, prepareTrack prefetches right before the track starts.
      if (!keepLoaded) {
        players[index].prefetch();
      }
    } catch (Exception e) {
    }
  } 
  
  ////////////////////////////////////////////////////////////
  // Ensure a player has been loaded, using given index
  ////////////////////////////////////////////////////////////
  public static void ensurePlayer(int index) {
    // Forced again here because the array below is sized from trackCount.
    if (fixedTrackCount) { engine.trackCount = 6; }
    
    if (players == null) {
      // One slot per track plus one extra; with trackCount 6 the array has 7 slots, index 6 being
      // the extra track.
      players = new Player[engine.trackCount + 1];      
    }
    
    if (players[index] != null) {
      return;
    }
    
    String url = "/" + index + ".mid"; // template
    
    // Index equal to trackCount is the extra slot; indices below it map to "/0.mid", "/1.mid" and
    // so on.
    if (index == engine.trackCount) {      
      url = "/mm.mid"; // the extra last track has its own file
    }    
    
    loadPlayer(url, index);
  }
  
  ////////////////////////////////////////////////////////////
  // Start player thread (set to minimum priority)
  ////////////////////////////////////////////////////////////
  public static void startThread() {        
    if (players == null) {
      ensureAllPlayers();
    }
    
    if (threaded) {
      active = true;
      
      // An existing thread is reused; instance must have been set by create() beforehand.
      if (thread == null) {      
        thread = new Thread(instance);
        thread.start();     
      }
      
      // Applied on every call, so an already running thread is also kept at minimum priority.
      if (thread.getPriority() != Thread.MIN_PRIORITY) {
        thread.setPriority(Thread.MIN_PRIORITY);
      }            
    }
  }
  
  ////////////////////////////////////////////////////////////
  // Ensures that all players are loaded
  ////////////////////////////////////////////////////////////
  public static void ensureAllPlayers() {
    if (players == null) {
      players = new Player[engine.trackCount + 1]; // +1 for the extra track     
    }    
    for (int i = 0; i < players.length; i++) {
      if (players[i] == null) {
        ensurePlayer(i);
      }
    }
  }
  
  ////////////////////////////////////////////////////////////
  // Player thread execution method
  ////////////////////////////////////////////////////////////
  public void run() {    
    running = true;
    
    if (players == null) {
      ensureAllPlayers();
    }
    
    int lastTrack = -1;
    
    while (active) {                
      // A requested track is queued behind the current one: it is taken only after some track has
      // played and the current track has stopped.
      if (requestedTrack >= 0 && lastTrack >= 0 && lastTrack != requestedTrack) {
        if (!isPlaying()) {
          // Passing false only prepares the track and makes it current, without starting it.
          startTrack(requestedTrack, false);
          lastTrack = requestedTrack;
          currentTrack = lastTrack;
        }
      }
      
      if (keepLoaded) {
        if (fadingOut) {
          // Runs only when no track is requested, so the finished track's resources are freed
          // once.
          if (requestedTrack < 0 && lastTrack >= 0) { 
            if (!isPlaying()) {
              deallocatePlayer(lastTrack);
              lastTrack = -1;
            }
          }
        }
      }
      
      // Together with the sleep below, one loop pass takes about 20 ms plus work time.
      try { Thread.sleep(3); } catch (Exception ex) {}
      
      // pendingTrack starts at 0, not -1, so the first pass plays track 0 unless a request or
      // release() has replaced it.
      if (pendingTrack >= 0) {
        playTrack(pendingTrack);
        lastTrack = pendingTrack;
        pendingTrack = -1;
      }
      
      try { Thread.sleep(17); } catch (Exception ex) {} 
    }
    
    running = false;
  }
      
  ////////////////////////////////////////////////////////////
  // Request track to be played (will only result in direct 
  // playback if unthreaded)
  ////////////////////////////////////////////////////////////
  public final static void requestTrack(int n) {
    if (players == null) {
      startThread();
    }
    
    if (threaded) {
      // Handed to the player thread, which plays it on its next loop pass.
      pendingTrack = n;
    } else {
      playTrack(n);      
    }
  }

  ////////////////////////////////////////////////////////////
  // Play track with given index, ensuring all the players are 
  // ready and started the thread
  ////////////////////////////////////////////////////////////
  public final static void playTrack(int n) {
    if (players == null) {
      startThread();
    }
    
    startTrack(n, true);
  }

  ///////////////////////////////////////////////////////////////////
  // Close a player with given index (catch exceptions for players 
  // that have already been closed)
  ///////////////////////////////////////////////////////////////////
  public final static void closePlayer(int n) {
    try {
      if (players[n].getState() == Player.STARTED) {
        players[n].stop();
      }
      players[n].close();
    } catch (Exception ex) {
    }
    
    // The slot is cleared even if stop or close threw.
    players[n] = null;
  }
  
  ///////////////////////////////////////////////////////////////////
  // Release all players and stop the player thread
  ///////////////////////////////////////////////////////////////////
  public static void release() {    
    pendingTrack = -1;
    requestedTrack = -1;
    
    if (threaded) {
      active = false;
      
      // The 33 ms wait is longer than the loop's 20 ms of sleeps, giving the thread a pass to see
      // active false before players are closed.
      try { Thread.sleep(33); } catch (Exception ex) {}
    
      // Dropping the reference makes the next startThread() create a new thread.
      thread = null;    
    }
    
    if (players != null) {
      try {
        for (int i = 0; i < players.length; i++) {        
          closePlayer(i);
        }
      } catch (Exception ex) { }
    }
    
    // With players null, the next request reloads every player and restarts the thread.
    players = null;
  }
  
 
  ///////////////////////////////////////////////////////////////////
  // Deallocate player based on given index (if player valid)
  ///////////////////////////////////////////////////////////////////
  public final static void deallocatePlayer(int n) {
    try {
      if (players[n] != null) {
        // Only a prefetched player is deallocated; a started one has to be stopped first.
        if (players[n].getState() == Player.PREFETCHED) {
          players[n].deallocate();
        }
      }
    } catch (Exception ex) { }
  }
  
  ///////////////////////////////////////////////////////////////////
  // Stops player that has current track (if valid)
  ///////////////////////////////////////////////////////////////////
  public final static void stopCurrent() {
    if (currentTrack >= 0) {
      stopPlayer(currentTrack);
    }
  }
  
  ///////////////////////////////////////////////////////////////////
  // Prepare track with given index for playback
  ///////////////////////////////////////////////////////////////////
  public final static void prepareTrack(int n) {
    try {
      if (players[n] == null) {
        ensurePlayer(n);
      }
      
      if (players[n] != null) {
        if (players[n].getState() == Player.CLOSED) {
          ensurePlayer(n);
        }
        
        if (players[n].getState() == Player.UNREALIZED) {
          players[n].realize();
        }
        
        if (players[n].getState() == Player.REALIZED) {
          players[n].prefetch();
        }
      }
    } catch (Exception ex) { }
  }

  ///////////////////////////////////////////////////////////////////
  //
  // Start playing track with given index 
  //
  //  - Stops the current track and prepares the new one.
  //  - With keepLoaded on, the previous track is deallocated when
  //    switching to a different track.
  //
  ///////////////////////////////////////////////////////////////////
  public final static void startTrack(int n, boolean play) { 
    if (allowRestart && isPlaying() && n == currentTrack) { return; }
    
    stopCurrent();
    
    if (keepLoaded) {
      if (n != currentTrack) {
        // currentTrack may still be -1 here; the resulting index error is caught inside
        // deallocatePlayer.
        deallocatePlayer(currentTrack);
      }
    }
    
    prepareTrack(n);

    try {
      if (play) players[n].start();        
      // Skipped when start throws or the slot is null, so currentTrack keeps its previous value.
      currentTrack = n;
    } catch (Exception e) {
    }
  }
  
  ///////////////////////////////////////////////////////////////////
  // Create a MusicPlayer instance to handle sound playback
  ///////////////////////////////////////////////////////////////////
  public final static void create(GameCanvas engine) {
    instance = new MusicPlayer(engine);    
    
    if (fixedTrackCount) {
      engine.trackCount = 6;
    }
  }

  ///////////////////////////////////////////////////////////////////
  // Check if current track is still playing, handling exceptions
  ///////////////////////////////////////////////////////////////////
  public final static boolean isPlaying() {
    try {              
      // The checks are ordered so the index and null tests guard the state query.
      return currentTrack >= 0 && players[currentTrack] != null && players[currentTrack].getState() == Player.STARTED;      
    } catch (Exception ex) {
    
    }    
    return false;
  }
  
  ///////////////////////////////////////////////////////////////////
  // Stop a player with given index
  ///////////////////////////////////////////////////////////////////
  public static void stopPlayer(int index) {
    if (index < 0) {
      return;
    }
    
    if (players[index] != null) {
      try {
        if (players[index].getState() == Player.STARTED) {
          players[index].stop();
        }      
      } catch (Exception ex2) { }
    }
  }
  
  ///////////////////////////////////////////////////////////////////
  // Stop all players
  ///////////////////////////////////////////////////////////////////
  public static void stopAll() {
    if (players != null) {
      try {
        for (int i = 0; i < players.length; i++) {
          stopPlayer(i);
        }
      } catch (Exception ex) { }
    }
  }
  
  ///////////////////////////////////////////////////////////////////
  // vibrate for the given duration, skipped while a previous
  // vibration is still running
  ///////////////////////////////////////////////////////////////////
  static long vibrateUntil = 0l;
  public static void vibrate(int id, int duration) {
    long now = System.currentTimeMillis();
    // A call made before the previous vibration and its 7 ms gap have passed is ignored.
    if (now < vibrateUntil) { return; }
    
    try {
      Display.getDisplay(GameMidlet.midlet).vibrate(duration);
    } catch (Exception e) {
    } 
    // Set even if vibrate threw; for example, now 1000 and duration 110 block calls until 1117.
    vibrateUntil = now + duration + 7L;
  }

  ///////////////////////////////////////////////////////////////////
  // Fire the vibrator (user notification!)
  ///////////////////////////////////////////////////////////////////
  public static void vibrateAlert() {
    vibrate(35, 110);
  }  
  
}
