/*
 * Wraps the app's server API. GET requests are built from BASE_URL plus one of the request
 * fragments, get the resource tag appended, and run on one shared HttpClient; each becomes a
 * ServerResults holding a result code and the response body. The async variants run on new threads
 * and pass results to a Handler as a Bundle under DATA_KEY and RESULT_CODE_KEY. Images and videos
 * are fetched over plain URLConnections, and a report is sent as a POST that can carry multipart
 * attachments. instance() must run before anything else, because the private constructor sets
 * BASE_URL and creates the client.
 */
package com.cyvivik.WhatsForDinner.support;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvivik.WhatsForDinner.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NoticeServer
{
	/**
	 * Bundle keys that returnResults fills for the Handler.
	 */
	public static final String DATA_KEY = "data";
	public static final String RESULT_CODE_KEY = "result_code";

	// Send to Handlers 
	public static final int RESULT_SUCCESS = 0;
	/**
	 * sendRawRequest and sendReport set code 1 on a non-200 status and code 2 when any exception
	 * is thrown.
	 */
	public static final int RESULT_FAILURE_RESPONSE = 1;
	public static final int RESULT_FAILURE_CONNECTION = 2;
	public static final int RESULT_FAILURE_NO_DATA = 3;
	public static final int RESULT_FAILURE_THREAD = 4;
	public static final int RESULT_FILE_TOO_LARGE = 5;

	/**
	 * An inner, non-static class, so each instance is tied to a NoticeServer. Both fields are
	 * overwritten on every path through sendRawRequest and sendReport.
	 */
	public class ServerResults
	{
		public int resultCode = 0;
		public String jsonData = "";
	}

	public static String BASE_URL = "api.example/";

	/**
	 * In milliseconds. sendRawRequest sets READ_TIMEOUT as the socket read timeout of each GET.
	 */
	private static final int READ_TIMEOUT = 45000;
	private static final int CONNECT_TIMEOUT = 45000;
	private static final int MAX_FILE_LENGTH = 1048576;

	/**
	 * Fragments appended to BASE_URL; those ending in "=" expect the caller to append a value.
	 * Since each one contains "?", sendRawRequest adds the tag with "&", for example
	 * "CategoryStructure?" becomes "CategoryStructure?&tag=t".
	 */
	public static final String FILE_REPORT = "FileReport?message=";
	public static final String GET_STORY_REQUEST = "StoryByID?id=";
	public static final String IMG_REQUEST = "ImageForStory?story=";
	public static final String INIT_REQUEST = "ApplicationLoad?version=";
	public static final String GROUP_CAT_REQUEST = "CategoryStructure?";
	public static final String TOPICS_REQUEST = "GetTagCloud?count=";

	public static final String INCIDENT_REQUEST = "IncidentsForCategory?cat=";
	public static final int MORE_COUNT = 25;

	public static final String SEARCH_REQUEST = "SearchForIncident?query=";

	public static final String GET_ALERTS_REQUEST = "GetAlerts";
	public static final String REG_ALERT_REQUEST = "RegisterAlerts";
	public static final String APP_LOAD_REQUEST = "ApplicationLoad?version="; // Same as Init
	public static final String REQUEST_NOTICE_AD = "SiteAd?android=yes";
	public static final String INCIDENTS_BY_ID = "IncidentByID?id="; // for specific stories
	
	// Singleton
	private static NoticeServer mInstance;
	/**
	 * Shared by every request thread; the thread-safe connection manager built in the constructor
	 * allows concurrent use.
	 */
	private HttpClient mClient;
	private Context mContext;

	/**
	 * Creates the single instance on the first call. Later calls only swap in the given context,
	 * so resource lookups use the most recent one.
	 */
	public static NoticeServer instance(Context context)
	{
		if (mInstance == null)
			mInstance = new NoticeServer(context);
		else
			mInstance.mContext = context;

		return mInstance;
	}

	/**
	 * Runs sendRequest on a new thread and posts the result through returnResults, which sends
	 * nothing when the handler is null.
	 */
	public void sendRequestAsync(String request, Handler handler)
	{
		RequestThread rt = new RequestThread(request, handler);
		(new Thread(rt)).start();
	}

	public ServerResults sendRequest(String request)
	{
		return sendRawRequest(BASE_URL + request);
	}

	public ServerResults sendRawRequest(String request)
	{
		// Add tag to each request
		String tag = mContext.getResources().getString(R.string.tag);
		if (tag.length() > 0)
		{
			if (request.contains("?"))
				request = request + "&tag=" + tag;
			else
				request = request + "?tag=" + tag;
		}

		ServerResults results = new ServerResults();

		HttpGet get = new HttpGet(request);

		get.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, READ_TIMEOUT);

		HttpResponse httpResponse = null;
		try
		{
			httpResponse = mClient.execute(get);

			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK)
			{
				results.jsonData = EntityUtils.toString(httpResponse.getEntity());
				results.resultCode = RESULT_SUCCESS;
			}
			else
			{
				Log.e("$$$$$$$$$$" + getClass().getName(), "ERROR CODE = " + statusCode + ",\n req = " + request + ",\n response = " + httpResponse);
				results.jsonData = "";
				results.resultCode = RESULT_FAILURE_RESPONSE;
			}
		}
		catch (Exception x)
		{
			Log.e("$$$$$$$$$$" + getClass().getName(), "Exception = " + x + ",\n req = " + request + ",\n response = " + httpResponse);
			results.jsonData = "";
			results.resultCode = RESULT_FAILURE_CONNECTION;
			// Aborting ends the failed request so its connection is not left held by the shared
			// client.
			get.abort();
		}

		return results;
	}

	/**
	 * Returns null when an IOException occurs or when the stream does not decode to a bitmap. The
	 * thumbnail flag adds blob, width and wide parameters using the thumb width from Settings. The
	 * fetch goes through URLConnection rather than mClient, so no tag and no read timeout apply.
	 */
	public Bitmap loadImage(long id, boolean thumbnail)
	{
		Bitmap bm = null;

		try
		{
			int width = Settings.instance().getThumbWidth();

			URL aURL = new URL(BASE_URL + IMG_REQUEST + id + (thumbnail ? ("&blob=yes&width=" + width + "&wide=yes") : ""));
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is); /* Use a BufferedInputStream for buffering
															   * don't forget it, otherwise it will be extremely
															   * slow*/
			bm = BitmapFactory.decodeStream(bis); /* take the stream */
			bis.close();
			is.close();

			// scale bitmap
			if (bm != null && bm.getWidth() != width)
			{
				// 16:9 height for the target width, for example width 320 gives 320 / 16 * 9 =
				// 180. Scaling happens whenever the width differs, whether or not a thumbnail was
				// requested.
				int height = (int)(width / 16f * 9f);
				Bitmap bm2 = Bitmap.createScaledBitmap(bm, width, height, false);
				// Only the scaled copy is returned, so the original's pixels are freed right away.
				bm.recycle();
				bm = bm2;
			}
		}
		catch (IOException e)
		{
			Log.e("DEBUGTAG", "Remote Image Exception", e);
		}

		return bm;
	}

	/**
	 * Builds and posts the report on a new thread and delivers the result through returnResults.
	 */
	public void sendReportAsync(final Handler h)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				ServerResults results = sendReport();
				returnResults(h, results);
			}
		};

		(new Thread(r)).start();
	}

	// Video stuff
	private Thread mVideoThread = null;
	/**
	 * Written by the download thread and read or cleared inside the synchronized block, which
	 * deletes the file when a download is stopped.
	 */
	private File mVideoFile = null;

	/**
	 * Clears the stop flag, then streams the URL to "download/<last path segment>" on external
	 * storage. When not stopped, the handler gets an empty message whose what is RESULT_SUCCESS or
	 * RESULT_FAILURE_CONNECTION. When stopped, the partial file is deleted and no message is sent.
	 */
	public void downloadVideoAsync(final Uri video, final Handler handler)
	{
		mKillVideoThread = false;

		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				int resultCode = NoticeServer.RESULT_FAILURE_CONNECTION;
				try
				{
					URL url = new URL(video.toString());
					URLConnection conn = url.openConnection();
					conn.connect();
					InputStream is = conn.getInputStream();

					File downloadDir = new File(Environment.getExternalStorageDirectory(), "download");
					File target = new File(downloadDir, video.getLastPathSegment());
					// A segment such as ".." resolves outside the download directory and fails
					// this prefix test. The IOException thrown here is caught below, so the result
					// stays RESULT_FAILURE_CONNECTION.
					if (!target.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator))
					{
						is.close();
						throw new IOException("Invalid file name: " + video.getLastPathSegment());
					}

					mVideoFile = target;
					OutputStream os = new FileOutputStream(mVideoFile);

					byte[] b = new byte[1024];
					int length;
					// Ends at end of stream or once stopVideoDownload sets the flag, which leaves
					// a partial file.
					while (!mKillVideoThread && (length = is.read(b)) > 0)
					{
						os.write(b, 0, length);
					}

					is.close();
					os.close();

					// Set even after a stop, but the flag check below then discards the file
					// instead of reporting.
					resultCode = NoticeServer.RESULT_SUCCESS;
				}
				catch (Exception x)
				{
					Log.e("NoticeServer.downloadVideoAsync", "*** Connection Problem: " + video, x);
				}

				// Locks the same monitor as the synchronized stopVideoDownload, so a stop cannot
				// land between this flag check and the delete or notify that follows it.
				synchronized (NoticeServer.this)
				{
					if (mKillVideoThread)
					{
						if (mVideoFile != null)
						{
							mVideoFile.delete();
							mVideoFile = null;
						}
					}
					else
					{
						handler.sendEmptyMessage(resultCode);
					}
				}
			}
		};

		mVideoThread = new Thread(r);
		mVideoThread.start();
	}

	/**
	 * Volatile, so the copy loop on the download thread sees a stop set from another thread.
	 */
	private volatile boolean mKillVideoThread = false;

	public synchronized void stopVideoDownload()
	{
		mKillVideoThread = true;
	}

	// Auxiliaries
	private NoticeServer(Context context)
	{
		// Stores the context, derives BASE_URL from resources, and builds the shared client. That
		// client is HTTP/1.1, uses UTF-8 content, and has schemes for http on 80 and https on 443.
		mContext = context;
		
		BASE_URL = "https://" + mContext.getResources().getString(R.string.base_url) + "/";
		
		SchemeRegistry supportedSchemes = new SchemeRegistry();

		// Register the "http" and "https" protocol schemes, they are
		// required by the default operator to look up socket factories.
		SocketFactory sf = PlainSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("http", sf, 80));
		sf = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sf, 443));

		// prepare parameters
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		// Expect: 100-continue lets the server refuse a POST before a multipart body is uploaded.
		HttpProtocolParams.setUseExpectContinue(params, true);

		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, supportedSchemes);
		mClient = new DefaultHttpClient(cm, params);
	}

	/**
	 * Keeps the last result in mResults after run() completes.
	 */
	private class RequestThread implements Runnable
	{
		private String mRequest;
		private Handler mHandler;
		private ServerResults mResults;

		public RequestThread(String request, Handler handler)
		{
			mRequest = request;
			mHandler = handler;
		}

		@Override
		public void run()
		{
			mResults = sendRequest(mRequest);
			returnResults(mHandler, mResults);
		}
	}

	/**
	 * The POST URL carries the URL-encoded report message, email and phone from Settings, and the
	 * tag unencoded; empty email or phone is left out. Each attachment becomes a part named
	 * item<i>. An attachment that throws is logged and skipped while the rest are still sent. With
	 * no attachments the POST has no body.
	 */
	private ServerResults sendReport()
	{
		Settings settings = Settings.instance();

		String request = BASE_URL + FILE_REPORT + URLEncoder.encode(settings.getReportMsg());

		String tag = mContext.getResources().getString(R.string.tag);
		if (tag.length() > 0)
			request += "&tag=" + tag;

		String email = settings.getUserEmail();
		String phone = settings.getUserPhone();

		if (email.length() > 0)
			request += "&email=" + URLEncoder.encode(email);

		if (phone.length() > 0)
			request += "&phone=" + URLEncoder.encode(phone);

		HttpPost post = new HttpPost(request);

		ServerResults results = new ServerResults();

		// Add files
		Vector<Uri> attachments = settings.getReportAttachments();
		if (attachments.size() > 0)
		{
			// Files
			MultipartEntity reqEntity = new MultipartEntity();
			for (int i = 0; i < attachments.size(); i++)
			{
				try
				{
					Uri uri = attachments.get(i);

					String uriString = uri.toString();

					String file = "item" + i;
					String contentType = "";

					// Check if image
					if (uriString.contains("images/") || uriString.endsWith(".jpg") || uriString.endsWith(".png"))
					{
						file += ".jpg";
						contentType = "image/jpeg";
					}
					else
					{
						file += ".3gp";
						contentType = "mime/3gpp";
					}

					Log.i("NoticeServer.sendReport", "file = " + file);

					File f;

					// Check if not on sdcard
					if (!uriString.contains("sdcard"))
					{
						// Transfer contents to a temporary file
						ContentResolver cr = mContext.getContentResolver();
						AssetFileDescriptor item = cr.openAssetFileDescriptor(uri, "r");
						FileInputStream is = new FileInputStream(item.getFileDescriptor());

						// Save to a temporary file
						File sdCard = Environment.getExternalStorageDirectory();
						String filePath = sdCard.getAbsolutePath() + "/" + file;
						OutputStream os = new FileOutputStream(filePath);

						byte[] b = new byte[1024];
						int length;
						while ((length = is.read(b)) > 0)
						{
							os.write(b, 0, length);
						}

						is.close();
						os.close();

						f = new File(filePath);
					}
					else
					{
						// Use the on sdcard version
						f = new File(uri.getPath());
					}

					FileBody bin = new FileBody(f, contentType);
					reqEntity.addPart(file, bin);
				}
				catch (Exception xx)
				{
					Log.e("NoticeServer.sendReport", "Cannot process file", xx);
				}
			}
			// Set only when there are attachments, which keeps an empty POST without a multipart
			// body.
			post.setEntity(reqEntity);
		}

		try
		{
			HttpResponse httpResponse = mClient.execute(post);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				results.jsonData = EntityUtils.toString(httpResponse.getEntity());
				results.resultCode = RESULT_SUCCESS;
			}
			else
			{
				results.jsonData = "";
				results.resultCode = RESULT_FAILURE_RESPONSE;
			}
		}
		catch (Exception x)
		{
			results.jsonData = "";
			results.resultCode = RESULT_FAILURE_CONNECTION;
			post.abort();
			Log.e("NoticeServer.sendReport", "*** Post Problem ***", x);
		}

		return results;
	}

	/**
	 * Each message carries both the data string and the result code; a null handler gets nothing.
	 */
	private void returnResults(Handler h, ServerResults r)
	{
		if (h != null)
		{
			Message msg = new Message();
			Bundle bundle = new Bundle();

			bundle.putString(DATA_KEY, r.jsonData);
			bundle.putInt(RESULT_CODE_KEY, r.resultCode);
			msg.setData(bundle);

			h.sendMessage(msg);
		}
	}
}
