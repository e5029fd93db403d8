/*
 * Groups two-character string codes: MESSAGE_1 to MESSAGE_7 run from "31" to "37", and
 * fragment_1_measured to fragment_7_measured run from "41" to "47".
 */
package eu.pelnerix.slcmlib.utils;

public class ApplicationConstants {

    public static final String MESSAGE_1 = "31";
    /**
     * Only MESSAGE_1 is public; this one and the other MESSAGE codes are visible only inside the
     * utils package.
     */
    static final String MESSAGE_2 = "32";
    static final String MESSAGE_3 = "33";
    static final String MESSAGE_4 = "34";
    static final String MESSAGE_5 = "35";
    static final String MESSAGE_6 = "36";
    static final String MESSAGE_7 = "37";

    public static final String fragment_1_measured = "41";
    public static final String fragment_2_measured = "42";
    public static final String fragment_3_measured = "43";
    public static final String fragment_4_measured = "44";
    public static final String fragment_5_measured = "45";
    public static final String fragment_6_measured = "46";
    public static final String fragment_7_measured = "47";

}
