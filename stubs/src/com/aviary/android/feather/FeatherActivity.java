package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Aviary photo editor's activity, an editor SDK no registry serves: it takes the
 * picture from the intent's data and answers RESULT_OK with the "output" URI as data, the
 * picture written there unchanged.
 */
public class FeatherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri input = getIntent().getData();
		Uri output = getIntent().getParcelableExtra("output");
		try {
			if (!input.getPath().equals(output.getPath())) {
				InputStream in = new FileInputStream(input.getPath());
				OutputStream out = new FileOutputStream(output.getPath());
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				in.close();
				out.close();
			}
			setResult(RESULT_OK, new Intent().setData(output));
		} catch (Exception e) {
			Log.e("FeatherActivity", "could not write " + output, e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
