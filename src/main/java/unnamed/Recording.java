package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;

import com.welretix.digitalrecorder.App;

import java.io.File;
import java.io.IOException;

/**
 *
 * 
 *         Holds information and display label for an audio recording file item.
 * 
 */
public final class Recording {

	/**
	 * file name
	 */
	public String fileName = null;
	/**
	 * Section header title (relative day); empty for regular items
	 */
	public String headerTitle = "";

	/**
	 * full path name of the sound entry file
	 */
	public String path = null;
	/**
	 * label to display for this item
	 */
	public String label = "";
	private RecordingDatabase db;
	/**
	 * info about the entry file
	 */
	public RecordingInfo info;

	public Recording(File file, Context context) {

		if (file != null) {
			fileName = file.getName();
			path = file.getPath();

			this.db = new RecordingDatabase(context);

			RecordingInfo fromDb = db.findByFilename(fileName);
			if (fromDb != null) {
				// A cached row with an empty id counts as missing, so the file name is parsed
				// again and the result stored.
				if (fromDb.id.equals("") == false) {
					info = fromDb;

				} else {
					info = parseFileInfo(file);
				}
			} else {
				info = parseFileInfo(file);
			}

			// Must come after parseFileInfo, which writes through this connection.
			db.close();

		}
	}

	public final String toString() {
		return label;
	}

	/**
	 * Updates the label from the comment and the file name of the entry
	 */
	final void updateLabel() {

		if (this.info != null) {
			StringBuilder sb = new StringBuilder();

			sb.append(this.info.comment);

			sb.append(" ").append(this.info.fileName);
			this.label = sb.toString();
		}
	}

	private RecordingInfo parseFileInfo(File file) {

		RecordingInfo item = null;

		if (file != null && fileName != null) {
			// Expects a dot in the name; the extension is cut off before splitting.
			String simpleFileName = fileName.substring(0, fileName.lastIndexOf('.'));
			"parsing ".concat(String.valueOf(simpleFileName));
			App.debugLog();
			// Underscore tokens: [1] is the Base64 comment, [2] to [5] go into the info, and an
			// optional [6] equal to "1" marks the item locked.
			String[] tokens = simpleFileName.split("_");
			new StringBuilder("tokens: ").append(tokens.length);
			App.debugLog();
			if (tokens.length == 6 || tokens.length == 7) {

				new StringBuilder("decoding: ").append(tokens[1]);
				App.debugLog();

				String comment = "";

				try {
					// '/' cannot appear in a file name, so the comment is stored with '-' and
					// restored before decoding. If decoding fails, the comment stays empty.
					comment = new String(Base64.decode((tokens[1]).replace('-', '/').getBytes(), Base64.NO_WRAP));
				} catch (Exception e) {
					e.printStackTrace();
				}

				"decoded: ".concat(String.valueOf(comment));
				App.debugLog();

				boolean lock = false;
				// the lock token only exists in seven-token names
				if (tokens.length == 7 && tokens[6] != null && tokens[6].equals("1")) {
					lock = true;
				}

				new StringBuilder("lock: ").append(lock).append("tokens[6]=")
						.append(tokens.length == 7 ? tokens[6] : null);
				App.debugLog();
				boolean playing = false;

				String playingSong = App.playingPath;

				file.getAbsoluteFile();

				App.debugLog();

				playingSong = App.playingPath;

				App.debugLog();

				new StringBuilder().append(playingSong.equals(file.getAbsoluteFile().toString()));
				App.debugLog();

				if (App.playingPath.equals(file.getAbsoluteFile().toString())) {
					playing = true;

					App.debugLog();

				}

				if (tokens.length == 6) {
					item = new RecordingInfo(comment, tokens[2], computeDuration(file), fileName, "", !playing,
							App.formatSize(file.length()), tokens[3], tokens[4], tokens[5], false);
				}

				if (tokens.length == 7) {
					item = new RecordingInfo(comment, tokens[2], computeDuration(file), fileName, "", !playing,
							App.formatSize(file.length()), tokens[3], tokens[4], tokens[5], lock);
				}

				try {

					// Caches the parsed info so the next lookup by file name finds it. An insert
					// failure is only logged.
					db.insertRecord(item);
					App.debugLog();
				} catch (Exception e) {

					e.printStackTrace();
				}

			}

		}

		// Null when the name does not split into six or seven tokens.
		return item;
	}

	/**
	 * Checks the duration of the audio file and returns a formatted result,
	 * or an empty string if it cannot be read.
	 */
	private static String computeDuration(File audioFile) {

		MediaPlayer mp = new MediaPlayer();

		Uri audio_file_uri = Uri.fromFile(audioFile);

		String value = "";

		try {

			mp.setDataSource(App.getContext(), audio_file_uri);
			try {
				mp.prepare();
				// Duration is in milliseconds, so 65400 becomes 65 seconds.
				value = App.formatDuration(mp.getDuration() / 1000);

			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached on every path because all exceptions above are caught.
		mp.release();

		return value;

	}

}
