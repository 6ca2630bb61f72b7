/*
 * Defines a quad from x -0.9 to 0.9 and y -0.27 to 0.27, a width-to-height ratio of 1.8 to 0.54.
 * It is drawn as two triangles and textured with the band v 0.35 to 0.65 across the full width.
 */
package com.rennenia.butelka;

public class butelkaMesh extends Mesh {

    public butelkaMesh() {
            this(1, 1);
    }

    public butelkaMesh(float width, float height) {
        setIndices(new short[] { 0, 1, 2, 1, 3, 2 }); // the order to draw our
                                                                                                        // vertices in

        setVertices(new float[] { -0.9f, -0.27f, 0.0f, 0.9f, -0.27f, 0.0f, -0.9f, 0.27f, 0.0f, 0.9f, 0.27f, 0.0f});
        setTextureCoordinates(new float[] {0, (0.35f), 1, (0.35f), 0, (0.65f), 1, (0.65f)});

    }
}
