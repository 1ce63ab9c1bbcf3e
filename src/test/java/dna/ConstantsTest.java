/*
 * Checks that asString gives the exact names of the access token parameter and the account tag.
 */
package dna;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConstantsTest {

    @Test
    public void constantsGiveTheirNames() {
        assertEquals("accessToken", Constants.HTTP_PARAM_ACCESS_TOKEN.asString());
        assertEquals("social.dna.account", Constants.TAG_LINK_DNA_ACCOUNT.asString());
    }
}
