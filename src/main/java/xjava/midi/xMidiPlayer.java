/*
 * Plays the MIDI files found under a directory one after another, optionally shuffled, and takes
 * console commands while they play. main reads the options and builds the player, playAll collects
 * and orders the file list, and play loads one file and starts it. An end-of-track listener then
 * moves fileIndex on and plays the next file. A key thread reads stdin lines and may skip, search,
 * filter, pause or quit. Both threads share fileIndex, allowFiles and the sequencer in midiTon.
 */
package xjava.midi;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

import xjava.utilities.xInputArgs;
import xjava.utilities.xList;

public class xMidiPlayer
{
  /**
   * Shared with the listener and key thread, which reassign its sequencer field to the one play
   * returns.
   */
  private xMidiTon midiTon;
  /**
   * allFiles holds every found file in play order; allowFiles is the subset the '%' command
   * selects, or the same array when no filter is active.
   */
  private String[] allFiles, allowFiles;
  /**
   * Index into allowFiles, not allFiles; reaching allowFiles.length ends the program.
   */
  private int      fileIndex;
  
  /**
   * Replaced on every play call, so callers remove the old one from the sequencer before calling
   * play again.
   */
  private xMetaEventListener midiEventLis;
  /**
   * wish is the search text shared by the '!', '?', '+' and '-' commands; befehl is the '%' filter
   * text.
   */
  private String wish = "", befehl = "";
  /**
   * Tick position saved by 's' and restored by 'c'.
   */
  private long   ticki;
  /**
   * Created on the first play only, so one stdin reader runs however many files are played.
   */
  private xKeyThread kthr = null;


	public static void main(String[] args)
		/***************************
		* midi player  
		****************************/  
		throws Exception
  {
    if (args.length > 0 && args[0].equals("-u"))
    {
      System.out.println("parameters:");
      System.out.println("-d  <path midi directory>");
      System.out.println("-n  dont mix up midi files");
      System.exit(0);		
    }

    String path = ".";

    if (xInputArgs.getParam(args, "-d")!=null)
      path = xInputArgs.getParam(args, "-d");
      
    // Shuffling is on unless "-n" is given.
    boolean mixUp = xInputArgs.getParam(args, "-n") == null;
    
    // Checked after "-d", so a first argument that does not start with '-' overrides it as the
    // path.
    if (args.length > 0 && args[0].indexOf('-') != 0)
		  path = args[0];
    
		// The constructor starts playback; the non-daemon key thread keeps the JVM alive after
		// main returns.
		new xMidiPlayer(path, mixUp);
  }
  

	public xMidiPlayer (String path, boolean mixUp)
/****************************************************************************/
/** parameter         path of the midi directory, mix up the files or not    */
/** beschreibung      plays all midi files of the directory                  */
/****************************************************************************/
	{
  	try
  {
    midiTon = new xMidiTon();  

    // Any failure here, including an empty file list, is printed and ends the program.
    playAll(path, mixUp);
    
		} catch (Exception e) {System.out.println(e); System.exit(0);}  
	}


  public void playAll(String path, boolean mixUp) throws IOException, InvalidMidiDataException, MidiUnavailableException
  {
    fileIndex = 0;
    allFiles = xList.listFiles(path.replace('\\', '/'), new xMidiFilter());

    if (mixUp)
      allFiles = mixUpMidis(allFiles);
      
    // No copy is made: both fields point at the same array until '%' builds a subset.
    allowFiles = allFiles;

    System.out.println(allFiles.length + " midi files found");
    // With no files found, index 0 throws, which the constructor catches.
    play(allowFiles[0]);
  }


  private class xMidiFilter implements FileFilter
  {
    public boolean accept(File file)
    {
      String fName = file.getAbsolutePath();
      fName = fName.substring(fName.lastIndexOf("\\")+1);
      
      // Directories pass too; the extension test ignores case, so "A.MID" is accepted.
      return file.isDirectory() || fName.toLowerCase().endsWith(".mid");
    }
  }

  
  /**
   * Builds a permutation by drawing random indices and redrawing any already taken, so each input
   * appears exactly once; the seed is the current time in milliseconds. An empty array returns
   * empty.
   */
  public static String[] mixUpMidis(String[] midi)     
  {
    boolean[] took = new boolean[midi.length];
    String[] mix   = new String[midi.length];
    long   time    = (new Date()).getTime();
    Random random  = new Random(time);
    int index = 0;

    for (int i=0; i<midi.length; i++)
    {
      for (boolean found=false; !found; )
      {
        // Example with 5 files and a draw of 0.6: round(4 * 0.6) = round(2.4) = 2.
        index = (int)Math.round((midi.length-1) * random.nextDouble());
        if (!took[index])
        {
          found    = true;
          took[index] = true;
        }
      }
      mix[i] = midi[index];
    }
    return mix;
  }


