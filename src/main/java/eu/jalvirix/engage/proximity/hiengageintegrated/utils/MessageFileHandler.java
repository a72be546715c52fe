/*
 * Loads message descriptors from a localized JSON file through FileIO and reads single message
 * files on demand, storing them in the maps inherited from MessageHandler. loadDescriptor must run
 * first: it reads the descriptor file and registers each entry with putDescriptor, and
 * getMessageByID then finds a message's file name through that descriptor on a cache miss.
 * Thumbnail files are resolved against defaultLocalFolder, which has to be set before
 * getThumbsMapById returns a map. The lock flag is kept on the descriptor after the first query,
 * so later queries do not read the message again.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

@Deprecated
public class MessageFileHandler extends MessageHandler{
    private static final String TAG = "MessageFileHandler";
    private static final boolean DEBUG = true;

    /**
     * Base folder for thumbnail files; while it is null getThumbsMapById logs an error and returns
     * null.
     */
    protected File defaultLocalFolder = null;
    /**
     * Holds each message read by getMessageByFileNameWithID, keyed by ID. It is separate from the
     * inherited messageMap that getMessageByID consults.
     */
    private final HashMap<String, HiEngageMessage> messageMap = new HashMap<String, HiEngageMessage>();
    private final String descriptor_filename;

    public MessageFileHandler(Context cntx) {
        super(cntx);
        // Fixed at construction: with the default base name and "en" this is
        // "index_items_en.json". A later setLocalizationString call does not change it.
        this.descriptor_filename = super.getLocalizedDescriptorName()+".json";
    }

    public MessageFileHandler(Context cntx, String descriptorBasename) {
        super(cntx, descriptorBasename);
        this.descriptor_filename = super.getLocalizedDescriptorName()+".json";
    }

    protected String getDescriptorFileName() {
      return this.descriptor_filename;
    }

    /**
     * Any IOException from FileIO is logged and rethrown as a plain Exception, so loadDescriptor
     * fails with a checked Exception when the file cannot be read.
     */
    public ArrayList<MsgInternalListItemDescriptor> getDescriptorsFromFile(String filename) throws Exception {
        ArrayList<MsgInternalListItemDescriptor> desc = null;
        try {
            desc = new FileIO(super.cntx).readDescriptor(this.descriptor_filename);
       } catch (IOException e) {
            Log.e(TAG, "loadDescriptor fail");
            e.printStackTrace();
            throw new Exception("fail loadDescriptor");
       }
        return desc;
    }

    private HiEngageMessage getMessageByFileNameWithID(String filename, String ID) {
    	HiEngageMessage msg = null;
        // Returns null without reading for a null or empty ID or a file name shorter than 3
        // characters. For example "a.j" passes and "ab" does not.
        if(filename == null || filename.length() < 3 || ID == null || ID.length() == 0) return msg;
        try {
             Log.d(TAG,"reading with readMsg "+ filename);
             msg = new FileIO(super.cntx).readMsg(filename);
             // The descriptor's ID replaces whatever ID the file held, so the message and its
             // descriptor share one key.
             msg.setMsg_id(ID);
             if(messageMap.containsKey(ID)) messageMap.remove(ID);
             messageMap.put(ID,msg);
        } catch (IOException e) {
              Log.e(TAG, "HiEngageMessage getMessageById Fail on reading "+filename);
              e.printStackTrace();
        }
        return msg;
    }

    /**
     * Loads on demand. On a cache miss the descriptor's message file is read and stored through
     * putMessage, so later calls are served from the cache. A message file that cannot be read
     * gives null and nothing is stored. An ID with no descriptor throws Error instead of returning
     * null.
     */
    public HiEngageMessage getMessageByID(String msgID) {
        HiEngageMessage msg = super.getMessageByID(msgID);
        if(msg == null){
            MsgInternalListItemDescriptor d =super.getDescriptorByID(msgID);
	        if(d == null) throw new Error("ID not found "+msgID+" in Descriptor");
	        msg = getMessageByFileNameWithID(d.getMsg_file_name(),d.getId());
            if(msg != null) super.putMessage(msg, d.getId());
        }
        return msg;
    }

    /**
     * Descriptors with no thumbnail name are skipped. The File objects are only built, and nothing
     * checks that they exist.
     */
    public HashMap<String, File> getThumbsMapById() {
        HashMap<String, File> res = new HashMap<String,File>();
        if(defaultLocalFolder == null) {
        	Log.e(TAG, "fail no image folder set");
        	res = null;
        } else {
	        ArrayList<MsgInternalListItemDescriptor> desc_list = new ArrayList<MsgInternalListItemDescriptor>(super.getDescriptorMapForID().values());
	        for(MsgInternalListItemDescriptor desc :desc_list){
	            if(desc.getTmb_file_name() != null){
	                 File tmp = new File(defaultLocalFolder, desc.getTmb_file_name());
	                 res.put(desc.getId(), tmp);
	            }
	        }
        }
        return res;
    }

    /**
     * msgId must have a loaded descriptor. When its flag is still null, the message is read
     * through getMessageByID and its flag is copied onto the descriptor.
     */
    public Boolean isMessageWithIdLocked(String msgId) {
        MsgInternalListItemDescriptor desc = super.getDescriptorByID(msgId);

        if(desc.getIsLocked() == null){
        	desc.setIsLocked(getMessageByID(msgId).isLocked());
        }

        return desc.getIsLocked();
    }

    /**
     * Adds to the existing maps without clearing them. Loading again replaces descriptors with the
     * same ID and merges their codes.
     */
    public void loadDescriptor() throws Exception {
        String filename = this.getDescriptorFileName();
        ArrayList<MsgInternalListItemDescriptor> descs = this.getDescriptorsFromFile(filename);

        for(MsgInternalListItemDescriptor d: descs){
              super.putDescriptor(d);
        }
    }
}
