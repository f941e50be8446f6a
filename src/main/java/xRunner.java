/**
 * Starts itself on construction; the thread clears the owner's first list, then adds and prints
 * one indexed line per entry.
 */
class xRunner extends Thread {
  private final xSegment_ owner;

  xRunner(xSegment_ owner) {
    this.owner = owner;
    start();
  }
  public void run() {
    xSegment_.getLists(this.owner)[0].removeAll();
    for (int i=0; i<xSegment_.getEntries().length; i++) {
      String u = "i"+i+"    "+xSegment_.getEntries()[i];
      System.out.println(""+u);
      xSegment_.getLists(this.owner)[0].add(u);
    }
  }
}
