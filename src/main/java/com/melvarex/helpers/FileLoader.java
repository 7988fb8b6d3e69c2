/*
 * Downloads a file over Volley, writes the returned bytes into a directory, then reports the saved
 * path or a failure to a weakly held listener. loadFileAtUrl records the URL and target directory
 * and queues the request on the shared queue. onResponse later reads those fields, so one instance
 * serves one download at a time.
 */
package com.melvarex.helpers;

import android.webkit.URLUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvarex.utils.InputStreamRequest;
import com.melvarex.utils.Log;
import com.melvarex.vanlife.GenericMagDataHolder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class FileLoader implements Response.Listener<byte[]>, Response.ErrorListener
{
	public interface FileLoaderCallback
	{
		void onFileLoaded(String filePath);

		void onFileLoadFailed();
	}

	private WeakReference<FileLoader.FileLoaderCallback> fileLoaderCallbackWeakReference;
	/**
	 * Overwritten by each loadFileAtUrl call; a response arriving after a newer call is saved
	 * under the newer URL's name and directory.
	 */
	private String fileURL;
	private String filePath;

	public FileLoader()
	{
		fileLoaderCallbackWeakReference = new WeakReference<>(null);
	}

	public void setFileLoaderCallback(FileLoader.FileLoaderCallback object)
	{
		fileLoaderCallbackWeakReference = new WeakReference<>(object);
	}

	public void loadFileAtUrl(String url, String path)
	{
		fileURL = url;
		filePath = path;
		InputStreamRequest inputStreamRequest = new InputStreamRequest(url, this, this);
		GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(inputStreamRequest);
	}

	@Override
	public void onResponse(byte[] inputStream)
	{
		// A null body produces neither callback.
		if (inputStream != null)
		{
			// The name is guessed from the URL alone, since no content disposition or MIME type is
			// passed.
			final String filename = URLUtil.guessFileName(fileURL, null, null);
			File outputFile = null;
			int count;
			File dir = new File(filePath);
			if (!dir.exists())
				dir.mkdirs();
			outputFile = new File(filePath, filename);

			int bufferSize = 1024;
			// try-with-resources closes both streams on success and on error; the bytes are copied
			// in 1024-byte chunks.
			try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile), bufferSize); InputStream input = new ByteArrayInputStream(inputStream))
			{

				byte data[] = new byte[bufferSize];

				while ((count = input.read(data)) != -1)
				{
					output.write(data, 0, count);
				}

				output.flush();
			} catch (IOException e)
			{
				e.printStackTrace();
				// Returns early so a failed write never also reports onFileLoaded.
				if (fileLoaderCallbackWeakReference.get() != null)
					fileLoaderCallbackWeakReference.get().onFileLoadFailed();
				return;
			}

			//callback
			if (fileLoaderCallbackWeakReference.get() != null)
			{
				fileLoaderCallbackWeakReference.get().onFileLoaded(outputFile.getPath());
			}
		}
	}

	@Override
	public void onErrorResponse(VolleyError error)
	{
		Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE. ERROR:: " + error.getMessage());
		//callback
		if (fileLoaderCallbackWeakReference.get() != null)
			fileLoaderCallbackWeakReference.get().onFileLoadFailed();
	}

}
