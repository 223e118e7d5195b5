import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
    public static boolean sendSms(String destAddress, String message) {
        Connection conn = null;
        try {
            // Any failure in opening, building or sending the message returns false instead of
            // throwing.
            MessageConnection smsConn = (MessageConnection) Connector
                    .open("sms://" + destAddress);
            conn = smsConn;
            TextMessage sms = (TextMessage) smsConn.newMessage("text");
            sms.setPayloadText(message);
            smsConn.send(sms);
        } catch (Exception e) {
            return false;
        } finally {
            // Closes the connection after success or failure, ignoring errors from close.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ignored) {
                }
            }
        }
        return true;
    }
}
