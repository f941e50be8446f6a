/*
 * Prints each MIDI meta event's type and, on type 47 (end of track), waits 500 ms and then ends
 * the whole JVM.
 */
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

class XMidiTonMetaEventListener implements MetaEventListener {
	public void meta(MetaMessage msg) {
		System.out.println("Midi event: " + msg.getType());
		if (msg.getType() == 47) {
			try {Thread.sleep(500);}					
			catch(Exception ex) {}
			System.exit(0);
		}
	}
}
