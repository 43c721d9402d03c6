// Host stand-in: the older licence page in front of a gated wizard's pages; it checks as the newer
// one does, and like it never finds a licence.
package net.fenbevo.verify.ui;

public class VerifyWizardPage20121128 extends VerifyWizardPage20141031 {

    public VerifyWizardPage20121128(String name) {
        super(name);
    }

}
