package com.rennenia.butelka;

public class ArrowMesh extends Mesh {

	public ArrowMesh() {
		this(1.0f, 1.0f);
	}

	public ArrowMesh(float textureWidth, float textureHeight) {

		// Two triangles over four corners: (0,1,2) and (1,3,2).
		this.setIndices(new short[] { 0, 1, 2, 1, 3, 2 });

		// Quad spans x -0.65 to 1 and y -0.5 to 0.5, so the pivot at the origin sits near the left
		// end of the arrow.
		this.setVertices(new float[] { -0.65f, -0.5f, 0f,
				1f, -0.5f, 0f, -0.65f, 0.5f, 0f, 1f,
				0.5f, 0f

		});

		// Only the texture band v 0.2 to 0.8 is mapped, cropping the top and bottom fifths of the
		// image, which fills textureWidth by textureHeight of the texture.
		this.setTextureCoordinates(new float[] {
				0.0f, 0.2f * textureHeight,
				textureWidth, 0.2f * textureHeight,
				0.0f, 0.8f * textureHeight,
				textureWidth, 0.8f * textureHeight});
	}
}
