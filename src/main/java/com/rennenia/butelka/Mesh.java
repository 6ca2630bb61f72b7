package com.rennenia.butelka;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A textured triangle mesh drawn with the fixed-function pipeline of OpenGL ES 1.0. It is moved by
 * x and y and turned by rz degrees; rs is its spin speed in degrees a draw, which each draw adds to
 * rz and slows down until the mesh rests.
 */
public class Mesh {

	/** How much each draw takes off the spin speed. */
	private static final float FRICTION = 0.1f;

	private FloatBuffer verticesBuffer;
	private ShortBuffer indicesBuffer;
	private FloatBuffer textureBuffer;
	private int numOfIndices;
	/**
	 * Only element 0 is used. glGenTextures fills it.
	 */
	private int[] textureId = new int[1];
	private boolean generated;
	private Bitmap bitmap;
	private boolean loadTexture;

	public float x, y, rz;
	public float rs;

	protected void setVertices(float[] vertices) {
		verticesBuffer = floatBuffer(vertices);
	}

	protected void setIndices(short[] indices) {
		ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		indicesBuffer = ibb.asShortBuffer();
		indicesBuffer.put(indices);
		indicesBuffer.position(0);
		numOfIndices = indices.length;
	}

	protected void setTextureCoordinates(float[] textureCoords) {
		textureBuffer = floatBuffer(textureCoords);
	}

	/** A direct buffer in the platform's byte order, as GL reads it. */
	private static FloatBuffer floatBuffer(float[] values) {
		ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer buffer = bb.asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}

	/** Keeps the bitmap; the next draw uploads it as the texture. */
	public void loadBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// A null bitmap turns off both the upload and the textured path in draw.
		loadTexture = bitmap != null;
	}

	/** The surface lost its textures: the next draw uploads the bitmap again. */
	public void Refresh() {
		// With no bitmap kept there is nothing to upload again.
		loadTexture = bitmap != null;
	}

	public void draw(GL10 gl) {
		rz += rs;
		if (rs > 0) {
			// Clamped at 0 so the speed never changes sign. From speed 1 the mesh rests after 10
			// draws, having turned by 1 + 0.9 + ... + 0.1, about 5.5 degrees.
			rs = Math.max(0, rs - FRICTION);
		} else {
			rs = Math.min(0, rs + FRICTION);
		}
		// GL calls must run on the thread that holds the context, so the upload waits for draw.
		if (loadTexture) {
			// One name a mesh: a name from a lost surface binds again in the new one.
			if (!generated) {
				gl.glGenTextures(1, textureId, 0);
				generated = true;
			}
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
			// Left unset, the default min filter asks for mipmaps, and with only level 0 uploaded
			// the texture would not draw.
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			loadTexture = false;
		}
		// Translate comes before rotate, so the mesh turns about its own centre and then sits at
		// x, y.
		gl.glTranslatef(x, y, 0);
		gl.glRotatef(rz, 0, 0, 1);
		gl.glFrontFace(GL10.GL_CCW);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, verticesBuffer);
		boolean textured = bitmap != null && textureBuffer != null;
		if (textured) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnable(GL10.GL_BLEND);
			// Blending by the texture's alpha lets the transparent parts of the picture show what
			// was drawn before.
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
		}
		gl.glDrawElements(GL10.GL_TRIANGLES, numOfIndices, GL10.GL_UNSIGNED_SHORT, indicesBuffer);
		if (textured) {
			// These states are turned off again, so the next mesh starts untextured.
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_BLEND);
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
