package com.brarilor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.pelsaza.paid.R;

import adapter.ListItem;
import adapter.ListItemAdapter;
import assistant.cleanassistant.TaskManager;
import assistant.cleanassistant.TaskManager.AppItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The processes page of MainActivity: recently used apps from TaskManager.taskList, each with a
 * check box, and a button that cleans the checked ones.
 */
public class ProcessListView {

	MainActivity activity;
	View view;
	TaskManager taskManager;
	ListItemAdapter<ListItem> adapter;

	public ProcessListView(MainActivity activity) {
		this.activity = activity;
	}

	public View createView() {
		view = LayoutInflater.from(activity).inflate(R.layout.zzz_task_main, null);
		((TextView)view.findViewById(R.id.title)).setText(R.string.task_title);
		// The layout is shared with the cache cleaner, whose sort and check-all buttons this page
		// does not use.
		view.findViewById(R.id.button2).setVisibility(View.GONE);
		view.findViewById(R.id.button3).setVisibility(View.GONE);
		GridView gridView = view.findViewById(R.id.gridView);
		adapter = new ListItemAdapter<ListItem>(activity);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				AppItem item = (AppItem) adapter.getItem(position);
				// The row for this app's own package never changes its check state on tap; every
				// other row toggles.
				if (!item.getPackageName().equals(activity.getPackageName())) {
					item.getCheckBox().setChecked(!item.getCheckBox().isChecked());
				}
				// Only a tap on the first row invalidates the adapter, forcing every row to be
				// redrawn.
				if (position == 0) {
					adapter.notifyDataSetInvalidated();
				}
			}
		});

		view.findViewById(R.id.button1).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				List<AppItem> taskItems = new ArrayList<AppItem>();
				for (int i = 0; i < adapter.getCount(); i++) {
					AppItem item = (AppItem)adapter.getItem(i);
					// Rows for this app's own package and unchecked rows are skipped; an empty
					// list is still passed.
					if (!item.getPackageName().equals(activity.getPackageName()) && item.isSelected()) {
						taskItems.add(item);
					}
				}
				// fromDialog is true: MainActivity keeps the accessibility dialog, and the run
				// does not finish MainActivity.
				taskManager.killSelectedTasks(activity, taskItems, TaskManager.Companion.getRamType(), true);
			}
		});
		return view;
	}

	public void initialize() {
		taskManager = TaskManager.Companion.init(activity);
		refresh(false);
	}

	/**
	 * Reloads the list, so returning to the page shows current tasks. MainActivity passes false.
	 */
	public void refresh(boolean force) {
		List<AppItem> tasks = taskManager.getTaskList();
		adapter.setItems(tasks);
	}

}