  public Sequencer play(String midiFileName) 
    throws IOException, InvalidMidiDataException, MidiUnavailableException
  {
    // Echoes the file being played with forward slashes.
    System.out.println((new File(midiFileName)).getCanonicalPath().replace('\\', '/'));
    Sequence sequence = xMidiTon.readMidiSequence(midiFileName);
    
    midiTon.playSequence(sequence, (float)0.0);
    
    // Registered on each play so the end of this file triggers the next one.
    midiEventLis = new xMetaEventListener(this, midiTon);
    midiTon.sequencer.addMetaEventListener(midiEventLis);
    if (kthr == null)
    {
        kthr = new xKeyThread(this, this, midiTon);
        kthr.start();
    }    
    return midiTon.sequencer;
  }


  private class xMetaEventListener implements MetaEventListener
  {
    public xMidiPlayer plr;
    public xMidiTon mtn;
  
  	public xMetaEventListener (xMidiPlayer plr, xMidiTon mtn)
    {
      this.plr = plr;
      this.mtn = mtn;
    }
  
   	/**
   	 * Runs on the sequencer's event thread, in parallel with the key thread.
   	 */
   	public void meta(MetaMessage message) 
    /*********************************************************************************/
    /** parameter      meta message                                                   */
    /** beschreibung   midi file is finished, wait for the correct time and, then    */
    /*                 begin the next midi file                                      */
    /*********************************************************************************/
	  {
    	// Type 47 alone is not enough; the sequencer must also have stopped.
    	if
    	(
     	  message.getType() == 47 &&  // this is the meta event for "End of Track"
     	  !mtn.sequencer.isRunning()
     	)
     	{
        mtn.sequencer.removeMetaEventListener(plr.midiEventLis);
        // Example: 10 files at index 9 gives 10, which ends the program below.
        plr.fileIndex++;

        if (plr.fileIndex >= plr.allowFiles.length)
        {
          System.out.println("plr.fileIndex >= plr.allowFiles.length");
          System.exit(0);
        }
        try
        {
          // Short pause before the next file starts.
          Thread.sleep(500);    // miliseconds to sleep

          mtn.sequencer = plr.play(plr.allowFiles[plr.fileIndex]);
        }         
        catch(Exception ex)
        {
          System.out.println(ex);
          // Calling meta again advances fileIndex once more, so a file that fails to load is
          // skipped; return keeps the listener from being added a second time.
          meta(message);
          return;
        }
    		mtn.sequencer.addMetaEventListener(plr.midiEventLis);
	  	}
    }
  }
  
  
  /**
   * Reads console lines and turns the first byte into a command on the shared player state.
   */
  private static class xKeyThread extends Thread
  {
    public xMidiPlayer plr;
    public xMidiTon    mtn;
    
    public xKeyThread(xMidiPlayer plr, xMidiPlayer singlepl, xMidiTon mtn) 
    {
      this.plr = plr;
      this.mtn = mtn;
    }
    
