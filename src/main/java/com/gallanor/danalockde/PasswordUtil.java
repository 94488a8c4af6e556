/*
 * Rates a password on a five-step scale by estimating its entropy in bits.
 * calculatePasswordStrength asks entropy for a bit count. entropy multiplies the trimmed length by
 * log2 of an alphabet size that getSymbolCount picks from the password's character classes.
 * calculatePasswordStrength then maps the bits onto PasswordStrength by fixed thresholds. The only
 * state is the immutable compiled patterns, so the static methods can be called in any order.
 */
package com.gallanor.danalockde;

import java.util.regex.Pattern;

public class PasswordUtil {
    public enum PasswordStrength {
        VeryWeak,
        Weak,
        Reasonable,
        Good,
        Strong
    };

    private static final Pattern patternOnlyNumerals = Pattern.compile("^[\\d]+$");

    private static final Pattern patternOnlyLowerCaseHexadecimal = Pattern.compile("^[a-f0-9]+$");
    private static final Pattern patternOnlyUpperCaseHexadecimal = Pattern.compile("^[0-9A-F]+$");
    private static final Pattern patternOnlyMixedCaseHexadecimal = Pattern.compile("^[a-fA-F0-9]+$");

    private static final Pattern patternOnlyUpperCaseLatin = Pattern.compile("^[A-Z]+$");
    private static final Pattern patternOnlyLowerCaseLatin = Pattern.compile("^[a-z]+$");

    private static final Pattern patternOnlyUpperCaseLatinAndNumeric = Pattern.compile("^[A-Z0-9]+$");
    private static final Pattern patternOnlyLowerCaseLatinAndNumeric = Pattern.compile("^[a-z0-9]+$");

    private static final Pattern patternOnlyMixedCaseLatin = Pattern.compile("^[a-zA-Z]+$");
    private static final Pattern patternOnlyMixedCaseAlphaNumeric = Pattern.compile("^[a-zA-Z0-9]+$");

    /**
     * Used with find rather than matches, so a single character in range is enough, unlike the
     * anchored patterns above.
     */
    private static final Pattern patternContainsASCII = Pattern.compile("[\\x00-\\x7F]");
    private static final Pattern patternContainsLatin1SupplementCharacters = Pattern.compile("[\\u0080-\\u00FF]");

    /**
     * Worked example: "password" has 8 lowercase letters, giving 8 * log2(26) ≈ 37.6 bits, which
     * is Weak. A 14-character mixed-case alphanumeric string gives 14 * log2(62) ≈ 83.4 bits,
     * which is Strong.
     */
    public static PasswordStrength calculatePasswordStrength(String password) {
        double e = entropy(password);

        // Thresholds are checked from the highest down, so each branch needs only a lower bound;
        // NaN fails every comparison and falls through to VeryWeak.
        if (e >= 80) {
            return PasswordStrength.Strong;
        } else if (e >= 75) {
            return PasswordStrength.Good;
        } else if (e >= 64) {
            return PasswordStrength.Reasonable;
        } else if (e >= 33) {
            return PasswordStrength.Weak;
        } else {
            return PasswordStrength.VeryWeak;
        }
    }

    private static double entropy(String password) {
        if ((password == null) || (password.isEmpty())) {
            return 0;
        }

        // Only the length is trimmed, while the symbol count still sees surrounding whitespace, so
        // a password of only spaces gets 94 symbols but a length of 0 and therefore 0 bits.
        return password.trim().length() * log2(getSymbolCount(password));
    }

    private static double log2(double argument) {
        return Math.log(argument) / Math.log(2);
    }

    private static double getSymbolCount(String password) {
        double c = 0;  /* returned value */

        // Order matters because digits also match every hex and alphanumeric pattern, and a-f also
        // match the Latin patterns, so narrower sets are tested first: "cafe" scores 16, not 26.
        if (patternOnlyNumerals.matcher(password).matches()) {
            c = 9 + 1;
        } else if (patternOnlyLowerCaseHexadecimal.matcher(password).matches() ||
                patternOnlyUpperCaseHexadecimal.matcher(password).matches()) {
            c = 15 + 1;
        } else if (patternOnlyMixedCaseHexadecimal.matcher(password).matches()) {
            c = 15 + 6 + 1;
        } else if (patternOnlyLowerCaseLatin.matcher(password).matches() ||
                patternOnlyUpperCaseLatin.matcher(password).matches()) {
            c = 26;
        } else if (patternOnlyUpperCaseLatinAndNumeric.matcher(password).matches() ||
                patternOnlyLowerCaseLatinAndNumeric.matcher(password).matches()) {
            c = 9 + 26 + 1;
        } else if (patternOnlyMixedCaseLatin.matcher(password).matches()) {
            c = 26 * 2;
        } else if (patternOnlyMixedCaseAlphaNumeric.matcher(password).matches()) {
            c = 26 * 2 + 9 + 1;
        } else if (patternContainsASCII.matcher(password).find()) {
            c = 26 * 2 + 9 + 1 + 32;
        }

        // Added on top of whichever branch matched: "café" fails the lowercase pattern, the ASCII
        // fallback gives 94, and this adds 94 for 188.
        if (patternContainsLatin1SupplementCharacters.matcher(password).find()) {
            c = c + 94;
        }

        return c;
    }
}
