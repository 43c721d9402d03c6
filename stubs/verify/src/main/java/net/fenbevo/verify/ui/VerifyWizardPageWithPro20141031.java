// Host stand-in: the licence page in front of a pro wizard's pages. Like a licence server that
// refuses every request, the check finds no licence, so the wizard does not go past the page.
package net.fenbevo.verify.ui;

/**
 * The licence page of VerifyWizardPage20141031, asked for under the title.
 */
public class VerifyWizardPageWithPro20141031 extends VerifyWizardPage20141031 {

    public VerifyWizardPageWithPro20141031(String pageName, String title) {
        super(title);
    }

}
