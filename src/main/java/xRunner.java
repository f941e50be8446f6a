class xRunner extends Thread {
  /**
   * Owner whose list is refilled; the thread starts itself from the constructor.
   */
  private final xSegment_ this$0;

  xRunner(xSegment_ this$0) {
    this.this$0 = this$0;
    start();
  }
  public void run() {
    // Clears the first list, then adds each entry prefixed with its index, echoing it to the
    // console.
    xSegment_._access$000(this.this$0)[0].removeAll();
    for (int i=0; i<xSegment_._access$100().length; i++) {
      String u = "i"+i+"    "+xSegment_._access$100()[i];
      System.out.println(""+u);
      xSegment_._access$000(this.this$0)[0].add(u);
    }
  }
}
