/*
 * Tracks the beacons of one UUID and major across successive scans, picks the nearest one, and
 * holds the monitoring and ranging regions built for that UUID and major. Each findNearest call
 * folds a scan into beaconList, ages and drops beacons that stop appearing, and sorts the list. It
 * then accepts the head only if the native ratio test, a two-call stability check on lastTwo and
 * the minor filter all pass. The minor filter reads minorList, which readFile fills from the
 * deciphered code file or setMinorList fills from the caller, sorted in both cases. The background
 * variants rebuild beaconList from a single scan instead of keeping history.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Log;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.Region;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

@TargetApi(18)
public class HiEngageBeaconListManager extends FileReader{
	
	private static final double MAX_RAP = ConstantsDecoder.MAX_RAP;
	/**
	 * Static, so one value is shared by every instance.
	 */
	private static int accepted_proximity=1000;
	
	protected ArrayList<HiEngageBeacon> beaconList = new ArrayList<HiEngageBeacon>();
	
	private String proximity_UIID = "047A40BC-4D4D-4DBA-913F-0656DF1171E3";
	private Integer major = 1;
	private Integer minor = null;
	/**
	 * Nearest beacons passed to the last two isStable calls, newest at index 0; both slots start
	 * null.
	 */
	private HiEngageBeacon[] lastTwo = new HiEngageBeacon[2];
	Region monitoringRegion;
	private Region rangingRegion;
	
	private int[] minorList;
	
	private boolean startedRanging = false;
	/**
	 * Read once per instance at construction; when true, isValid accepts any minor.
	 */
	private boolean freeTest = HiEngageRegionListManager.isFreeTest();
	
	private Context context;
	
	@Deprecated
	public HiEngageBeaconListManager(Context c){
		this.context = c;
		// FILE_NAME is set before processFile because readFile deciphers the file by that name.
		FILE_NAME = ConstantsDecoder.APP_NAME+"b_code_list.json";
		processFile(context);
		// Built after processFile, so they carry whatever UUID and major readFile stored; the null
		// minor leaves both regions open to every minor of the major.
		monitoringRegion = new Region("M"+ConstantsDecoder.APP_NAME+ConstantsDecoder.USER_ID+major, proximity_UIID, major, null);
		rangingRegion = new Region("R"+ConstantsDecoder.APP_NAME+ConstantsDecoder.USER_ID+major, proximity_UIID, major, null);
	}
	
	public HiEngageBeaconListManager(Region r){
		proximity_UIID = r.getProximityUuid();
		major = r.getMajor();
		// The monitoring region keeps the given minor, while the ranging region leaves minor null
		// so ranging sees every minor of the major.
		monitoringRegion = new Region("M"+ConstantsDecoder.APP_NAME+ConstantsDecoder.USER_ID+r.getMajor() , r.getProximityUuid(), r.getMajor(), r.getMinor());
		rangingRegion = new Region("R"+ConstantsDecoder.APP_NAME+ConstantsDecoder.USER_ID+r.getMajor(), r.getProximityUuid(), r.getMajor(), null);
		
	}
	
	public void setMinor(Integer minor){
		this.minor = minor;
		// Ranging then narrows to this minor; unlike the constructors, the region id built here
		// has no major suffix.
		rangingRegion = new Region("R"+ConstantsDecoder.APP_NAME+ConstantsDecoder.USER_ID, proximity_UIID, major, minor);
	}
	
	//Calcolo il beacon più vicino 
	public HiEngageBeacon findNearest(Collection iBeacons){
		// toArray fills the presized array to give a typed IBeacon[]; an element that isn't an
		// IBeacon makes toArray throw.
		IBeacon[] beacons = new IBeacon[iBeacons.size()];
		beacons = (IBeacon[]) iBeacons.toArray(beacons);
		//Aggiorno la lista con lo storico rispettivo della media dell'accuratezza
		int i = 0, index;
		for(i = 0; i < beacons.length; i++){
			// A beacon already in the list, matched through equals, gets the new reading folded
			// into its history; an unknown one starts a new entry.
			if((index = beaconList.indexOf(beacons[i])) > -1)
				beaconList.get(index).updateData(beacons[i]);
			else
				beaconList.add(new HiEngageBeacon(beacons[i]));
		}
		
		// Tolgo dalla lista i beacon che non vengono più ricevuti
		for(i = 0; i < beaconList.size(); i++){
			boolean find = false;
			int j;
			for(j = 0; j< beacons.length; j++){
				if(beaconList.get(i).equals(beacons[j])){
					find = true;
				}
			}
			// Beacons missing from this scan are aged through updateLastSeen, and once
			// getLast_seen drops below zero the entry is removed; the i-- keeps the loop on the
			// element that shifted into slot i.
			if(!find)
				beaconList.get(i).updateLastSeen();
			
			if(beaconList.get(i).getLast_seen() < 0)
				beaconList.remove(i--);
		}
		

		double value=0;
		HiEngageBeacon nearest = null;
		// After sorting by HiEngageBeacon's own ordering, index 0 is the candidate and index 1 its
		// runner-up.
		Collections.sort(beaconList);
		if(beaconList.size() > 1 && beaconList.get(1).isValid()){	
			nearest = beaconList.get(0);
			// value is the runner-up's relative gap: averages of 2.0 and 5.0 give (5.0 - 2.0) /
			// 5.0 = 0.6.
			value = ((beaconList.get(1).getAccuracy_average() - beaconList.get(0).getAccuracy_average())/beaconList.get(1).getAccuracy_average());
											
			Log.d(ConstantsDecoder.LOGTAG, "VALORE "+value + "MAX_RAP "+MAX_RAP);				
			// The native test decides from both averages and MAX_RAP whether the lead is clear
			// enough; if it isn't, no nearest beacon is reported for this scan.
			if(isValidNearer(beaconList.get(0).getAccuracy_average(),beaconList.get(1).getAccuracy_average(),MAX_RAP) > 0){
				nearest.value = value;
			}else{
				nearest = null;
			}
		}else if(beaconList.size() > 0){
				
			// With no valid runner-up there is nothing to compare against, so value stays 0. With
			// no beacon at all nearest stays null.
			nearest = beaconList.get(0);
			nearest.value = value;
			
		}
		if(nearest != null){
			
			// isStable runs first and records the candidate in lastTwo even when isValid then
			// rejects it, so a result needs the same beacon chosen on two calls in a row.
			if(isStable(nearest) && isValid(nearest,beaconList.size()))
				;
			else nearest = null;
		}
		
		return nearest;
	}
	private boolean isValid(HiEngageBeacon nearest,int neighbour){
		// Majors 1 and 2 and free-test mode skip the minor check; otherwise binarySearch needs
		// minorList set and sorted, which readFile and setMinorList provide.
		return freeTest || major == 1 || major == 2 || Arrays.binarySearch(minorList, nearest.getMinor())>=0;
	}
	public HiEngageBeacon findNearestInBackGround(Collection iBeacons){
		
		IBeacon[] beacons;
		HiEngageBeacon nearest = null;
			
		// Clearing first drops all history, so the result depends on this scan alone; the update
		// branch below only fires for a beacon repeated within the same scan.
		beaconList.clear();

		beacons = new IBeacon[iBeacons.size()];
		beacons = (IBeacon[]) iBeacons.toArray(beacons);
		//Aggiorno la lista con lo storico rispettivo della media dell'accuratezza
		int i = 0, index;
		for(i = 0; i < beacons.length; i++){
			if((index = beaconList.indexOf(beacons[i])) > -1)
				beaconList.get(index).updateData(beacons[i]);
			else
				beaconList.add(new HiEngageBeacon(beacons[i]));
		}
		
		// Tolgo dalla lista i beacon che non vengono più ricevuti
		for(i = 0; i < beaconList.size(); i++){
			boolean find = false;
			int j;
			for(j = 0; j< beacons.length; j++){
				if(beaconList.get(i).equals(beacons[j])){
					find = true;
				}
			}
			if(!find)
				beaconList.get(i).updateLastSeen();
			
			if(beaconList.get(i).getLast_seen() < 0)
				beaconList.remove(i);
		}
		// No ratio test or stability check here: the head of the sorted list is taken and only the
		// minor filter applies.
		Collections.sort(beaconList);
		if(beaconList.size() > 0)
			nearest	= beaconList.get(0);
	
		if(nearest != null)
			if(isValid(nearest,beaconList.size()))
				;
			else nearest = null;
		
		return nearest;
	}
	
	public HiEngageBeacon findWeakNearestInBackGround(Collection iBeacons){
		
		IBeacon[] beacons;
		HiEngageBeacon nearest = null;
				
		beaconList.clear();

		beacons = new IBeacon[iBeacons.size()];
		beacons = (IBeacon[]) iBeacons.toArray(beacons);

		// Each beacon is wrapped fresh from its single reading, with no averaging.
		for(int i=0;i<beacons.length;i++){
			HiEngageBeacon beac = new HiEngageBeacon(beacons[i]);
			beaconList.add(beac);
		}
		
		

		if(beaconList.size() > 0)
			nearest	= beaconList.get(0);
		// Linear scan for the smallest raw getAccuracy, keeping the earlier beacon on ties; on an
		// empty scan the loop does not run and nearest stays null.
		for(HiEngageBeacon b: beaconList){
			if(b.getAccuracy()< nearest.getAccuracy()){
				nearest = b;
			}
		}

		
		
	
		if(nearest != null)
			if(isValid(nearest,beaconList.size()))
				;
			else nearest = null;
		
		return nearest;
	}
	public HiEngageBeacon[] getHiEngageBeaconList(){
		HiEngageBeacon[] beacons = new HiEngageBeacon[beaconList.size()];
		
		// Returns a new array, so callers can't resize beaconList, though the beacon objects in it
		// are the same ones.
		return beaconList.toArray(beacons);
	}
	
	public boolean isStable(HiEngageBeacon nearer){
		updateLastTwo(nearer);
		// True only when the same beacon, by equals, was passed on this call and the one before.
		if(lastTwo[0].equals(lastTwo[1]))
			return true;
		return false;
	}
	
	private void updateLastTwo(HiEngageBeacon nearer){
		lastTwo[1]=lastTwo[0];
		lastTwo[0]=nearer;
	}
	
	
	public String getProximity_UIID() {
		return proximity_UIID;
	}

