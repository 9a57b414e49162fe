/*
 * Plays one sound at a time on a background thread. queueSound records a sound id in pendingSound.
 * The loop in run() picks up that id, stops the current player through stopSound, creates a MIDI
 * player from the resource named "/" plus the id, and starts it. Its state is shared between
 * callers and that thread through volatile static fields, so run() must be running on its own
 * thread for queued sounds to play.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {

	// Player format per sound id: 0 = MIDI, -1 = no sound
	public final static int[] formats = new int[] { 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	public static volatile Player player;

	/**
	 * Set to true when run() starts, and the loop keeps going while it stays true.
	 */
	public static volatile boolean playing = false;

	public static volatile int pendingSound = -1;

	public static volatile int currentSound = -1;

	/**
	 * A later call replaces an id that run() has not yet taken. Ids marked -1 are ignored, and an
	 * id outside the table throws an exception, which is caught and printed.
	 */
	public static void queueSound(int soundId) {
		System.out.println("playing the sound..");
		try {
			if (formats[soundId] == -1) {
				System.out.println("format is empty...");
				return;
			}
			pendingSound = soundId;
			System.out.println("m_pendingSnd..." + pendingSound);
		} catch (Exception e) {
			System.out.println("Exception.." + e);
		}
	}

	/**
	 * Returns early when no sound is current. Otherwise it stops, deallocates and closes a player
	 * that is not yet closed, and then clears player.
	 */
	public static synchronized void stopSound() {
		try {
			System.out.println("stopping the sound");
			if (currentSound == -1)
				return;
			currentSound = -1;
			if (player == null)
				return;
			if (player.getState() != Player.CLOSED) {
				System.out.println("player state is not closed.....");
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
			System.out.println("stopped.......");

		} catch (Exception e) {
			System.out.println("Exception  in server stop" + e);
			player = null;
		}
		player = null;
	}

	public final void run() {
		playing = true;
		while (playing) {
			try {
				if (pendingSound != -1)  {
					// Read once, so a sound queued meanwhile stays pending for the next pass.
					int soundId = pendingSound;
					stopSound();
					try {
						if (soundId < 0)
							return;
						if (formats[soundId] == -1) {
							return;
						}
						// Sound id 5, for example, loads the resource "/5".
						InputStream is = "".getClass()
								.getResourceAsStream("/" + soundId);

						switch (formats[soundId]) {
						case 0:
							player = Manager.createPlayer(is, "audio/midi");
							break;
						}
					} catch (Exception e) {
						System.out
								.println("Exception in load confirmation..." + e);
					}
					System.out.println("staring the sound...");
					// Set even when the player could not be created, so the next stopSound call
					// goes past its early return.
					currentSound = soundId;
					if (player != null) {
						player.realize();
						player.prefetch();
						player.start();
						System.out.println("started sound...");
					}

					// Cleared after the start attempt unless another sound was queued while loading,
					// which then plays next.
					if (pendingSound == soundId)
						pendingSound = -1;
					
				} else {
					// Gives up the CPU while nothing is queued.
					Thread.yield();
				}
			} catch (Exception ex) {
				System.out.println("Exception in run method..." + ex);
			}
		}
	}
	
	
	/**
	 * True only while a player exists and is in the STARTED state.
	 */
	public static boolean isPlayerReady(){
		if (player != null && player.getState() == Player.STARTED)
			return true;
		return false;
	}
}
