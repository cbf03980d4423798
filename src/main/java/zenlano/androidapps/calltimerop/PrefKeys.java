/*
 * Public static fields holding SharedPreferences key strings; they are not final, so a
 * reassignment would change the key for every reader.
 */
package zenlano.androidapps.calltimerop;

public class PrefKeys {

    public static String sendSmsKey = "sendSMS";
    public static String maintainWildCharKey = "maintainwildchar";

    public static String maintainSpecificContactKey = "maintainspecificcontact";

    public static String incomingBeforeKey = "incomingbefore";
    public static String specificIncomingKey = "specificincoming";

    public static String incomingCallKey = "incomingcall";

    public static String isRootedKey = "isrooted";
}
