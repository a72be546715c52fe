/*
 * Keeps the in-memory index shared by message handlers: descriptors by ID, loaded messages by ID,
 * and two maps linking codes and message IDs in both directions. Subclasses fill it by calling
 * putDescriptor for each descriptor entry and putMessage once a message body is loaded. Both calls
 * merge codes into the same two sets, so a code learned from either source can be found. Lookups
 * by code go through code_messagesIdMap and then getMessageByID, which a subclass may override to
 * load on demand. The localization suffix is read when getLocalizedDescriptorName is called.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

@Deprecated
public abstract class MessageHandler {
      private static final String TAG = "MessageFileHandler";
      private static final boolean DEBUG = true;

      /**
       * With the default "en" suffix this gives the name "index_items_en".
       */
      private static final String descriptor_default_basename = "index_items";

      protected final Context cntx;

      /**
       * Maps a code to the IDs of its messages. Sets keep repeated puts from duplicating an ID.
       */
      protected final HashMap<String, HashSet<String> > code_messagesIdMap;
      protected final HashMap<String, MsgInternalListItemDescriptor> descriptorMap;
      /**
       * The inverse of code_messagesIdMap: maps a message ID to its codes.
       */
      protected final HashMap<String, HashSet<String>  > message_codesMap;
      /**
       * Only messages already passed to putMessage are here, so the base getMessageByID returns
       * null for any other ID.
       */
      protected final HashMap<String, HiEngageMessage> messageMap;

      /**
       * The descriptor name is localized by adding a _ + localizationString;
       * this is the generic name, an example is
       * index_items_en.json.
       */
      protected final String descriptorBasename;
      private String localizationString = "en";

      public MessageHandler(Context cntx, String descriptorBasename){
          super();
          this.cntx = cntx;
          code_messagesIdMap = new HashMap<String, HashSet<String>>();
          descriptorMap = new HashMap<String, MsgInternalListItemDescriptor>();
          message_codesMap = new HashMap<String, HashSet<String> >();
          messageMap = new HashMap<String, HiEngageMessage>();
          this.descriptorBasename = descriptorBasename;
      }

      public MessageHandler(Context cntx) {
          this(cntx, descriptor_default_basename);
      }

      /**
       * Copies the set into a new list, so callers can change the list freely. The ID must already
       * have codes; otherwise get returns null and the ArrayList constructor throws
       * NullPointerException.
       */
      protected ArrayList<String> getCodesByMsgID(String msgID) {
          ArrayList<String> res =new ArrayList<String >(message_codesMap.get(msgID));
          return res;
      }

      protected MsgInternalListItemDescriptor getDescriptorByID(String msgId){
          return descriptorMap.get(msgId);
      }

      /**
       * Returns the live map and not a copy, so changes made through it alter this handler's
       * index.
       */
      protected HashMap<String, MsgInternalListItemDescriptor> getDescriptorMapForID(){
          return descriptorMap;
      }

      /**
       * For example "index_items" + "_" + "en" gives "index_items_en"; the caller adds any
       * extension.
       */
      protected String getLocalizedDescriptorName(){
          return this.descriptorBasename+"_"+this.localizationString;
      }

      /**
       * Subclass must implement this method.
       * @return Thumbs Images mapped by ID
       */
      public abstract HashMap<String,File> getThumbsMapById();

      /**
       * Cache lookup only; subclasses override it to load a message on a miss.
       */
      public HiEngageMessage getMessageByID(String msgID) {
        return   messageMap.get(msgID);
      }

      /**
       * Subclass must implement this method.
       * @param msgId HiEngage Message id
       * @return if the message is locked or not.
       */
      public abstract Boolean isMessageWithIdLocked(String msgId);

      /**
       * The code must be present in code_messagesIdMap, or the ArrayList constructor throws
       * NullPointerException. The order follows HashSet iteration.
       */
      public ArrayList<String> getMessageIdsByCode(String code) {
          ArrayList<String> l = new ArrayList<String>(code_messagesIdMap.get(code));
          return l;
      }

      /**
       * Subclass must implement this method.
       * @throws Exception
       */
      public abstract void loadDescriptor() throws Exception;

      /**
       * desc.getCode() must not be null: the two descriptor constructors that take no codes leave
       * it null. A descriptor with the same ID is replaced, while its codes are merged into the
       * existing sets, so codes from earlier puts remain.
       */
      protected void putDescriptor(MsgInternalListItemDescriptor desc) {
           descriptorMap.put(desc.getId(),desc);
           HashSet<String> messageSet;

           for(String c : desc.getCode()){
               if(code_messagesIdMap.containsKey(c)){
                   messageSet = code_messagesIdMap.get(c);
               } else {
                   messageSet = new HashSet<String>();
               }
               messageSet.add(desc.getId());
               // Putting the set back is needed when a new set was created above; for an existing
               // set it is the same object.
               code_messagesIdMap.put(c, messageSet);
           }

           HashSet<String> codesSet;
           if(!message_codesMap.containsKey(desc.getId())){
               codesSet =  new HashSet<String>();
           } else {
               codesSet = message_codesMap.get(desc.getId());
           }
           codesSet.addAll(desc.getCode());
           message_codesMap.put(desc.getId(), codesSet);
      }

      /**
       * The message is stored even when it has no codes. For example, a message with codes A and B
       * under ID "7" adds A and B to message_codesMap for "7", and adds "7" to the sets for A and
       * B.
       */
      protected void putMessage(HiEngageMessage msg,String msg_id){
          messageMap.put(msg_id,msg);

          ArrayList<String> codes = msg.getCodes();
          if(codes == null || codes.size() < 1) return;

          HashSet<String> codesSet;
          if(!message_codesMap.containsKey(msg_id)){
        	  codesSet=  new HashSet<String>();
          } else {
        	  codesSet=  message_codesMap.get(msg_id);
          }
          codesSet.addAll(codes);
          message_codesMap.put(msg_id, codesSet);

          HashSet<String> messageSet;
          for(String c : codes){
              if(code_messagesIdMap.containsKey(c)) {
            	  messageSet = code_messagesIdMap.get(c);
              } else {
            	  messageSet = new HashSet<String>();
              }
              messageSet.add(msg_id);
              code_messagesIdMap.put(c, messageSet);
          }
      }

      /**
       * Each ID goes through the overridable getMessageByID, so a subclass may load messages here.
       * A message that cannot be loaded adds null to the list.
       */
      public ArrayList<HiEngageMessage> getMessagesBycode(String code) {
          ArrayList<HiEngageMessage> messages = new ArrayList<HiEngageMessage>();
          ArrayList<String> msgIds = this.getMessageIdsByCode(code);
          for (String id: msgIds) messages.add(this.getMessageByID(id));
          return messages;
      }

      public String getLocalizationString() {
          return localizationString;
      }

      /**
       * Affects only names derived after this call; MessageFileHandler fixes its file name in its
       * constructor.
       */
      public void setLocalizationString(String localizationString) {
          this.localizationString = localizationString;
      }
}
