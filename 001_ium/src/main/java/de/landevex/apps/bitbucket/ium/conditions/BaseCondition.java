/*
 * Shared parent for the plugin's web conditions. It passes the authentication context to the
 * logged-in URL-reading condition it extends, and supplies two defaults that subclasses override:
 * a check that is false and the query key "ium-bitbucket".
 */
package de.landevex.apps.bitbucket.ium.conditions;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.web.conditions.IsLoggedInUrlReadingCondition;
import com.atlassian.plugin.PluginParseException;

import java.util.Map;

/**
 * Base condition used in other conditions.
 */
public class BaseCondition extends IsLoggedInUrlReadingCondition {

  private final AuthenticationContext authenticationContext;

  public BaseCondition(AuthenticationContext authenticationContext) {
    super(authenticationContext);
    this.authenticationContext = authenticationContext;
  }

  /**
   * The empty body drops any parameters given at initialisation instead of parsing them.
   */
  @Override
  public void init(Map<String, String> params) throws PluginParseException {
  }

  protected boolean isConditionTrue() {
    return false;
  }

  protected String queryKey() {
    return "ium-bitbucket";
  }
}
