/*
 * Command-line front end that parses options into static fields, then passes them in one call to
 * URLTokenFactory.generateURL and prints the resulting URL. main must parse all arguments before
 * generateToken runs, because generateToken reads only these static fields and the factory created
 * after parsing. Exit status is 0 after help, version or a printed URL, and 2 for no arguments, an
 * unknown option, a parse failure or an IllegalArgumentException from generation.
 */
package com.akamai.authentication.URLToken;

public final class genURL {

	private static String userURL = null;
	private static String userSalt = null;

	/**
	 * Default query parameter name, replaced when -p is given.
	 */
	private static String userParam = "__gda__";
	private static String userExtract = null;
	private static long userTime = 0;
	private static long userWindow = 0;
	private static String userToken = null;
	
	private static boolean extensionFix = false;
	
	private static URLTokenFactory theFactory = null;

	private genURL () {
	}
	
	private static void displayHelp(String badArg) {
		
	    displayVersion();
	    if (badArg != null) {
	    	System.out.println("Unrecognized command-line argument: " + badArg);
	    }
		System.out.println("usage: com.akamai.authentication.URLToken.gentoken [options]");
		System.out.println("   -u URL       URL to encode (required)");
		System.out.println("   -s salt      Salt for token generation algorithm (required)");
		System.out.println("   -x extract   Extracted value to use in token");
		System.out.println("   -p param     Query string param to generate (default: '__gda__')");
		System.out.println("   -t time      Time of token creation (default: current time)");
		System.out.println("   -w window    Valid time window in seconds");
		System.out.println("   -f           Include the IE extension fix");
		System.out.println("   -v version   Display program version and exit");
		
	}

	private static void displayVersion() {
		
		System.out.println("Akamai URL Authentication token generator " +
	             "version " + URLTokenFactory.getVersion());
		
	}
	
	private static void generateToken() {
		
		String newURL = theFactory.generateURL(userURL, userParam, userWindow, userSalt,
	            userExtract, userTime, extensionFix);
		
		System.out.println("URL: " + newURL);
		
	}

	public static void main(String args[]) {
		
		if (args.length == 0) {
			System.out.println("Not enough command line arguments supplied");
			displayHelp(null);
			System.exit(2);
		}
		
		userToken = args[0];
		
		try {
			
			int i;
			
			// Each option that takes a value advances i past that value, so a trailing option with
			// no value throws ArrayIndexOutOfBoundsException, which the catch below turns into
			// help and exit status 2.
			for(i = 0; i < args.length; i++) {
				
				String opt = args[i];
				
				// -h and -v match case-sensitively, while the value options and -f also accept
				// upper case, so -U works the same as -u.
				if ("-h".equals(opt)) {
					displayHelp(null);
					System.exit(0);
					
				} else if ("-v".equals(opt)) {
					displayVersion();
					System.exit(0);
					
			    } else if ("-u".equalsIgnoreCase(opt)){
			        i++;
			        userURL = args[i];
			        
			    } else if ("-s".equalsIgnoreCase(opt)) {
			        i++;
			        userSalt = args[i];
			        
			    } else if ("-x".equalsIgnoreCase(opt)) {
			        i++;
			        userExtract = args[i];
			        
			    } else if ("-p".equalsIgnoreCase(opt)) {
			        i++;
			        userParam = args[i];
			        
			    } else if ("-t".equalsIgnoreCase(opt)) {
			        i++;
			        // A non-numeric value throws NumberFormatException, which the catch below
			        // handles.
			        userTime = Long.parseLong(args[i]);
			        
			    } else if ("-w".equalsIgnoreCase(opt)) {
			        i++;
			        userWindow = Long.parseLong(args[i]);
			        
			    } else if ("-f".equalsIgnoreCase(opt)) {
			        extensionFix = true;

				} else {
					displayHelp(opt);
					System.exit(2);
				}
			    
			}
			
		} catch(Exception e) {
			
			System.out.println("Unable to execute command: " + e);
			displayHelp(null);
			System.exit(2);
		}
		
		// Created only after every argument has parsed, because generateToken uses it.
		theFactory = new URLTokenFactory();
		
		try {
			
			generateToken();
			
		} catch (IllegalArgumentException e) {
			System.out.println("Error executing command: " + e);
			System.exit(2);
		}
		
		System.exit(0);
	}

}
