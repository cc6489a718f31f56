/*
 * Every call throws UnsupportedOperationException, whatever its arguments, so a caller that
 * reaches decode fails at once.
 */
package util;

/**
 * The project's codec for hidden config strings. It decodes nothing here: decode refuses, and
 * config is shipped plain (ConfigCipher.decrypt answers null, so decode is never reached).
 */
public class StringCodec {
    public static String decode(boolean flag, String text) {
        throw new UnsupportedOperationException("StringCodec decodes nothing; ship plain config");
    }
}
