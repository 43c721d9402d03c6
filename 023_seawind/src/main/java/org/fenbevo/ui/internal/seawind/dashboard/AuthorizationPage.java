/*
 * Sign-in page of the cloud dashboard, built as a hero page with a login image and an intro
 * message. Its action bar holds a Sign In button, which opens an authentication dialog for the
 * given account, and a Sign Up button, which hands off to FenbeVoNet.signUp.
 */
package org.fenbevo.ui.internal.seawind.dashboard;

import net.fenbevo.core.IAccount;
import net.fenbevo.signin.FenbeVoNet;
import net.fenbevo.ui.internal.auth.AuthenticationDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.fenbevo.ui.internal.seawind.SeawindLibrary;
import org.fenbevo.ui.internal.seawind.SeawindMessages;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;

public class AuthorizationPage extends HeroImagePage {

    /**
     * The account handed to the authentication dialog; it is null when the dashboard context has
     * no primary account.
     */
    private IAccount account;

    public AuthorizationPage(SeawindLibrary library, IAccount account) {
        super(SeawindUIPlugin.getImageDescriptor("login.png"), null, //$NON-NLS-1$
                SeawindMessages.CloudDashboardPage_Intro_message);
        this.account = account;
    }

    @Override
    protected Control createHeroControl(Composite parent) {
        // The cast assumes the superclass builds a Composite; the bottom margin is widened only
        // when its layout is a GridLayout, and any other layout is left unchanged.
        Composite composite = (Composite) super.createHeroControl(parent);
        if (composite.getLayout() instanceof GridLayout) {
            ((GridLayout) composite.getLayout()).marginBottom = 40;
        }
        return composite;
    }

    @Override
    protected void fillActionBar(Composite actionBar) {
        Button signInButton = new Button(actionBar, SWT.NONE);
        signInButton.setText(SeawindMessages.CloudDashboardPage_SignInButton_text);
        signInButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // A new dialog is opened on each click; this page does not read its result,
                // because the dashboard switches pages through its own authentication listener on
                // the same account.
                new AuthenticationDialog(null, account, null).open();
            }
        });

        Button signUpButton = new Button(actionBar, SWT.NONE);
        signUpButton.setText(SeawindMessages.CloudDashboardPage_SignUpButton_text);
        signUpButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                FenbeVoNet.signUp();
            }
        });
    }

}
