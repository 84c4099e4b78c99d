/*
 * Adapts a list of TreeNode entries to an ExpandableListView: each node's parent text is a group
 * row and each of its vehicles a child row drawn as a CheckBox. Ticking a box adds the vehicle to
 * the caller's selected list and unticking removes it, with chosen matching vehicles by id rather
 * than by reference. UpdateTreeNode swaps in a new node list and tells the view to redraw.
 */
package cn.lantaria.tree;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.lantaria.pojo.Vehicle;

import java.util.ArrayList;
import java.util.List;

/**
 * 车辆树：分组为父节点，组内车辆为可勾选的子节点，勾选的车辆按编号加入所选车辆列表
 */
public class TreeViewAdapter extends BaseExpandableListAdapter {

	/**
	 * One group row: its caption and the vehicles shown beneath it.
	 */
	public static class TreeNode {
		public String parent;
		public List<Vehicle> childs = new ArrayList<Vehicle>();
	}

	/**
	 * Starts empty, so the list shows no rows until UpdateTreeNode hands in nodes.
	 */
	private List<TreeNode> treeNodes = new ArrayList<TreeNode>();
	private Context context;
	private int rowHeight;
	/**
	 * The caller's own list, changed in place by the checkbox listener, so the caller sees the
	 * selection without any callback.
	 */
	private List<Vehicle> selected;

	public TreeViewAdapter(Context context, int rowHeight, List<Vehicle> selected) {
		this.context = context;
		this.rowHeight = rowHeight;
		this.selected = selected;
	}

	public List<TreeNode> GetTreeNode() {
		return treeNodes;
	}

	public void UpdateTreeNode(List<TreeNode> nodes) {
		treeNodes = nodes;
		notifyDataSetChanged();
	}

	public int getGroupCount() {
		return treeNodes.size();
	}

	public int getChildrenCount(int groupPosition) {
		return treeNodes.get(groupPosition).childs.size();
	}

	public Object getGroup(int groupPosition) {
		return treeNodes.get(groupPosition).parent;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return treeNodes.get(groupPosition).childs.get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		// Ids are positions and hasStableIds is false, so ids shift whenever the nodes change.
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A new TextView on every call; convertView is not reused.
		TextView textView = new TextView(context);
		// The row height from the constructor is also used as the left padding.
		textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, rowHeight));
		textView.setPadding(rowHeight, 0, 0, 0);
		textView.setText(treeNodes.get(groupPosition).parent);
		return textView;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// Final so the listener below refers to the vehicle of this row.
		final Vehicle vehicle = treeNodes.get(groupPosition).childs.get(childPosition);
		CheckBox checkBox = new CheckBox(context);
		checkBox.setPadding(rowHeight, 0, 0, 0);
		checkBox.setText(vehicle.getName());
		// The checked state is rebuilt from the selected list on each call, so a redraw shows what
		// the list holds.
		checkBox.setChecked(chosen(vehicle) != null);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unticking removes the entry chosen finds; ticking adds the vehicle only when
				// none with its id is there. E.g. with selected holding a vehicle of id 101,
				// ticking a refreshed object with id 101 adds nothing, so repeated ticks leave one
				// entry.
				if (!isChecked) {
					selected.remove(chosen(vehicle));
				} else if (chosen(vehicle) == null) {
					selected.add(vehicle);
				}
			}
		});
		return checkBox;
	}

	/** 所选车辆列表中与该车辆编号相同的车辆（列表刷新后为新对象），没有时为 null */
	private Vehicle chosen(Vehicle vehicle) {
		// Linear scan; the first vehicle with an equal id wins.
		for (Vehicle v : selected) {
			if (v.getId().equals(vehicle.getId())) {
				return v;
			}
		}
		return null;
	}
}
