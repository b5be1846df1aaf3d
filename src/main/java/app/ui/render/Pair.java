/*
 * A mutable two-field tuple with value equality. The renderer uses it for (sensor, other) fixture
 * pairs.
 */
package app.ui.render;

public class Pair<A, B> {
    public A first;
    public B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public boolean equals(Object o) {
        if(o instanceof Pair) {
            Pair p = (Pair)o;
            // Each field matches when both sides hold the same reference, including both null, or
            // both are non-null and equal.
            return (this.first == p.first || this.first != null && p.first != null && this.first.equals(p.first)) && (this.second == p.second || this.second != null && p.second != null && this.second.equals(p.second));
        } else {
            return false;
        }
    }

    public int hashCode() {
        int firstHash = this.first != null?this.first.hashCode():0;
        int secondHash = this.second != null?this.second.hashCode():0;
        // Order matters: hashes 3 and 5 give (3 + 5) * 5 + 3 = 43, while 5 and 3 give (5 + 3) * 3
        // + 5 = 29.
        return (firstHash + secondHash) * secondHash + firstHash;
    }

    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
