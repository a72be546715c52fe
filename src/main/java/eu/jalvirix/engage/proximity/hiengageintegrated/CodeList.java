/*
 * Builds the package-wide sorted code arrays from encrypted list files. loadCodeList points the
 * inherited FILE_NAME at APP_NAME + "code_list.txt", then at APP_NAME + "a_code_list.txt", calling
 * processFile after each. readFile decrypts the file named by FILE_NAME and keeps codes from rows
 * whose expiry date is still ahead. It stores them in codeList or UScodeList depending on the file
 * name. Both arrays are static, so all instances and callers share the last load.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

class CodeList extends FileReader {

	private static int codeList[] = null;
	private static int UScodeList[] = null;

	static int[] getCodeList() {
		return codeList;
	}

	static void deleteCodeList() {
		codeList = null;
	}

	@Override
	protected void readFile(Context context) {
		String buffer =
		        CipheredFileReader.deChipherFile(
		                context, FILE_NAME);
		String[] rows =
		        buffer.split(System.getProperty("line.separator"));

		// range keeps its value between rows, so a row without a ":" part reuses the previous
		// row's codes.
		String date = "";
		Integer value = 0;
		String range = "";
		String[] tokens;
		String date_format = "dd/MM/yyyy";
		ArrayList<Integer> intL = new ArrayList<Integer>();

		// each row is "expiry date : codes", codes being a single value,
		// a comma separated list or a "start-stop" range
		for (int i = 0; i < rows.length; i++) {
			String s = rows[i];
			int t = 0;
			tokens = s.split(":");
			for (String token : tokens) {

				if (t == 0)
					date = token.trim();
				else if (t == 1)
					range = token.trim();
				t++;
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat(
			        date_format);
			Date expDate;
			try {
				// A row counts only while today is before its date, e.g. "31/12/2030 : 5-8" adds
				// 5, 6, 7 and 8 until that day begins; an unparseable date is logged and the row
				// skipped.
				expDate = dateFormat.parse(date);
				Date today = new Date();
				if (today.before(expDate)) {
					// Commas are checked first, so each comma item must be a plain integer; a "-"
					// range is inclusive and yields nothing when its start exceeds its end.
					if (range.contains(",")) {
						String[] vv = range.split(",");
						for (String v : vv) {
							value = Integer.parseInt(v.trim());
							intL.add(value);
						}
					} else if (range.contains("-")) {
						int m = Integer.parseInt(range.split("-")[0].trim());
						int M = Integer.parseInt(range.split("-")[1].trim());
						for (int ff = m; ff <= M; ff++) {
							value = ff;
							intL.add(value);
						}
					} else {
						value = Integer.parseInt(range.trim());
						intL.add(value);
					}
					Log.d(
					        ConstantsDecoder.LOGTAG, "CodeMap.readFile() key and value " + value
					                + " " + date);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				Log.e(
				        ConstantsDecoder.LOGTAG, "CodeMap.readFile()" + date);
			}
		}
		if (FILE_NAME.matches(ConstantsDecoder.APP_NAME + "code_list.txt")) {
			codeList = new int[intL.size()];
			for (int i = 0; i < intL.size(); i++) {
				codeList[i] = intL.get(i);
			}
			Arrays.sort(codeList);
		} else {
			UScodeList = new int[intL.size()];
			for (int i = 0; i < intL.size(); i++) {
				UScodeList[i] = intL.get(i);
			}
			Arrays.sort(UScodeList);
		}
	}

	void loadCodeList(Context context) {
		FILE_NAME=ConstantsDecoder.APP_NAME + "code_list.txt";
		processFile(context);
		Log.d(ConstantsDecoder.LOGTAG," nothing "+FILE_NAME);
		FILE_NAME=ConstantsDecoder.APP_NAME + "a_code_list.txt";
		processFile(context);
		Log.d(ConstantsDecoder.LOGTAG," nothing "+FILE_NAME);
		
	}

	/**
	 * Joins codeList with a leading space per code and a final newline, e.g. [3, 7] gives " 3
	 * 7\n"; codeList must already be loaded.
	 */
	static String mapToString() {
		String s = "";
		for (int i = 0; i < codeList.length; i++)
			s = s + " " + codeList[i];
		s += "\n";
		return s;
	}

	static int[] getUScodeList() {
		return UScodeList;
	}

	static void setUScodeList(int[] uScodeList) {
		UScodeList = uScodeList;
	}

}
