// Stand-in for the Wireless Messaging API (JSR 120), which MicroEmulator
// lacks: only the members that SmsSender calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
  /**
   * JSR 120 returns Message here, which needs a cast to TextMessage.
   */
  TextMessage newMessage(String type);

  void send(TextMessage message) throws IOException;
}
