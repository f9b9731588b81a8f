/*
 * Keeps ListNode objects in a doubly linked chain that hangs off a fixed sentinel head, with
 * insertion at either end, forward walking, and removal through the node's own unlink. Membership
 * is judged only by a node's links, so a node can sit in one list at a time and must be unlinked
 * before it is added again.
 */
package app.effects;

public class NodeList {

    /**
     * The sentinel never holds data: its next is the first element and that element's prev points
     * back to it, so unlink needs no special case for the first element.
     */
    private final ListNode head = new ListNode();
    private int cursor;

    public void reset() {
        cursor = 0;
    }

    public boolean isEmpty() {
        return (head.next == null);
    }

    public ListNode first() {
        return head.next;
    }

    public ListNode next(ListNode node) {
        if (node.next == null && node.prev == null) {
            throw new IllegalArgumentException("ListNode: getNext from item not in list");
        }
        return node.next;
    }

    public ListNode last() {
        ListNode item = first();
        if (item != null) {
            // Walks the whole chain, so last and addLast take time linear in the list length.
            for (; item.next != null; item = item.next) {}
        }
        return item;
    }

    public void remove(ListNode node) {
        node.unlink();
    }

    public void addFirst(ListNode node) {
        // A node with both links null is free, while a listed node always has prev set, so adding
        // a node twice is rejected.
        if (node.next == null && node.prev == null) {
            node.next = head.next;
            if (node.next != null) {
                node.next.prev = node;
            }
            node.prev = head;
            head.next = node;
        } else {
            throw new IllegalArgumentException("LinkedList: addFirst item already in list");
        }
    }

    public void addLast(ListNode node) {
        if (node.next == null && node.prev == null) {
            ListNode last = last();
            if (last != null) {
                last.next = node;
                node.prev = last;
                node.next = null;
            } else {
                // On an empty list, appending is the same as linking the node directly behind the
                // sentinel.
                addFirst(node);
            }
        } else {
            throw new IllegalArgumentException("LinkedList: addLast item already in list");
        }
    }
    
}
