/*
 * Stand-in for the obfuscated mode value handed to com.pujia.i (see README, "Stand-ins").
 */
package android.support.v4.app;

public final class a {
    public static final a b1 = new a();

    private a() {
    }
}
