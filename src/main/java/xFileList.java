import java.io.File;

/**
 * Circular singly linked list: a single node points to itself.
 */
class xFileList {
    public File anotherFile;
    public xFileList next;

    public xFileList() {
        this.anotherFile = null;
        this.next = this; // pointing to itself
    }

    public xFileList(File file) {
        this.anotherFile = file;
        this.next = this;
    }

    // add new entry next, return pointer to it
    public xFileList add(File file) {
        xFileList h = new xFileList(file);
        h.next = next;
        next = h;

        return h;
    }

    /**
     * Removes the node after this one; on a one-node list next stays this.
     */
    public void del() {
        next = next.next;
    }
}
