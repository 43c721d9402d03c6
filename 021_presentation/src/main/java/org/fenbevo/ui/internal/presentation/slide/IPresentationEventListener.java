/*
 * Callback for presentation events, each one delivered through handleEvent.
 */
package org.fenbevo.ui.internal.presentation.slide;

public interface IPresentationEventListener {
	public void handleEvent(PresentationEvent event);
}
