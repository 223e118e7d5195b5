/*
 * STAND-IN for tests: the device's "sms://" connection, ahead of the served jsr-120 one on the
 * test class path. Like that one it sends nothing, unless a test sets deliver: then it keeps the
 * last message sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    public static boolean deliver = false;
    public static String sentTo = null;
    public static String sentText = null;
    private String address;

    public javax.microedition.io.Connection open(String name) {
        address = name.substring("sms://".length());
        return this;
    }

    public Message newMessage(String type) {
        // Both forms ignore their arguments and always make a Text.
        return new Text();
    }

    public Message newMessage(String type, String to) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        // With deliver off, every send fails as on a device without network. Otherwise only the
        // last message's number and text are kept.
        if (!deliver) {
            throw new IOException("no network");
        }
        sentTo = address;
        // Only messages made by newMessage can be sent. Any other kind throws ClassCastException
        // here.
        sentText = ((Text) message).text;
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() {
        return null;
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getAddress() {
            // Address and timestamp are never stored, so they always read back as null.
            return null;
        }

        public Date getTimestamp() {
            return null;
        }

        public void setAddress(String address) {
        }
    }
}
