/*
 * Streams the encoded form in 4096-byte chunks and reports, after each chunk, the percent of the
 * caller-given length sent so far. The length is not taken from the content, so a wrong value only
 * skews the percent.
 */
package com.calritia.photoshare.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

/**
 * A form entity that reports, while it is written out, the percent sent of the length given. The
 * percent never passes 100, and the listener hears only changes.
 */
public class CountingUrlEncodedFormEntity extends UrlEncodedFormEntity {

	private final long length;
	private UploadListener uploadListener;

	public CountingUrlEncodedFormEntity(List<? extends NameValuePair> parameters, String charset, long length)
			throws UnsupportedEncodingException {
		super(parameters, charset);
		this.length = length;
	}

	public void setUploadListener(UploadListener uploadListener) {
		this.uploadListener = uploadListener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		InputStream in = getContent();
		byte[] buffer = new byte[4096];
		long sent = 0;
		// Starting at -1 makes sure the first chunk is always reported, even when it rounds down
		// to 0 percent.
		int lastPercent = -1;
		for (int n; (n = in.read(buffer)) != -1;) {
			outstream.write(buffer, 0, n);
			sent += n;
			// Example: with a length of 10000, after three chunks sent is 12288, giving
			// 12288*100/10000 = 122, which is clamped to 100. A length of zero or less reports 100
			// straight away.
			int percent = (int) Math.min(100, length > 0 ? sent * 100 / length : 100);
			if (percent != lastPercent && uploadListener != null) {
				uploadListener.onChange(percent);
			}
			lastPercent = percent;
		}
		outstream.flush();
	}

	public interface UploadListener {
		void onChange(int percent);
	}
}
