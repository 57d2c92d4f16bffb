// Stand-in for the agent's hash helper.
package valvadex.util;

public class HashUtil {
    public static int hash(String s) {
        return s.hashCode();
    }
}
