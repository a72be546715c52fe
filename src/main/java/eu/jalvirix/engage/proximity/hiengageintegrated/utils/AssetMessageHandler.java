/*
 * Copies a message descriptor from the APK assets into the app's files folder, loads it through
 * MessageFileHandler, and then copies each message's content file, thumbnail, images, audio and
 * video next to it. A missing descriptor, a descriptor that cannot be loaded, or a missing message
 * file ends the import with an exception. A failure on a single media file is logged and skipped.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

@Deprecated
public class AssetMessageHandler extends MessageFileHandler {
    private static final String TAG = "AssetMessageHandler";
    private static final boolean DEBUG = true;


    public AssetMessageHandler(Context cntx) {
        super(cntx);
    }

    public AssetMessageHandler(Context cntx, String descriptorBaseFilename) {
        super(cntx, descriptorBaseFilename);
    }


    /**
     * Uses the descriptor name held by MessageFileHandler.
     */
    public void importMessagesFromAssets() throws Exception {
        //use Default Descriptor Name
        String defaultDescriptorFilename = super.getDescriptorFileName();
        importMessagesFromAssets(defaultDescriptorFilename);
    }


    /**
     * imports Descriptor File from Assets and client-class availability.
     * The descriptor file is saved with the proper set name.
     * The imports wil be done from the home local folder.
     *
     * @throws Exception
     */
    public void importMessagesFromAssets(String index_items) throws Exception {

        //reset da home
        defaultLocalFolder = cntx.getFilesDir();


        if (DEBUG) Log.i(TAG, "importMessagesFromAssets()...");

        AssetManager assetManager = cntx.getResources().getAssets();


        // load descriptor from Assets and save as local file
        ArrayList<String> file_names = new ArrayList<String>();
        // AssetManager.open throws if the asset is missing, and that exception propagates to the
        // caller.
        InputStream in = assetManager.open(index_items);
        if (DEBUG) Log.d(TAG, "copyng descriptor...");
        FileUtils.copyInputStreamToFile(in, new File(defaultLocalFolder, index_items));

        //reload from local descriptor
        try {
            // A load failure is rethrown as a plain Exception that names the descriptor file.
            super.loadDescriptor();
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new Exception("cannot load descriptor " + index_items);

        }
        // Goes over every descriptor loaded from the copied file.
        for (MsgInternalListItemDescriptor desc : this.getDescriptorMapForID().values()) {
            //import all message content from Assets
            in = assetManager.open(desc.getMsg_file_name());
            // This copy is outside any try block, so one missing message file stops the whole
            // import.
            FileUtils.copyInputStreamToFile(in, new File(defaultLocalFolder, desc.getMsg_file_name()));
            //add image file for thumbnail
            file_names.add(desc.getTmb_file_name());

            HiEngageMessage msg = this.getMessageByID(desc.getId());
            if (msg != null) {
                //add images, audio and video too
                file_names.addAll(msg.getFile_image());
                file_names.addAll(msg.getFile_audio());
                file_names.addAll(msg.getFile_video());
            } else {
                // The message's media files are then left out, but its thumbnail is still copied.
                Log.e(TAG, "fail load msg:  " + desc.getId());

            }

            //just copy all assets by downloaded msg
            for (String fileName : file_names) {

                if (fileName != null) {
                    // Names of fewer than 3 characters, such as "" or "a", are skipped.
                    if (fileName.length() < 3) {
                        Log.d(TAG, "empty filename");
                    } else {
                        in = null;
                        String outFileName = "";
                        // Failures here only log the file name, so the remaining files are still
                        // copied.
                        try {
                            in = assetManager.open(fileName);
                            if (DEBUG) Log.d(TAG, "copyng file from  msg " + fileName);
                            outFileName = fileName;


                            FileUtils.copyInputStreamToFile(in, new File(defaultLocalFolder, outFileName));

                            File f = new File(defaultLocalFolder, outFileName);
                            // Confirms the copy by checking that the file exists in the files
                            // folder.
                            if (f != null && f.exists()) {
                                Log.i(TAG, "sucessfull copy" + f.getAbsolutePath());
                            } else {
                                Log.e(TAG, "errore copia" + f.getAbsolutePath());


                            }

                        } catch (Exception e) {
                            Log.e(TAG, "fail coping " + fileName);
                        }


                    }

                }
            }
        }

    }


}
