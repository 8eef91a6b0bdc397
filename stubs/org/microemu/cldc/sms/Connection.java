// Stand-in for the phone network: MicroEmulator's Connector.open loads
// org.microemu.cldc.<scheme>.Connection, so "sms://<number>" comes here.
// Nothing is sent: send() prints the number and the text to standard output.
package org.microemu.cldc.sms;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
  String number;

  static class Text implements TextMessage {
    String payload;

    public void setPayloadText(String text) {
      payload = text;
    }
  }

  public javax.microedition.io.Connection open(String name) {
    Connection connection = new Connection();
    connection.number = name.substring(name.indexOf("://") + 3);
    return connection;
  }

  public TextMessage newMessage(String type) {
    return new Text();
  }

  public void send(TextMessage message) {
    System.out.println("SMS to " + number + ": " + ((Text) message).payload);
  }

  public void close() {
  }
}
