/*
 * Solves a serpent cube: a chain of straight segments (serpAnz) must fill a cubAnz³ block. Each
 * object is one search state, holding the end position and direction of the last placed segment, a
 * mask of occupied cells and a link to the state it grew from, so a solution is read back through
 * previous. runSegment grows all states breadth-first, one segment per round, through setSegment,
 * which tries the four turns perpendicular to the current direction. main parses options and
 * either enumerates whole families of chains through findSnakes and checkSnake or solves one
 * chain, then reports or shows the solutions in a 3D view. cubAnz and serpAnz are static and must
 * be set before the root state is built.
 */
package xjava.xDiverse.cubeSerpent;

import java.util.Calendar;

import javax.vecmath.Vector3f;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.topology.xConeStruc;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.view3d.xView3D;

public class xCubeSerpent {
  /**
   * Edge length of the cube in cells; the mask has cubAnz³ entries.
   */
  public static int   cubAnz = 3;
  /**
   * Cell count of each straight segment, including the corner cell it shares with the next one; 17
   * segments whose sum is 43 give 43 − 17 + 1 = 27 cells, exactly 3³.
   */
  public static int[] serpAnz = {3, 3, 3, 3, 2, 2, 2, 3, 3, 2, 2, 3, 2, 3, 2, 2, 3};
  /**
   * Indexed by [dirx+1][diry+1][dirz+1] of the current axis direction, it lists the four
   * perpendicular unit directions; for (1,0,0) this is ±y and ±z. Non-axis entries are empty, and
   * since a turn is always forced, two segments never continue in a straight line.
   */
  public static final int[][][][][] NEWPOS =
    {
      {
        {
          {},
          {},
          {}
        },
        {
          {},
          {{0, -1, 0}, {0, 0, 1}, {0, 1, 0}, {0, 0, -1}},
          {}
        },
        {
          {},
          {},
          {}
        }
      },
      {
        {
          {},
          {{-1, 0, 0}, {0, 0, -1}, {1, 0, 0}, {0, 0, 1}},
          {}
        },
        {
          {{-1, 0, 0}, {0, 1, 0}, {1, 0, 0}, {0, -1, 0}},
          {},
          {{1, 0, 0}, {0, 1, 0}, {-1, 0, 0}, {0, -1, 0}},
        },
        {
          {},
          {{1, 0, 0}, {0, 0, -1}, {-1, 0, 0}, {0, 0, 1}},
          {}
        }
      },
      {
        {
          {},
          {},
          {}
        },
        {
          {},
          {{0, 1, 0}, {0, 0, 1}, {0, -1, 0}, {0, 0, -1}},
          {}
        },
        {
          {},
          {},
          {}
        }
      }
    };
  /**
   * Counts states created in the current search: the root constructor resets it and every child
   * constructor increments it.
   */
  public static int solvTrials = 0;
  /**
   * Cell where the last placed segment ends, which is also where the next segment starts.
   */
  public  int        posx   = 0;
  public  int        posy   = 0;
  public  int        posz   = 0;
  /**
   * Direction of the last segment; the root constructor overrides these initial values with
   * (1,0,0).
   */
  public  int        dirx   = 1;
  public  int        diry   = 1;
  public  int        dirz   = 1;
  /**
   * Number of segments already placed, and so the index of the next one in serpAnz.
   */
  public  int        segpos = 0;
  /**
   * Occupied cells at index x + y·cubAnz + z·cubAnz²; each state owns its own copy.
   */
  public  boolean[]  msk = null;
  /**
   * Parent state; null only for the root.
   */
  public  xCubeSerpent previous = null;

