/*
 * Demonstrates URLTokenFactory.generateURL with four fixed examples, printing each input and then
 * the URL it produces. Examples 1 and 3 pass an extract value, while 2 and 4 use the overload
 * without one. Each example passes null for the parameter name, which the printout labels as the
 * default '__gda__'. Example 3 uses the current time in seconds, so its output changes from run to
 * run; the others use a fixed start time and print the same result each time.
 */
package com.akamai.authentication.URLToken;

public class sample {

    public static void main (String args[]) {
    	
        URLTokenFactory theFactory = new URLTokenFactory();
        long start;
        long winSecs;
        String url;
        String salt;
        String extract;
        
        System.out.println("Sample URL token generating program.");
        System.out.println("");
        
        // Start time is in seconds, the same unit as the currentTimeMillis()/1000 used in example
        // 3. The printed expiry is start plus window: 1073513777 + 20 = 1073513797.
        start = 1073513777L;
        winSecs = 20L;
        url = "/F1_2_1073513784.87905_75078459/14.html";
        salt = "abc123";
        extract = "ef057cd3b";
        
        System.out.println("Example #1:");
        System.out.println("  Input:");
        System.out.println("    URL:        " + url);
        System.out.println("    Start time: " + start);
        System.out.println("    Window:     " + winSecs);
        System.out.println("    Expires:    " + (start + winSecs));
        System.out.println("    Salt:       " + salt);
        System.out.println("    Param:      [Default: '__gda__']");
        System.out.println("    Extract:    " + extract);
        System.out.println("  Output:");
        // Six-argument overload that takes an extract value; genURL calls a seven-argument form
        // that adds the extension-fix flag.
        System.out.println("    URL:        " + theFactory.generateURL(url, null, winSecs, salt,
        		extract, start));
        System.out.println("");

        
        start = 1073513777L;
        winSecs = 20L;
        url = "/F1_2_1073513784.87905_75078459/14.html";
        salt = "abc123";
        
        System.out.println("Example #2:");
        System.out.println("  Input:");
        System.out.println("    URL:        " + url);
        System.out.println("    Start time: " + start);
        System.out.println("    Window:     " + winSecs);
        System.out.println("    Expires:    " + (start + winSecs));
        System.out.println("    Salt:       " + salt);
        System.out.println("    Param:      [Default: '__gda__']");
        System.out.println("    Extract:    [None]");
        System.out.println("  Output:");
        // Five-argument overload that leaves out the extract value.
        System.out.println("    URL:        " + theFactory.generateURL(
        		url, null, winSecs, salt, start));
        System.out.println("");

        // start keeps its earlier value but is not used here, because this example passes the
        // current time instead.
        winSecs = 20L;
        url = "/F1_2_1073513784.87905_75078459/14.html";
        salt = "abc123";
        extract = "ef057cd3b";
        
        System.out.println("Example #3:");
        System.out.println("  Input:");
        System.out.println("    URL:        " + url);
        System.out.println("    Start time: [Default: Now]");
        System.out.println("    Window:     " + winSecs);
        System.out.println("    Expires:    [Now + " + winSecs + " seconds]");
        System.out.println("    Salt:       " + salt);
        System.out.println("    Param:      [Default: '__gda__']");
        System.out.println("    Extract:    " + extract);
        System.out.println("  Output:");
        System.out.println("    URL:        " + theFactory.generateURL(
        		url, null, winSecs, salt, extract, System.currentTimeMillis() / 1000L));
        System.out.println("");

        // URL token on query string
        
        start = 1073513777L;
        winSecs = 20L;
        // Tests generation for a URL that already has a query string.
        url = "/index.html?xxx=yyy";
        salt = "abc123";
        
        System.out.println("Example #4:");
        System.out.println("  Input:");
        System.out.println("    URL:        " + url);
        System.out.println("    Start time: " + start);
        System.out.println("    Window:     " + winSecs);
        System.out.println("    Expires:    " + (start + winSecs));
        System.out.println("    Salt:       " + salt);
        System.out.println("    Param:      [Default: '__gda__']");
        System.out.println("    Extract:    [None]");
        System.out.println("  Output:");
        System.out.println("    URL:        " + theFactory.generateURL(
        		url, null, winSecs, salt, start));

    }
    
}
