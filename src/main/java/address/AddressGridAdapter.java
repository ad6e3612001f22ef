package address;

import android.content.Context;
import android.widget.ArrayAdapter;

import kr.go.nema.disasteralert_new.R;

/**
 * The address picker's grid: one cell per name.
 */
public class AddressGridAdapter extends ArrayAdapter<String> {

    public AddressGridAdapter(Context context, String[] names) {
        super(context, R.layout.location_list_item, names);
    }
}
