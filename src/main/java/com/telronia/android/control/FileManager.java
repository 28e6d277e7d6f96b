/*
 * Writes byte arrays to files under the app's internal files directory and manages one fixed slot,
 * temp/temp.avg, through save, path lookup and delete helpers. Failures come back as false or null
 * instead of exceptions.
 */
package com.telronia.android.control;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileManager
{

    /**
     * Returns false when the file is absent or is a directory, otherwise the result of
     * File.delete.
     */
    public static boolean deleteTempAppFile(Context context)
    {
        boolean result = false;
        String path = context.getFilesDir() + File.separator + "temp" + File.separator + "temp.avg";
        File file = new File(path);
        if(file.exists() && file.isFile())
        {
            result = file.delete();
        }
        return result;
    }
    /**
     * Returns the path only when temp.avg exists as a regular file, else null.
     */
    public static String getTempAppPath(Context context){
        String result = context.getFilesDir() + File.separator + "temp" + File.separator + "temp.avg";
        File file = new File(result);
        if(!file.exists() || !file.isFile())
        {
            result = null;
        }
        return result;
    }
    
	public static boolean saveTempToAppPath(Context context, byte[] data){
	    String folder = "temp";
	    String filename = "temp.avg";
	    boolean result = FileManager.saveToAppPath(context, data, folder, filename);
	    return result;
	}
	
    /**
     * Any existing file is deleted and recreated, so on success it holds exactly data; mkdirs lets
     * folder contain separators. Every exception is caught and reported as false, and the stream
     * is closed in finally either way.
     */
    public static boolean saveToAppPath(Context context, byte[] data, String folder, String filename)
    {
        boolean result = false;
        OutputStream os = null;
        try
        {
            File dir = new File(context.getFilesDir(), folder);

			if (!dir.exists()) {
                dir.mkdirs();
			}
			File file = new File(context.getFilesDir(), folder + File.separator + filename);
            if(file.exists()) file.delete();
            file.createNewFile();

            os = new FileOutputStream(file);
            os.write(data);
            os.flush();
			result = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
