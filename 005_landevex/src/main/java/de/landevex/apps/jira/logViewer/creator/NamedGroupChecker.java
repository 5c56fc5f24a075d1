/*
 * Checks whether a regex declares all four named groups date, time, name and path. Group names
 * come from the private namedGroups map of Pattern, read by reflection. If that access fails, they
 * are scraped from the pattern text instead. An invalid regex yields false instead of an
 * exception, so callers can use the result directly as a validity test.
 */
package de.landevex.apps.jira.logViewer.creator;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamedGroupChecker {
    private static final Logger LOG = LoggerFactory.getLogger( NamedGroupChecker.class );

    /**
     * All four names are required; extra named groups are allowed. A PatternSyntaxException is
     * logged and reported as false.
     */
    public static boolean containsAllNamedGroups( String regex)
    {
        try
        {
            Pattern pattern = Pattern.compile( regex );
            Set<String> namedGroups = getNamedGroups( pattern );

            // Check if all required groups are present
            return namedGroups.contains("date") &&
                    namedGroups.contains("time") &&
                    namedGroups.contains("name") &&
                    namedGroups.contains("path");
        } catch (PatternSyntaxException e)
        {
            LOG.error( "Invalid regex pattern: {}", e.getMessage(), e );
            return false;
        }
    }

    private static Set<String> getNamedGroups( Pattern pattern )
    {
        Set<String> namedGroups = new HashSet<>();
        try
        {
            // Access the private namedGroups map
            Field namedGroupsField = Pattern.class.getDeclaredField( "namedGroups" );
            // Can throw on runtimes that refuse access to Pattern internals. The catch below turns
            // any such failure into the text-scanning fallback.
            namedGroupsField.setAccessible( true );

            @SuppressWarnings("unchecked")
            Map<String, Integer> groups = (Map<String, Integer>) namedGroupsField.get( pattern );
            // A null map leaves the set empty, so the check then fails.
            if ( groups != null )
            {
                namedGroups.addAll( groups.keySet() );
            }
        } catch (Exception e)
        {
            LOG.error( "Could not extract named groups using reflection: {}", e.getMessage(), e );

            // Fallback: extract group names from the pattern string
            return extractNamedGroupsFromString(pattern.pattern());
        }
        return namedGroups;
    }

    private static Set<String> extractNamedGroupsFromString(String regex ) {
        Set<String> namedGroups = new HashSet<>();

        // Simple regex to find named groups in the pattern string
        Matcher matcher = Pattern.compile( "\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>" )
                .matcher( regex );

        while (matcher.find()) {
            namedGroups.add(matcher.group(1));
        }

        return namedGroups;
    }
}
