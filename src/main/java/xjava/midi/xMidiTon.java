package xjava.midi;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;
import javax.sound.midi.Transmitter;

/**
	File name: xMidiTon
*/
public class xMidiTon {

	public static final int GrandPiano    =  0;	public static final int BrightGrand   =  1;	public static final int ElectGrand    =  2;	public static final int HonkyTonk     =  3;	public static final int Rhodes        =  4;	public static final int ChorusPiano   =  5;	public static final int Harpsichord   =  6;	public static final int Clavinet      =  7;
	public static final int Celesta       =  8;	public static final int Glockenspiel  =  9;	public static final int MusicBox      = 10;	public static final int Vibraphone    = 11;	public static final int Marimba       = 12;	public static final int Xylophone     = 13;	public static final int TubularBells  = 14;	public static final int Dulcimer      = 15;
	public static final int HamndOrgan    = 16;	public static final int PercOrgan     = 17;	public static final int RockOrgan     = 18;	public static final int ChurchOrgan   = 19;	public static final int ReedOrgan     = 20;	public static final int Accordion     = 21;	public static final int Harmonica     = 22;	public static final int TangoAccord   = 23;
	public static final int AcNylonGuit   = 24;	public static final int AcSteelGuit   = 25;	public static final int ElecJazzGuit  = 26;	public static final int ElecCleanGuit = 27;	public static final int ElecMuteGuit  = 28;	public static final int OverdriveGuit = 29;	public static final int DistortedGuit = 30;	public static final int GuitHarmonic  = 31;
	public static final int AcouBass      = 32;	public static final int ElecBassFing  = 33;	public static final int ElecBassPick  = 34;	public static final int FretlessBass  = 35;	public static final int SlapBass1     = 36;	public static final int SlapBass2     = 37;	public static final int SynthBass1    = 38;	public static final int SynthBass2    = 39;
	public static final int Violin        = 40;	public static final int Viola         = 41;	public static final int Cello         = 42;	public static final int Contrabass    = 43;	public static final int TremStrings   = 44;	public static final int PizzStrings   = 45;	public static final int OrchHarp      = 46;	public static final int Timpani       = 47;
	public static final int StrEnsmbl1    = 48;	public static final int StrEnsmbl2    = 49;	public static final int SynthStr1     = 50;	public static final int SynthStr2     = 51;	public static final int ChoirAhhs     = 52;	public static final int VoiceOohs     = 53;	public static final int SynthVoice    = 54;	public static final int OrchHit       = 55;
	public static final int Trumpet       = 56;	public static final int Trombone      = 57;	public static final int Tuba          = 58;	public static final int MuteTrumpet   = 59;	public static final int FrenchHorn    = 60;	public static final int BrassSection  = 61;	public static final int SnthBrass1    = 62;	public static final int SnthBrass2    = 63;
	public static final int SopranoSax    = 64;	public static final int AltoSax       = 65;	public static final int TenorSax      = 66;	public static final int BaritoneSax   = 67;	public static final int Oboe          = 68;	public static final int EnglishHorn   = 69;	public static final int Bassoon       = 70;	public static final int Clarinet      = 71;
	public static final int Piccolo       = 72;	public static final int Flute         = 73;	public static final int Recorder      = 74;	public static final int PanFlute      = 75;	public static final int BottleBlow    = 76;	public static final int Shakuhachi    = 77;	public static final int Whistle       = 78;	public static final int Ocarina       = 79;
	public static final int SquareWave    = 80;	public static final int Sawtooth      = 81;	public static final int Caliope       = 82;	public static final int ChiffLead     = 83;	public static final int Charang       = 84;	public static final int SoloSynthVX   = 85;	public static final int BriteSaw      = 86;	public static final int BrassnLead    = 87;
	public static final int FantasiaPad   = 88;	public static final int WarmPad       = 89;	public static final int PolySnthPad   = 90;	public static final int SpaceVoxPac   = 91;	public static final int BowdGlasPac   = 92;	public static final int MetalPad      = 93;	public static final int HaloPad       = 94;	public static final int SweepPad      = 95;
	public static final int IceRain       = 96;	public static final int Soundtrack    = 97;	public static final int Crystal       = 98;	public static final int Athmosphere   = 99;	public static final int Brightness    =100;	public static final int Goblin        =101;	public static final int EchoDrops     =102;	public static final int StarTheme     =103;
	public static final int Sitar         =104;	public static final int Banjo         =105;	public static final int Shamisen      =106;	public static final int Koto          =107;	public static final int Kalimba       =108;	public static final int Bagpipe       =109;	public static final int Fiddle        =110;	public static final int Shanai        =111;
	public static final int TinkleBell    =112;	public static final int Agogo         =113;	public static final int SteelDrums    =114;	public static final int Woodblock     =115;	public static final int TaikoDrum     =116;	public static final int MelodicTom    =117;	public static final int SynthDrum     =118;	public static final int RevCymbal     =119;
	public static final int GuitFretNoise =120;	public static final int BreathNoise   =121;	public static final int SeaShore      =122;	public static final int BirdTweet     =123;	public static final int PhoneRing     =124;	public static final int Helicopter    =125;	public static final int Applause      =126;	public static final int GunShot       =127;

