/*
 * Hero page shown while connecting: the connecting image and message, with no title and no
 * actions.
 */
package org.fenbevo.ui.internal.seawind.dashboard;

import net.fenbevo.core.IAccount;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.ui.internal.seawind.SeawindMessages;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;

public class ConnectingPage extends HeroImagePage {

    public ConnectingPage(IAccount account) {
        super(SeawindUIPlugin
                .getImageDescriptor("connecting.png"), //$NON-NLS-1$
                null, SeawindMessages.CloudDashboardPage_Connecting_message);
    }

    @Override
    protected Control createHeroControl(Composite parent) {
        Composite composite = (Composite) super.createHeroControl(parent);
        // Adds 40 pixels of bottom margin below the hero block. The instanceof check leaves any
        // other layout untouched.
        if (composite.getLayout() instanceof GridLayout) {
            ((GridLayout) composite.getLayout()).marginBottom = 40;
        }
        return composite;
    }

}
