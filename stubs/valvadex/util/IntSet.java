// Stand-in for the agent's set of ints.
package valvadex.util;

import java.util.HashSet;
import java.util.Set;

public class IntSet {
    private final Set<Integer> set = new HashSet<Integer>();

    public void put(int value) {
        set.add(value);
    }

    public boolean contains(int value) {
        return set.contains(value);
    }
}
