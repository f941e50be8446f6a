package xjava.artzy;

import java.util.BitSet;
import java.util.Vector;

/**
 * Surface detection in a 3D voxel mask after Artzy, Frieder and Herman: the boundary faces
 * between a set voxel and an unset (or outside) neighbour are collected, and faces joined across
 * an edge are gathered into one connected surface.
 */
public class xArtzy3D {

  /**
   * Unit steps indexed by face orientation 0..5: +x, -x, +y, -y, +z, -z. Orientation o and o^1
   * are opposite.
   */
  public final static int[][] neighVoxel={{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};

  /**
   * Returns one face list per connected surface of the set voxels. Each face is {x, y, z,
   * orientation}: the voxel (x,y,z) is set and its neighbour in direction neighVoxel[orientation]
   * is unset or outside the volume.
   */
  public static int[][][] artzy3D(int mx, int my, int mz, boolean[] mask){
    // Faces are numbered 6*voxel+orientation; a face marked visited joins exactly one surface.
    BitSet visited=new BitSet();
    Vector vec=new Vector();
    // The queue starts at 64 and doubles when full; at the end its first tail entries are the
    // surface's faces.
    int[] queue=new int[64];

    // The mask is indexed x+y*mx+z*mx*my and must hold mx*my*mz entries; an empty mask gives no
    // surfaces, a single voxel one surface of 6 faces.
    for(int b=0;b<mask.length;b++){
      if(!mask[b]) continue;
      for(int o=0;o<6;o++){
        // e.g. mx=my=4 and b=21 give the voxel (1,1,1).
        if(visited.get(6*b+o) || !isFace(mx,my,mz,mask,b%mx,(b/mx)%my,b/(mx*my),o)) continue;
        // breadth first over the faces joined to this one
        int head=0, tail=0;
        queue[tail++]=6*b+o;
        visited.set(6*b+o);
        while(head<tail){
          int f=queue[head++];
          int v=f/6, d=f%6;
          int x=v%mx, y=(v/mx)%my, z=v/(mx*my);
          for(int e=0;e<6;e++){
            // Directions d and d^1 are the face normal, so only the four edges of the face are
            // crossed.
            if(e==d || e==(d^1)) continue;
            // Each case lands on a face whose outward neighbour is unset, so next is always a
            // boundary face.
            int next;
            int[] ne=neighVoxel[e], nd=neighVoxel[d];
            // across the edge towards e: concave turn onto the voxel diagonally ahead, flat step
            // onto the voxel beside, or convex turn onto the face of the same voxel
            if(isSet(mx,my,mz,mask,x+ne[0]+nd[0],y+ne[1]+nd[1],z+ne[2]+nd[2]))
              next=6*(v+ne[0]+nd[0]+(ne[1]+nd[1])*mx+(ne[2]+nd[2])*mx*my)+(e^1);
            else if(isSet(mx,my,mz,mask,x+ne[0],y+ne[1],z+ne[2]))
              next=6*(v+ne[0]+ne[1]*mx+ne[2]*mx*my)+d;
            else
              next=6*v+e;
            if(!visited.get(next)){
              visited.set(next);
              if(tail==queue.length){
                int[] q=new int[2*queue.length];
                System.arraycopy(queue,0,q,0,tail);
                queue=q;
              }
              queue[tail++]=next;
            }
          }
        }
        // Faces are listed in the order they were reached.
        int[][] surf=new int[tail][];
        for(int i=0;i<tail;i++){
          int v=queue[i]/6;
          surf[i]=new int[]{v%mx,(v/mx)%my,v/(mx*my),queue[i]%6};
        }
        vec.add(surf);
      }
    }

    int pts[][][]=new int[vec.size()][][];
    for(int i=0;i<vec.size();i++) pts[i]=(int[][])vec.get(i);
    return pts;
  }

  private static boolean isSet(int mx, int my, int mz, boolean[] mask, int x, int y, int z){
    // Outside the volume counts as unset, so faces on the border of the volume are boundary faces.
    return 0<=x && x<mx && 0<=y && y<my && 0<=z && z<mz && mask[x+y*mx+z*mx*my];
  }

  private static boolean isFace(int mx, int my, int mz, boolean[] mask, int x, int y, int z, int o){
    return !isSet(mx,my,mz,mask,x+neighVoxel[o][0],y+neighVoxel[o][1],z+neighVoxel[o][2]);
  }
}
