/*
 * Adapts rows of label and name into list rows with an editable name field. Edits are written back
 * into column 1 of the row arrays, so a caller reading getList sees them. Views are recycled, and
 * the EditText's tag tracks which row array the view currently shows.
 */
package com.rennenia.butelka;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

public class WriteNamesAdapter extends ArrayAdapter<String[]> {

	private final Activity context;
	private final List<String[]> list;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private final String PREFS_NAME = "butelka_prefs";

	private class ViewHolder {
		protected TextView text;
		protected EditText edit;

	}

	public WriteNamesAdapter(Activity context, List<String[]> list) {
		super(context, R.layout.rules_list_row, list);
		this.context = context;
		this.list = list;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}


	public List<String[]> getList() {
		return list;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (view == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			view = inflater.inflate(R.layout.write_names_listrow, null);

			viewHolder = new ViewHolder();
			viewHolder.text = (TextView) view.findViewById(R.id.write_names_row_id);
			viewHolder.edit = (EditText) view
					.findViewById(R.id.write_names_row_et);
			viewHolder.edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Text is saved only when the field loses focus, so typing in a field that
					// still has focus is not yet in the list.
					if(!hasFocus){
					// the tag holds the row currently bound to this recycled view
					((String[]) viewHolder.edit.getTag())[1] = viewHolder.edit.getText()
							.toString();
					}
				}
			});
			view.setTag(viewHolder);
			viewHolder.edit.setTag(list.get(position));
		} else {
			viewHolder = (ViewHolder) view.getTag();
			// Retagging before setText on a recycled view keeps a later focus loss from writing
			// into the row the view showed before.
			viewHolder.edit.setTag(list.get(position));
		}

		viewHolder.text.setText(list.get(position)[0]);
		// Each row array needs at least two entries, because column 1 fills the field.
		viewHolder.edit.setText(list.get(position)[1]);

		return view;
	}
	
}
