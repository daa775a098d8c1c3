// Stand-in for Confluence: the task queues (here a task runs at once on the calling thread).
package com.atlassian.core.task;

public class MultiQueueTaskManager {

    public void addTask(String queueName, Task task) {
        try {
            task.execute();
        } catch (Exception e) {
            System.err.println("Task in queue " + queueName + " failed: " + e);
            e.printStackTrace();
        }
    }
}
