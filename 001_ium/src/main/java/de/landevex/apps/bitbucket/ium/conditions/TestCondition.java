/*
 * Web condition whose check always returns true and writes an info log line each time it runs; it
 * reports the query key "ium-test-bitbucket".
 */
package de.landevex.apps.bitbucket.ium.conditions;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCondition extends BaseCondition {

    private static final Logger LOG = LoggerFactory.getLogger(TestCondition.class);

    @ComponentImport
    private final AuthenticationContext authenticationContext;

    private final ConditionEvaluatorIUM conditionEvaluator;

    public TestCondition(AuthenticationContext authenticationContext, ConditionEvaluatorIUM conditionEvaluator) {
        super(authenticationContext);
        this.authenticationContext = authenticationContext;
        this.conditionEvaluator = conditionEvaluator;
    }

    /**
     * This hook reads neither the current user nor the evaluator, so its answer does not depend on
     * either.
     */
    protected boolean isConditionTrue() {
        LOG.info("TestCondition shouldDisplay");
        return true;
    }

    protected String queryKey() {
        return "ium-test-bitbucket";
    }

}
