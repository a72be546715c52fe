/*
 * Reads a properties-format versions file from the app's private storage and keeps one version
 * number per known file. Each number goes into a static field and into the files map, keyed by the
 * file name with APP_NAME in front. getVersions joins the static numbers into one hyphenated
 * string.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Properties;

public class FileNames extends FileReader{
		
		/**
		 * These names are both the keys read from the versions file and, with APP_NAME in front,
		 * the keys of the files map.
		 */
		static final String NET_PROPERTIES = "netconf.ini";
		static final String VERSIONS = "versions.txt";
		static final String PROPERTIES = "properties.ini";
		static final String LICENSE = "license.txt";
		static final String CODELIST = "code_list.txt";
		static final String ACODELIST = "a_code_list.txt";
        static final String BCODELIST = "b_code_list.json";


		/**
		 * Static, so every instance and getVersions share the values from the latest successful
		 * read; 0 until then.
		 */
		static int LICENSEVERSION = 0;
		static int PROPERTIESVERSION = 0;
		static int CODELISTVERSION = 0;
		static int ACODELISTVERSION = 0;
        static int BCODELISTVERSION = 0;
		static int NET_PROPERTIESVERSION = 0;


		HashMap<String,Integer> files;
		/**
		 * Static, so the Context from the most recently constructed instance serves all instances.
		 */
		private static Context context;


	FileNames(Context rcontext){
		super();
		context = rcontext;
		FILE_NAME = ConstantsDecoder.APP_NAME+VERSIONS;
		files = new HashMap<String,Integer>();
		
	}
	
	void loadVersions(){
		try{
			processFile(context);			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Points FILE_NAME at the given file and leaves it there, so later reads through the parent
	 * use that name too.
	 */
	void loadVersions(String name){
		try{
			FILE_NAME = name;
			readFile(context);			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
    void deleteNewfile(String versionFile){
    	context.deleteFile(versionFile);		
	}


	/**
	 * Opens FILE_NAME with Context.openFileInput, so it reads the app's private files directory;
	 * an IOException, including a missing file, is printed and leaves all versions as they were.
	 */
	protected void readFile(Context context){
    	
    	try{

    		InputStream inp = context.openFileInput(FILE_NAME);
    		Properties p = new Properties();
    		p.load(inp);
    		inp.close();
    		
    		fillConstants(p);
                   	
    	}catch(UnsupportedEncodingException e){
    		e.printStackTrace();
	   
    	}catch (IOException e){
    		e.printStackTrace();
    	
    	}
    };

    
	private void fillConstants(Properties p){
		//carica versioni
		LICENSEVERSION = Integer.parseInt(p.getProperty(LICENSE,"0"));
		PROPERTIESVERSION = Integer.parseInt(p.getProperty(PROPERTIES,"0"));
		CODELISTVERSION = Integer.parseInt(p.getProperty(CODELIST,"0"));
		ACODELISTVERSION = Integer.parseInt(p.getProperty(ACODELIST,"0"));
        BCODELISTVERSION = Integer.parseInt(p.getProperty(BCODELIST,"0"));
		NET_PROPERTIESVERSION = Integer.parseInt(p.getProperty(NET_PROPERTIES,"0"));

		files.put(ConstantsDecoder.APP_NAME+ACODELIST,ACODELISTVERSION);
        files.put(ConstantsDecoder.APP_NAME+BCODELIST,BCODELISTVERSION);
		files.put(ConstantsDecoder.APP_NAME+CODELIST,CODELISTVERSION);
		files.put(ConstantsDecoder.APP_NAME+LICENSE,LICENSEVERSION);
		files.put(ConstantsDecoder.APP_NAME+NET_PROPERTIES,NET_PROPERTIESVERSION);
		files.put(ConstantsDecoder.APP_NAME+PROPERTIES,PROPERTIESVERSION);
		}
  
	/**
	 * Order is license, a-list, code list, b-list, net properties, properties; for example
	 * "3-1-2-0-0-5".
	 */
	public static String getVersions(){
		return LICENSEVERSION+"-"+ACODELISTVERSION+"-"+CODELISTVERSION+"-"+BCODELISTVERSION+
                "-"+NET_PROPERTIESVERSION+"-"+PROPERTIESVERSION;
	}
    
    
}
