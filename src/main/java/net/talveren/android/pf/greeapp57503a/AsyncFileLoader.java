/*
 * Downloads one URL to a file on the AsyncTask worker thread, copying 8192-byte chunks and adding
 * each chunk's length to a volatile counter that other threads can poll with getTotalByte. A
 * non-200 status or an IOException calls cancel(false), so callers learn of failure from
 * isCancelled() rather than from the result, which is always null.
 */
package net.talveren.android.pf.greeapp57503a;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * URLのファイルをHTTPで取得してoutputFileに書き出す。
 * 接続エラーや200以外の応答ではタスクをキャンセルする。
 */
public class AsyncFileLoader extends AsyncTask<Void, Void, Void> {

	private final String _url;
	private final File _outputFile;
	private volatile int _totalByte = 0;

	public AsyncFileLoader(String url, File outputFile) {
		_url = url;
		_outputFile = outputFile;
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(_url).openConnection();
			// Any status other than 200 fails here, including redirects and other 2xx codes, and
			// the output file is not opened.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				MLog.e("FileLoader", "HTTP status " + conn.getResponseCode() + " : " + _url);
				cancel(false);
				return null;
			}

			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(_outputFile);
			try {
				byte[] buf = new byte[8192];
				int len;
				// キャンセルされたらコピーを止める
				while (!isCancelled() && (len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					// Only the worker thread writes the counter, so the non-atomic += on the
					// volatile field has no competing writer.
					_totalByte += len;
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			MLog.e("FileLoader", "download failed : " + e);
			cancel(false);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	public int getTotalByte() {
		return _totalByte;
	}
}
