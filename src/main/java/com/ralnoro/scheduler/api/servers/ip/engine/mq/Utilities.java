package com.ralnoro.scheduler.api.servers.ip.engine.mq;

import java.util.ArrayList;
import java.util.List;

/**
 * Packs string arrays into one string and back: each element is its length, a colon and its
 * characters, or a tilde for null.
 */
public class Utilities {
    public static String createStringFromArray(String[] values) {
        StringBuilder result = new StringBuilder();

        for (String value : values) {
            if (value == null) {
                result.append('~');
            } else {
                result.append(value.length()).append(':').append(value);
            }
        }
        return result.toString();
    }

    /**
     * @return the array, or null when the string is not in this encoding
     */
    public static String[] getArrayFromEncodedString(String encoded) {
        List<String> values = new ArrayList<>();

        try {
            int pos = 0;
            while (pos < encoded.length()) {
                if (encoded.charAt(pos) == '~') {
                    values.add(null);
                    pos++;
                    continue;
                }
                int colon = encoded.indexOf(':', pos);
                int end = colon + 1 + Integer.parseInt(encoded.substring(pos, colon));
                values.add(encoded.substring(colon + 1, end));
                pos = end;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return values.toArray(new String[0]);
    }

    public static Long[] getLongArrayFromEncodedString(String encoded) {
        String[] values = getArrayFromEncodedString(encoded);
        Long[] result = new Long[values.length];

        for (int i = 0; i < values.length; i++) {
            result[i] = (values[i] == null) ? null : Long.valueOf(values[i]);
        }
        return result;
    }
}
