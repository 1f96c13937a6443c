/*
 * An empty interface that EventData implements as a type tag.
 */
package com.evriria.app.unused;

public interface EventItem {

}
