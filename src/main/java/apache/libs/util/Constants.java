/*
 * Shared constants: URI patterns for the request mapper, where ALL_PATTERN matches every path, the
 * home page name, method names and preference keys.
 */
package apache.libs.util;

public class Constants
{
	public static String ALL_PATTERN="*";
	public static String MESSAGE_PATTERN="/message*";
	public static String FOLDER_PATTERN="/dir*";
	public static String HOME_PAGE = "index.html";
	
	public static String METHOD_BLANK = "blank";
	public static String METHOD_LOAD  = "load";	
	public static String METHOD_CLICK  = "click";		
	
	public static String  SERVER_PORT  = "SERVER_PORT";
	public static String  SERVER_NAME  = "SERVER_NAME";	
	

    public static int[] PORTS  = new int[]{2121};
	
}