  public static void main(String[] args)
   {

    // verbose?
    boolean verbose = false;

    // display solutions?
    String displSolut = "-2";
    int[] displSolut2 = null;

    // find all solutions?
    boolean findall = false;

    // The code reads oo[0] to oo[4] in the same order as the put calls, and a non-null entry means
    // the option was given.
    Object[] oo = xArgs.getArgs(args, "xjava.xDiverse.cubeSerpent.xCubeSerpent",
      "This program solves the serpent cube problem.",
      (new xArgs())
      .put("-v", 'b', "Verbose?  (Default: '" + verbose + "')")
      .put("-d  <solution ...>", 's',
        "Display 3d view of one or more solutions (no argument: all).  Uses Matlab notation, that is, ':' is allowed, i.e. '0:3' means 0,1,2,3 or '5:3:14,1:2:4,10' means 5,8,11,14,1,3,10 (comma separated numbers are allowed as well).  (Default: " + displSolut + ")")
      .put("-f", 'b', "Find all possible serpent cubes.  (Default: '" + findall + "')")
      .put("-n  <cubAnz>", 'i', "Number of cubes in all directions.  (Default: " + cubAnz + ")")
      .put("-s  <serpent>", 'i', "Predefine serpent which is to be solved.  (Default: original serpent)", 0));

    if (oo[0] != null)
     { verbose = !verbose;
     }

    if (oo[1] != null)
     { displSolut = (String)oo[1];
       // An empty -d argument gives an empty list, which later means all solutions; without -d the
       // list stays null and nothing is shown.
       if (displSolut.length() > 0)
        { displSolut2 = xInputArgs.parseNvariablesInt(displSolut);
        }
       else
        { displSolut2 = new int[0];
        }
     }

    if (oo[2] != null)
     { findall = !findall;
     }

    if (oo[3] != null)
     { cubAnz = ((Integer)oo[3]).intValue();
     }

    if (oo[4] != null)
     { serpAnz = (int[])oo[4];
     }

    // findall?
    if (findall)
     { findSnakes();
       System.exit(0);
     }

    // calculate serpent cube solution...
    xCubeSerpent[] cubeSerp = new xCubeSerpent().runSegment();

    // A complete solution must mark every cell; any unset index is decoded back to x, y, z for the
    // message.
    for (int loop1 = 0; loop1 < cubeSerp.length; loop1++)
     { xCubeSerpent cubSe = cubeSerp[loop1];
       for (int loop2 = 0; loop2 < cubSe.msk.length; loop2++)
        { if (!cubSe.msk[loop2])
           { System.out.println("unset error " + (loop2 % cubAnz) + ", " + ((loop2 / cubAnz) % cubAnz) + ", " + (loop2 / (cubAnz * cubAnz)));
           }
        }
     }


    // verbose?  output ALL solutions?
    if (verbose)
     { System.out.println(cubeSerp.length + " solutions");
       for (int loop1 = 0; loop1 < cubeSerp.length; loop1++)
        { System.out.println("Solution " + loop1 + ":");
          xCubeSerpent cubSe = cubeSerp[loop1];
          // The chain is walked from the last state back to the root, so positions print from the
          // end of the serpent to its start.
          while (cubSe.previous != null)
           { System.out.println("pos: " + cubSe.posx + ", " + cubSe.posy + ", " + cubSe.posz +
                        ", dir: " + cubSe.dirx + ", " + cubSe.diry + ", " + cubSe.dirz);
             cubSe = cubSe.previous;
           }
          System.out.println("pos: " + cubSe.posx + ", " + cubSe.posy + ", " + cubSe.posz +
                        ", dir: " + cubSe.dirx + ", " + cubSe.diry + ", " + cubSe.dirz);
          System.out.println();
          // Printed once per solution; the loop only runs when there is at least one solution, so
          // the division is never by zero.
          System.out.println("# trials: " + solvTrials);
          System.out.println("# trials / solution: " + (solvTrials / cubeSerp.length));
       }
     }


    // add and display 3d view?
    if (displSolut2 != null)
     { // xView3D setup...
       float gr = 0.1f;
       String transformFil = "xTransformSerpent.txt";
       for (int loop1 = 0; loop1 < cubeSerp.length; loop1++)
        { boolean do1 = false;
          if (displSolut2.length == 0)
           { do1 = true;
           }
          else
           { for (int loop = 0; !do1 && loop < displSolut2.length; loop++)
              { if (displSolut2[loop] == loop1)
                 { do1 = true;
                 }
              }
           }
          if (do1)
           { xConeStruc[] cosp = new xConeStruc[serpAnz.length + 1];
             int loop = 0;
             xCubeSerpent cubSe = cubeSerp[loop1];
             cosp[loop] = new xConeStruc(new Vector3f(cubSe.posx, cubSe.posy, cubSe.posz), gr, loop);
             while (cubSe.previous != null)
              { cubSe = cubSe.previous;
                loop++;
                // Nodes are numbered from the serpent's end, index 0, back to the root.
                cosp[loop] = new xConeStruc(new Vector3f(cubSe.posx, cubSe.posy, cubSe.posz), gr, loop);
                // Each earlier node gets the later one as successor, so the links run from start
                // to end.
                cosp[loop].addSucc(cosp[loop - 1]);
              }
             xView3D x3d = new xView3D();
             x3d.doWhat = 5;
             x3d .bullets = true;
             x3d.displayAxis = true;
             x3d.coneStrucs = cosp;
             x3d.readTransformFil = transformFil;
             x3d.vsize = new int[] {960, 960};
             x3d.mainFrame();
           }
        }
     }

  }


