/*
 * Adapts a list of FixtureList entries to rows of the given layout, which must contain the
 * tv_fixId and tv_fixStatus text views. Each row is filled from the entry at its position.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vallelia.pi2odata.R;
import com.vallelia.pi2odata.entitytypes.FixtureList;

import java.util.ArrayList;

/**
 * Rows of the LBS Details dialog: each fixture's id and count type.
 */
public class FixtureAdapter extends ArrayAdapter<FixtureList> {
    private final int resource;

    public FixtureAdapter(Context context, int resource, ArrayList<FixtureList> fixtures) {
        super(context, resource, fixtures);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list offers one and inflates the layout only otherwise;
        // attachToRoot is false because the list view attaches the row itself.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        FixtureList fixture = getItem(position);
        ((TextView) row.findViewById(R.id.tv_fixId)).setText(fixture.getFixId());
        ((TextView) row.findViewById(R.id.tv_fixStatus)).setText(fixture.getCountType());
        return row;
    }
}
