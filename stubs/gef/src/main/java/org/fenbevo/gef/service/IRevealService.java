// Host stand-in: the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.service;

/**
 * The service of a viewer that brings what is to be seen into view; its key among the viewer's
 * services.
 */
public interface IRevealService {

}
