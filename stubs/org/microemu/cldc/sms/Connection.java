package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the SMS centre behind the host's sms: protocol (it comes before the host's own
 * connection, which drops what it is sent). A text message sent to a phone number is accepted and
 * printed on the console as "SMS to <number>: <text>"; an address that is no phone number is
 * refused. Nothing is ever received.
 */
public class Connection implements MessageConnection, ClosedConnection {
   private String address;

   public javax.microedition.io.Connection open(String name) throws IOException {
      Connection connection = new Connection();
      connection.address = name;
      return connection;
   }

   public Message newMessage(String type) {
      return this.newMessage(type, this.address);
   }

   public Message newMessage(String type, String address) {
      if(!TEXT_MESSAGE.equals(type)) {
         throw new IllegalArgumentException("only text messages: " + type);
      }

      Text message = new Text();
      message.address = address;
      return message;
   }

   public int numberOfSegments(Message message) {
      String text = ((TextMessage)message).getPayloadText();
      // Counts every text at GSM 7-bit sizes, 160 characters in one segment and otherwise 153 each
      // (161 gives 2); WMA sizes also depend on the encoding.
      return text == null || text.length() <= 160 ? 1 : (text.length() + 152) / 153;
   }

   public Message receive() throws IOException {
      throw new IOException("the SMS centre stand-in receives no messages");
   }

   public void send(Message message) throws IOException {
      String number = message.getAddress() == null ? "" : message.getAddress();
      if(number.startsWith("sms://")) {
         number = number.substring(6);
      }

      int port = number.indexOf(':');
      if(port >= 0) {
         number = number.substring(0, port);
      }

      if(number.length() == 0 || !isPhoneNumber(number)) {
         throw new IOException("invalid number: " + number);
      }

      System.out.println("SMS to " + number + ": " + ((TextMessage)message).getPayloadText());
   }

   private static boolean isPhoneNumber(String number) {
      for(int i = 0; i < number.length(); ++i) {
         char c = number.charAt(i);
         if((c < '0' || c > '9') && !(c == '+' && i == 0)) {
            return false;
         }
      }

      return number.length() > (number.charAt(0) == '+' ? 1 : 0);
   }

   public void setMessageListener(MessageListener listener) throws IOException {
      throw new IOException("the SMS centre stand-in receives no messages");
   }

   public void close() throws IOException {
   }

   private static final class Text implements TextMessage {
      private String address;
      private String text;
      private final Date timestamp = new Date();

      public String getAddress() {
         return this.address;
      }

      public void setAddress(String address) {
         this.address = address;
      }

      public Date getTimestamp() {
         return this.timestamp;
      }

      public String getPayloadText() {
         return this.text;
      }

      public void setPayloadText(String text) {
         this.text = text;
      }
   }
}
