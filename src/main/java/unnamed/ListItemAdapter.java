/*
 * With no getView override, the resource must be a layout whose root is a TextView, and each row
 * shows its string unchanged.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The rows of the search result list (NotificationList), one text each.
 */
public class ListItemAdapter extends ArrayAdapter<String> {

    public ListItemAdapter(Context context, int resource, ArrayList<String> items) {
        super(context, resource, items);
    }
}
