/*
 * Reads a deciphered licence file holding an expiry date in dd/MM/yyyy form and reports it valid
 * only while the current time is before midnight starting that day.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

class LicenseManager extends FileReader{
	Context c;

	GregorianCalendar today = new GregorianCalendar();

	private boolean isValid = false;
	
	LicenseManager(Context c){
		this.c = c;
		FILE_NAME = ConstantsDecoder.APP_NAME+"license.txt";
		processFile(c);
	}
	
	boolean checkValidity(){
		return isValid;
	}
	
	@Override
	protected void readFile(Context c){
		String date = CipheredFileReader.deChipherFile(c, FILE_NAME);
		
		String dfs = "dd/MM/yyyy";
		SimpleDateFormat df = new SimpleDateFormat(dfs);
		Date expDate;
		
		try {
			// parse reads from the start of the string and ignores trailing text such as a
			// newline; an unparsable date leaves isValid false.
			expDate = df.parse(date);
			Date today = new Date();
			if (today.before(expDate)) {
				// If date is greater
				isValid = true;	//SETTA LA VALIDITA' DELLA LICENZA
			} else {
				// License has expired
				isValid = false;
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
