package com.rennenia.butelka;

/**
 * The background: a width by height quad centred on the origin, showing the whole texture.
 */
public class tloMesh extends Mesh {

	public tloMesh(float width, float height) {
		float w = width / 2, h = height / 2;
		setIndices(new short[] { 0, 1, 2, 1, 3, 2 });
		setVertices(new float[] { -w, -h, 0f, w, -h, 0f, -w, h, 0f, w, h, 0f });
		// t is 1 at the bottom corners because a bitmap's first row uploads at t 0. This keeps the
		// picture upright.
		setTextureCoordinates(new float[] { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f });
	}
}
