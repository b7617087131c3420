package com.albetec.app.tools;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FilesHelper {

	/*
	 * FILES
	 ***************/
	public static void createCachedFile(Context context, String p_sFileName, InputStream inputStream)
	{
		// The file goes in the app cache directory under the given name.
		File file = new File(context.getCacheDir() + File.separator + p_sFileName);
		FileOutputStream fos = null;
		try
		{
			file.createNewFile();
			// An existing file with this name is truncated and overwritten.
			fos = new FileOutputStream(file);
			int lInt;
			byte[] lBuffer = new byte[1024];
			while( (lInt = inputStream.read(lBuffer)) != -1){
				fos.write(lBuffer,0,lInt);
			}
			fos.flush(); 

		}

		catch (Exception ex)
		{
			// Failures are printed and the partial file is removed, so the caller finds no
			// file rather than an incomplete one.
			ex.printStackTrace();
			file.delete();
		}
		finally
		{
			try
			{
				// The input stream is always closed here, even on failure.
				inputStream.close();
				if (fos != null)
					fos.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
