package com.t4l.registrar;

/**
 * Checks registration codes for the registrars.
 * <p>
 * No registration code scheme is installed in this build, so no code can be
 * verified: checkCode() refuses every code, and no code counts as an upgrade
 * code or as an older product's code. A TrialPeriodRegistrar therefore keeps
 * counting its trial period.
 */
public class Code {

    /** The error returned for every code. */
    public static final String INVALID_CODE = "Missing or invalid code";

    private Code() {
    }

    /**
     * Checks a registration code for a product.
     *
     * @param name    the application name
     * @param version the application version
     * @param code    the registration code
     * @return null if the code registers that product, otherwise a description
     *         of the error; without a code scheme this is always an error
     */
    public static String checkCode(String name, int version, String code) {
        return INVALID_CODE;
    }

    /**
     * Returns true if the code is an upgrade code, one that also needs the
     * code of an earlier product. No code is recognised as one.
     */
    public static boolean isUpgradeCode(String code) {
        return false;
    }

    /**
     * Returns true if the code is a valid code of an older product, up to the
     * given version. No code is recognised as one.
     */
    public static boolean isOldCode(String code, int version) {
        return false;
    }

    /**
     * Returns the number a single code character stands for: a digit is its
     * value, a letter its place in the alphabet ("A" is 0, "B" is 1 ...),
     * without regard to case. Anything else gives -1.
     */
    public static int ordinal(String s) {
        if (s == null || s.length() == 0)
            return -1;
        char c = Character.toUpperCase(s.charAt(0));
        if (c >= '0' && c <= '9')
            return c - '0';
        if (c >= 'A' && c <= 'Z')
            return c - 'A';
        return -1;
    }
}
