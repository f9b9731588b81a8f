/*
 * Doubly linked node meant to be subclassed; it counts as listed when either link is set, and
 * unlink splices it out and clears both links.
 */
package app.effects;

public class ListNode {
    ListNode next = null;
    ListNode prev = null;

    protected ListNode() {}

    public void unlink() {
        if (next == null && prev == null) {
            throw new IllegalArgumentException("ListNode: remove item not in a list");
        }
        if (next != null) {
            next.prev = prev;
        }
        prev.next = next;
        prev = next = null;
    }

    public boolean hasNext() {
        return (next != null);
    }

    public boolean hasPrev() {
        return (prev != null);
    }
}
