// Stand-in for Confluence: renders Velocity templates for add-ons.
package com.atlassian.confluence.plugin.services;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class VelocityHelperService {
    private final VelocityEngine engine = new VelocityEngine();

    public VelocityHelperService() {
        engine.init();
    }

    public String getRenderedContent(String templateContent, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        engine.evaluate(context == null ? new VelocityContext() : new VelocityContext(context), out, "template", templateContent);
        return out.toString();
    }
}
