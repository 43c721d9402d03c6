/*
 * Cloud section of the dashboard. It keeps five sub-pages in a PageStack and shows the one chosen
 * from whether the primary account is authenticated and from the library's status code.
 * createControl reads the context, so setContext must be called first. It takes the library from
 * the plugin and the account from the context, registers listeners on both, builds every page,
 * then calls showPage. Library events of type 1024 and authentication changes each re-run showPage
 * later on the UI thread through refreshForAccountInfoChanged, and dispose removes both listeners.
 * Adapter requests are delegated to the content page.
 */
package org.fenbevo.ui.internal.seawind.dashboard;

import net.fenbevo.core.IAccount;
import net.fenbevo.core.IAuthenticationListener;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionFactory;
import org.fenbevo.ui.internal.dashboard.pages.DashboardPage;
import org.fenbevo.ui.internal.dashboard.pages.IDashboardContext;
import org.fenbevo.ui.internal.seawind.ISeawindLibraryListener;
import org.fenbevo.ui.internal.seawind.SeawindLibrary;
import org.fenbevo.ui.internal.seawind.SeawindLibraryEvent;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;
import org.fenbevo.ui.viewers.SWTUtils;
import org.fenbevo.ui.views.IPage;
import org.fenbevo.ui.views.PageStack;

public class CloudDashboardPage extends DashboardPage
        implements IAdaptable, IAuthenticationListener {

    private SeawindLibrary library = null;

    /**
     * This may stay null. In that case isAuthorized is false, and only library.isActive() decides
     * between the content page and the sign-in page.
     */
    private IAccount account = null;

    /**
     * The field is set only after the stack's control exists, so the null check in setFocus covers
     * calls made before createControl.
     */
    private PageStack stack = null;

    private IPage authPage, contentPage, connectingPage;

    private FatalErrorPage fatalErrorPage;

    private UnactivatedPage unactivatedPage;

    /**
     * Only type 1024 events cause a refresh; this page ignores other library event types.
     */
    private ISeawindLibraryListener libraryListener = new ISeawindLibraryListener() {
        @Override
        public void handleSeawindLibraryEvent(SeawindLibraryEvent event) {
            // 1024: account info changed
            if (event.getType() == 1024) {
                refreshForAccountInfoChanged();
            }
        }
    };

    @Override
    public void createControl(Composite parent) {

        IDashboardContext context = getContext();

        library = SeawindUIPlugin.getSeawindLibrary();
        // The listener is registered before any page exists. A refresh fired in the meantime does
        // nothing, because refreshForAccountInfoChanged returns while getControl() is still null.
        library.addLibraryListener(libraryListener);

        account = findPrimaryAccount(context);
        if (account != null) {
            account.addAuthenticationListener(this);
        }

        PageStack stack = new PageStack();
        stack.createControl(parent);
        stack.getControl().setBackground(parent.getBackground());
        setControl(stack.getControl());
        this.stack = stack;

        // All five pages are created up front on the stack composite, so a later switch only
        // changes which page is visible.
        authPage = new AuthorizationPage(library, account);
        authPage.createControl(stack.getStackComposite());

        CloudDashboardContentPage cloudContentPage = new CloudDashboardContentPage(
                context, library, account);
        contentPage = cloudContentPage;
        contentPage.createControl(stack.getStackComposite());

        connectingPage = new ConnectingPage(account);
        connectingPage.createControl(stack.getStackComposite());

        fatalErrorPage = new FatalErrorPage(library, account);
        fatalErrorPage.createControl(stack.getStackComposite());

        unactivatedPage = new UnactivatedPage(library, account);
        unactivatedPage.createControl(stack.getStackComposite());

        // This call makes the initial page choice; later changes come only through the two
        // listeners.
        showPage();

    }

    @Override
    public void setContext(IDashboardContext context) {
        super.setContext(context);
        context.registerAvailableCommandId(ActionFactory.DELETE.getCommandId());
        context.registerAvailableCommandId(ActionFactory.RENAME.getCommandId());
        context.registerAvailableCommandId(
                "org.fenbevo.ui.command.saveWorkbookAs"); //$NON-NLS-1$
        context.registerAvailableCommandId("org.fenbevo.ui.command.duplicate"); //$NON-NLS-1$
        context.registerAvailableCommandId(
                "org.fenbevo.ui.command.cloud.sync"); //$NON-NLS-1$
        context.registerAvailableCommandId(
                "org.fenbevo.ui.command.openCloudPage"); //$NON-NLS-1$
        context.registerAvailableCommandId(
                "org.fenbevo.ui.seawind.command.moveTo"); //$NON-NLS-1$
    }

    private void showPage() {

        // showPage can run from an asyncExec after the page is disposed, so it returns once the
        // control is gone.
        if (getControl() == null || getControl().isDisposed())
            return;

        // Display.getCurrent() is null off the UI thread, and in that case showPage does nothing
        // rather than touch widgets.
        if (Display.getCurrent() == null)
            return;

        // Records whether focus was inside this page before the switch, so it can be restored on
        // the newly shown page.
        boolean hadFocus = SWTUtils.isInside(getControl(),
                Display.getCurrent().getFocusControl());

        int status = library.getStatus();

        IPage page = null;
        if (isAuthorized()) {

            // chooses the page by the library status code
            switch (status) {
            case 10:
            case 11:
                page = contentPage;
                break;
            case 1:
                page = authPage;
                break;
            case 2:
                page = connectingPage;
                break;
            case 3:
                page = unactivatedPage;
                unactivatedPage.updateUserInfo();
                break;
            case 4:
                page = fatalErrorPage;
                fatalErrorPage.updateUserInfo();
                break;
            default:
                page = authPage;
                break;
            }
        } else {
            // Without an authenticated account, the content page still shows while the library is
            // active.
            page = library.isActive() ? contentPage : authPage;
        }

        stack.showPage(page);

        if (hadFocus) {
            setFocus();
        }
    }

    private boolean isAuthorized() {
        if (account == null || !account.isAuthenticated())
            return false;
        return true;
    }

    @Override
    public void setFocus() {
        if (stack != null && stack.getControl() != null
                && !stack.getControl().isDisposed()) {
            stack.setFocus();
        }
    }

    private void refreshForAccountInfoChanged() {
        if (getControl() == null || getControl().isDisposed())
            return;

        Display display = getControl().getDisplay();
        if (display == null || display.isDisposed())
            return;

        // The page switch is posted to the display's UI thread instead of being made directly, so
        // widgets are only touched on that thread whichever thread delivers the event.
        display.asyncExec(new Runnable() {
            public void run() {
                showPage();
            }
        });
    }

    @Override
    public void dispose() {
        // Removing both listeners added in createControl stops refreshes from being posted for a
        // disposed page.
        if (account != null) {
            account.removeAuthenticationListener(this);
        }
        if (library != null) {
            library.removeLibraryListener(libraryListener);
        }
        super.dispose();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // Before createControl, contentPage is null and no adapter is offered.
        if (contentPage != null) {
            return (T) contentPage.getAdapter(adapter);
        }
        return null;
    }

    private IAccount findPrimaryAccount(IDashboardContext context) {
        // The cast requires the context variable to be an IAccount or null.
        return (IAccount) context
                .getContextVariable("net.fenbevo.ui.primaryAccount"); //$NON-NLS-1$
    }

    @Override
    public void onAuthenticated(IAccount account) {
        // Both authentication callbacks only repeat the page choice; the account argument is not
        // used.
        refreshForAccountInfoChanged();
    }

    @Override
    public void onUnauthenticated(IAccount account) {
        refreshForAccountInfoChanged();
    }
}
