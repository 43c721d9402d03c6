// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.wizards;

import java.net.URI;

/**
 * Chooses where a new workbook is saved (extension point org.fenbevo.ui.saveWizards).
 */
public interface ISaveWizard {

    /**
     * The wizard cannot save now (e.g. its service is not reachable).
     */
    class SaveWizardNotAvailable extends Exception {

        private static final long serialVersionUID = 1L;

        public SaveWizardNotAvailable(String message) {
            super(message);
        }

    }

    /**
     * @return the URI to save to, or null when the user cancelled
     */
    URI askForTargetURI(ISaveContext context, SaveOptions options) throws SaveWizardNotAvailable;

    /**
     * @return how strongly this wizard is offered (higher first)
     */
    int getPriorityFor(ISaveContext context, SaveOptions options);

}
