// Stand-in for Confluence: a unit of queued work.
package com.atlassian.core.task;

@FunctionalInterface
public interface Task {
    void execute() throws Exception;
}