  /**
   * Root state: origin, dummy direction +x and an empty mask, so the first segment must run along
   * y or z.
   */
  public xCubeSerpent()
   { solvTrials = 0;
     this.posx = 0;
     this.posy = 0;
     this.posz = 0;
     this.dirx = 1;
     this.diry = 0;
     this.dirz = 0;
     this.segpos = 0;
     this.msk = new boolean[cubAnz * cubAnz * cubAnz];
     this.previous = null;
   }


  public xCubeSerpent(int posx, int posy, int posz, int dirx, int diry, int dirz, int segpos, boolean[] msk, xCubeSerpent previous)
   { ++solvTrials;
     this.posx = posx;
     this.posy = posy;
     this.posz = posz;
     this.dirx = dirx;
     this.diry = diry;
     this.dirz = dirz;
     this.segpos = segpos;
     this.msk = msk;
     this.previous = previous;
   }


  /**
   * Tries every chain made of segments of 2 and 3 cells whose lengths fill the cube, and prints
   * each chain that has at least one solution.
   */
  public static void findSnakes()
   { System.out.println("started at " + Calendar.getInstance().getTime());
     System.out.println();

     // lastAnz is the number of unit steps a chain needs, cubAnz³ − 1; anz is the current segment
     // count, starting with all segments of 2 cells.
     int anz = cubAnz * cubAnz * cubAnz;
     int lastAnz = anz -1;
     anz = lastAnz;
     int[] tail = new int[0];
     int versions = 0;
     int solutions = 0;
     int solvTria = 0;

     // tail lists, in increasing order, the indices of the 3-cell segments; each added one needs
     // one segment fewer, since anz + (lastAnz − anz) steps always equals lastAnz. For cubAnz 3
     // this runs up to 13 long segments.
     while (tail.length <= lastAnz / 2)
      { int[] variations = new int[anz];
        for (int loop = 0; loop < anz; loop++)
         { variations[loop] = 2;
         }
        for (int loop = 0; loop < lastAnz - anz; loop++)
         { variations[tail[loop]] = 3;
         }
        // checkSnake also overwrites the static serpAnz with this chain.
        int theseSolutions = checkSnake(variations);
        if (theseSolutions > 0)
         { xFormat.printf("No.%05d of %6d versions: %2d segments, %3d solutions, %6d trials, %5d trials / solution\r\n",
             (new xParam()).put(solutions).put(versions).put(variations.length).put(theseSolutions).put(solvTrials).put(solvTrials / theseSolutions));
           for (int loop = 0; loop < variations.length; loop++)
            { System.out.print(variations[loop] + " ");
            }
           System.out.println();
           System.out.println();
           solutions++;
         }
        // solvTrials was reset by the root constructor inside checkSnake, so this adds only this
        // chain's trials.
        solvTria += solvTrials;
        int loop = tail.length -1;
        // Advances tail to the next increasing combination of positions among anz: position loop
        // may reach at most anz − tail.length + loop. When every position is at its maximum, anz
        // drops by one and tail restarts as 0, 1, 2, … with one more entry.
        while (tail.length <= lastAnz / 2 && (loop < 0 || tail[loop] >= anz + loop - tail.length))
         { if (loop <= 0)
            { anz--;
              tail = new int[lastAnz - anz];
              loop = tail.length - 1;
              for (int loop2 = 0; loop2 < tail.length; loop2++)
               { tail[loop2] = loop2;
               }
              // The last entry is lowered here and raised again after the loop, so the final
              // increment leaves the freshly reset combination intact.
              tail[loop]--;
            }
           else
            { while (loop >= 0 && tail[loop] >= anz + loop - tail.length)
               { loop--;
               }
              if (loop >= 0)
               { tail[loop]++;
                 for (int loop2 = loop + 1; loop2 < tail.length; loop2++)
                  { tail[loop2] = tail[loop2 - 1] + 1;
                  }
                 loop = tail.length -1;
                 tail[loop]--;
               }
            }
         }
        // The common step: raising the last index gives the next combination; the first pass turns
        // the empty tail into [0].
        tail[loop]++;
        versions++;
      }

     System.out.println(versions + " versions, " + solvTria + " trials");

     System.out.println("completed at " + Calendar.getInstance().getTime());
   }


  public static int checkSnake(int[] variations)
   { serpAnz = variations;
     xCubeSerpent[] cubeSerp = new xCubeSerpent().runSegment();

    for (int loop1 = 0; loop1 < cubeSerp.length; loop1++)
     { xCubeSerpent cubSe = cubeSerp[loop1];
       for (int loop2 = 0; loop2 < cubSe.msk.length; loop2++)
        { if (!cubSe.msk[loop2])
           { System.out.println("unset error " + (loop2 % cubAnz) + ", " + ((loop2 / cubAnz) % cubAnz) + ", " + (loop2 / (cubAnz * cubAnz)));
           }
        }
     }
     
     // The count of complete solutions, possibly 0.
     return cubeSerp.length;
   }