	public Sequencer sequencer;
	public Synthesizer synth;
	private Transmitter trans;
	private Receiver rcvr;



  public static void main(String[] args) throws Exception {
	try {
	  // The path is relative to the working directory, so the program must be started from the
	  // folder that holds "Develop".
	  Sequence seq = MidiSystem.getSequence(new File("Develop/tedeumpr.mid"));
	  System.out.println("getPatchList().length: " + seq.getPatchList().length);
	  System.out.println("getTracks().length: " + seq.getTracks().length);
	  System.out.println("getTickLength(): " + seq.getTickLength());
	  System.out.println("getMicrosecondLength(): " + seq.getMicrosecondLength());
	  System.out.println("getResolution(): " + seq.getResolution());

	  // This sequencer is opened but never connected to a synthesizer here; playback relies on
	  // whatever default routing getSequencer() sets up.
	  Sequencer sequencer = MidiSystem.getSequencer();
	  sequencer.open();
	  sequencer.setSequence(seq);
	  sequencer.start();

	  System.out.println("isRunning(): " + sequencer.isRunning());
	  System.out.println("getMicrosecondLength(): " + sequencer.getMicrosecondLength());

	} catch (MalformedURLException mue) {
	  System.out.println(mue);
	} catch (IOException ioe) {
	  System.out.println(ioe);
	} catch (MidiUnavailableException mue) {
	  System.out.println(mue);
	} catch (InvalidMidiDataException imde) {
	  System.out.println(imde);
	}
    return;
  } //main

  public xMidiTon() throws MidiUnavailableException {
	super();
	setSeqSynth();
  }

	/**
	@param midifile :	path of the midi file to play
	*/
  public xMidiTon(String midifile)
	throws MidiUnavailableException, InvalidMidiDataException, IOException {
	this();
	playSequence(xMidiTon.readMidiSequence(midifile), 0.0f);
  }

	/**
	@param seq :	generated midi sequence
	*/
  public xMidiTon(Sequence seq, float bpm)
	throws MidiUnavailableException, InvalidMidiDataException {
	this();
	playSequence(seq, bpm);
  }

	/**
	<br>... opens the default sequencer and synthesizer and connects them
	*/
  public void setSeqSynth() throws MidiUnavailableException {
	sequencer = MidiSystem.getSequencer();
	synth = MidiSystem.getSynthesizer();
	sequencer.open();
	synth.open();

	// The sequencer's output is routed to this synthesizer, so both must be open before they are
	// wired together.
	trans = sequencer.getTransmitter();
	rcvr = synth.getReceiver();
	trans.setReceiver(rcvr);
  }

