package com.rennenia.butelka;

/**
 * The player-count overlay: a 2.4 by 2.4 quad centred under the bottle, showing the whole texture.
 */
public class GraczeMesh extends Mesh {

	public GraczeMesh() {
		// Vertices 0 to 3 are bottom left, bottom right, top left and top right. Both triangles
		// wind counter-clockwise, the front face Mesh.draw sets.
		setIndices(new short[] { 0, 1, 2, 1, 3, 2 });
		setVertices(new float[] { -1.2f, -1.2f, 0f, 1.2f, -1.2f, 0f, -1.2f, 1.2f, 0f, 1.2f, 1.2f, 0f });
		setTextureCoordinates(new float[] { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f });
	}
}