//Modifica dei Region di Monitoring	
	public Region getMonitoringRegion() {
		return monitoringRegion;
	}
	
	public void setMonitoringRegion(Region monitoringRegion) {
		this.monitoringRegion = monitoringRegion;
	}

	/*		Verifico se è presente il file contenente la licenza
	 * 		se sì, verifico che la licenza non sia scaduta
	 * 
	 *  */
	public boolean isLicenseValid(){
		LicenseManager lm = new LicenseManager(context);
		
		return lm.checkValidity();
	}

	@Override
	protected void readFile(Context c) throws Exception {
		String stringFromFile = CipheredFileReader.deChipherFile(c, FILE_NAME);
		String[] s = stringFromFile.split(System.getProperty("line.separator"));
		String date = new String("");
		Integer code = 0;
		String codes = new String("");
		this.proximity_UIID = s[0].trim();
		if(!ConstantsDecoder.MANUAL_CONFIGURATION)
			this.major = Integer.parseInt(s[1].trim());
		else
			this.major = 12;
		
		ArrayList<Integer> a = new ArrayList<Integer>();
		for(int k=2; k<s.length; k++){
			String line = s[k];
			
			int i=0;
			// Only the first two colon-separated pieces are used; date and codes are declared
			// outside the loop, so a line lacking one keeps the previous line's value.
			for(String ss : line.split(":")){
				if(i==0)
					date = ss.trim();
				else if(i==1)
					codes = ss.trim();
				
				i++;
			}
			//parsing data
			String dfs = "dd/MM/yyyy";
			SimpleDateFormat df = new SimpleDateFormat(dfs);
			Date expDate;
			try {
				expDate = df.parse(date);
				Date today = new Date();
				// expDate is midnight at the start of the listed day in the device's time zone, so
				// a line stops counting from the start of that day.
				if (today.before(expDate)) {
					// Commas are checked before dashes: 3,5,9 gives 3, 5 and 9; 10-12 gives 10, 11
					// and 12; a mixed 1-3,5 fails in parseInt, and that NumberFormatException is
					// not caught here.
					if(codes.contains(",")){
						for(String ss4 : codes.split(",")){
							code = Integer.parseInt(ss4.trim());
							a.add(code);
						}
					}
					else if(codes.contains("-")){
						int start = Integer.parseInt(codes.split("-")[0].trim());
						int stop = Integer.parseInt(codes.split("-")[1].trim());
						for(int ff=start; ff<=stop;ff++){
							code = ff;
							a.add(code);
						}
					}
					else{
						code = Integer.parseInt(codes.trim());
						a.add(code);
					}
					Log.d(ConstantsDecoder.LOGTAG, "CodeMap.readFile() key and value "+code+" "+date);
				} else {
					// If date has expired don't enter them
				}
			} catch (ParseException e) {
				e.printStackTrace();
				Log.e(ConstantsDecoder.LOGTAG, "CodeMap.readFile()"+date);
			}
		}
		
		minorList=new int[ a.size() ];
		for(int i=0;i<a.size();i++)
			minorList[i]=a.get(i);
			
		// Sorted so isValid can use binarySearch; duplicates from overlapping lines are kept.
		Arrays.sort(minorList);
		
	}

	public static int getAccepted_proximity() {
		return accepted_proximity;
	}
	
	public static void setAccepted_proximity(int accepted_proximity) {
		HiEngageBeaconListManager.accepted_proximity = accepted_proximity;
	}
	
	
	public Region getRangingRegion() {
		return rangingRegion;
	}
	void setRangingRegion(Region rangingRegion) {
		this.rangingRegion = rangingRegion;
	}
	
		
	int[] getMinorList() {
		return minorList;
	}
	void setMinorList(ArrayList<Integer> a) {
		this.minorList = new int[a.size()];
		for(int i=0;i<a.size();i++)
			this.minorList[i]=a.get(i);
			
		Arrays.sort(minorList);
	}
	
	public Integer getMajor() {
		return major;
	}
	
	public boolean isStartedRanging() {
		return startedRanging;
	}
	
	/**
	 * The region manager's findWeakNearestInBackGround reads this flag to decide whether this
	 * manager's scans go through findNearest.
	 */
	public void setStartedRanging(boolean startedRanging) {
		this.startedRanging = startedRanging;
	}
	
	/*Native method dichiarati per il calcolo del beacon più vicino e la sua stabilità */
	native int isValidNearer(double nearer,double farthest,double rap);
}
