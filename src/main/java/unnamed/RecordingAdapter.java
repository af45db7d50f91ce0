/*
 * Feeds a list view with Recording items, each drawn as either a section header or a recording
 * entry, depending on whether the item carries info. replaceItems swaps the whole content, and
 * isEnabled lets only entry rows be selected. getView inflates or recycles a row, caches its child
 * views in a ViewHolder tag, and then toggles the header and entry layouts. Rows of both kinds are
 * recycled, so each branch sets the visibility of the parts it uses.
 */
package unnamed;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welretix.digitalrecorder.App;
import com.welretix.digitalrecorder.R;

import java.util.List;

/**
 *
 * Extends an Array List Adapter for
 * "Recording" items.
 *
 */

public final class RecordingAdapter extends ArrayAdapter<Recording> {
    private final LayoutInflater inflater;
    String durationLabel = "";
    /**
     * Used by getView for string resources and as the activity whose inflater builds rows. It must
     * be an AppCompatActivity, or the cast in getView throws a ClassCastException.
     */
    private Context context;

    public RecordingAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        durationLabel = context.getString(R.string.duration);
        this.context = context;

    }

    /**
     * Replaces the adapter content with the given items
     *
     * @param items the recording list
     */
    public final void replaceItems(List<Recording> items) {
        // The content is cleared first, so a null list leaves the adapter empty instead of keeping
        // the old items.
        clear();
        if (items == null)
            return;

        for (Recording file : items) {
            add(file);
        }
    }

    @Override
    public final boolean isEnabled(int position) {
        boolean enabled = false;
        // Header rows have no info, so they report disabled and cannot be clicked. getItem is
        // called directly, so the position must be within the adapter's count.
        Recording item = getItem(position);
        if (item.info != null) {
            enabled = true;
        } else {
            "Null enabled ".concat(String.valueOf(position));
            App.debugLog();

            enabled = false;
        }

        return enabled;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A null convertView means no row is free for reuse. The layout is inflated with
        // attachToRoot false because the list attaches it, and the children found here are kept in
        // the tag so later reuses skip findViewById.
        if (convertView == null) {
            LayoutInflater li = ((AppCompatActivity) context)
                    .getLayoutInflater();
            viewHolder = new ViewHolder();

            convertView = li.inflate(R.layout.listview_item_r, parent, false);

            viewHolder.dateText = (TextView) convertView
                    .findViewById(R.id.textDateTime);
            viewHolder.lengthText = (TextView) convertView
                    .findViewById(R.id.textLenght);
            viewHolder.durationText = (TextView) convertView
                    .findViewById(R.id.textDuration);

            viewHolder.commentText = (TextView) convertView
                    .findViewById(R.id.comment);
            viewHolder.newText = (TextView) convertView
                    .findViewById(R.id.textNew);

            viewHolder.headerLayout = (RelativeLayout) convertView
                    .findViewById(R.id.headerLayout);

            viewHolder.itemLayout = (LinearLayout) convertView
                    .findViewById(R.id.itemLayout);
            viewHolder.titleText = (TextView) convertView
                    .findViewById(R.id.drawerTitle);

            viewHolder.lockIcon = (ImageView) convertView
                    .findViewById(R.id.lock);

            convertView.setTag(viewHolder);

        } else {
            // A recycled row may have been a header or an entry before, which is why both branches
            // below reset visibility.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Recording item = getItem(position);
        if (item.info != null) {

            // Only an item with info and an empty header title is filled in as an entry.
            // headerTitle must be non-null here, since equals is called on it.
            if (item.headerTitle.equals("")) {

                viewHolder.headerLayout.setVisibility(View.GONE);
                viewHolder.itemLayout.setVisibility(View.VISIBLE);

                viewHolder.dateText
                        .setText(App.formatTime(item.info.date));
                viewHolder.dateText.setVisibility(View.VISIBLE);
                viewHolder.dateText.setGravity(Gravity.LEFT);
                viewHolder.lengthText.setText(item.info.size);
                viewHolder.durationText.setText(item.info.duration);

                if (item.info.isNew) {
                    viewHolder.newText.setVisibility(View.VISIBLE);
                    viewHolder.newText.setText(context.getString(R.string.nnew));

                } else {
                    viewHolder.newText.setVisibility(View.GONE);
                }

                if (item.info.locked) {
                    viewHolder.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.lockIcon.setVisibility(View.GONE);
                }

                // A null or empty comment clears the text, so a recycled row does not show the
                // previous recording's comment.
                if (item.info.comment != null) {
                    if (item.info.comment.equals("") == false) {

                        viewHolder.commentText.setVisibility(View.VISIBLE);
                        viewHolder.commentText.setText(item.info.comment);

                    } else {
                        viewHolder.commentText
                                .setText("");
                    }
                } else {
                    viewHolder.commentText.setText("");
                }
            }

        } else {

            // An item without info is drawn as a header: its headerTitle is shown and the entry
            // fields are hidden.
            viewHolder.headerLayout.setVisibility(View.VISIBLE);
            viewHolder.itemLayout.setVisibility(View.GONE);
            viewHolder.titleText.setText(item.headerTitle);

            viewHolder.dateText.setVisibility(View.GONE);
            viewHolder.newText.setVisibility(View.GONE);

        }

        return convertView;

    }

    /**
     * ViewHolder for the entry list items.
     */
    private final static class ViewHolder {
        TextView lengthText;
        TextView durationText;
        TextView dateText;
        TextView newText;
        TextView commentText;
        RelativeLayout headerLayout;
        LinearLayout itemLayout;
        TextView titleText;
        ImageView lockIcon;
    }

}
