// Stand-in for Confluence: the event publisher (only imported as a bean).
package com.atlassian.event.api;

public interface EventPublisher {
}
