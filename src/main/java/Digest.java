import java.security.MessageDigest;

/**
 * The MD5 digest of a byte array, as lower-case hex.
 */
public final class Digest {
    public static String compute(byte[] data) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(data);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // OR-ing 0x100 always gives three hex digits, so substring(1) keeps a leading zero:
            // 0x0A gives "10a", then "0a".
            sb.append(Integer.toHexString((hash[i] & 0xFF) | 0x100).substring(1));
        }
        return sb.toString();
    }
}
