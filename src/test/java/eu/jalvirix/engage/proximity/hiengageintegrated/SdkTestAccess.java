package eu.jalvirix.engage.proximity.hiengageintegrated;

import com.radiusnetworks.ibeacon.Region;

import java.util.ArrayList;
import java.util.Arrays;

/** Reaches the SDK's package-private settings and region lists for the tests of other packages. */
public class SdkTestAccess {

	/** A region list entry, as the region list file would give it: one uuid and major, its minors. */
	public static HiEngageBeaconListManager region(String uuid, int major, Integer... minors) {
		HiEngageBeaconListManager region = new HiEngageBeaconListManager(new Region("", uuid, major, null));
		region.setMinorList(new ArrayList<Integer>(Arrays.asList(minors)));
		return region;
	}

	public static void setAntiSpoofing(int antiSpoofing) {
		ConstantsDecoder.ANTI_SPOOFING = antiSpoofing;
	}
}
