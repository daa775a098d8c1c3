// Stand-in for Confluence: the reader of the add-on's atlassian-plugin.xml (the modules the host serves).
package com.atlassian.confluence.host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The modules of /atlassian-plugin.xml, read with plain DOM. */
public final class PluginDescriptor {

    public record Result(String type, String location) {}

    /** An xwork action; path is "/<namespace>/<name>.action" ("/<name>.action" for namespace "/"). */
    public record ActionDef(String path, String className, String method, Map<String, Result> results) {}

    public record RestDef(String path, String version, List<String> packages) {}

    public record FilterDef(String className, List<String> urlPatterns) {}

    public record JobDef(String key, long repeatInterval) {}

    public final List<String> aoEntities = new ArrayList<>();
    public final List<RestDef> rests = new ArrayList<>();
    public final List<FilterDef> filters = new ArrayList<>();
    public final List<JobDef> jobs = new ArrayList<>();
    public final Map<String, ActionDef> actions = new LinkedHashMap<>();

    public static PluginDescriptor read() throws Exception {
        try (InputStream in = PluginDescriptor.class.getResourceAsStream("/atlassian-plugin.xml")) {
            if (in == null) {
                throw new IllegalStateException("atlassian-plugin.xml not on the classpath");
            }
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            PluginDescriptor d = new PluginDescriptor();
            for (Element ao : children(root, "ao")) {
                children(ao, "entity").forEach(e -> d.aoEntities.add(e.getTextContent().trim()));
            }
            for (Element rest : children(root, "rest")) {
                List<String> packages = new ArrayList<>();
                children(rest, "package").forEach(e -> packages.add(e.getTextContent().trim()));
                d.rests.add(new RestDef(rest.getAttribute("path"), rest.getAttribute("version"), packages));
            }
            for (Element filter : children(root, "servlet-filter")) {
                List<String> patterns = new ArrayList<>();
                children(filter, "url-pattern").forEach(e -> patterns.add(e.getTextContent().trim()));
                d.filters.add(new FilterDef(filter.getAttribute("class"), patterns));
            }
            for (Element jobConfig : children(root, "job-config")) {
                long interval = Long.parseLong(children(jobConfig, "schedule").get(0).getAttribute("repeat-interval"));
                children(jobConfig, "job").forEach(e -> d.jobs.add(new JobDef(e.getAttribute("key"), interval)));
            }
            for (Element xwork : children(root, "xwork")) {
                for (Element pkg : children(xwork, "package")) {
                    String namespace = pkg.getAttribute("namespace").replaceAll("/+$", "");
                    for (Element action : children(pkg, "action")) {
                        Map<String, Result> results = new LinkedHashMap<>();
                        for (Element r : children(action, "result")) {
                            results.put(r.getAttribute("name"), new Result(r.getAttribute("type"), r.getTextContent().trim()));
                        }
                        String method = action.getAttribute("method");
                        String path = namespace + "/" + action.getAttribute("name") + ".action";
                        d.actions.put(path, new ActionDef(path, action.getAttribute("class"),
                                method.isEmpty() ? "execute" : method, results));
                    }
                }
            }
            return d;
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element e && e.getTagName().equals(tag)) {
                list.add(e);
            }
        }
        return list;
    }
}
