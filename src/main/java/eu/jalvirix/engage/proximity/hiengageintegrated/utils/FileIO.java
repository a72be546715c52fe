/*
 * Stores and loads app data as files in the application's private files directory. Messages and
 * descriptor lists are turned into JSON text with Gson, and text is read and written with Commons
 * IO. Images are decoded from files whose names carry an "img_" prefix. The directory is captured
 * once in the constructor and shared by the message and text methods.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

public class FileIO {

    private final static String TAG = "FileIO ";
    Context cntx;
    /**
     * Captured from the context at construction; readMsg, writeMsg, readText and writeText resolve
     * names against it, while readImage goes through openFileInput instead.
     */
    File folder;

    public FileIO(Context ctxt) {
        this.cntx = ctxt;
        folder = cntx.getFilesDir();
    }

    /**
     * Get the application folder.
     */
    public File getDefaultFolder() {
        // Queries the context again rather than returning the cached folder field.
        return cntx.getFilesDir();
    }

    /**
     * Read an Image from its File
     */
    public Bitmap readImage(String fileID) throws FileNotFoundException {
        String prefix = "img_";
        String file_name = prefix+fileID;
        // openFileInput looks inside the app's private files directory and throws
        // FileNotFoundException if the file is absent; decodeStream returns null when the bytes
        // are not a decodable image. For fileID "42" the file read is "img_42".
        Bitmap bmp = BitmapFactory.decodeStream(cntx.openFileInput(file_name));
        return bmp;
    }

    /**
     * Read a list descriptor from its File
     */
    public ArrayList<MsgInternalListItemDescriptor> readDescriptor(String msgID) throws IOException {
        Gson gson = new Gson();
        // The file must hold a JSON array of descriptors; msgID is a file name relative to the
        // shared folder.
        String ser_des = this.readText(msgID);
        MsgInternalListItemDescriptor[] msg = gson.fromJson(ser_des, MsgInternalListItemDescriptor[].class);
        return new ArrayList<>(Arrays.asList(msg));
    }

    public void writeDescriptir(ArrayList<MsgInternalListItemDescriptor> des,String filename){
        Gson gson = new Gson();
    }

    /**
     * Read an HiEngageMessage from the correspondent File
     */
    public HiEngageMessage readMsg(String file_name) throws IOException {
        Gson gson = new Gson();
        String ser_msg = FileUtils.readFileToString(new File(folder,file_name));
        HiEngageMessage msg = gson.fromJson(ser_msg, HiEngageMessage.class);

        return msg;
    }

    /**
     * Write an HiEngageMessage into its related File
     */
    public void writeMsg(String file_name, HiEngageMessage msg) throws IOException {
        Gson gson = new Gson();
        String ser_msg = gson.toJson(msg, HiEngageMessage.class);
        Log.i(TAG,ser_msg);
        // Overwrites any existing file of that name; readMsg reverses it with the same default
        // Gson mapping.
        FileUtils.writeStringToFile(new File(folder, file_name), ser_msg);
    }

    /**
     * Write a String to a file
     */
    public void writeText(String filename, String text) throws IOException{
        File local = new File(folder,filename);
        // With no charset argument Commons IO uses the platform default encoding, and readText
        // reads back the same way.
        FileUtils.writeStringToFile(local, text);

    }

    /**
     * Read a string from a file
     */
    public String readText(String filename) throws IOException{
        File local = new File(folder,filename);
        return FileUtils.readFileToString(local);

    }

    public void clearFolder(File folder)throws IOException{

        // Lists only regular files directly inside the given folder (null means no extension
        // filter, false means no recursion), so subdirectories stay; the parameter is cleared, not
        // the folder field. If one deletion fails, forceDelete throws and the remaining files are
        // kept.
        Collection<File> files = FileUtils.listFiles(folder, null, false);
        for(File cFile : files) {
            FileUtils.forceDelete(cFile);
        }
    }


}
