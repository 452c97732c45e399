package assistant.cleanassistant;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.pelsaza.paid.R;

import assistant.cleanassistant.TaskManager.TaskItem;
import assistant.list.ListItem;
import assistant.list.ListItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class TaskActivity extends Activity {
	
	TaskManager taskManager;
	TaskAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zzz_task_main);
		((TextView)findViewById(R.id.title)).setText(R.string.task_title);
		taskManager = TaskManager.getInstance(this);
		GridView gridView = (GridView) findViewById(R.id.gridView);
		adapter = new TaskAdapter(this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				TaskItem item = (TaskItem) adapter.getItem(position);
				// Rows for package "assistant.cleanassistant" never change their check state on
				// tap; every other row toggles.
				if (!item.packageName.equals("assistant.cleanassistant")) {
					item.checkBox.setChecked(!item.checkBox.isChecked());
				}
				// Only a tap on the first row invalidates the adapter, forcing every row to be
				// redrawn.
				if (position == 0) {
					adapter.notifyDataSetInvalidated();
				}
			}
		});
		
		((Button)findViewById(R.id.button1)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				List<TaskItem> taskItems = new ArrayList<TaskManager.TaskItem>();
				for (int i = 0; i < adapter.getCount(); i++) {
					TaskItem item = (TaskItem)adapter.getItem(i);
					// Rows for this app's own package and non-selectable rows are skipped; an
					// empty list is still passed.
					if (!item.packageName.equals(getPackageName()) && item.isSelectable()) {
						taskItems.add(item);
					}
				}
				taskManager.cleanTasks(TaskActivity.this,taskItems,1,false);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloaded on every resume, so returning to the screen shows current tasks.
		List<TaskItem> tasks = taskManager.getTaskItems();
		adapter.setTasks(tasks);
		
	}
	
	class TaskAdapter extends ListItemAdapter {
		public TaskAdapter(Context context) {
			super(context);
		}
		public void setTasks(List<TaskItem> tasks) {	
			// Clearing first makes each call replace the list rather than append to it.
			clear();
			for (ListItem task : tasks) {
				add(task);
			}
		}
	}

}
