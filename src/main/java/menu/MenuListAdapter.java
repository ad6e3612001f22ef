/*
 * Feeds an expandable list: groups come from the MenuGroup list, children from each group's title
 * list, and each row is inflated from the layout ids given to the constructor or reused through
 * convertView. selectedGroup marks one group row as selected, and rows pick up a change only when
 * the list binds them again.
 */
package menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import kr.go.nema.disasteralert_new.R;

/**
 * The side menu's groups and entries, each row a layout whose text1 shows the title.
 */
public class MenuListAdapter extends BaseExpandableListAdapter {

    /**
     * -1 matches no position, so no group row is selected until a caller sets this.
     */
    public int selectedGroup = -1;

    private final LayoutInflater inflater;
    private final int groupLayout;
    private final int childLayout;
    private final List<MenuGroup> groups;

    public MenuListAdapter(Context context, int groupLayout, int childLayout, List<MenuGroup> groups) {
        this.inflater = LayoutInflater.from(context);
        this.groupLayout = groupLayout;
        this.childLayout = childLayout;
        // The list is kept by reference; changes to it show only after the adapter is notified.
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Ids are plain positions, so child ids repeat across groups, each starting at 0; with
     * hasStableIds true they hold only while the lists are not reordered.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view is reused as is, so both layouts must contain a TextView with id text1
        // or the lookup and cast fail.
        View view = convertView != null ? convertView : inflater.inflate(groupLayout, parent, false);
        ((TextView) view.findViewById(R.id.text1)).setText(groups.get(groupPosition).title);
        // This runs on every bind, so a recycled view drops a stale selected state.
        view.setSelected(groupPosition == selectedGroup);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(childLayout, parent, false);
        ((TextView) view.findViewById(R.id.text1)).setText(groups.get(groupPosition).children.get(childPosition));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
