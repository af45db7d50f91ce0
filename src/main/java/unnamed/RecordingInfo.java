/*
 * Holds one recording's metadata in public mutable fields; the constructor copies its eleven
 * arguments one to one, and every value except isNew and locked, including duration, size and
 * bitrate, is kept as a String.
 */
package unnamed;

/**
 * 
 * 
 *         Row of the recordings table: what is known about one recording file
 */
public final class RecordingInfo {

	public String comment;
	public String date;
	public String duration;
	public String fileName;
	public String id;
	public boolean isNew;
	public String size;
	public String bitrate;
	public String sampleRate;
	public String stereo;
	public boolean locked;

	/**
	 * No argument is checked, so nulls are stored as given.
	 */
	public RecordingInfo(String comment, String date, String duration, String fileName, String id, boolean isNew,
			String size, String bitrate, String sampleRate, String stereo, boolean locked) {
		this.comment = comment;
		this.date = date;
		this.duration = duration;
		this.fileName = fileName;
		this.id = id;
		this.isNew = isNew;
		this.size = size;
		this.bitrate = bitrate;
		this.sampleRate = sampleRate;
		this.stereo = stereo;
		this.locked = locked;
	}
}
