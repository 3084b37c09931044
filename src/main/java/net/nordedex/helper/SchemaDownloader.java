/*
 * Downloads an XML schema file into app-private storage with a conditional GET. The server's ETag
 * is kept in the AuthenticationStore, so an unchanged schema is answered with 304 and not fetched
 * again. The body, gzip-decoded when the server says so, is written to the named file and then
 * scanned for a closing xs:schema tag before the ETag is kept. A separate helper picks the schema
 * language from a string resource and the default locale.
 */
package net.nordedex.helper;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.quatalor.core.R;
import com.quatalor.core.utilities.ConnectionUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import net.nordedex.DLog;
import net.nordedex.preferences.AuthenticationStore;

import org.apache.ws.commons.schema.XmlSchemaException;

public class SchemaDownloader {

	public static boolean performDownload(Context appContext, AuthenticationStore authStore, String endPoint, String filename) {
		// Uses a 60 000 ms timeout for both connect and read.
		return performDownload(appContext, authStore, endPoint, filename, 60 * 1000);
	}

	/**
	 * Returns false when offline, on a 304, or when a 200 body was saved with its closing tag.
	 * Returns true when the body was incomplete, when the status was anything else (redirects
	 * included, since they are not followed), or when an I/O error occurred.
	 */
	public static boolean performDownload(Context appContext, AuthenticationStore authStore, String endPoint, String filename, final int timeOut) {
		boolean change = true;
		HttpURLConnection connection = null;
		URL url;
		try {
			if (ConnectionUtil.isConnected(appContext)) {
				url = new URL(endPoint);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(timeOut);
				connection.setReadTimeout(timeOut);

				connection.setRequestMethod("GET");
				connection.setInstanceFollowRedirects(false);
				connection.setRequestProperty("Accept-Encoding", "gzip");

				// Sends the stored ETag so the server can reply 304 and skip the body.
				if (authStore.xsdETag() != null) {
					connection.addRequestProperty("If-None-Match", authStore.xsdETag());
				}
				connection.setUseCaches(false);

				// Disable keep-alive on Android versions older than 2.2
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					System.setProperty("http.keepAlive", "false");
				}
				int statusCode = connection.getResponseCode();
				if (statusCode == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream();
					String encoding = connection.getHeaderField("Content-Encoding");
					// Decompress only when the server confirms gzip, since Accept-Encoding is a
					// request, not a guarantee.
					if (encoding != null && "gzip".equalsIgnoreCase(encoding)) {
						is = new GZIPInputStream(is);
					}

					BufferedInputStream in =
							new BufferedInputStream(is);

					// Removes the previous copy so the file holds only this response's bytes.
					appContext.deleteFile(filename);
					OutputStream out = appContext.openFileOutput(filename, Context.MODE_PRIVATE);
					try {
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
						out.flush();
					} finally {
						out.close();
						in.close();
					}
					// The ETag is saved only once the file is complete, so a truncated body is
					// asked for again in full rather than answered with 304.
					String eTag = connection.getHeaderField("ETag");

					// Completeness check: the file counts as whole only if some line, trimmed,
					// equals "</xs:schema>" ignoring case. A stream cut off mid-body lacks that
					// line.
					boolean foundEndOfFile = false;
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(appContext.openFileInput(filename)));
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.trim()
								.equalsIgnoreCase("</xs:schema>")) {
							foundEndOfFile = true;
							break;
						}
					}
					reader.close();

					if (!foundEndOfFile) {
						// download is incomplete, report a change
						change = true;
					} else {
						authStore.setXsdETag(eTag);
						change = false;
					}
				} else if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					change = false;
				} else {
					change = true;
				}
			} else {
				change = false;
			}
		} catch (MalformedURLException err) {
			DLog.d(appContext, err.toString());
			change = true;
		} catch (IOException err) {
			DLog.d(appContext, err.toString());
			change = true;
		} catch (XmlSchemaException e) {
			DLog.e(appContext, "Couldn't parse schema", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return change;
	}

	public static String getLanguage(Context appContext) {
		String lang = null;

		Resources res = appContext.getResources();
		if (res != null) {
			// The default language comes from the schema_language string resource; "en" is used
			// only when resources are unavailable.
			lang = res.getString(R.string.schema_language);
		}

		if (Locale.getDefault() != null && Locale.getDefault()
				.getCountry()
				.equalsIgnoreCase("IN")) {
			// If the default locale is India then change language to 'in'
			lang = "in";
		}

		if (lang == null) {
			lang = "en";
		}

		return lang;
	}
}
