/* Stand-in for real music files (test/host use only): writes a silent MPEG-1 Layer III file with an ID3v2 tag. */
package server;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.ID3v23Tag;

public class Mp3Maker {

	// 128 kbps, 44.1 kHz, joint stereo, no padding: 144 * 128000 / 44100 = 417 bytes a frame
	private static final int FRAME_SIZE = 417;
	private static final double FRAMES_PER_SECOND = 44100.0 / 1152;

	/** Writes f: silent frames lasting seconds (at most one frame more), tagged with title and artist (ID3v2.3). */
	public static void write(File f, String title, String artist, int seconds) {
		byte[] frame = new byte[FRAME_SIZE];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0x44;
		long frames = (long) Math.ceil(seconds * FRAMES_PER_SECOND);
		try {
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
				for (long i = 0; i < frames; i++)
					out.write(frame);
			}
			MP3File mp3 = new MP3File(f);
			ID3v23Tag tag = new ID3v23Tag();
			tag.setField(FieldKey.TITLE, title);
			tag.setField(FieldKey.ARTIST, artist);
			mp3.setID3v2Tag(tag);
			mp3.save();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw new RuntimeException("cannot tag " + f, e);
		}
	}
}
