/*
 * Holds one message's content, schedule, media file names, codes and user flags, and is saved to
 * and loaded from JSON by FileIO. Scheduling checks join the date field with a start or end time
 * and parse the result with the full date pattern from ConstantsUtils. compareTo orders messages
 * by start. isAfter tests a start against a given moment, and isCurrent tests whether a moment
 * falls inside the start–end span. Codes are stored as an array but handed out as a list copy.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/*
 * This shall be deprecated
 */
@Deprecated
public class HiEngageMessage implements Comparable<HiEngageMessage>{

    /**
     * Field names serve as the JSON keys, since FileIO uses a default Gson; because the class has
     * a no-argument constructor, keys missing from a file keep the initial values below, and
     * msg_id stays null.
     */
    private String msg_id;
    /**
     * Starts empty, so getCodes returns null until a code is added or set.
     */
    private String[] codes = new String[]{};
    private String date = "";
    private String description = "";
    /**
     * Each file array defaults to one empty string rather than no entries, so getFile_audio and
     * its siblings return a list of size one until replaced.
     */
    private String[] file_audio= new String[]{""};
    private String[] file_image = new String[]{""};
    private String[] file_video = new String[]{""};
    private String group_id = "";
    private boolean is_cacheable = false;
    private boolean like = false;
    private String location = "";
    /**
     * New messages start locked.
     */
    private boolean locked = true;
    private boolean not_like = false;
    private boolean registered=false;
    /**
     * -1 marks that no reminder has been set.
     */
    private long reminder=-1;
    private String share_text = "";
    private String short_description = "";
    private String subtitle = "";
    private String time_end = "";
    private String time_start = "";
    private String title = "";
    private String url = "";
    private String notification_body ="";
    private String notification_action ="";

    /**
     * Each call copies the array into a list, appends, and copies back into a new array.
     */
    public void addCode(String code){
        ArrayList<String> l_codes = getCodes();
        // getCodes() returns null when there are no codes yet
        if(l_codes == null){l_codes = new ArrayList<String>();}
        l_codes.add(code);
        setCodes(l_codes);
    }

    @Override
    public int compareTo(HiEngageMessage mesg1) {
        Date now = new Date();
        // The sort key is the date and start time joined by a space and trimmed. With an empty
        // start time only the date remains, and it must still match the full pattern.
        SimpleDateFormat df =new SimpleDateFormat(ConstantsUtils.dfs_full);
        Date other = new Date();
        String s0 = this.getDate()+" "+this.getTime_start();
        System.out.println(s0);
        String s1 = mesg1.getDate()+" "+mesg1.getTime_start();

        int t = 0;
        try {
            Date date0 =df.parse(s0.trim());
            Date date1 =df.parse(s1.trim());

            // Ascending by start; equal starts give 0.
            t = date0.compareTo(date1);
        } catch (ParseException e) {
            e.printStackTrace();
            System.out.println("EXCEPTION DATE");
            // A parse failure on either side yields -1 regardless of which side failed, so
            // a.compareTo(b) and b.compareTo(a) can both return -1.
            t = -1;
        }
        return t;
    }

    /**
     * Equality covers only title, date, location and description, compared by content with two
     * nulls counting as equal; msg_id, times and other fields are ignored. The parameter type is
     * HiEngageMessage, so calls through an Object reference use Object.equals instead.
     */
    public boolean equals(HiEngageMessage msg){
        if(msg == null){return false;}
        if(same(this.title, msg.getTitle())
                && same(this.date, msg.getDate())
                && same(this.location, msg.getLocation())
                && same(this.description, msg.getDescription())){return true;}
        return false;
    }

    // Null-safe string content comparison
    private static boolean same(String a, String b){
        return a == null ? b == null : a.equals(b);
    }

