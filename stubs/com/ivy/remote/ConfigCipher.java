// Stand-in for Ivy's ConfigCipher, which hides config text. It decodes nothing: decrypt answers
// null, so callers use the plain config as it is.
package com.ivy.remote;

public class ConfigCipher {
    public static String decrypt(String text) {
        return null;
    }
}
