// Host stand-in: one of the pieces that an Exporter writes in turn.
package org.fenbevo.ui.wizards;

public interface IExportPart {

}