    public void run() 
    { 
      byte[] inp = new byte[128];
      inp[0] = 0;
      int i;
      boolean ok;
      
      for ( ; ; )
      {
        // clear the buffer so that no rest of a former input line remains
        Arrays.fill(inp, (byte)0);
        try{System.in.read(inp);} catch (IOException io){}
        
        // Any other first byte is ignored.
        if (inp[0] == 13 || inp[0] == 'n' || inp[0] == 'r' || inp[0] == 'p' || inp[0] == '!' || inp[0] == '?' ||
            inp[0] == '+' || inp[0] == '-' || inp[0] == '%' || inp[0] == '*' || inp[0] == 'q' || inp[0] == 's' || inp[0] == 'c')
        {
          ok = true;
          switch (inp[0])
          {
            // Carriage return, as Enter sends on consoles that end lines with CR LF, acts like
            // 'n'.
            case   13: plr.fileIndex++;
                break;
            case  'n': plr.fileIndex++;
                break;
            // Leaves ok true with the same index, so the current file restarts.
            case  'r': break;
            case  'p': if (plr.fileIndex > 0) plr.fileIndex--;
                break;
            // trim drops the line ending and the zero bytes after the text; "!Bach" gives "bach".
            case  '!': plr.wish = (new String(inp)).substring(1).trim().toLowerCase();
                       for (i=plr.fileIndex; i<plr.fileIndex-1 && i<plr.allowFiles.length; i++);
                       // Searches backward from the current index for the nearest file whose name
                       // contains wish.
                       for (; i>=0 && plr.allowFiles[i].toLowerCase().indexOf(plr.wish)<0; i--);
                       // Not found, or the match is the file already playing: nothing changes.
                       if (i<0 || plr.allowFiles[i].toLowerCase().indexOf(plr.wish)<0 || plr.fileIndex == i) 
                         ok = false;
                       else  
                         plr.fileIndex=i;
                break;
            case  '?': plr.wish = (new String(inp)).substring(1).trim().toLowerCase();
                       // First match from the start of the list.
                       for (i=0; i<plr.allowFiles.length && plr.allowFiles[i].toLowerCase().indexOf(plr.wish)<0; i++);
                       if (i>=plr.allowFiles.length || plr.allowFiles[i].toLowerCase().indexOf(plr.wish)<0 || plr.fileIndex == i) 
                         ok = false;
                       else 
                         plr.fileIndex=i;
                break;
            // Reuses the wish left by '!' or '?' to step to the next match; '-' steps to the
            // previous one.
            case  '+': for (i=plr.fileIndex+1; i<plr.allowFiles.length && plr.allowFiles[i].toLowerCase().indexOf(plr.wish)<0; i++);
                       if (i>=plr.allowFiles.length || plr.allowFiles[i].toLowerCase().indexOf(plr.wish)<0 || plr.fileIndex == i) 
                         ok = false;
                       else 
                         plr.fileIndex=i;
                break;
            case  '-': for (i=plr.fileIndex-1; i>=0 && plr.allowFiles[i].toLowerCase().indexOf(plr.wish)<0; i--);
                       if (i<0 || plr.allowFiles[i].toLowerCase().indexOf(plr.wish)<0 || plr.fileIndex == i) 
                         ok = false;
                       else 
                         plr.fileIndex=i;
                break;
            // Matching uses lower case and forward slashes, so directory parts of the path also
            // match.
            case  '%': plr.befehl = (new String(inp)).substring(1).trim().toLowerCase();
                       int matches=0;

                       // Counts first so the subset array gets the exact size; e.g. 3 of 40 paths
                       // contain "jazz" gives a 3-element list.
                       for (i=0; i<plr.allFiles.length; i++)
                         if (plr.allFiles[i].replace('\\', '/').toLowerCase().indexOf(plr.befehl)>=0)
                         matches++;
                       System.out.println(matches + " matches of " + plr.allFiles.length);
                       plr.allowFiles = new String[matches]; int i2=0;
                       for (i=0; i<plr.allFiles.length; i++)
                         if (plr.allFiles[i].replace('\\', '/').toLowerCase().indexOf(plr.befehl)>=0)
                           plr.allowFiles[i2++]=plr.allFiles[i];
                       if (matches>0)
                         plr.fileIndex = 0;
                       else
                       {
                         ok = false;
                         // With no match, the full list is restored and playback continues.
                         plr.allowFiles = plr.allFiles;
                       }
                break;
            // fileIndex is kept, so it now indexes allFiles and may name a different file.
            case  '*': plr.allowFiles = plr.allFiles;
                break;
            // Pauses by remembering the tick; ok is false so no file is restarted.
            case  's': plr.ticki = mtn.sequencer.getTickPosition();
                       if (mtn.sequencer.isRunning()) mtn.sequencer.stop();
                       ok = false;
                break;
            // Resumes from the saved tick.
            case  'c': mtn.sequencer.start();
                       mtn.sequencer.setTickPosition(plr.ticki);
                       ok = false;
                break;
            case  'q': System.exit(0);
                break;
          }//switch
        
          // Stops the current file and plays allowFiles[fileIndex]; removing the listener first
          // keeps the stop from being taken as an end of track.
          if (ok)
          {  
            mtn.sequencer.removeMetaEventListener(plr.midiEventLis);
          
            if (mtn.sequencer.isRunning())
            {
              mtn.sequencer.stop();
            }
            if (plr.fileIndex >= plr.allowFiles.length)
            {
              System.out.println("plr.fileIndex >= plr.allowFiles.length");
              System.exit(0);
            }
            try
            {
              mtn.sequencer = plr.play(plr.allowFiles[plr.fileIndex]);
            }         
            catch(Exception e)
            {
            }
          }
        }//if
      }
    }  
  }
	
	
  /**
   * Any key press prints the event and ends the program.
   */
  private static class MyKeyListener extends KeyAdapter
  {
    public xMidiPlayer owner;
      
    private MyKeyListener(xMidiPlayer panel)
    {
      owner = panel;
    }
      
    public void keyPressed(KeyEvent ke)
    {
      System.out.println(ke);
      System.exit(0);
    }
  }  

}
