package com.rennenia.butelka;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the rules dialog: the rule's text and a check box. A change of the box sets the model
 * and keeps the choice in butelka_prefs under the rule's text, where getRulesList reads it back.
 */
public class RulesAdapter extends ArrayAdapter<RulesModel> {

	private final Activity context;
	private final SharedPreferences prefs;

	public RulesAdapter(Activity context, List<RulesModel> list) {
		super(context, R.layout.rules_list_row, list);
		this.context = context;
		// The key is the rule's text, so two rules with the same text share one stored choice, and
		// rewording a rule loses its choice.
		prefs = context.getSharedPreferences("butelka_prefs", Context.MODE_PRIVATE);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Rows are recycled. Everything below binds every field again.
		if (view == null) {
			view = context.getLayoutInflater().inflate(R.layout.rules_list_row, parent, false);
		}
		final RulesModel model = getItem(position);
		((TextView) view.findViewById(R.id.rules_row_text)).setText(model.getName());
		CheckBox check = (CheckBox) view.findViewById(R.id.rules_row_check);
		// The listener goes before the state is set, so a recycled row's old listener is not told.
		check.setOnCheckedChangeListener(null);
		check.setChecked(model.isSelected());
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				model.setSelected(isChecked);
				// commit writes before returning, so the choice is on disk before the next row is
				// bound.
				prefs.edit().putBoolean(model.getName(), isChecked).commit();
			}
		});
		return view;
	}
}
