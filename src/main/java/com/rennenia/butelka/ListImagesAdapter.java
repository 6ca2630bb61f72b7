/*
 * Adapts a list of three-column rows (label, picture source, name) into rows with a tappable
 * thumbnail. Tapping a thumbnail records the row in imageClicked and starts a picker for a result
 * on the host activity: a contact picker in Facebook mode and an image chooser otherwise.
 * FacebookSelectionFragment.updateAdapter reads imageClicked to know which row to change. getView
 * draws column 1 in one of three ways: as a content URI in Facebook mode, decoded through
 * BitmapProccesser at 50dp square otherwise, or as a blank drawable when it is empty.
 */
package com.rennenia.butelka;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.butelka.bitmaps.BitmapProccesser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ListImagesAdapter extends ArrayAdapter<String[]> {

	private final Activity context;
	private final List<String[]> list;
	/**
	 * Bitmap cache indexed by row position and sized once from the list at construction; only
	 * DownloadImageTask fills it.
	 */
	private Bitmap[] imagesList;
	private static final int PICK_IMAGE = 3251;
	/**
	 * Row of the last tapped thumbnail. It stays 0 until a tap, so callers that read it before any
	 * tap target row 0.
	 */
	private int imageClicked = 0;
private boolean facebookMode=false;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private final String PREFS_NAME = "butelka_prefs";

	private class ViewHolder {
		protected TextView text;
		protected TextView name;
		protected ImageView img;

	}

	public ListImagesAdapter(Activity context, List<String[]> list,boolean isFacebookMode) {
		super(context, R.layout.rules_list_row, list);
		this.context = context;
		this.list = list;
		facebookMode=isFacebookMode;
		imagesList=new Bitmap[list.size()];
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public List<String[]> getList() {
		return list;
	}

	public int getImageClicked() {
		return imageClicked;
	}

	/**
	 * Rounds to the nearest pixel: 50dp at density 1.5 is 75, plus 0.5 is 75.5, truncated to 75;
	 * at density 2.0 it gives 100.
	 */
	private int getPixelsFromDips(View view, float dips) {
		// Get the screen's density scale
		final float scale = view.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (dips * scale + 0.5f);
	}

	private void startPickerActivity(Uri data, int PICKER) {
		Intent intent = new Intent();
		intent.setData(data);
		context.startActivityForResult(intent, PICKER);
	}

	public View getView(final int position, View convertView, final ViewGroup parent) {
		final ViewHolder viewHolder;
		LayoutInflater inflater = context.getLayoutInflater();
		// A fresh row is inflated on every call and convertView is ignored, so each click listener
		// captures its own final position.
		View view = inflater.inflate(R.layout.pick_images_listrow, null);

		viewHolder = new ViewHolder();
		viewHolder.text = (TextView) view.findViewById(R.id.pick_images_row_id);
		viewHolder.name = (TextView) view.findViewById(R.id.pick_images_row_txt);
		viewHolder.img = (ImageView) view
				.findViewById(R.id.pick_images_row_img);
		viewHolder.img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (facebookMode) {
					try {
						// Recorded before launching so the row is known when the result reaches
						// the activity. Request code 789 distinguishes the contact pick from
						// PICK_IMAGE.
						imageClicked=position;
						Intent fb_friendPickerIntent = new Intent(
								Intent.ACTION_PICK,
								ContactsContract.Contacts.CONTENT_URI);
						fb_friendPickerIntent
						.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

						context.startActivityForResult(
								fb_friendPickerIntent,
								789);
					} catch (Exception e) {
						// If no app can handle the intent, startActivityForResult throws, and the
						// user sees a toast instead of a crash.
						e.printStackTrace();
						Toast.makeText(context,
								"No application to open",
								Toast.LENGTH_SHORT).show();
					}

				} else {
					try {
						imageClicked=position;
						Intent picIntent = new Intent();
						picIntent.setType("image/*");
						picIntent.setAction(Intent.ACTION_GET_CONTENT);
						context.startActivityForResult(
								Intent.createChooser(picIntent,
										"Select Picture"), PICK_IMAGE);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(context, "No application to open",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		view.setTag(viewHolder);
		viewHolder.img.setTag(list.get(position));

		viewHolder.text.setText(list.get(position)[0]);

		// Column 1 decides the image; when it is null or empty, the fb_blank placeholder is shown.
		if (list.get(position)[1] != null
				&& !list.get(position)[1].equals("")) {
			if(facebookMode){
				Bitmap bitmap=null;
			    try {
					// Decodes synchronously on the UI thread from the parsed URI. On failure the
					// bitmap stays null and no bitmap is set on the view.
					bitmap  = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(list.get(position)[1]));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				    if(bitmap!=null)
				    viewHolder.img.setImageBitmap(bitmap);
				    if (imagesList[position] != null) {
					}
			}else{
			
			BitmapProccesser.readDimens(list.get(position)[1]);
			// The target size is 50dp square, converted to pixels through getPixelsFromDips.
			Bitmap bitmap=(BitmapProccesser.decodeSampledBitmapFromResource(list.get(position)[1], getPixelsFromDips(viewHolder.img, 50), getPixelsFromDips(viewHolder.img, 50)));

				viewHolder.img.setImageBitmap(bitmap);
			}
		} else {
			viewHolder.img.setImageResource(R.drawable.fb_blank);
		}

		return view;
	}

	/**
	 * Background loader. doInBackground opens column 1 of the given row as a URL, decodes it
	 * sampled to 50dp and caches it in imagesList. onPostExecute, on the UI thread, sets the
	 * bitmap on the ImageView and invalidates the list. Any I/O failure returns null, which leaves
	 * the view unchanged.
	 */
	private class DownloadImageTask extends AsyncTask<Integer, Void, Bitmap> {
		private int position = 0;
		private ListView parent;
		private ImageView img;

		public DownloadImageTask(ImageView img, ListView list, int position) {
			this.img = img;
			parent = list;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			Bitmap bitmap = null;
			try {
				InputStream URLcontent = (InputStream) new URL(
						list.get(params[0])[1]).getContent();
				BitmapProccesser.readDimensFromStream(URLcontent);
				bitmap = BitmapProccesser.decodeSampledBitmapFromStream(
						list.get(params[0])[1], getPixelsFromDips(img, 50),
						getPixelsFromDips(img, 50));
				imagesList[position] = bitmap;

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				img.setImageBitmap(result);
				parent.invalidate();
			}
			super.onPostExecute(result);
		}

	}
	
}
