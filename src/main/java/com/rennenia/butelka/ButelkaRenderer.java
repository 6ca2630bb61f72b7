/*
 * Renders the game scene with OpenGL ES 1.x. The constructor decodes drawable resources into
 * textured meshes and puts them in two groups. onDrawFrame moves 4 units back along z, then draws
 * the root group (background and player-count mesh), one divider per player, the bottle and the
 * arrow group. Values changed from outside are read on the next frame: the player count through
 * setGracze and the refresh flag through Resume.
 */
package com.rennenia.butelka;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;

import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ButelkaRenderer implements GLSurfaceView.Renderer {

	public int szer;
	public int wys;
	public tloMesh powierzchnia;
	public ArrowMesh Strzalka;
	public ArrowMesh Strzalka1;
	public ArrowMesh Strzalka2;
	public butelkaMesh butelka;
	private final Group root;
	private final Group elementy;
	public GraczeMesh ObjectIloscGraczy;
	public PodzialMesh PodzialGraczy;
	/**
	 * Number of player sectors drawn each frame; setGracze replaces it.
	 */
	public int Intiloscgraczy = 3;

	float angle;
	private boolean reTexture = false;
	private Context context;

	public ButelkaRenderer(Context context, int szer, int wys) {
		this.szer = szer;
		this.wys = wys;
		this.context = context;
		powierzchnia = new tloMesh(3f, 2f);
		InputStream is = context.getResources().openRawResource(R.drawable.bgimage);
		Bitmap tloBMP = BitmapFactory.decodeStream(is);
		powierzchnia.loadBitmap(tloBMP);

		Bitmap butelkaBMP = BitmapFactory.decodeStream(context.getResources()
				.openRawResource(R.drawable.butelka));
		butelka =new butelkaMesh(butelkaBMP.getWidth(),butelkaBMP.getHeight());
		
		butelka.loadBitmap(butelkaBMP);

		 is = context.getResources().openRawResource(R.drawable.strzala1);
		Bitmap strzalkaBMP = BitmapFactory.decodeStream(is);
		is = context.getResources().openRawResource(R.drawable.strzala1);
		Bitmap strzalkaBMP2 = BitmapFactory.decodeStream(is);

		Strzalka = new ArrowMesh();
		Strzalka1 = new ArrowMesh();

		Log.i("Przerobienie:", "strzalka do bmp");

		Strzalka.loadBitmap(strzalkaBMP);
		Strzalka1.loadBitmap(strzalkaBMP2);
		ObjectIloscGraczy = new GraczeMesh();
		is = context.getResources().openRawResource(R.drawable.liczbagraczy);
		ObjectIloscGraczy.loadBitmap(BitmapFactory.decodeStream(is));
		PodzialGraczy = new PodzialMesh();
		is = context.getResources().openRawResource(R.drawable.gracze2);
		PodzialGraczy.loadBitmap(BitmapFactory.decodeStream(is));

		root = new Group();
		root.add(powierzchnia);
		root.add(ObjectIloscGraczy);

		elementy = new Group();

		elementy.add(Strzalka1);

		// Index 0 of root is powierzchnia, the first mesh added, so this turns the background 90
		// degrees about z.
		root.get(0).rz = 90;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// 45 degree vertical field of view with the surface's aspect ratio. Geometry nearer than
		// 0.1 or farther than 100 units is clipped, and the -4 z translation in onDrawFrame stays
		// inside that range.
		GLU.gluPerspective(gl, 45.0f, (float) width / (float) height, 0.1f,
				100.0f);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);

		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);

		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

		Log.d("OPENGL", gl.glGetString(GL10.GL_VERSION));
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		
		butelka.draw(gl);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();
		gl.glTranslatef(0.0f,0.0f, -4f);

		// Set by Resume, so once resumed both groups are refreshed before they are drawn.
		if (reTexture) {
			root.Refresh();
			elementy.Refresh();
		}

		gl.glPushMatrix();
		root.draw(gl);
		gl.glPopMatrix();
		gl.glPushMatrix();
		// Float division, so seven sectors cover the circle.
		float lpkat = 360f / (Intiloscgraczy);
		// Each pass rotates the same divider mesh by i times the sector angle: with 3 players that
		// is 0, 120 and 240 degrees. Push and pop keep each pass from changing the matrix of the
		// next.
		for (int i = 0; i < Intiloscgraczy; i++) {
			gl.glPushMatrix();
			PodzialGraczy.rz = i * lpkat;
			PodzialGraczy.draw(gl);
			gl.glPopMatrix();
		}
		
		gl.glPopMatrix();
		gl.glPushMatrix();
		butelka.draw(gl);
		gl.glPopMatrix();
		gl.glPushMatrix();
		// The arrow's transform is set before elementy is drawn, so the first frame shows it too.
		elementy.get(0).rz = 180;
		elementy.get(0).y = 1.1f;
		elementy.draw(gl);
		gl.glPushMatrix();
		gl.glPopMatrix();
		gl.glPushMatrix();
		gl.glPopMatrix();
		gl.glPopMatrix();
	}

	/**
	 * Replaces the background texture directly from the given raw resource id; it does not set the
	 * refresh flag.
	 */
	public void setBackground(int bitmap) {
		InputStream is = context.getResources().openRawResource(bitmap);
		Bitmap tloBMP = BitmapFactory.decodeStream(is);
		powierzchnia.loadBitmap(tloBMP);
	}

	public void addMesh(Mesh mesh) {
		root.add(mesh);
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public void setGracze(int lgraczy) {
		Intiloscgraczy = lgraczy;
	}

	/**
	 * Only raises the flag; the refresh itself runs inside onDrawFrame on the GLSurfaceView's
	 * render thread.
	 */
	public void Resume() {
		reTexture = true;
	}

}
