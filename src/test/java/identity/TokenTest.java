/*
 * Round-trips an access token through encode and decode and checks that null, empty and altered
 * strings are refused as UnauthorizedException.
 */
package identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import exceptions.UnauthorizedException;

import org.junit.Test;

public class TokenTest {

    @Test
    public void encodedTokenDecodesToAnEqualToken() {
        // Arguments in order: account id, device type, client version, OS, OS version, display.
        Token token = Token.createAccessToken("account-1", "phone", "2.1", "android", "13", "1080x1920");

        Token decoded = Token.decode(token.encode());

        // equals compares a decoded token with its separately built original.
        assertTrue(token.equals(decoded));
        assertEquals("account-1", decoded.getAccountId());
        assertEquals("phone", decoded.getDeviceType());
        assertEquals("2.1", decoded.getClientVersion());
        assertEquals("android", decoded.getOs());
        assertEquals("13", decoded.getOsVersion());
        assertEquals("1080x1920", decoded.getDisplay());
        // Decode keeps the expiry set at creation, and a fresh token is not expired yet.
        assertEquals(Token.ACCESS_TOKEN_EXPIRATION, decoded.getExpiresIn());
        assertFalse(decoded.isExpired());
    }

    @Test
    public void missingOrChangedTokensAreUnauthorized() {
        String encoded = Token.backGroundAccessToke().encode();
        int middle = encoded.length() / 2;
        // Swaps one middle character, '0' to '1' and anything else to '0', so the result always
        // differs in exactly one place.
        String changed = encoded.substring(0, middle) + (encoded.charAt(middle) == '0' ? '1' : '0') + encoded.substring(middle + 1);

        // All three inputs must give UnauthorizedException, not some other exception.
        assertThrows(UnauthorizedException.class, () -> Token.decode(null));
        assertThrows(UnauthorizedException.class, () -> Token.decode(""));
        assertThrows(UnauthorizedException.class, () -> Token.decode(changed));
    }
}