	/**
	@param seq :	generated midi sequence
	*/
  public Sequencer playSequence(Sequence seq, float bpm)
	throws InvalidMidiDataException, MidiUnavailableException {
	sequencer.setSequence(seq);
	// Called with bpm 0.0f from the file constructor; a tempo of zero or less keeps the tempo
	// of the sequence.
	if ( bpm > 0 ) {
	  sequencer.setTempoInBPM(bpm);
	}//if
	sequencer.start();
	return sequencer;
  }


  protected void finalize() { // Destructs objects ...
    // Stops and closes only what is still running or open, so calling this twice or after the
    // listener has closed the devices does no harm.
    if ( sequencer != null  &&  (sequencer.isRunning()) ) {
	  sequencer.stop();
	}
	if ( sequencer != null  &&  (sequencer.isOpen()) ) {
	  sequencer.close();
	}
	if ( synth != null  &&  (synth.isOpen()) ) {
	  synth.close();
	}
	return;
  } // finalize()

	/**
	<br>... read MIDI
	@param	midifile :	path of the midi file
	*/
  public static Sequence readMidiSequence(String midifile)
		throws IOException, InvalidMidiDataException {
	return MidiSystem.getSequence(new File(midifile));
  }//readMidi()

	/**
	<br>... write MIDI
	@param	midifile :	path of the midi file
	*/
  public static int	writeMidiSequence(Sequence seq, String midifile)
		throws IOException{
	int			anz		=0;
	int[] anytype =	MidiSystem.getMidiFileTypes(seq);
	// If no file type can hold this sequence, nothing is written and 0 is returned.
	if (0 < anytype.length) {
	  // The first type offered by MidiSystem is used; the return value is the number of bytes
	  // written.
	  anz = MidiSystem.write(seq, anytype[0], new File(midifile) );
	}
  return anz;
  }//writeMidi()

/***********************************************************************************************
 *         makeMidiSequence: A general MIDIfier.                                               *
 *                                                                                             *
 * trackNotes         Notes of each track, separated by spaces                                 *
 *                                                                                             *
 * instrument         Instrument number of each track, e.g.  Grand piano (0),                  *
 *                      Bagpipe (109), Harpsichord (6), Brass section (61), etc.               *
 *                                                                                             *
 * loudness           Values from 0 to 127 giving relative volume levels                       *
 *                      for the tracks.                                                        *
 *                                                                                             *
 * pitchDelta         Delta pitch expressed in semitones. Adding 12, e.g., gives an octave     *
 *                      higher.                                                                *
 *                                                                                             *
 * initialWait        Time in ticks to arrive initial time-synchronization for each track.     *
 *                                                                                             *
 * tempo              Ticks per unit of note duration                                          *
 *                                                                                             *
 * resolution         Quality, expressed in ticks/beat.                                        *
 *                                                                                             *
 * The track index is used as MIDI channel.                                                    *
 **********************************************************************************************/

  public static Sequence makeMidiSequence(String[] trackNotes,
										int[] instrument, int[] loudness, int pitchDelta,
										long[] initialWait, double tempo, int resolution)
		throws InvalidMidiDataException, MidiUnavailableException {

	Sequence aSeq = new Sequence(Sequence.PPQ, resolution);
	// instrument, loudness and initialWait must have at least as many entries as trackNotes, or
	// this loop throws ArrayIndexOutOfBoundsException.
	for (int k = 0; k < trackNotes.length; k++) {
	  // The track index is passed as channel, so more than 16 tracks make ShortMessage.setMessage
	  // throw; track 9 plays on channel 10, which is commonly used for percussion.
	  aSeq				= addTrack(aSeq, trackNotes[k], instrument[k], tempo,
									initialWait[k], k, loudness[k], pitchDelta);
	}//for

	return aSeq;
  }//makeMidiSequence

/*********************************************************************************************************************
*                                       addTrack: Add a track.                                                       *
*                                                                                                                    *
* aSeq          Existing sequence                                                                                    *
* trackNotes    Chords of the track to be added, separated by spaces                                                 *
* instrument    Number of the instrument                                                                             *
* tempo         Ticks per unit of note duration                                                                      *
* initialWait   Tics to delay beginning of track, offset of first tone in the track                                  *
* channel       MIDI channel of the instrument                                                                       *
* loudness      Volume or velocity. (Large numbers mean louder sound.)                                               *
* pitchDelta    Delta pitch expressed in semitones. Adding 12, e.g., gives an octave higher.                         *
*********************************************************************************************************************/

