/*
 * Plain holder for one entry of the message descriptor list: ID, title, message file name,
 * thumbnail file name, codes and a lock flag. Two constructors leave the codes null and two leave
 * both file names null. isLocked is never set by a constructor, so it starts null, which
 * MessageFileHandler treats as not yet known. The codes list is stored by reference and is not
 * copied.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.utils;

import java.util.ArrayList;

@Deprecated
public class MsgInternalListItemDescriptor {
    private String id, title, msg_file_name, tmb_file_name;
    /**
     * MessageFileHandler fills this from the message on the first lock query while it is still
     * null.
     */
    private Boolean isLocked;
    /**
     * MessageHandler.putDescriptor iterates this list, so it must be non-null before the
     * descriptor is registered.
     */
    private ArrayList<String> code;


      public MsgInternalListItemDescriptor(String id, String title,
              String msg_filename, String tmbFilename) {
          super();
          this.id = id;
          this.title = title;
          this.msg_file_name = msg_filename;
          this.tmb_file_name = tmbFilename;
    }

    public MsgInternalListItemDescriptor(String id, String title,
              String msg_filename, String tmbFilename, ArrayList<String> codes) {
          super();
          this.id = id;
          this.title = title;
          this.msg_file_name = msg_filename;
          this.tmb_file_name = tmbFilename;
          this.code = codes;
    }

    public MsgInternalListItemDescriptor(String id, String title) {
          super();
          this.id = id;
          this.title = title;
    }

    public MsgInternalListItemDescriptor(String id, String title,ArrayList<String> codes) {
          super();
          this.id = id;
          this.title = title;
          this.code = codes;
    }

    public String getId() {
          return id;
    }

    public ArrayList<String> getCode() {
          return this.code;
    }

    public void setCode(ArrayList<String> code) {
          this.code = code;
    }

    public String getTitle() {
          return title;
    }

    public void setTitle(String title) {
          this.title = title;
    }

    public String getMsg_file_name() {
          return msg_file_name;
    }

    public void setMsg_file_name(String msg_file_name) {
          this.msg_file_name = msg_file_name;
    }

    public String getTmb_file_name() {
          return tmb_file_name;
    }

    public void setTmb_file_name(String tmb_file_name) {
          this.tmb_file_name = tmb_file_name;
    }

    public Boolean getIsLocked() {
          return this.isLocked;
    }

    public void setIsLocked(Boolean isLocked) {
          this.isLocked = isLocked;
    }

    /**
     * Changing the ID after putDescriptor does not rekey the handler's maps, which still use the
     * old ID.
     */
    public void setId(String id) {
          this.id = id;
    }
}
