/*
 * Fills bracketed placeholders in a URL template with device, app and request values, then
 * re-encodes the result into a valid URL. Franchise, area and timestamp are fixed when the object
 * is built, while break number and umaid come with each process call. Both process overloads call
 * replaceUrl, which applies the precompiled patterns in a fixed order.
 */
package com.sydatro.mtvlib;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <ol>
 * <li>Replaces variables in URLs</li>
 * 
 * <li>Performs replacements using precompiled expressions</li>
 * 
 * <li>Variables are: [BREAKNUMBER], [UMAID], [UDID], [DEVICE], [TIMESTAMP], [APPNAME], [RANDOM], [FRANCHISE], [AREA]</li>
 * 
 * 
 * </ol>
 */
public class UrlProcessor {

	/**
	 * Each pattern is compiled once and matches case-insensitively, so [breaknumber] is replaced
	 * as well as [BREAKNUMBER].
	 */
	private static Pattern breakNumberPattern = Pattern.compile("\\[BREAKNUMBER\\]", Pattern.CASE_INSENSITIVE);
	private static Pattern umaidPattern = Pattern.compile("\\[UMAID\\]", Pattern.CASE_INSENSITIVE);
	private static Pattern udidPattern = Pattern.compile("\\[UDID\\]", Pattern.CASE_INSENSITIVE);
	private static Pattern devicePattern = Pattern.compile("\\[DEVICE\\]", Pattern.CASE_INSENSITIVE);
	private static Pattern timestampPattern = Pattern.compile("\\[TIMESTAMP\\]", Pattern.CASE_INSENSITIVE);
	private static Pattern appnamePattern = Pattern.compile("\\[APPNAME\\]", Pattern.CASE_INSENSITIVE);
	private static Pattern randomPattern = Pattern.compile("\\[RANDOM\\]", Pattern.CASE_INSENSITIVE);

	private static Pattern franchisePattern = Pattern.compile("\\[FRANCHISE\\]", Pattern.CASE_INSENSITIVE);
	private static Pattern areaPattern = Pattern.compile("\\[AREA\\]", Pattern.CASE_INSENSITIVE);

	private Context mContext;
	private String mFranchise = "";
	private String mArea = "";
	private Long mTimestamp;

	private boolean mReady = false;

	/**
	 * A null franchise or area leaves the field at its default, so replaceUrl never calls
	 * toLowerCase on null.
	 */
	public UrlProcessor(Context context, String franchise, String area, Long timestamp) {
		mContext = context;

		if (franchise != null) {
			mFranchise = franchise;
		}

		if (area != null) {
			mArea = area;
		}

		mTimestamp = timestamp;
	}

	public UrlProcessor(Context context, String franchise, String area) {
		this(context, franchise, area, System.currentTimeMillis());
	}

	public UrlProcessor(Context context) {
		this(context, null, null, System.currentTimeMillis());
	}

	public String process(String oldUrl) {
		return replaceUrl(oldUrl, 0, 0);
	}

	public String process(String oldUrl, int breakNumber, int umaid) {
		return replaceUrl(oldUrl, breakNumber, umaid);
	}

	private String replaceUrl(String oldurl, int breakNumber, int umaid) {
		String newurl = null;

		if (oldurl == null) {
			return null;
		}
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		Random randomGenerator = new Random(System.currentTimeMillis());

		
		// UDID is replaced by the fixed text ND; the device placeholder depends on whether
		// Functions reports a ten-inch tablet.
		newurl = udidPattern.matcher(oldurl).replaceAll("ND");

		Matcher matcher = devicePattern.matcher(newurl);
		if (Functions.isTablet10(mContext)) {
			newurl = matcher.replaceAll("androidpad");
		} else {
			newurl = matcher.replaceAll("android");
		}

		matcher = timestampPattern.matcher(newurl);
		newurl = matcher.replaceAll(mTimestamp.toString());

		matcher = breakNumberPattern.matcher(newurl);
		newurl = matcher.replaceAll(Integer.toString(breakNumber));

		matcher = umaidPattern.matcher(newurl);
		newurl = matcher.replaceAll(Integer.toString(umaid));

		matcher = franchisePattern.matcher(newurl);
		// Franchise and area are lowercased and have their spaces removed, e.g. Top Hits becomes
		// tophits.
		newurl = matcher.replaceAll(mFranchise.toLowerCase().replace(" ", ""));

		matcher = areaPattern.matcher(newurl);
		newurl = matcher.replaceAll(mArea.toLowerCase().replace(" ", ""));
		
		matcher = appnamePattern.matcher(newurl);
		newurl = matcher.replaceAll(mContext.getResources().getString(R.string.simpleAppName));

		// The random value is the first nine characters of ten copies of the number's digits, e.g.
		// 12345 gives 123451234, so short numbers still fill nine characters. The generator is
		// reseeded from the clock on each call.
		String randomNumber = Integer.toString(Math.abs(randomGenerator.nextInt()));
		String randomNumberGood = randomNumber.concat(randomNumber + randomNumber + randomNumber + randomNumber + randomNumber + randomNumber + randomNumber + randomNumber + randomNumber)
				.substring(0, 9);
		matcher = randomPattern.matcher(newurl);
		newurl = matcher.replaceAll(randomNumberGood).trim();

		// Every ? becomes %3F and then the first one is restored, so only one query separator is
		// left: a?b=1?c becomes a?b=1%3Fc.
		newurl = newurl.replaceAll("\\?", "%3F").replaceFirst("%3F", "?");

		try {
			// ensures that URL is properly formatted
			URL url = new URL(newurl);
			// The multi-argument URI constructor quotes illegal characters and also quotes each %,
			// so %3F becomes %253F here. If parsing fails, the unencoded string is logged and
			// kept.
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			url = uri.toURL();
			newurl = url.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e("UrlProcessor", "Malformed URL:" + newurl);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			Log.e("UrlProcessor", "URI Sintax Exception URL:" + newurl);
		}
		// Turns every %25 back into %, undoing the double quoting above, so %253F returns to %3F.
		return newurl.replaceAll("%25", "%");
	}
}
