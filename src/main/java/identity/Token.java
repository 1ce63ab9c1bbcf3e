package identity;

import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.runtime.RuntimeSchema;

import exceptions.UnauthorizedException;

import identity.codec.Base16Coder;
import identity.codec.Crypt;
import identity.codec.Hash;

import java.util.Arrays;

import org.joda.time.DateTime;

/**
 * Access token allows clients to call the APIs for a certain period of time
 * before needing to refresh through authentication. The access token
 * contains account id, expiration, creation date as well as client information from
 * which an access token was created.
 *
 */
public class Token {

    // To encrypt/decrypt and sign/verify access tokens a key is needed.
    private static Crypt crypt = new Crypt("CRYPT_SECRET_PLACEHOLDER", "CRYPT_SECRET_2_PLACEHOLDER");

    private final static int CURRENT_VERSION = 1;

    /**
     * Token lifetime is 15 * 60 = 900 seconds.
     */
    public final static int ACCESS_TOKEN_EXPIRATION = 15 * 60; // 15 minutes in seconds

    private String accountId;
    private DateTime creationTime;
    private DateTime expirationTime;
    private Device client = null;

    /**
     * Also used as the empty target that decoding fills. client stays null until set.
     */
    public Token() {}

    // Decodes data which is expected to be in binary form.
    private Token(byte[] tokenByteArray) {

        // Create a temp token and populate with bytes.
        Token tmpToken = new Token();
        Schema<Token> tokenSchema = RuntimeSchema.getSchema(Token.class);
        ProtostuffIOUtil.mergeFrom(tokenByteArray, tmpToken, tokenSchema);

        accountId = tmpToken.accountId;
        creationTime = tmpToken.creationTime;
        expirationTime = tmpToken.expirationTime;
        client = tmpToken.client;
    }

    private Token(String accountId) {
        this.accountId = accountId;

        // Setup times.
        creationTime = DateTime.now();
        // A token created at 12:00:00 expires at 12:15:00.
        expirationTime = creationTime.plusSeconds(ACCESS_TOKEN_EXPIRATION);
    }

    /**
     * Null device fields are stored as empty strings, so Device comparisons never meet null.
     */
    public static Token createAccessToken(String accountId, String deviceType, String clientVersion, String os, String osVersion, String display) {

        Token token = new Token(accountId);
        Device device = new Device(deviceType, clientVersion, os, osVersion, display);
        token.client = device;

        return token;
    }

    public static Token backGroundAccessToke()
    {
        return createAccessToken("BACKGROUND" , "BACKGROUND" , "BACKGROUND" , "BACKGROUND" , "BACKGROUND" , "BACKGROUND");
    }

    public String getAccountId() {
        return accountId;
    }

    public DateTime getCreationTime() {
        return creationTime;
    }

    public DateTime getExpirationTime() {
        return expirationTime;
    }

    /**
     * True only once expiration lies strictly in the past.
     */
    public boolean isExpired() {
        return expirationTime.isBefore(DateTime.now());
    }

    // Computes the difference between creation and expiration in seconds.
    public int getExpiresIn() {
        long diff = expirationTime.getMillis() - creationTime.getMillis();
        return (int)(diff / 1000);
    }

    /**
     * client is null for a token built with the no-arg constructor and not filled; these getters
     * then throw NullPointerException.
     */
    public String getDeviceType() { return client.deviceType; }
    public String getClientVersion() { return client.clientVersion; }
    public String getOs() { return client.os; }
    public String getOsVersion() { return client.osVersion; }
    public String getDisplay() { return client.display; }

    /** Tracks client information for session in which an access token was created. */
    public static class Device {

        private String deviceType;
        private String clientVersion;
        private String os;
        private String osVersion;
        private String display;

        public Device(String deviceType, String clientVersion, String os, String osVersion, String display) {
            if(deviceType == null) deviceType = "";
            if(clientVersion == null) clientVersion = "";
            if(os == null) os = "";
            if(osVersion == null) osVersion = "";
            if(display == null) display = "";
            this.deviceType = deviceType;
            this.clientVersion = clientVersion;
            this.os = os;
            this.osVersion = osVersion;
            this.display = display;
        }

        public boolean equals(Object o) {
            if(!(o instanceof Device)) return false;
            Device other = (Device) o;
            if(!clientVersion.equals(other.clientVersion)) return false;
            if(!deviceType.equals(other.deviceType)) return false;
            if(!os.equals(other.os)) return false;
            if(!osVersion.equals(other.osVersion)) return false;
            if(!display.equals(other.display)) return false;
            return true;
        }

        /**
         * Built from toString, which includes every field equals compares, so equal devices hash
         * alike.
         */
        public int hashCode() {
            return toString().hashCode();
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("clientVersion="); buffer.append(clientVersion);
            buffer.append("os="); buffer.append(os);
            buffer.append("osVersion="); buffer.append(osVersion);
            buffer.append("deviceType="); buffer.append(deviceType);
            buffer.append("display="); buffer.append(display);

            return buffer.toString();
        }
    }

