// Stand-in for the Wireless Messaging API (JSR 120), which MicroEmulator
// lacks: only the members that SmsSender calls.
package javax.wireless.messaging;

/**
 * JSR 120's TextMessage extends Message, but this one does not.
 */
public interface TextMessage {
  void setPayloadText(String text);
}
