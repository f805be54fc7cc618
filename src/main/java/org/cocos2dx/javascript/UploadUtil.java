/*
 * Sends one file and text fields as a multipart/form-data POST on the caller's thread, through one
 * shared instance whose listener must be set before uploadFile. The listener gets initUpload with
 * the file size, then the running byte count after each chunk, and the call ends by reporting one
 * of the three codes through onUploadDone.
 */
package org.cocos2dx.javascript;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Posts a file as multipart/form-data and tells its listener how it went.
 */
public class UploadUtil {

	public static final int UPLOAD_SUCCESS_CODE = 1;
	public static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
	/**
	 * Success carries the server's reply body as the message; the two failure codes carry an error
	 * text.
	 */
	public static final int UPLOAD_SERVER_ERROR_CODE = 3;

	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	/**
	 * Created lazily by the synchronized getInstance, so all callers share it and its one
	 * listener.
	 */
	private static UploadUtil uploadUtil;

	private OnUploadProcessListener onUploadProcessListener;

	private UploadUtil() {
	}

	public static synchronized UploadUtil getInstance() {
		if (uploadUtil == null)
			uploadUtil = new UploadUtil();
		return uploadUtil;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener onUploadProcessListener) {
		this.onUploadProcessListener = onUploadProcessListener;
	}

	/**
	 * Runs on the caller's thread: each param as a field, then the file as part fileKey.
	 */
	public void uploadFile(String filePath, String fileKey, String requestURL, Map<String, String> params, String contentType) {
		File file = new File(filePath);
		if (!file.exists()) {
			onUploadProcessListener.onUploadDone(UPLOAD_FILE_NOT_EXISTS_CODE, "file does not exist: " + filePath);
			return;
		}
		// A random UUID boundary is very unlikely to appear inside the file bytes, where it would
		// end the part early.
		String boundary = UUID.randomUUID().toString();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Chunked streaming sends the body as it is written instead of buffering the whole
			// file to work out Content-Length.
			conn.setChunkedStreamingMode(0);
			OutputStream out = conn.getOutputStream();
			for (Map.Entry<String, String> param : params.entrySet()) {
				out.write((PREFIX + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END + LINE_END
						+ param.getValue() + LINE_END).getBytes("UTF-8"));
			}
			out.write((PREFIX + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\"" + file.getName() + "\"" + LINE_END
					+ "Content-Type: " + contentType + LINE_END + LINE_END).getBytes("UTF-8"));
			onUploadProcessListener.initUpload((int) file.length());
			byte[] bytes = new byte[1024];
			int len;
			int curLen = 0;
			try (InputStream is = new FileInputStream(file)) {
				// A 2500-byte file is read as 1024, 1024 and 452 bytes, so onUploadProcess gets
				// 1024, 2048 and 2500.
				while ((len = is.read(bytes)) != -1) {
					curLen += len;
					out.write(bytes, 0, len);
					onUploadProcessListener.onUploadProcess(curLen);
				}
			}
			// The CRLF ends the file part; the boundary with two trailing dashes closes the body.
			out.write((LINE_END + PREFIX + boundary + PREFIX + LINE_END).getBytes("UTF-8"));
			out.flush();
			int res = conn.getResponseCode();
			// Only 200 counts as success; any other status reports the server error code without
			// reading a body.
			if (res != 200) {
				onUploadProcessListener.onUploadDone(UPLOAD_SERVER_ERROR_CODE, "upload failed: code=" + res);
				return;
			}
			InputStream input = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			while ((len = input.read(bytes)) != -1)
				reply.write(bytes, 0, len);
			input.close();
			onUploadProcessListener.onUploadDone(UPLOAD_SUCCESS_CODE, reply.toString("UTF-8"));
		} catch (Exception e) {
			// A refused connection, bad URL or read failure gets the same code as a bad status.
			onUploadProcessListener.onUploadDone(UPLOAD_SERVER_ERROR_CODE, "upload failed: " + e);
		}
	}

	public interface OnUploadProcessListener {
		void initUpload(int fileSize);

		void onUploadProcess(int uploadSize);

		void onUploadDone(int responseCode, String message);
	}
}
