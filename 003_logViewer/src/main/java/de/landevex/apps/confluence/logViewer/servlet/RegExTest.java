/*
 * Standalone regular-expression experiments on fixed access-log lines, printing captured fields to
 * standard output. main runs the unnamed-group pattern against a line with a user and a bracketed
 * timestamp and prints user, date and time only when the first three groups matched; main2 prints
 * every group of an older pattern run against the static sample.
 */
package de.landevex.apps.confluence.logViewer.servlet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExTest {

	private static String testInput = "10.0.0.3 512x17300x1 jdoe [11/Feb/2021:08:32:13 +0100] \"POST /rest/analytics/1.0/publish/bulk HTTP/1.0\" 200 - 6 \"https://jira.example/secure/Dashboard.jspa\" \"Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:85.0) Gecko/20100101 Firefox/85.0\" \"onaljv\"";
	
	public static void main(String[] args) {
		
		String testInput2 = "172.20.0.1 msample [03/Apr/2025:08:37:11 +0000] \"GET /rest/feature-discovery/1.0/discovered/com.atlassian.confluence.plugins.confluence-frontend/view-page-read-time HTTP/1.1\" 200 4 11 /rest/feature-discovery/1.0/discovered/com.atlassian.confluence.plugins.confluence-frontend/view-page-read-time http-nio-8090-exec-10 \"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36\"";
		String regEx2 = "^(?:[\\w\\-\\.]+)\\s(?<user>[\\w\\d\\-]{2,})\\s\\[(?<date>[\\/\\d\\w-]+):(?<time>[\\/\\d\\w-\\s\\+:]+)\\]\\s(?:[\\w\\d\\-\\\"]+)\\s(?<path>[\\/\\w\\.]+)(?:.*)$";
		// Four capturing groups: user (at least two word or hyphen characters), date, time and an
		// optional path; since ':' is outside the date class, the date "03/Apr/2025" ends at the
		// first colon and the time group starts after it.
		String regEx3 = "^(?:[\\w\\-\\.]+)\\s([\\w\\d\\-]{2,})\\s\\[([\\/\\d\\w-]+):([\\/\\d\\w-\\s\\+:]+)\\]\\s(?:[\\w\\d\\-\\\"]+)\\s([\\/\\w\\.]+)?(?:.*)$";
		
		Pattern pattern = Pattern.compile(regEx3,Pattern.DOTALL);
		
		try{
	        Matcher matcher = pattern.matcher(testInput2);
	        
	        // groupCount()>3 confirms all four groups exist; only the first three are required
	        // non-null, because the path group is optional.
	        if (matcher.matches() && matcher.groupCount()>3 && matcher.group(1) != null && matcher.group(2) != null && matcher.group(3) != null) {
	          String user = matcher.group(1);
	          if("-".equals(user)) {
	          }
	          String date = matcher.group(2);
	          String time = matcher.group(3);
	          
	          System.out.println("user="+user);
	          System.out.println("date="+date);
	          System.out.println("time="+time);
	        }
        }catch(Exception e) {
        		e.getStackTrace();
        		System.out.println("Exception parse  "+e.getMessage());
        }
	}


	public static void main2(String[] args) {
		
		// Six groups; for testInput, group 4 is "11/Feb/2021", group 5 "08:32:13" and group 6
		// "08", because \d+ stops at the first colon and [\w:]+ takes the rest up to the offset.
		String regEx ="^([\\d.]+) (\\S+) (\\S+) \\[([\\w/]+):((\\d+)[\\w:]+)\\s[+\\-]\\d{4}\\] .*$";
		
		Pattern pattern = Pattern.compile(regEx,Pattern.DOTALL);
		Matcher matcher = pattern.matcher(testInput);
		System.out.println("regEx="+regEx);
		
		if( matcher.matches()) {
			System.out.println("Test1="+matcher.group(0));
			System.out.println("Test2="+matcher.group(1));
			System.out.println("Test3="+matcher.group(2));
			System.out.println("Test4="+matcher.group(3));
			System.out.println("Test5="+matcher.group(4));
			System.out.println("Test6="+matcher.group(5));
			System.out.println("Test7="+matcher.group(6));
		}
	}
	
	
}
