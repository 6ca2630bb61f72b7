/*
 * Defines a thin horizontal quad, x 0 to 0.99 and y ±0.015, drawn as triangles (0,1,2) and
 * (1,3,2). It is textured with the band v 0.4 to 0.6 (0.2*2 to 0.2*3), and the bottom edge gets
 * 0.6.
 */
package com.rennenia.butelka;

public class PodzialMesh extends Mesh {

    public PodzialMesh() {
            this(1, 1);
    }

    public PodzialMesh(float width, float height) {
        setIndices(new short[] { 0, 1, 2, 1, 3, 2 }); // the order to draw our
                                                                                                        // vertices in

        setVertices(new float[] { 0, -0.015f, 0.0f, 0.99f, -0.015f, 0.0f, 0, 0.015f, 0.0f, 0.99f, 0.015f, 0.0f});

        setTextureCoordinates(new float[] {0, (0.2f * 3), 1, (0.2f * 3), 0, (0.2f * 2), 1, (0.2f * 2)});

    }
   
}
