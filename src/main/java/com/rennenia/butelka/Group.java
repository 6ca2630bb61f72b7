package com.rennenia.butelka;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * A mesh made of meshes, drawn in the order they were added, each in its own matrix.
 */
public class Group extends Mesh {

	/**
	 * Children are drawn in list order, so a later child is painted over an earlier one.
	 */
	private final List<Mesh> children = new ArrayList<Mesh>();

	public void add(Mesh mesh) {
		children.add(mesh);
	}

	public Mesh get(int index) {
		return children.get(index);
	}

	@Override
	public void draw(GL10 gl) {
		for (Mesh mesh : children) {
			// Each child's translate and rotate stay between its push and pop, so one child's
			// motion never moves the next.
			gl.glPushMatrix();
			mesh.draw(gl);
			gl.glPopMatrix();
		}
	}

	@Override
	public void Refresh() {
		for (Mesh mesh : children) {
			mesh.Refresh();
		}
	}
}