	public static Sequence addTrack(Sequence aSeq,
								  String trackNotes, int instrument, double tempo,
								  long initialWait, int channel, int loudness, int pitchDelta)
		throws InvalidMidiDataException				// Add a track to the supplied Sequence
	{
	  double[] lengths	={0, 0};
	  Track t			=aSeq.createTrack();  					  // Track to contain the notes
	  long timeNow		=initialWait; 							  // Start after the initial wait
	  // A string of length n has at most n tokens, so this array can never overflow.
	  String notesForMidi[] =new String[trackNotes.length()];	  // How many notes can we get?
	  int count=0;
	  // Each pass removes the first space-separated token; trim() also collapses runs of spaces,
	  // so empty tokens are skipped.
	  for (int loc = trackNotes.indexOf(' '); loc	>= 0; loc = trackNotes.indexOf(' ')) {
		String aNote =trackNotes.substring(0, loc).trim();		// Extract the note ...
		trackNotes		=trackNotes.substring(loc).trim();   	 // and strip it off
		if (aNote.length() > 0) {							 // Leading space?
		  notesForMidi[count++]	=aNote;				  // No, save the note
		}//if
	  }//for
	  // The last token has no space after it and is only picked up here; an empty or all-space
	  // input leaves count at 0 and the track holds just the program change.
	  if (trackNotes.length() > 0) {					  // Leftover trailing note
		notesForMidi[count++] =trackNotes;			// Save it
	  }//if
	  String[] musicalNotes =new String[count];			// Allocate array to hold the notes
	  for (int j	= 0; j	< musicalNotes.length; j++) {// Populate the array
		musicalNotes[j]		=notesForMidi[j];
	  }//for

	  // The program change shares the start tick with the first chord, so the sound is set before
	  // its notes play.
	  t.add(setInstrument(instrument, timeNow, channel)); // Instrument sound

	  for (int j = 0; j	 < musicalNotes.length; j++) {
		MidiEvent[] chord=generateMidiEvents(
				musicalNotes[j], tempo, timeNow, channel, loudness, pitchDelta, lengths);
		for (int i = 0; i < chord.length; i++) {
		  t.add(chord[i]);
		}//for
		// The next chord starts after the longest note of this one; with tempo 120 and a longest
		// duration of 2, time moves on by 240 ticks.
		timeNow += (tempo * lengths[1]); // Move time forward by the longest duration of the chord
	  }//for
	  return aSeq;
	}//end addTrack

/************************************************************************************************************************
*       setInstrument: Generate the MidiEvent to change the instrument sound.                                           *
*                                                                                                                        *
* instrument    Instrument number                                                                                        *
* timeNow       Time to apply change (tics)                                                                              *
* channel       MIDI channel                                                                                             *
*                                                                                                                        *
* Throws InvalidMidiDataException                                                                                        *
************************************************************************************************************************/

public static MidiEvent setInstrument(int instrument, long timeNow, int channel)
	throws InvalidMidiDataException		// Generate the MidiEvent to change the instrument sound
{
  ShortMessage soundWanted = new ShortMessage();   // Set up instrument sound ...
  // instrument must be 0..127 and channel 0..15, otherwise setMessage throws
  // InvalidMidiDataException.
  soundWanted.setMessage(ShortMessage.PROGRAM_CHANGE, channel, instrument, 0);
  return new MidiEvent(soundWanted, timeNow);    // Set instrument sound
}//end setInstrument


