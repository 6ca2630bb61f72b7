package com.rennenia.butelka;

/**
 * One rule of the rules file and whether it may be drawn after a spin.
 */
public class RulesModel {

	private final String name;
	/**
	 * Starts false: a rule counts as off until setSelected is called.
	 */
	private boolean selected;

	public RulesModel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
