/*
 * Loads a deciphered JSON list of beacon regions and keeps one HiEngageBeaconListManager per
 * unexpired entry in hERLM, each with its own sorted minor list. Scan callbacks pass a Region, and
 * each find method walks hERLM in order. It hands the beacons to the first manager whose UUID and
 * major match the region, or whose UUID is null when the region's is too; with no match the result
 * is null. The nearest-beacon history therefore lives in the chosen manager, not here.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.radiusnetworks.ibeacon.Region;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class HiEngageRegionListManager extends FileReader{
	
	/**
	 * Fixed at false here; each beacon manager copies it at construction to decide whether to skip
	 * minor filtering.
	 */
	private static final boolean freeTest=false;
	/**
	 * Gson fills these fields by name from each JSON object; readFile reads only uuid, major,
	 * minors and expiration.
	 */
	private class HiEngageRegion{

		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}

		public String getMinors() {
			return minors;
		}
		public void setMinors(String minors) {
			this.minors = minors;
		}
		public String getExpiration() {
			return expiration;
		}
		public void setExpiration(String expiration) {
			this.expiration = expiration;
		}
		public String getUuid() {
			return uuid;
		}
		public void setUuid(String uuid) {
			this.uuid = uuid;
		}
		public String getMajor() {
			return major;
		}
		public void setMajor(String major) {
			this.major = major;
		}
		public boolean isBkMonitoring() {
			return bkMonitoring;
		}
		public void setBkMonitoring(boolean bkMonitoring) {
			this.bkMonitoring = bkMonitoring;
		}
		public String getBkMinors() {
			return bkMinors;
		}
		public void setBkMinors(String bkMinors) {
			this.bkMinors = bkMinors;
		}
		
		private String type="";
		private String minors;			//list of minors
		private String expiration;		//expiration
		private String uuid;			//uuid
		/**
		 * Held as a string and parsed with Integer.parseInt when a manager is built.
		 */
		private String major;			//major
		private boolean bkMonitoring; 	//bkMonitoring
		private String bkMinors;		//list of bkminors
	}
	
	private ArrayList<Region> monitoringRegions=new ArrayList<Region>();
	private ArrayList<Region> rangingRegions=new ArrayList<Region>();
	private ArrayList<Region> bkmonitoringRegions=new ArrayList<Region>();
	private ArrayList<Region> bkrangingRegions=new ArrayList<Region>();

	/**
	 * Order matters: the find methods return from the first matching manager, so an earlier entry
	 * with the same UUID and major hides later ones.
	 */
	public ArrayList<HiEngageBeaconListManager> hERLM=new ArrayList<HiEngageBeaconListManager>();	

	private Context mContext;
	
	
	
	
	public HiEngageRegionListManager(Context c) {
		FILE_NAME = ConstantsDecoder.APP_NAME+"b_code_list.json";
		processFile(c);
		// Set after processFile; readFile works from its own context parameter.
		this.mContext = c;  //SOLO PER LICENSE MANAGER
	}
	
	public void addSingleMinorMonitoring(String uuid,int major,int minor) {
		// The region keeps this minor for monitoring, while ranging still spans the whole major.
		HiEngageBeaconListManager h = new HiEngageBeaconListManager(new Region("single", uuid, major, minor));
		hERLM.add(h);
	}

	@Override
	protected void readFile(Context c) throws Exception {
		String stringFromFile = CipheredFileReader.deChipherFile(c, FILE_NAME).trim();
		Gson gson = new Gson();
		// TypeToken captures the generic type so Gson builds a collection of HiEngageRegion from
		// the JSON array.
		Type collectionType = new TypeToken<Collection<HiEngageRegion>>(){}.getType();
		Collection<HiEngageRegion> hiEngageRegionList = gson.fromJson(stringFromFile, collectionType);

		String dfs = "dd/MM/yyyy";
		SimpleDateFormat df = new SimpleDateFormat(dfs);
		Date expDate;
		
		for(HiEngageRegion her: hiEngageRegionList){
			try {
				expDate = df.parse(her.expiration);
				Date today = new Date();
				// Entries whose date has been reached, counted from midnight starting the listed
				// day, get no manager.
				if (today.before(expDate)) {
					ArrayList<Integer> a = new ArrayList<Integer>();
					// The empty region name is not carried over: the manager builds its own
					// monitoring and ranging regions from the UUID and major.
					HiEngageBeaconListManager heBLM = new HiEngageBeaconListManager(new Region("",  her.uuid, Integer.parseInt(her.major), null));
					String codes = her.minors; 
					// Same minor syntax as the line-based code file: a comma list, a dash range
					// inclusive of both ends, or a single number.
					if(codes.contains(",")){
						for(String ss4 : codes.split(",")){
							a.add(Integer.parseInt(ss4.trim()));
						}
					}
					else if(codes.contains("-")){
						int start = Integer.parseInt(codes.split("-")[0].trim());
						int stop = Integer.parseInt(codes.split("-")[1].trim());
						for(int ff=start; ff<=stop;ff++){
							int code = ff;
							a.add(code);
						}
					}
					else{
						a.add(Integer.parseInt(codes.trim()));
					}
					heBLM.setMinorList(a);
					hERLM.add(heBLM);
				}

			} catch (ParseException e) {
				e.printStackTrace();
				Log.e(ConstantsDecoder.LOGTAG, "CodeMap.readFile()"+her.expiration);
			}
		}
	}

	/*		Verifico se è presente il file contenente la licenza
	 * 		se sì, verifico che la licenza non sia scaduta
	 * 
	 *  */
	public boolean isLicenseValid(){
		LicenseManager lm = new LicenseManager(mContext);
		return lm.checkValidity();
	}
	
	// Compares majors by value, null-safe
	private static boolean sameMajor(Integer first, Integer second) {
		return first == null ? second == null : first.equals(second);
	}
	
	public HiEngageBeacon findNearest(Collection iBeacons , Region region) {
		for(HiEngageBeaconListManager heblm : hERLM){
			// A manager with a null UUID matches only a region whose UUID is also null, and then
			// the major is not compared.
			if(heblm.getProximity_UIID() != null && heblm.getProximity_UIID().equals(region.getProximityUuid()) && sameMajor(heblm.getMajor(), region.getMajor()))
				return heblm.findNearest(iBeacons);
			else if(heblm.getProximity_UIID() == null && region.getProximityUuid() == null)
				return heblm.findNearest(iBeacons);
		}
		return null;
	}
	
	public HiEngageBeacon findNearestInBackGround(Collection iBeacons , Region region) {
		for(HiEngageBeaconListManager heblm : hERLM){
			// A UUID-and-major match still goes through the manager's findNearest, with its
			// history and stability checks; only the null-UUID pairing uses
			// findNearestInBackGround.
			if(heblm.getProximity_UIID() != null && heblm.getProximity_UIID().equals(region.getProximityUuid()) && sameMajor(heblm.getMajor(), region.getMajor()))
				return heblm.findNearest(iBeacons);
			else if(heblm.getProximity_UIID() == null && region.getProximityUuid() == null)
				return heblm.findNearestInBackGround(iBeacons);
		}
		return null;
	}
	
	public HiEngageBeacon[] getHiEngageBeaconList(){
		ArrayList<HiEngageBeacon> bl = new ArrayList<HiEngageBeacon>();
		// Concatenates each manager's current list in hERLM order, giving an empty array when no
		// manager holds beacons.
		for(HiEngageBeaconListManager heblm : hERLM){
			HiEngageBeacon[] beacons = heblm.getHiEngageBeaconList();
			for(HiEngageBeacon beacon:beacons)
				bl.add(beacon);
		}
		HiEngageBeacon[] result = new HiEngageBeacon[bl.size()];
		return bl.toArray(result);
	}

	public void setStartedRanging(Region region, boolean b) {
		// Unlike the find methods, this does not stop at the first match and flags every matching
		// manager.
		for(HiEngageBeaconListManager heblm : hERLM){
			if(heblm.getProximity_UIID() != null && heblm.getProximity_UIID().equals(region.getProximityUuid()) && sameMajor(heblm.getMajor(), region.getMajor()))
				heblm.setStartedRanging(b);
			else if(heblm.getProximity_UIID() == null && region.getProximityUuid() == null)
				heblm.setStartedRanging(b);
		}

	}

  	public static boolean isFreeTest() {
		return freeTest;
	}
	

	public HiEngageBeacon findWeakNearestInBackGround(Collection iBeacons , Region region) {
		for(HiEngageBeaconListManager heblm : hERLM){
			// A UUID-and-major match counts only once its manager has started ranging, and then
			// uses findNearest; a match that isn't ranging is passed over and later managers are
			// tried.
			if(heblm.getProximity_UIID() != null && heblm.getProximity_UIID().equals(region.getProximityUuid()) && sameMajor(heblm.getMajor(), region.getMajor()) && heblm.isStartedRanging())
				return heblm.findNearest(iBeacons);
			else if(heblm.getProximity_UIID() == null && region.getProximityUuid() == null)
				return heblm.findWeakNearestInBackGround(iBeacons);
		}
		return null;
	}
}
