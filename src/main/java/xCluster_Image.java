import ij.gui.GenericDialog;

/**
 * Owner of the listener XClusterImageWindowListener: the state it reaches. The plug-in itself is not in
 * the tree.
 */
class xCluster_Image {

  /**
   * Starts as the empty string and is shared by all instances.
   */
  static String clustFile = "";

  GenericDialog gd;
}
