package torvito.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MCryptTest {
    private static String roundTrip(String text) throws Exception {
        MCrypt mcrypt = new MCrypt();
        return new String(mcrypt.decrypt(MCrypt.bytesToHex(mcrypt.encrypt(text))));
    }

    @Test
    public void textComesBackAsItWent() throws Exception {
        assertEquals("1234", roundTrip("1234"));
        assertEquals("Zürich", roundTrip("Zürich"));
        assertEquals("a\u0000b", roundTrip("a\u0000b"));
    }
}
