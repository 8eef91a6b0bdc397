/*
 * Sends one SMS text message via the Java wireless messaging API, opening a connection to the
 * recipient and closing it afterwards.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender {
  static void send(String body, String to) {
    MessageConnection sc = null;
    try {
      sc = (MessageConnection)Connector.open("sms://" + to);
      TextMessage message = (TextMessage)sc.newMessage("text");
      message.setPayloadText(body);
      sc.send(message);
    } catch (Exception ex) {
      
    } finally {
      // sc stays null when open fails, so close runs only on an opened connection.
      if (sc != null) {
        try {
          sc.close();
        } catch (Exception ignored) {
        } finally {
          sc = null;
        }
      }
    }
  }
}
