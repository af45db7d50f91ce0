package unnamed;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.format.DateUtils;

import com.welretix.digitalrecorder.App;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class RecordingListLoader extends AsyncTaskLoader<List<Recording>> {

	List<Recording> items;
	Context context;

	/**
	 * Filter mode (4 = search by file name or comment)
	 */
	int filterMode = 0;
	String groupLabel = "";
	private String logTag = "SoundEntryListLoader";

	public String query;

	public static FilenameFilter audioFileFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			String extension = name.toLowerCase();
			return extension.endsWith(".mp4") || extension.endsWith(".3gp")
					|| extension.endsWith(".aac")
					|| extension.endsWith(".amr")
					|| extension.endsWith(".mp3") || extension.endsWith(".wav");
		}
	};

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context to use for database and resource lookup
	 * @param filterMode
	 *            The filter mode to use (4 = search)
	 * @param query
	 *            search text used in filter mode 4
	 */
	public RecordingListLoader(Context context, int filterMode, String query) {
		super(context);
		this.filterMode = filterMode;
		this.query = query;

		this.context = context;

	}

	@Override
	public final void deliverResult(List<Recording> Data) {
		publishItems(Data);
	}

	public final List<Recording> loadInBackground() {

		return loadRecordings();

	}

	@Override
	public final void onCanceled(List<Recording> data) {
		super.onCanceled(data);
	}

	private List<Recording> loadRecordings() {

		long start = System.currentTimeMillis();

		File[] ff = new File(Preferences.getSavePath())
				.listFiles(new FilenameFilter() {

					public boolean accept(File dir, String name) {
						String extension = name.toLowerCase(Locale.getDefault());
						return extension.endsWith(".mp4")
								|| extension.endsWith(".3gp")
								|| extension.endsWith(".aac")
								|| extension.endsWith(".amr")
								|| extension.endsWith(".mp3")
								|| extension.endsWith(".wav");
					}
				});

		if (ff != null) {

			Arrays.sort(ff, new Comparator<File>() {
				public int compare(File f1, File f2) {
					return Long.valueOf(f2.lastModified()).compareTo(
							f1.lastModified());
				}
			});

			// limit the list size

			int limit = Preferences.getRecordLimit();

			if (limit != 0) {
				if (ff.length < limit) {
					limit = ff.length;
				}
			} else {
				limit = ff.length;
			}

			List<Recording> items = new ArrayList<Recording>(limit);
			String lastGroupLabel = "";
			int i = 0;
			String dateToCompare = "";

			for (int index = 0; (i < Preferences.getRecordLimit()
					|| Preferences.getRecordLimit() == 0) && index < ff.length; index++) {
				File file = ff[index];

				Recording soundE = new Recording(file, context);

				try {

					dateToCompare = (String) DateUtils
							.getRelativeTimeSpanString(
									Long.parseLong(soundE.info.date),
									System.currentTimeMillis(),
									DateUtils.DAY_IN_MILLIS);

				} catch (Exception e) {
					e.printStackTrace();
				}

				if (filterMode != 4) {
					if (lastGroupLabel.equals(dateToCompare) == false) {
						Recording header = new Recording(null, context);
						// add the group to the list

						header.headerTitle = dateToCompare;

						header.updateLabel();

						items.add(header);

						lastGroupLabel = dateToCompare;

					}

					soundE.updateLabel();
					// set new label.
					items.add(soundE);
					i++;
				} else {

					if (soundE.fileName.toLowerCase().contains(
							query.toLowerCase())
							|| soundE.info.comment.toLowerCase().contains(
									query.toLowerCase())) {

						if (lastGroupLabel.equals(dateToCompare) == false) {
							Recording header = new Recording(null,
									context);
							// add the group to the list

							header.headerTitle = dateToCompare;

							header.updateLabel();

							items.add(header);

							lastGroupLabel = dateToCompare;

						}

						soundE.updateLabel();
						// set new label.
						items.add(soundE);
						i++;

					}

				}
			}

			long total = System.currentTimeMillis() - start;

			"Total: ".concat(String.valueOf(total));
			App.debugLog();

			Analytics analytics = App.analytics;
			new StringBuilder("sendTiming ").append("resources").append(": ").append("list loading time");
			try {
				analytics.getTracker(Analytics.TrackerType.APP_TRACKER)
						.send(new HitBuilders.TimingBuilder().setCategory("resources").setValue(total)
								.setVariable("list loading time").setLabel("list loading time").build());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return items;

		} else {
			return null;
		}

	}

	/**
	 * Sends the result of the load to the registered listener.
	 * 
	 * @param items
	 *            The items to return
	 */

	private void publishItems(List<Recording> items) {

		isReset();

		this.items = items;

		if (isStarted()) {
			// results are only delivered while the loader is started
			super.deliverResult(items);
		}

	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	public final void onStartLoading() {
		if (items != null) {
			publishItems(items);
		}

		if (takeContentChanged() || items == null) {
			// something has changed or we have no data,
			// so kick off loading it
			forceLoad();
		}
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	public final void onStopLoading() {
		// attempt to cancel the current load task if possible
		cancelLoad();
	}

	/**
	 * Handles a request to reset the Loader.
	 */
	@Override
	public final void onReset() {

		super.onReset();
		// ensure the loader has been stopped
		onStopLoading();

		if (items != null) {
			items = null;
		}
	}

}