    /**
     * toString covers accountId, both times and client, the same fields equals compares.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    public boolean equals(Object o) {
        if(!(o instanceof Token)) return false;
        Token other = (Token) o;
        if(!accountId.equals(other.accountId)) return false;
        if(!expirationTime.equals(other.expirationTime)) return false;
        if(!creationTime.equals(other.creationTime)) return false;
        // Two tokens without a client are equal in this respect; one with and one without are not.
        if(client != null && other.client != null) {
            if(!client.equals(other.client)) {
                return false;
            }
        } else if(client != null || other.client != null) {
            return false;
        }
        return true;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("accountId=");
        b.append(accountId);
        b.append(", expiration=");
        b.append(expirationTime);
        b.append(", creation=");
        b.append(creationTime);
        b.append(", client=");
        if(client != null)
            b.append(client.toString());
        else
            b.append("null");

        return b.toString();
    }

    /**
     * Attempts to decode a string to build an access token.
     *
     * @param encodeToken Obfuscated form of the representation of an access token.
     * @return Decoded Access Token. Throws UnauthorizedException if decoding fails.
     */
    public static Token decode(String encodeToken) {

        if (encodeToken == null || encodeToken.isEmpty()) {
            throw new UnauthorizedException("Empty or null Access Token", null);
        }

        // Try to create an access token.
        try {
            return new Token(verifyAndRemoveSignature(crypt.decrypt(symmetricScramble(Base16Coder.decodeBytes(encodeToken)))));
        }

        // Things we probably cant recover from.
        catch (Exception e) {
            throw new UnauthorizedException("Decode access token failed. ", e, null);
        }
    }

    // Quick XOR operation that is symmetric.
    private static byte[] symmetricScramble(byte[] value) {
        // Its own inverse: applying it twice restores the input. Mask bytes are (79 + 12i) & 0xff,
        // e.g. i=0 → 79, i=1 → 91, i=15 → 259 & 255 = 3. Works in place and returns the same
        // array.
        for (int i = 0; i < value.length; i++)
            value[i] ^= ((79 + i * 12) & 0xff);
        return value;
    }

    // SHA1 signature check: the first 8 bytes hold s[8]..s[15], the last 8 bytes
    // hold s[0]..s[7] in reverse order, the data lies in between.
    private static byte[] verifyAndRemoveSignature(byte[] encodedValueWithSignature) {


        byte[] signature = new byte[16];
        int length = encodedValueWithSignature.length;

        // Get signature.
        for (int i=0; i < 8; i++) {
            signature[i]      = encodedValueWithSignature[length - i - 1];
            signature[i+8]    = encodedValueWithSignature[i];
        }

        // Get token.
        byte[] encodedValueWithoutSignature = Arrays.copyOfRange(encodedValueWithSignature, 8, length - 8);

        // Compute signature.
        byte[] calculatedSignature = Hash.sha1.hash(encodedValueWithoutSignature);

        // Compare signature values.
        for (int i = 0; i < 16; i++) {
            if(signature[i] != calculatedSignature[i])
                throw new UnauthorizedException("Failed to deserialize token, attempted tampering.", null);
        }
        return encodedValueWithoutSignature;
    }

    /**
     * Encodes an access token. This is considered an obfuscated form of information
     * contained in this object.
     *
     * @return Encoded version of access token.
     */
    public String encode() {

        Schema<Token> tokenSchema = RuntimeSchema.getSchema(Token.class);
        // 512 bytes is only the first segment; larger tokens chain more. clear() in finally resets
        // it even when serialization throws.
        LinkedBuffer buffer = LinkedBuffer.allocate(512);
        try {
            byte[] serialized = ProtostuffIOUtil.toByteArray(this, tokenSchema, buffer);
            // Order is serialize, sign, encrypt, scramble, hex; decode must undo it in exact
            // reverse.
            return Base16Coder.encodeBytes(symmetricScramble(crypt.encrypt(signAndAddSignature(serialized))));
        } finally {
            buffer.clear();
        }
    }

    // Compute SHA1 s of the input; s[8]..s[15] are prefixed to the input and
    // s[0]..s[7] are appended in reverse order.
    private static byte[] signAndAddSignature(byte[] encodedValueWithoutSignature) {


        // n payload bytes become n + 16. For n = 40: s[8]..s[15] at 0..7, payload at 8..47,
        // s[7]..s[0] at 48..55.
        byte[] encodedValueWithSignature =  new byte[encodedValueWithoutSignature.length + 16];
        byte[] calculatedSignature = Hash.sha1.hash(encodedValueWithoutSignature);
        int length = encodedValueWithSignature.length;

        for (int i=0; i < 8; i++) {
            encodedValueWithSignature[length-i-1] = calculatedSignature[i];
            encodedValueWithSignature[i]          = calculatedSignature[i+8];
        }

        System.arraycopy(encodedValueWithoutSignature, 0, encodedValueWithSignature, 8, encodedValueWithoutSignature.length);
        return encodedValueWithSignature;
    }
}
