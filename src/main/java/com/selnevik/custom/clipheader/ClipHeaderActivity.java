/*
 * Loads the image once in onCreate and keeps it in source, which onClick later crops, scales and
 * writes. A load that yields no bitmap finishes the activity before the buttons get listeners, so
 * onClick only runs with a bitmap. Only a successful write sets a result.
 */
package com.selnevik.custom.clipheader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.era.ip116plus.R;
import com.selnevik.utils.Log;

/**
 * Crops the centre square of the image it is given (the intent's data) to side_length pixels,
 * saves it as a JPEG in the app's files and returns that file's Uri. Cancel returns nothing.
 */
public class ClipHeaderActivity extends Activity implements View.OnClickListener {
	private static final Log LOG = Log.getLog();

	private Bitmap source;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selnevik_activity_clip_header);
		// try-with-resources closes the stream. A read error leaves source null, and so does data
		// that decodeStream cannot decode; the check below handles both.
		try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
			source = BitmapFactory.decodeStream(in);
		} catch (IOException | SecurityException e) {
			LOG.e("cannot read " + getIntent().getData());
		}
		if (source == null) {
			finish();
			return;
		}
		((ImageView) findViewById(R.id.clip_header_iv)).setImageBitmap(source);
		findViewById(R.id.clip_header_ok).setOnClickListener(this);
		findViewById(R.id.clip_header_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.clip_header_ok) {
			// A caller that passes no side_length gets 400.
			int side = getIntent().getIntExtra("side_length", 400);
			int edge = Math.min(source.getWidth(), source.getHeight());
			// Example: a 1200x800 image gives edge 800 and offsets (200, 0), so the middle 800x800
			// is kept before scaling to side x side.
			Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - edge) / 2, (source.getHeight() - edge) / 2, edge, edge);
			File out = new File(getFilesDir(), "head_clip.jpg");
			try (OutputStream os = new FileOutputStream(out)) {
				Bitmap.createScaledBitmap(square, side, side, true).compress(Bitmap.CompressFormat.JPEG, 90, os);
				// Set only after compress ran without an IOException. On failure the activity
				// finishes with the default canceled result.
				setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)));
			} catch (IOException e) {
				LOG.e("cannot write " + out);
			}
		}
		// Reached by cancel and by OK, whether or not the write worked.
		finish();
	}
}
