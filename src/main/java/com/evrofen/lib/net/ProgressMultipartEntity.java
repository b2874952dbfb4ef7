package com.evrofen.lib.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * MultipartEntity that reports how many bytes of the body have been written so far while it is
 * sent. The listener is called on the sending thread after every write, with the running total.
 */
public class ProgressMultipartEntity extends MultipartEntity {

	public static interface ProgressListener {
		/** num is the total number of bytes written so far. */
		void transferred(long num);
	}

	private final ProgressListener mListener;

	public ProgressMultipartEntity(HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		mListener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, mListener));
	}

	/**
	 * Passes everything through and counts each byte once.
	 */
	private static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener mListener;
		private long mTransferred;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			mListener = listener;
			mTransferred = 0;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			mTransferred += len;
			mListener.transferred(mTransferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			mTransferred++;
			mListener.transferred(mTransferred);
		}
	}
}
