// Stand-in for Confluence: the action dispatcher (Struts' part: autowiring, parameters, validation, velocity and redirect results).
package com.atlassian.confluence.host;

import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import org.apache.struts2.ActionSupport;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

/** Serves /<namespace>/<name>.action from the descriptor's xwork actions. */
public class ActionServlet extends HttpServlet {

    private final AutowireCapableBeanFactory factory;
    private final PluginDescriptor descriptor;
    private final VelocityEngine velocity = new VelocityEngine();

    public ActionServlet(ApplicationContext pluginContext, PluginDescriptor descriptor) {
        this.factory = pluginContext.getAutowireCapableBeanFactory();
        this.descriptor = descriptor;
        velocity.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
        velocity.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        velocity.init();
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String path = req.getRequestURI().substring(req.getContextPath().length());
        PluginDescriptor.ActionDef def = descriptor.actions.get(path);
        if (def == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "No action " + path);
            return;
        }
        try {
            Class<?> cls = Class.forName(def.className());
            Method method = cls.getMethod(def.method());
            PermittedMethods permitted = method.getAnnotation(PermittedMethods.class);
            if (permitted != null && Arrays.stream(permitted.value()).map(HttpMethod::name).noneMatch(req.getMethod()::equals)) {
                res.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }
            Object action = factory.autowire(cls, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
            factory.autowireBeanProperties(action, AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);
            setParameters(action, req);

            String result = null;
            // Validation runs only for POST here. Struts' validation and workflow interceptors act
            // on any HTTP method and exclude by action method name instead.
            if ("POST".equals(req.getMethod()) && action instanceof ActionSupport support) {
                support.validate();
                if (support.hasFieldErrors() || support.hasActionErrors()) {
                    result = ActionSupport.INPUT;
                }
            }
            if (result == null) {
                result = (String) method.invoke(action);
            }

            PluginDescriptor.Result mapped = result == null ? null : def.results().get(result);
            if (mapped == null) {
                res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No result '" + result + "' for " + path);
            } else if ("redirect".equals(mapped.type())) {
                res.sendRedirect(req.getContextPath() + mapped.location());
            } else {
                VelocityContext context = new VelocityContext();
                context.put("action", action);
                context.put("req", req);
                context.put("contextPath", req.getContextPath());
                context.put("htmlUtil", new HtmlUtil());
                Template template = velocity.getTemplate(mapped.location().replaceFirst("^/+", ""), "UTF-8");
                StringWriter out = new StringWriter();
                template.merge(context, out);
                res.setContentType("text/html;charset=UTF-8");
                res.getWriter().write(out.toString());
            }
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ite && ite.getCause() != null ? ite.getCause() : e;
            StringWriter trace = new StringWriter();
            cause.printStackTrace(new PrintWriter(trace));
            // Any exception becomes a plain-text stack trace with status 500, where Struts would
            // route it through the action's exception mappings.
            res.reset();
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            res.setContentType("text/plain;charset=UTF-8");
            res.getWriter().write(trace.toString());
        }
    }

    /** Request parameters to the action's String, Boolean, Integer and Long setters; "__checkbox_x" without "x" sets x to false. */
    private static void setParameters(Object action, HttpServletRequest req) throws ReflectiveOperationException {
        for (String name : Collections.list(req.getParameterNames())) {
            if (name.startsWith("__checkbox_")) {
                String box = name.substring("__checkbox_".length());
                if (req.getParameter(box) == null) {
                    set(action, box, "false");
                }
            } else {
                set(action, name, req.getParameter(name));
            }
        }
    }

    private static void set(Object action, String name, String value) throws ReflectiveOperationException {
        if (name.isEmpty() || value == null) {
            return;
        }
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : action.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                Object converted = convert(m.getParameterTypes()[0], value);
                if (converted != null) {
                    m.invoke(action, converted);
                    return;
                }
            }
        }
    }

    /**
     * Setters of any other type are never called here, whereas Struts also converts types such as
     * dates, enums, doubles and arrays.
     */
    private static Object convert(Class<?> type, String value) {
        try {
            if (type == String.class) {
                return value;
            } else if (type == Boolean.class || type == boolean.class) {
                return "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
            } else if (type == Integer.class || type == int.class) {
                // A value that does not parse is dropped silently here, while Struts records a
                // conversion field error for it that sends the action back to its input result.
                return Integer.valueOf(value.trim());
            } else if (type == Long.class || type == long.class) {
                return Long.valueOf(value.trim());
            }
        } catch (NumberFormatException e) {
            // a bad number leaves the property alone
        }
        return null;
    }
}