  /**
   * Grows states one segment per round; a state with no placement drops out. All states in a round
   * have the same segpos, so the loop ends either with every state at serpAnz.length or with an
   * empty array.
   */
  public xCubeSerpent[] runSegment()
   { xCubeSerpent[] cubSe = setSegment();
     // no placement possible for the first segment
     if (cubSe == null)
      { cubSe = new xCubeSerpent[0];
      }
     int runSegment = 0;
     boolean allDone = false;
     while (!allDone && cubSe.length != 0)
      { int anz = 0;
        // Each state yields at most four children, one per perpendicular turn.
        xCubeSerpent[] cubSe2 = new xCubeSerpent[4 * cubSe.length];
        for (int loop = 0; loop < cubSe.length; loop++)
         { xCubeSerpent[] cubSe3 = cubSe[loop].setSegment();
           if (cubSe3 != null)
            { if (cubSe3[0].segpos == serpAnz.length)
               { allDone = true;
               }
              for (int loop2 = 0; loop2 < cubSe3.length; loop2++)
               { cubSe2[anz++] = cubSe3[loop2];
               }
            }
         }
        cubSe = new xCubeSerpent[anz];
        System.arraycopy(cubSe2, 0, cubSe, 0, anz);

        for (int loop = 0; loop < cubSe.length; loop++)
         { if (cubSe[loop].segpos > runSegment)
            { runSegment = cubSe[loop].segpos;
            }
         }
      }
     return cubSe;
   }


  /**
   * Tries the four turns from this state, places segment serpAnz[segpos] along each one that fits,
   * and returns the resulting children, or null if none fit.
   */
  public xCubeSerpent[] setSegment()
   { int anz = 0;
     xCubeSerpent[] xc = new xCubeSerpent[4];
     boolean[] msk = null;
     
    for (int loop = 0; loop < NEWPOS[this.dirx + 1][this.diry + 1][this.dirz + 1].length; loop++)
     { int dirx = NEWPOS[this.dirx + 1][this.diry + 1][this.dirz + 1][loop][0];
       int diry = NEWPOS[this.dirx + 1][this.diry + 1][this.dirz + 1][loop][1];
       int dirz = NEWPOS[this.dirx + 1][this.diry + 1][this.dirz + 1][loop][2];
       // The segment ends length − 1 cells further on; for length 3 from (0,0,0) along +y it ends
       // at (0,2,0).
       int posx = this.posx + dirx * (serpAnz[this.segpos] - 1);
       int posy = this.posy + diry * (serpAnz[this.segpos] - 1);
       int posz = this.posz + dirz * (serpAnz[this.segpos] - 1);
       // A straight segment with both ends inside the cube lies wholly inside it, so the mask
       // indices below stay in range.
       boolean inside = (0 <= posx && posx < cubAnz &&
                         0 <= posy && posy < cubAnz &&
                         0 <= posz && posz < cubAnz);
       if (inside)
        { inside = true;
          // Starts at step 1 because cell 0 is the end of the previous segment, already marked and
          // shared.
          for (int loop2 = 1; inside && loop2 < serpAnz[this.segpos]; loop2++)
           { int posx2 = this.posx + dirx * loop2;
             int posy2 = this.posy + diry * loop2;
             int posz2 = this.posz + dirz * loop2;
             if (this.msk[posx2 + posy2 * cubAnz + posz2 * cubAnz * cubAnz])
              { inside = false;
              }
           }
        }
       if (inside)
        { msk = this.msk.clone();
          for (int loop2 = 0; loop2 < serpAnz[this.segpos]; loop2++)
           { int posx2 = this.posx + dirx * loop2;
             int posy2 = this.posy + diry * loop2;
             int posz2 = this.posz + dirz * loop2;
             msk[posx2 + posy2 * cubAnz + posz2 * cubAnz * cubAnz] = true;
           }
          xc[anz++] = new xCubeSerpent(posx, posy, posz, dirx, diry, dirz, this.segpos + 1, msk, this);
        }
     }

     xCubeSerpent[] xc2 = null;
     // An empty result becomes null, and runSegment treats null as a dead end.
     if (anz > 0)
      { xc2 = new xCubeSerpent[anz];
        System.arraycopy(xc, 0, xc2, 0, anz);
      }


     return xc2;
   }


}
