// Host stand-in: an action that a model page puts into its part's context.
package org.fenbevo.ui.internal.e4models;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Put into a model part's context under the key "&lt;page id&gt;/&lt;command id&gt;", it carries
 * out that command for that page (e.g. org.fenbevo.ui.modelPart.rename).
 */
public interface IContextRunnable {

    void run();

    boolean canExecute(IEclipseContext context, String contextKey);

}
