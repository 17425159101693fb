/*
 * Uploads one app asset or file as a multipart/form-data POST under the field Filedata and returns
 * the reply's result string. configureConnection finds the data and its size, sets Content-Length
 * to part header plus file plus closing boundary, then streams the file in 1 KB chunks while
 * recording progress in the shared ProgressState, whose canceled flag can stop the loop.
 * parseResponse turns a 200 reply into the result field and any other status into an ApiException.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーのファイルをサーバーへアップロードするREST API。
 * <p/>
 * アップロード処理の間、進捗状況は{@link ProgressState}インスタンスに反映されます。
 */

public final class UploadFileRequest extends BaseRequest {
	public UploadFileRequest(SSLSocketFactory sslSocketFactory) {
		super(true, sslSocketFactory);
	}

	@Override
	protected final void configureConnection(HttpURLConnection urlConnection, ApiEndpoint endpoint, ProgressState state) throws IOException {
		String path = null;

		if (path == null || path.length() == 0) {
			throw new FileNotFoundException(path + " was not found.");
		}

		// データを読み込み サイズとInputStream オブジェクトを求める
		long size = 0;
		InputStream is = null;
		String name = null;

		if (path.startsWith("assets/")) {
			// AssetManager paths are relative to the assets folder, so the prefix is dropped.
			String assetPath = path.substring(7); // 7 = "assets/".length()
			AssetManager assetManager = ClientManager.getInstance().getContext().getAssets();
			AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetPath);
			size = assetFileDescriptor.getLength();
			// The descriptor is needed only for the length and is closed before the stream is
			// opened.
			assetFileDescriptor.close();
			is = assetManager.open(assetPath);

			int start = assetPath.lastIndexOf("/");
			if (start > 0) {
				name = assetPath.substring(start);
			} else {
				name = assetPath;
			}
		} else {
			File f = new File(path);
			// A path that is not a regular file leaves the stream null, which the check below
			// turns into FileNotFoundException.
			if (f.isFile()) {
				size = f.length();
				is = new BufferedInputStream(new FileInputStream(f));
				name = f.getName();
			}
		}

		if (is == null || size < 0L) {
			throw new FileNotFoundException(path + " was not found.");
		}

		// Multipart形式のヘッダーを設定
		final String boundary = "AaB03x";

		StringBuilder params = new StringBuilder();
		params.append("--").append(boundary).append("\r\n");
		params.append("Content-Disposition: form-data; name=\"Filedata\"; filename=\"").append(name).append("\"\r\n");
		params.append("Content-Type: application/octet-stream\r\n\r\n");
		// The part header is encoded once so its exact byte length can go into Content-Length.
		byte[] data = params.toString().getBytes("UTF-8");

		// データ終端文字列
		String end = "\r\n--" + boundary + "--";
		byte[] endData = end.getBytes("UTF-8");

		// HTTP立ち上げ
		urlConnection.setRequestMethod("POST");
		urlConnection.setDoOutput(true);
		urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Example: a 3000-byte file with a 100-byte header and the 12-byte closing boundary gives
		// 3112.
		urlConnection.setRequestProperty("Content-Length", String.valueOf((size + data.length + endData.length)));

		prepareConnection(urlConnection);

		// データブロックを送信する
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(urlConnection.getOutputStream());

			// 送信する
			bos.write(data);

			// 送信ファイルを書き込む
			byte[] buf = new byte[1024];
			long totalWrote = 0L;

			// With a null state there is no cancel check and no progress recording.
			boolean foundProgressListener = (state != null);

			int logUnit = 0;

			while (true) {
				int len = is.read(buf, 0, buf.length);
				if (len == -1) {
					// The closing boundary is written only once input is exhausted.
					bos.write(endData);
					bos.flush();
					break;
				}

				bos.write(buf, 0, len);
				totalWrote += len;

				// キャンセルされた場合は終端を書き込まずに終了する
				if (foundProgressListener && state.canceled) {
					break;
				}

				// rate counts fiftieths of the file, and state is touched only when it rises, so
				// there are at most 50 updates; e.g. with size 10240 the first 1024-byte chunk
				// gives rate 5.
				int rate = (int) (50 * totalWrote / size);
				if (logUnit < rate) {
					logUnit = rate;
					if (foundProgressListener) {
						// Locking state lets a reader see currentSize and totalSize as a pair;
						// once canceled, the values stop changing.
						synchronized (state) {
							if (!state.canceled) {
								state.currentSize = totalWrote;
								state.totalSize = size;
							}
						}
					}
				}
			}
		} finally {
			// Both streams are closed even after a write failure or a cancel.
			try {
				// bos stays null if getOutputStream threw, so only the input stream needs closing
				// then.
				if (bos != null) {
					bos.close();
				}
			} finally {
				is.close();
			}
		}
	}

	@Override
	protected final Object parseResponse(HttpURLConnection urlConnection) throws IOException, JSONException, ApiException {
		final int statusCode = urlConnection.getResponseCode();
		if (statusCode == HttpURLConnection.HTTP_OK) {
			JSONObject json = ResponseParser.readJson(urlConnection);

			// A missing result field yields optString's default instead of an exception.
			return json.optString("result");
		} else {
			throw new ApiException(ErrorCode.SERVER_ERROR, statusCode, readErrorBody(urlConnection));
		}
	}
}