  public class xMetaEventListener implements javax.sound.midi.MetaEventListener {

public xMidiTon plr;

public xMetaEventListener(xMidiTon plr) {
  this.plr =plr;
}

public void meta(MetaMessage msg) {
  System.out.println("Midi event: "+msg.getType());
  // Meta type 47 marks the end of a track; the whole process then exits.
  if (msg.getType()==47) { // ... end of track will cause me to close.
	plr.sequencer.stop();
	plr.sequencer.close();
	plr.synth.close();
	// The short pause lets the closed devices settle before the virtual machine exits.
	try {Thread.sleep(500);} catch(Exception e) {}
	System.exit(0);
  } //if
} //meta()
} //class xMetaEventListener

	/**
	<br>... generates the note-on and note-off events of one chord
	*/
  public static MidiEvent[] generateMidiEvents(	// Generate the MidiEvents for a chord
										String note,
										double minDuration,
										long timeNow,
										int channel,
										int loudness,
										int pitchDelta,
										double lengths[])
		throws InvalidMidiDataException
	{						// (length will be relative to minDuration)
	  // Fifteen keys for fourteen letters; index i of "cdefgabCDEFGAB" picks the key, so lower
	  // case c is key 48 and upper case C is key 60, one octave apart.
	  final int noteBase[] ={ 48, 50, 52, 53, 55, 57, 59, 60, 62, 64, 65, 67, 69, 71, 72 }; // MIDI keys of c..b and C..B
	  // A chord has at most one note per character, so the string length is enough room for every
	  // event.
	  MidiEvent[] noteTurn = new MidiEvent[note.length()]; // Mem for MIDI events saying turn it on
	  MidiEvent[] noteOff  = new MidiEvent[note.length()]; // Mem for MIDI events saying turn it off
	  int   k = 0;
	  String sss;

	  // lengths is both input and output: after the call, [0] holds the shortest and [1] the
	  // longest duration of this chord; passing null skips this.
	  if ( lengths != null ) {  	// Initialize the minimum and maximum durations
		lengths[0] =  1.e38; 		// "No duration will be this long." (Given first chord decides.)
		lengths[1] =  0;
	  }//if

	  char ch = ' ';
	  while ( note.length() > 0 ) {   // Do every note

		String letter =  note.substring(0, 1);     // Grab the note letter
		sss =  note.substring(1);

		int sharpFlat;
		if ( sss.length() > 0 && sss.substring(0, 1).equals("#") ) {    // Check for sharp
		  sharpFlat =  1;
		  sss =  sss.substring(1);
		} else
		if ( sss.length() > 0 && sss.substring(0, 1).equals("&") ) {    // Check for flat
		  sharpFlat = -1;
		  sss =  sss.substring(1);
		} else {
		  sharpFlat =  0;
		}//if

		int octave =  0;    // Each "@" shifts an octave: down for lower case, up for upper case letters
		while ( sss.length() > 0 && sss.substring(0, 1).equals("@") ) {
		  // indexOf below 7 means a lower case letter; an unknown letter gives -1, which also
		  // counts as lower case here, but the later noteBase lookup with -1 throws.
		  if ( "cdefgabCDEFGAB".indexOf(letter) < 7 ) {
			octave--;
		  } else {
			octave++;
		  }//if
		  sss =  sss.substring(1);
		} //while

		int pos =  0;       // Skip to the start of the duration
		if ( sss.length() > pos ) {
		  ch = sss.charAt(pos);
		} else {
		  ch = '\0';
		}//if
		// Stops one character before the end, so a single trailing character is never skipped
		// over; it is then tested as a digit below.
		while ( pos < sss.length() - 1 && (ch < '0' || '9' < ch) && ch != '.' && ch != '/' ) {
		  pos++;
		  if ( sss.length() > pos ) {
			ch = sss.charAt(pos);
		  } else {
			ch = '\0';
		  }//if
		}//while

		double duration;
		// A duration may start with a digit, '.' or '/'; without one the note gets duration 1.
		if ( pos < sss.length() && (('0' <= ch && ch <= '9') || ch == '.' || ch == '/') ) {
		  String durationToken =  sss.substring(pos);
		  int end =  0;
		  char dc;
		  if ( durationToken.length() > end ) {
			dc = durationToken.charAt(end);
		  } else {
			dc = '\0';
		  }//if
		  while ( end < durationToken.length() &&
				  (('0' <= dc && dc <= '9') || dc == '.' || dc == '/') ) {
			end++;
			if ( durationToken.length() > end ) {
			  dc = durationToken.charAt(end);
			} else {
			  dc = '\0';
			}//if
		  }//while
		  durationToken =  durationToken.substring(0, end);
		  int j =  durationToken.indexOf('/');
		  if ( j < 0 ) {               	 		// No forward slash
			// A token with two dots such as "1.2.3" makes Double.valueOf throw
			// NumberFormatException.
			duration =Double.valueOf (durationToken).doubleValue(); 		// So duration is easy
		  } else if ( j == 0 ) {          		// Forward slash comes first
			// A token such as "/4" means one quarter of the unit, so duration 0.25.
			duration =  1 / Double.valueOf (durationToken.substring (1)).doubleValue();
		  } else {                 				// Durations with dividing slash
			// "3/2" gives 1.5; a token with a second slash such as "1/2/3" makes Double.valueOf
			// throw NumberFormatException.
			duration =Double.valueOf (durationToken.substring (0,j)).doubleValue() /
					  Double.valueOf  (durationToken.substring (j+1)).doubleValue();
		  }//if
		} else {
		  duration =  1;       			  // No duration given: minimal duration
		}//if

		if ( lengths != null ) {
		  lengths[0] =(duration < lengths[0] 	?	duration	: lengths[0]); // What is minimum duration
		  lengths[1] =(duration > lengths[1] 	?	duration	: lengths[1]); // What is maximum duration
		}//if

		int i =  0;         // Skip to the next note letter
		if ( sss.length() > i ) {
		  ch = sss.charAt(i);
		} else {
		  ch = '\0';
		}//if
		// Everything up to the next letter is dropped, so spaces or other symbols between the
		// notes of a chord act as separators.
		while ( i < sss.length() &&
			  ('A' > ch || ch > 'Z') && ('a' > ch || ch > 'z') )
		{
		  i++;
		  if ( sss.length() > i ) {
		    ch =  sss.charAt(i);
		  } else {
		    ch = '\0';
		  }//if
		} //while

		// trim() makes sure the next round starts on a letter or an empty string, which ends the
		// loop.
		note =  sss.substring (i).trim();

		ShortMessage noteTone = new ShortMessage(); // Message to start the note
		// The pitch must stay within 0..127 after sharps, flats, octaves and pitchDelta, or
		// setMessage throws InvalidMidiDataException; for example "c@@@@@" gives 48 - 60 = -12.
		noteTone.setMessage(ShortMessage.NOTE_ON,	// Play it ...
						 channel,                   // in this channel
						 noteBase["cdefgabCDEFGAB".indexOf(letter)] + sharpFlat +
						 12 * octave + pitchDelta,	// at this pitch
						 loudness);                 // with this strength of sound.
		noteTurn[k] = new MidiEvent(noteTone, timeNow); // Get ready to turn note on

		ShortMessage noteSC = new ShortMessage(); 	// Message to stop the note
		noteSC.setMessage(ShortMessage.NOTE_OFF,
						 channel,
						 noteBase["cdefgabCDEFGAB".indexOf (letter)] + sharpFlat + 12 * octave + pitchDelta,
						 0);
		// The note-off time is timeNow plus minDuration times duration, rounded; with minDuration
		// 120 and "1/2", the note ends 60 ticks after it starts.
		noteOff[k] =new MidiEvent(noteSC, (timeNow + Math.round (minDuration * duration)));

		k++;					// Next position in the event arrays
	  }//while

	  // All note-on events come first, then all note-offs in the same order; the Track sorts them
	  // by tick when they are added.
	  MidiEvent[] chord =	new MidiEvent[2 * k]; // Make an array to hold turn-on and turn-off events.
	  for (int j = 0; j < k; j++) {
		chord[j]  =noteTurn[j]; // Copy turn on events to chord
		chord[j+k]=noteOff[j];  // Copy turn off events to chord
	  }//for
	  return chord;
	}//generateMidiEvents

} //class