    public ArrayList<String> getCodes() {
        List<String> cods = Arrays.asList(codes);
        // An empty array yields null rather than an empty list; otherwise a fresh copy is
        // returned, so edits to it leave the message unchanged.
        if(cods == null || cods.size() < 1){return null;}
        return new ArrayList<String>(cods);
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<String> getFile_audio() {
        // Returns a copy; changing the list does not change the stored array.
        return new ArrayList<String>(Arrays.asList(file_audio));
    }

    public ArrayList<String> getFile_image() {
        return new ArrayList<String>(Arrays.asList(file_image));
    }

    public ArrayList<String> getFile_video() {
        return new ArrayList<String>(Arrays.asList(file_video));
    }

    public String getGroup_id() {
        return group_id;
    }

    public String getLocation() {
        return location;
    }

    public String getMsg_id() {
        return msg_id;
    }


    public long getReminder() {
        return reminder;
    }

    public String getShare_text() {
        return share_text;
    }

    public String getShort_description() {
        return short_description;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTime_end() {
        return time_end;
    }

    public String getTime_start() {
        return time_start;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns true when this message's start is at or before the given date-time. For example, a
     * start one day earlier than the argument gives a negative compareTo and true. The argument is
     * trimmed and must match the full pattern; any parse failure returns false.
     */
    public boolean isAfter(String date) {
        Date now = new Date();
        SimpleDateFormat df = new SimpleDateFormat(ConstantsUtils.dfs_full);
        Date other = new Date();
        String s0 = this.getDate()+" "+this.getTime_start();
        System.out.println(s0);
        String s1 = date;
        boolean isAfter=false;
        int t = 0;
        try {
            Date date0 =df.parse(s0.trim());
            Date date1 =df.parse(s1.trim());
            t = date0.compareTo(date1);
            if(t<=0){isAfter=true;}
        } catch (ParseException e) {
            e.printStackTrace();
            System.out.println("EXCEPTION DATE");
        }

        return isAfter;
    }

    /**
     * True only when start <= nowIn < end. Both bounds use the single date field, so a span that
     * ends after midnight cannot be current. With start 10:00 and end 12:00, nowIn at 10:00 gives
     * true and at 12:00 gives false. nowIn is parsed untrimmed, and any parse failure returns
     * false.
     */
    public boolean isCurrent(String nowIn){
        Date now = new Date();
        Date other = new Date();
        SimpleDateFormat df = new SimpleDateFormat(ConstantsUtils.dfs_full);
        String s0 = this.getDate()+" "+this.getTime_start();
        String s1 = this.getDate()+" "+this.getTime_end();
        System.out.println(s0+" "+s1);
        boolean current=false;
        int t = 0;
        try {
            Date date0 =df.parse(s0.trim());
            Date date1 =df.parse(nowIn);
            Date date2 =df.parse(s1.trim());
            t = date0.compareTo(date1);
            if(t<=0){
                t = date2.compareTo(date1);
                if(t>0){current=true;}
            }

        } catch (ParseException e) {
            e.printStackTrace();
            System.out.println("EXCEPTION DATE");
        }
        return current;
    }

    public boolean isIs_cacheable() {
        return is_cacheable;
    }

    public boolean isLike() {
        return like;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isNot_like() {
        return not_like;
    }

    public boolean isRegistered(){return registered;}

    /**
     * Sizes a new array to the list and copies into it; a null list throws NullPointerException.
     */
    public void setCodes(ArrayList<String> codes) {
        this.codes = new String[codes.size()];
        this.codes = codes.toArray(this.codes);
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFile_audio(String[] file_audio) {
        this.file_audio = file_audio;
    }

    public void setFile_image(String[] file_image) {
        this.file_image = file_image;
    }

    public void setFile_video(String[] file_video) {
        this.file_video = file_video;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public void setIs_cacheable(boolean is_cacheable) {
        this.is_cacheable = is_cacheable;
    }
    public void setLike(boolean like) { this.like = like; }
    public void setLocation(String location) {
        this.location = location;
    }
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }
    public void setNot_like(boolean not_like) {
        this.not_like = not_like;
    }
    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void setReminder(long reminder) {
        this.reminder = reminder;
    }

    public void setShare_text(String share_text) {
        this.share_text = share_text;
    }

    public void setShort_description(String short_description) {
        this.short_description = short_description;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTime_end(String time_end) {
        this.time_end = time_end;
    }

    public void setTime_start(String time_start) {
        this.time_start = time_start;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Get a string representation of the object.
     * @return The title, description, location, date and message id.
     */
    @Override
    public String toString(){
        // Null fields print as the word null.
        String s = title+" "+description+" "+ location+" "+date+" "+" "+msg_id;
        return s;
    }



    public String getNotification_body() {
        return notification_body;
    }

    public void setNotification_body(String notification_body) {
        this.notification_body = notification_body;
    }

    /**
     * Keeps the caller's array itself, so later changes to it show in this message; a null array
     * makes getCodes throw from Arrays.asList.
     */
    public void setCodes(String[] codes) {
        this.codes = codes;
    }

    public String getNotification_action() {
        return notification_action;
    }

    public void setNotification_action(String notification_action) {
        this.notification_action = notification_action;
    }
}
