/**
 * A circular singly linked list whose head is an empty sentinel pointing to itself; add inserts
 * right after the head, and del unlinks that node.
 */
class xStringList {
   public String anotherString;

   public xStringList next;

   public xStringList() {
      anotherString = new String();
      next = this;
   }

   public xStringList add(String s) {
      xStringList prev = new xStringList();
      prev.anotherString = s;

      prev.next = next;
      next = prev;

      return this;
   }

   public void del() {
      next = next.next;
   }
}
